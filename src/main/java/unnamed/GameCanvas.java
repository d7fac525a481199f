/*
 * Runs a whole handset game on one full-screen canvas, with a static byte state that picks which
 * branch of update() reads keys, which branch of updateGame() advances timers and actors, and
 * which branch of render() draws. The no-argument constructor loads item, sprite, fighter and
 * skill tables from packed resource files into static arrays that battle, script and menu code
 * index by id, then starts the frame thread. run() first plays a timed logo phase, during which
 * paint() decodes a string table, and then loops update, updateGame and a repaint every frameDelay
 * milliseconds until exitRequested is set. Screens are opened by methods that build a Menu, store
 * returnState and switch state, and handleMenuAction and closeDialog send selections and dismissed
 * dialogs back to the screen that opened them. Settings, saves and slot labels use record stores
 * whose fields are written and read in one fixed order, and every reader must follow that order.
 */
package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen and state machine. The static byte state chooses which screen handles input.
 * Each menu screen nulls its Menu when leaving and sets state back to returnState or to a fixed
 * screen.
 * It loads skill and image data, draws the cover, credits and text panels,
 * runs the title and intro flow, and drives the per-frame update and main loop.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	boolean paused;

	/**
	 * Screen to go back to when the current menu or dialog closes. Each opener sets it before
	 * changing state, and closeDialog and the menu key handlers read it to choose the next state
	 * and the menu to reset.
	 */
	static byte returnState;

	/**
	 * Current screen, read by update, updateGame and render. The static initializer sets -1, which
	 * no branch of update or updateGame handles, so key input and per-state logic do nothing until
	 * loadImages sets 0 to begin the intro.
	 */
	public static byte state;

	private String label;

	private String gameCode;

	byte bgPhase;

	/**
	 * Selected title-menu entry, 0 to 5, which wraps at both ends. It is also the row of
	 * optionImage that drawCover shows, since that image holds six equal rows.
	 */
	private int coverFrame;

	/**
	 * Game-menu wheel entry, 0 to 4. It picks the gmtImage frame that paintMenu draws and the
	 * screen that enterSelectedScreen opens.
	 */
	byte wheelChoice;

	/**
	 * Offset added to world coordinates when drawing. centerCamera stores the negated scroll
	 * position and the state 23 pan clamps at 0, so the value is zero or negative and render
	 * passes its negation to tileMap.setOffset.
	 */
	static int cameraX;

	static int cameraY;

	/**
	 * Pixels the state 23 pan still has to move. A positive value lowers cameraX, which scrolls
	 * the view toward larger map x, and a negative value raises it.
	 */
	int panRemainingX;

	int panRemainingY;

	/**
	 * Most pixels the state 23 pan moves per frame on each axis. The last move of a pan is smaller
	 * when the remainder is under panStep.
	 */
	int panStep;

	/**
	 * Tile index under the player's centre at the previous moveActor call. A tile's script loads
	 * only when this index changes, so standing on a scripted tile does not rerun its script every
	 * frame.
	 */
	int lastTile;

	/**
	 * Direction found by findTurnDirection for sliding past an obstacle, or -1 for none. It is
	 * computed once per blockage and reused until a straight step succeeds again.
	 */
	int sidestepDir;

	/**
	 * The player's last nine positions, newest first, with x, y and direction in each row.
	 * updateFollowers shifts it every step, followers read rows 4 and 8, and saves store it column
	 * by column.
	 */
	int[][] playerTrail;

	int timer;

	static boolean pausedGlobal;

	byte linesRevealed;

	int charsRevealed;

	/**
	 * Index in dialogLines of the first line of the story page on screen. It goes up by 2 for each
	 * page.
	 */
	int pageStart;

	int animStep;

	/**
	 * How long a state 11 message stays before closing itself, in the units that updateGame adds
	 * each frame. Zero or less keeps the message until the right soft key closes it, and render
	 * shows the soft keys only in that case.
	 */
	int messageDuration;

	int messageElapsed;

	/**
	 * Number of entries in the story menu, kept in saves. enterStoryMenu sizes its array from it
	 * and fills only entry 0.
	 */
	byte storyEntryCount;

	/**
	 * Volume step, 0 to 4, which indexes volumeTable. At 0 no music player exists and audio is
	 * null. This byte is the only field of the settings record store.
	 */
	static byte soundLevel;

	/**
	 * Top-left corner of the menu panel. With the constructor's 176x208 size at (32, 56), the
	 * panel is centred in the 240x320 screen with equal margins on opposite sides.
	 */
	static int originX;

	static int originY;

	static int areaWidth;

	static int areaHeight;

	static int colorShadeLight;

	static int colorShadeDark;

	static int colorShadeHighlight;

	static int colorOrange;

	static int colorLime;

	static int colorBlue;

	static int colorWhite;

	static int colorBlack;

	static int colorYellow;

	static int colorRed;

	/**
	 * Target frame length of the main loop in milliseconds, and the amount per-frame timers add or
	 * subtract. Those timers treat a value of 1 as 100.
	 */
	static int frameDelay;

	/**
	 * Vertical offset of the credits text. It is 0 at the start and goes negative as the text
	 * scrolls up, three pixels per step.
	 */
	int helpScrollY;

	int helpWrapMargin;

	int mapHeight;

	int gridX;

	int mapWidth;

	int gridY;

	/**
	 * Per-sprite id from spr.tbd. Index i also indexes Actor.nameTable, Actor.fileTable and
	 * Actor.talkScripts.
	 */
	static short[] spriteIds;

	/**
	 * One row per fighter from fightSpr.tbd with baseStatCols ints. For new games, enterGame takes
	 * columns 2 to 6 of rows 0 to 2 as the starting stats of the three party units.
	 */
	static int[][] fightSpriteStats;

	/**
	 * One row of bonusStatCols shorts per item, read through getItemStat. This class uses column 1
	 * as the owning unit id (99 for any unit), column 2 as the kind (0 to 4 an equipment slot,
	 * above 4 usable), column 4 as the shop flag, column 6 as the level needed, and columns 7 to
	 * 11 as amounts.
	 */
	static short[][] itemBonusStats;

	int itemTotal;

	/**
	 * Column counts of fightSpriteStats, itemBonusStats and BattleScene.skillData. Each loader
	 * reads exactly that many values per row, so these counts must match the resource files.
	 */
	static byte baseStatCols;

	static byte bonusStatCols;

	static byte skillStatCols;

	static int sharedCounter;

	int scrollX;

	int scrollY;

	int targetX;

	int targetY;

	static int globalMode;


	byte menuLevel;

	/**
	 * Per unit (0 to 2, by Actor id) nine ints: 0 and 1 are current values capped by the maxima in
	 * 6 and 7, 2 to 4 are further stats, and 8 is the level. Items, skills, level-ups and
	 * equipment all change these values in place.
	 */
	static int[][] unitStats;

	static long[][] unitExp; // [i][0] 经验, [i][1] 升级所需经验


	int[] lineWidths;

	/**
	 * Money shown in the bag and shop. It starts at 500 in a new game and is saved with the game.
	 */
	int gold;

	byte selection;

	/**
	 * Pixel offsets of the five equipment slot icons from anchorPos on the status screen. armList
	 * and the empty-slot placeholders in paintGame share them.
	 */
	int[][] equipSlotOffsets;

	/**
	 * Item id per unit and slot, three units by five slots, with -1 for an empty slot. Equip and
	 * unequip change the unit's stats through addEquipBonus before or after they write here.
	 */
	static byte[][] equippedItems;

	byte[] flagBytes;

	static byte[] itemFlags;

	/**
	 * Owned count per item id. Equipped items still count here, and recountStock subtracts them
	 * into itemStock to find free copies.
	 */
	static int[] itemCounts;

	static int[] itemStock;

	static int[] statValues;

	/**
	 * Ids of shop items, packed from index 0 by enterGame. The shop indexes it by menu entry, and
	 * the array is sized by itemTotal.
	 */
	static byte[] shopItemIds;

	static int[] itemPrices;

	static int[] extraValues;

	/**
	 * Set by useItem. State 8 then waits six frames before rebuilding the item screen, and
	 * handleItemTargetInput ignores keys during that wait.
	 */
	private boolean itemUsed;

	private boolean loading;

	/**
	 * Direction flags set while a key is down on the map. Any key release clears every flag, and
	 * applyHeldDirection reads them each frame so the player keeps walking while the key is held.
	 */
	boolean leftHeld;

	/**
	 * Set by canMoveTo when the player's step runs into an actor that can be talked to, with
	 * blockerName naming that actor. The confirm key on the map uses both fields and then clears
	 * this flag.
	 */
	boolean blocked;

	/**
	 * Set once the player and a roaming enemy touch. While it is set, every canMoveTo call fails
	 * and updateGame starts a battle when the conditions it checks are met.
	 */
	boolean encounterTriggered;

	/**
	 * True while a battle is drawn over the screen. updateGame then skips all actor logic, and
	 * render paints the battle on top.
	 */
	boolean battleInProgress;

	boolean isHorizontal;

	boolean isVisible;

	/**
	 * Per unit and skill id, checked by levelUp so that a level-based skill is added only while
	 * its flag is false. Saves store it next to the skill slots.
	 */
	boolean[][] unlockFlags;

	/**
	 * Set by the title's last entry. The main loop in run() then ends and the application exits.
	 */
	boolean exitRequested;

	/**
	 * Becomes true when the credits text has finished its first automatic scroll. From then on the
	 * keys scroll it and arrows show the directions still open.
	 */
	boolean helpAutoScrollDone;

	/**
	 * While true, drawCredits holds the automatic scroll where it is.
	 */
	boolean selectionActive;

	/**
	 * When set, a state 11 message is drawn over a black screen instead of over the current scene.
	 */
	boolean fullscreenFlash;

	static boolean screenFlag;

	static boolean downHeld;

	static boolean lockFlag;

	static boolean rightHeld;

	/**
	 * While set, every key helper except isPageAdvanceHeld returns false, and the player does not
	 * walk from held keys.
	 */
	static boolean controlsLocked;

	/**
	 * While true, updateGame counts tileMap.shakeTicks down by one per frame and clears this flag
	 * when the count reaches 0.
	 */
	boolean shakeActive;

	/**
	 * While true, render fills the screen on every other blinkTick, red when flashMode is 1 and
	 * white otherwise. updateGame counts blinkTick down and resets flashMode at the end.
	 */
	boolean blinkEnabled;

	/**
	 * Image list passed to loadAction when the player uses the alternate sprite.
	 */
	static final String[] resourceNames;

	static String[] itemTypeNames;

	static String[] itemDescriptions;

	/**
	 * Script name of the loaded map. Saves store it, and loadGame reloads that script after the
	 * other fields are restored.
	 */
	String currentMap;

	String blockerName;

	String encounterNpcName;

	public static String versionText;

	/**
	 * Music file that playMusic(1) plays. The title flow sets it, and the script may change it.
	 */
	static String currentMidi;

	/**
	 * Script that runs after a list-menu choice. The chosen index is stored in the script variable
	 * optionIndex first.
	 */
	String choiceScript;

	String savedMapName;

	/**
	 * Map name drawn in the top-right corner of map screens. Saves store it, and slot menus show
	 * it as the slot's label.
	 */
	String mapTitle;

	String titleText;

	/**
	 * Name that picks out the player among moving actors, so that the end of the player's scripted
	 * move returns the script to state 3.
	 */
	String playerName;

	String[] listItems;

	String[] helpLines;

	/**
	 * Lines of the current state 11 message. Nothing is drawn for the message when the array is
	 * empty.
	 */
	static String[] messageLines;

	/**
	 * Story lines shown two per page in state 10, starting at pageStart.
	 */
	static String[] dialogLines;

	static final String[] helpTexts;

	static String noTaskText;

	static final String[] pauseMenuItems;

	static final String[] soundLabels;

	static final String[] menuTabs;

	/**
	 * Volume percentage for each soundLevel from 0 to 4. It is passed to the music player and
	 * appended to the sound menu label.
	 */
	static final byte[] volumeTable;

	/**
	 * Labels of the three save slots. loadSlotSummary rebuilds them before every load or save menu
	 * opens.
	 */
	static String[] saveSlotNames;

	static String[] archiveNames;

	static final String[] equipMenuItems;

	static final String[] itemMenuItems;

	static final String[] buyMenuItems;

	static final String[] sellMenuItems;

	static final String[] equipActions;

	static final String[] retreatMessages;

	static final String[] helpMenuItems;

	static final String[] smsItems;

	static final String[] elementMenuItems;

	Image titleImage;

	Image coverImage;

	Image optionImage;

	static Image loadingFrameImage;

	static Image loadingBarImage;

	static Image panelBackground;

	/**
	 * Two strips of ten digit glyphs. Index 0 draws gold and level, and index 1 draws the bar
	 * ratios.
	 */
	static Image[] digitImages;

	/**
	 * Strip of four symbols. Symbol 0 sits between two numbers, 2 before a decimal part, 1 after a
	 * decimal ratio, and 3 repeats in place of a number that has too many digits.
	 */
	static Image signImage;

	static Image arrowImage;

	static Image dimImage;

	Image portraitImage;

	Image bgImage;

	Image armImage;

	static Image tileImage;

	static Image bgFrameImage;

	Image[] effectFrames;

	static boolean firstRun;

	boolean hasRival;

	/**
	 * True once the encounter switch has been bought. encounterEnabledFlag then decides whether
	 * touching enemies starts battles.
	 */
	boolean encounterSwitch;

	/**
	 * When true, touching a roaming enemy neither starts an encounter nor makes it chase. It is
	 * turned on and off from the state 115 menu.
	 */
	boolean encounterEnabledFlag;

	public static int goldTotal;

	public static int baseGold;

	/**
	 * Entry picked in the state 114 purchase menu (0 experience, 1 money, 2 encounter switch, 3
	 * level item). State 115 branches on it.
	 */
	int dragStartX;

	int dragStartY;

	/**
	 * Which purchase the state 113 detail screen is for, 0 to 6. It indexes smsItemNames and
	 * itemDescs and selects the result applied after a send succeeds.
	 */
	byte payOption;

	/**
	 * Experience purchase step: 0 none, then 1 and 2 after the first and second purchase. The
	 * purchase menu labels follow it, and saves keep it.
	 */
	byte difficulty;

	/**
	 * 1 once the money boost has been bought. The purchase menu then shows it as bought and blocks
	 * choosing it again.
	 */
	int coinBoostLevel;

	/**
	 * Number of text lines that fit on one state 113 page, computed by showItemDetail.
	 */
	int dragDeltaY;

	/**
	 * Page shown in state 113, from 0 to listMax. The up and down keys move it, and drawTextLines
	 * offsets the lines by it.
	 */
	int cursorIndex;

	int listMax;

	String priceText;

	/**
	 * Purchase titles indexed by payOption. itemDescs holds the matching descriptions, and
	 * showItemDetail joins the two into the detail text.
	 */
	String[] smsItemNames;

	String[] itemDescs;

	String infoText;

	String[] lines;

	String channelCode;

	/**
	 * Arguments passed unchanged to SmsSender.send for every purchase option.
	 */
	String serviceCode;

	String payload;

	/**
	 * Effect sprite groups that are running. updateGame removes finished ones and updates the
	 * rest, and render draws them over the map.
	 */
	Vector effects;

	/**
	 * Every actor on the current map. It is drawn sorted by depth and updated each frame, and
	 * loadMap adds the player to it first.
	 */
	static Vector actors;

	/**
	 * Party members in order with the player first. The position here is the party slot, and
	 * Actor.id selects the unit's row in unitStats, unitExp and equippedItems.
	 */
	static Vector allUnits;

	static Vector defeatedEnemies;

	/**
	 * Images and animations keyed by resource path. loadImage stores only action images,
	 * loadAction stores animations, and clearCaches empties it when the map changes.
	 */
	public static Hashtable cache;

	Menu listMenu;

	Menu storyMenu;

	Menu equipPanel;

	Menu soundMenu;

	Menu messageMenu;

	Menu saveSlotMenu;

	Menu loadSlotMenu;

	Menu battleSubMenu;

	Menu choiceMenu;

	Menu smsMenu;

	Menu confirmMenu;

	Menu equipSelect;

	ScriptInterpreter interpreter;

	BattleScene battleScreen;

	EndingScene endingScene;

	TileMap tileMap;

	/**
	 * The player's actor. enterGame creates it, and loadMap adds it first to actors and allUnits.
	 */
	static Actor player;

	InfoIcon animationTimer;

	/**
	 * Current music player. It is null while soundLevel is 0 and after hideNotify releases it, so
	 * callers check soundLevel or null before touching it.
	 */
	public static MusicPlayer audio;

	Thread gameThread;

	public static final Font font;

	public static final Font fontMedium;

	public static final Font fontLarge;

	static final int fontHeight;

	static boolean running;

	String leftSoftKey;

	String rightSoftKey;

	/**
	 * When not null, paint draws this text in red over the game screen.
	 */
	public static String debugText;

	Image gmImage;

	Image gmtImage;

	Image backImageAlt;

	private int[] wheelBaseAngles;

	/**
	 * Live angles in degrees of the five wheel entries. updateWheel turns them, and resetWheel
	 * copies wheelBaseAngles, which are 72 degrees apart starting at 90, back into them.
	 */
	private int[] wheelAngles;

	private int wheelTicks;

	private int buttonHeight;

	/**
	 * 0 while the wheel is still. It is 1 or -1 while one 72-degree step is turning, and
	 * handleWheelInput starts a new step only at 0.
	 */
	private int wheelDirection;

	/**
	 * Entry at the wheel's reference position. It moves opposite to the turn direction and wraps
	 * within 0 to 4.
	 */
	private int wheelSlot;

	/**
	 * Degrees the wheel turns per frame during a step.
	 */
	private int wheelSpeed;

	/**
	 * Pixels added to the icon height to give the radius of the wheel circle.
	 */
	private int wheelRadiusPad;

	private int[] sinTable;

	/**
	 * Opening step of the menu panel. While it is below 5, paintPanel draws a partly open frame
	 * and adds one per paint.
	 */
	byte panelOpenStep;

	/**
	 * Copy of the current unit's equipped item ids that armList shows, with -1 for an empty slot.
	 */
	byte[] equipSlotIcons;

	/**
	 * Top-left corner of the armour preview and base of equipSlotOffsets. The constructor shifts
	 * it by originX and originY.
	 */
	int[] anchorPos;

	Menu menuMain;

	Menu menuSub;

	Menu bagItemMenu;

	Menu pauseMenu;

	Image cursorImage;

	Image mountainImage;

	Image mountainWallImage;

	Image barImage;

	Image fgImage;

	Image backgroundImage;

	static Image shadowImage;

	static Image frameImage;

	static Image glowImage;

	static Image boxImage;

	/**
	 * Portraits of the three party slots. Empty slots use the tnull image, and clearImages
	 * releases them.
	 */
	Image[] slotImages;

	static Image[] frameImages;

	public static int screenTick;

	/**
	 * Twenty strings that initResources fills from the unpacked block. During the logo phase paint
	 * passes one per frame through decodeString, and the hash check methods read entries 0, 10 and
	 * 15.
	 */
	private static String[] decodedStrings;

	/**
	 * Packed resource block that the static initializer reads from /_bb. initResources replaces it
	 * with the decrypted bytes and releases it once the strings and logo are taken out.
	 */
	private static byte[] data;

	private int decodeIndex = 0;

	/**
	 * Length of one logo-phase frame in milliseconds. The MIDlet constructor sets it to 64.
	 */
	private int bufferSize;

	/**
	 * Total logo-phase time in milliseconds. At 2048 with 64 ms frames the phase lasts 32 painted
	 * frames.
	 */
	private long endTime;

	private static long elapsedTotal;

	private static MIDlet midlet;

	private Image logoImage;

	/**
	 * First byte that decryptData requires the packed block to start with.
	 */
	private byte headerMagic = 2;

	/**
	 * RC4 permutation built by initRc4Key and advanced by rc4Crypt. rc4I and counter keep the
	 * stream's two indices between calls, so rc4Crypt continues where it left off.
	 */
	private final byte[] rc4State = new byte[256];

	private int rc4I;

	private int counter;

	/**
	 * SHA-1 chaining words, loaded with the standard start values by resetHash, updated by
	 * processBlock and written out by finishHash.
	 */
	private int hashA;

	private int hashB;

	private int hashC;

	private int hashD;

	private int hashE;

	/**
	 * Number of message bits already compressed. processBlock adds 512 per block, and finishHash
	 * adds the buffered bytes to form the length field.
	 */
	private long decodeKey;

	/**
	 * Count of bytes waiting in blockBuf for a full 64-byte block.
	 */
	private int bufferPos;

	private byte[] blockBuf;

	/**
	 * Message schedule of 80 words for one SHA-1 block. finishHash releases it along with
	 * blockBuf.
	 */
	private int[] wordBuf;

	/**
	 * Start-up phase. It is 0 during the logo and unpacking, and finish raises it to 1 at the end
	 * of that phase. Below 1, nowMillis returns 0, loadResource returns null and
	 * currentDisplayable returns null, and hideNotify raises it from 1 to 2 once.
	 */
	private static int sessionLevel;

	/**
	 * Compared by hash0Mismatch with the hash of decodedStrings[0] minus checkOffset.
	 * hash10Mismatch and hash15Mismatch do the same with their own fields.
	 */
	private static int expectedHash0 = 183730398;

	private static long expectedHash1 = 466737406L;

	private static int expectedHash2 = -1938690742;

	private static long expectedHash3 = 2041162680L;

	private static int expectedHash4 = 1181748058;

	private static long expectedHash5 = 1760009450L;

	private static int expectedHash6 = 183730398;

	private static long expectedHash7 = -1938690742L;

	private static int expectedHash8 = -282501177;

	private static long expectedHash9 = 163930757L;

	private static int expectedHash10 = -1671684058;

	private static long expectedHash11 = 91076407L;

	private static int expectedHash12 = -1597112596;

	private static long expectedHash13 = 1610905478L;

	private static int expectedHash14 = -1634563036;

	private static long expectedHash15 = 1181748058L;

	private static int expectedHash16 = -2125584492;

	private static long expectedHash17 = 466668252L;

	private static int expectedHash18 = 19526;

	private static long expectedHash19 = -1620181059L;

	static {
		// Twenty entries, one for each big-endian int that initResources takes from the start of
		// the unpacked block.
		decodedStrings = new String[20];
		// Fixed-size buffer for the packed block. The read below is its only source, and
		// decryptData checks the header and trailing digest of whatever it holds.
		data = new byte[3213];
		sessionLevel = 0;
		// No update or updateGame branch handles -1, so the frame loop has no screen to run until
		// loadImages sets 0.
		state = -1;
		colorShadeLight = -1996496005;
		colorShadeDark = -2013265920;
		colorShadeHighlight = -1996496004;
		colorOrange = 16748838;
		colorLime = 65280;
		colorBlue = 255;
		colorWhite = 16777215;
		colorBlack = 0;
		colorYellow = 16776960;
		colorRed = 16711680;
		// Column counts for the three table loaders. They are set here in the static initializer,
		// before any constructor calls a loader.
		baseStatCols = 7;
		bonusStatCols = 13;
		skillStatCols = 7;
		globalMode = 0;
		// Three units with nine stats, two experience values and five equipment slots each. Saves
		// write these arrays in this shape, and loadGame reads them back the same way.
		unitStats = new int[3][9];
		unitExp = new long[3][2];
		equippedItems = new byte[3][5];
		statValues = new int[18];
		resourceNames = new String[]{"r0"};
		helpTexts = new String[]{" \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u4eba\u7269\u79fb\u52a8\uff1a\n    \u5bfc\u822a\u952e \u53ca 2,4,6,8\u952e\n\n\u6e38\u620f\u83dc\u5355\u53ca\u786e\u5b9a\uff1a \n    \u5de6\u8f6f\u952e\n\n\u53d6\u6d88\uff1a\n    \u53f3\u8f6f\u952e\n\n\u5bf9\u8bdd\uff1a\n5\u3001\u786e\u5b9a\u3001\u4e0b\u6216\u5de6\u53f3\u8f6f\u952e\n\n\u77ed\u4fe1\u8f85\u52a9\u83dc\u5355\uff1a\n\u53f3\u8f6f\u952e\n\n\u6e38\u620f\u4e2d\u4f1a\u6709\u975e\u5f3a \u8feb\u6027\u77ed\u4fe1\u6536\u8d39\uff0c\u6536\u8d39\u4e4b\u524d\u8bf7\u770b\u5c4f\u5e55\u63d0\u793a\n",
				" \n\n \u8fd0\u8425\u5546\uff1a\n 示例运营\n\n \u5f00\u53d1\u5546:\n 示例游戏\n 工作室\n\n \u5ba2\u670d\u7535\u8bdd\uff1a\n 010-55500001\n \u516c\u53f8\u7f51\u5740\uff1a\n http://www.studio.example/\n\n \u7b56\u5212: 张三\n \u7a0b\u5e8f: 李四\n \u7f8e\u672f: 王五\n"};
		noTaskText = "\u6682\u65e0\u4efb\u52a1";
		pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f",
				"\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
		soundLabels = new String[]{"\u97f3\u6548\uff1a"};
		menuTabs = new String[]{"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
		volumeTable = new byte[]{0, 25, 50, 75, 100};
		saveSlotNames = new String[3];
		archiveNames = new String[]{"\u5b58\u6863\u4e00\uff1a", "\u5b58\u6863\u4e8c\uff1a", "\u5b58\u6863\u4e09\uff1a"};
		equipMenuItems = new String[]{"\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907"};
		itemMenuItems = new String[]{"\u8d2d\u4e70\u9053\u5177", "\u5356\u51fa\u9053\u5177"};
		buyMenuItems = new String[]{"\u8d2d\u4e70", "\u8bf4\u660e", "\u53d6\u6d88"};
		sellMenuItems = new String[]{"\u5356\u51fa", "\u8bf4\u660e", "\u53d6\u6d88"};
		equipActions = new String[]{"\u9009\u62e9\u88c5\u5907", "\u5378\u4e0b\u88c5\u5907"};
		retreatMessages = new String[]{"\u64a4\u9000\u5931\u8d25\uff01", "\u65e0\u6cd5\u64a4\u9000\uff01"};
		helpMenuItems = new String[]{"\u5982\u4f55\u83b7\u5f97UI\u5e01", "UI\u5e01\u7684\u4f5c\u7528", "UI\u5e01\u6570\u91cf",
				"\u5df2\u53d1\u9001\u77ed\u4fe1", "\u8fd4\u56de"};
		smsItems = new String[]{"\u8d2d\u4e70", "\u8bf4\u660e", "\u8fd4\u56de"};
		elementMenuItems = new String[]{"\u8d2d\u4e70\u5730\u4e4b\u6781", "\u8d2d\u4e70\u6c34\u4e4b\u6781",
				"\u8d2d\u4e70\u706b\u4e4b\u6781", "\u8d2d\u4e70\u91d1\u4e4b\u6781", "\u8d2d\u4e70\u5149\u4e4b\u6781",
				"\u8d2d\u4e70\u6697\u4e4b\u6781", "\u8bf4\u660e", "\u8fd4\u56de"};
		firstRun = true;
		actors = new Vector(40);
		allUnits = new Vector(3);
		defeatedEnemies = new Vector(20);
		cache = new Hashtable();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		fontHeight = font.getHeight();
		debugText = null;
		// Frame pieces loaded by loadImages from reel1 to reel4. Images 0 and 3 are the corners of
		// the open and filled frames, and 1 and 2 are edge pieces that the filled frame rotates by
		// 90 degrees.
		frameImages = new Image[4];

		// Read the packed resource block into data
		try {
			// A static initializer has no canvas instance, so the lookup goes through the String
			// class. Any failure while reading is ignored here.
			InputStream resource = "".getClass().getResourceAsStream("/_bb");
			resource.read(data);
			resource.close();
		} catch (Exception ignored) {
		}

	}

	public GameCanvas() {
		this.paused = false;
		this.label = "\u5251\u87763";
		this.gameCode = "058001";
		// Nine rows are exactly enough for two followers, which read trail rows 4 and 8.
		this.playerTrail = new int[9][3];
		this.timer = 2;
		this.pageStart = 0;
		this.storyEntryCount = 1;
		this.helpScrollY = 0;
		this.helpWrapMargin = 60;
		this.gold = 500;
		// Slots sit on two columns, x 26 and x 7, about 19 pixels apart vertically, and are drawn
		// from anchorPos.
		this.equipSlotOffsets = new int[][]{{26, 2}, {7, 21}, {26, 40}, {7, 59}, {25, 77}};
		this.savedMapName = "";
		this.hasRival = false;
		this.encounterSwitch = false;
		this.encounterEnabledFlag = false;
		this.dragStartY = 2;
		this.smsItemNames = new String[]{"\u5f00\u542f2\u500d\u7ecf\u9a8c", "\u5f00\u542f5\u500d\u7ecf\u9a8c",
				"\u5f00\u542f6\u500d\u91d1\u94b1\u6389\u843d", "\u83b7\u53d6\u9047\u654c\u5f00\u5173\u529f\u80fd",
				"\u83b7\u8d60\u300a\u6c5f\u6e56\u6708\u62a5\u300b", "\u201c\u4e00\u51fb\u5fc5\u6740\u201d",
				"\u5373\u65f6\u590d\u6d3b"};
		this.itemDescs = new String[]{"\u5c06\u6218\u6597\u7ecf\u9a8c\u8c03\u6574\u52302\u500d",
				"\u5c06\u6218\u6597\u7ecf\u9a8c\u8c03\u6574\u52305\u500d",
				"\u5c06\u91d1\u94b1\u6389\u843d\u8c03\u6574\u52306\u500d",
				"\u83b7\u5f97\u9047\u654c\u5f00\u5173\u529f\u80fd\u53ef\u968f\u65f6\u8bbe\u7f6e\u662f\u5426\u6218\u6597",
				"\u83b7\u5f973\u4efd\u300a\u6c5f\u6e56\u6708\u62a5\u300b\uff0c\u53ef\u7528\u6765\u63d0\u5347\u4e3b\u89d2\u7b49\u7ea7",
				"\u4e00\u51fb\u5fc5\u6740\uff0c\u76f4\u63a5\u83b7\u5f97\u672c\u573a\u6218\u6597\u7684\u80dc\u5229",
				"\u5168\u4f53\u961f\u5458\u6ee1\u72b6\u6001\u590d\u6d3b\uff0c\u5e76\u83b7\u5f97\u4e00\u4e9b\u836f\u54c1\u7ee7\u7eed\u6218\u6597"};
		this.infoText = "\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u6b64\u5904\u5171\u9700\u53d11\u6761\uff0c\u5408\u8ba12\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\uff1a010-55500002";
		this.channelCode = "";
		this.serviceCode = "106600000";
		this.payload = "J 0000000000";
		this.effects = new Vector(20);
		// Entry 0 starts at 90 degrees, the top of the wheel. The other entries follow 72 degrees
		// apart, and 378 is the same point as 18.
		this.wheelBaseAngles = new int[]{90, 162, 234, 306, 378};
		this.wheelAngles = new int[]{90, 162, 234, 306, 378};
		this.buttonHeight = 72;
		// At 21 degrees per frame a 72-degree step reaches 84 on the fourth frame. updateWheel
		// then takes back the 12-degree overshoot so the step ends on exactly 72.
		this.wheelSpeed = 21;
		this.wheelRadiusPad = 10;
		// Sine of 0..90 degrees in 3-degree steps, scaled by 100000
		this.sinTable = new int[]{0, 5236, 10453, 15643, 20791, 25882, 30902, 35837, 40674, 45400, 50000, 54464, 58779, 62932, 66913, 70711, 74314, 77715, 80902, 83867, 86603, 89101, 91355, 93358, 95106, 96593, 97815, 98769, 99452, 99863, 100000};
		this.panelOpenStep = 6;
		this.equipSlotIcons = new byte[]{-1, -1, -1, -1, -1};
		this.anchorPos = new int[]{95, 92};
		this.slotImages = new Image[3];
		this.interpreter = new ScriptInterpreter(this);
		this.battleScreen = new BattleScene(this);
		this.endingScene = new EndingScene(this);
		// The panel is 176x208 at (32, 56), which leaves 32 pixels on each side and 56 above and
		// below in the 240x320 screen.
		originX = 32;
		originY = 56;
		areaWidth = 176;
		areaHeight = 208;
		// With the offsets added, the armour preview's top-left corner is at (127, 148).
		this.anchorPos[0] += originX;
		this.anchorPos[1] += originY;
		// All three fields become 176/2 - 3 = 85.
		this.mapWidth = this.gridY = this.gridX = (areaWidth >> 1) - 3;
		// 100 ms frames give about ten frames per second. Actor cooldowns and message timers count
		// in these milliseconds.
		frameDelay = 100;
		(this.gameThread = new Thread(this)).start();
		// Order matters. loadSkills needs battleScreen, which was built above, and loadImages
		// comes last because setting state 0 starts the intro.
		this.loadItems();
		this.loadSprites();
		this.loadFightSprites();
		this.loadSkills();
		this.loadImages();
	}

	long elapsedSeconds(long start) {
		// Whole seconds, rounded down, since start. For example, 2500 ms gives 2.
		return (nowMillis() - start) / 1000L;
	}

	void loadSettings() {
		// The settings store is created when missing. An empty store gives the default level 4,
		// and record 1 holds a single byte when present.
		try {
			RecordStore store = RecordStore.openRecordStore("Ef3GameSet", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(record);
				soundLevel = (new DataInputStream(input)).readByte();
			} else {
				soundLevel = 4;
			}

			store.closeRecordStore();
			// The title music starts only when sound is on, because playMusic needs a level to
			// index volumeTable.
			if (soundLevel > 0) {
				playMusic(1);
			}
		} catch (Exception e) {
			ErrorLog.logError(e);
		}

	}

	void saveSettings() {
		// Record 1 is replaced when it exists. Otherwise addRecord on the empty store makes it,
		// and a fresh store numbers that first record 1.
		try {
			RecordStore store = RecordStore.openRecordStore("Ef3GameSet", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeByte(soundLevel);
			byte[] record = bytes.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}

			store.closeRecordStore();
			bytes.close();
			output.close();
		} catch (Exception e) {
			ErrorLog.logError(e);
		}

	}

	protected void hideNotify() {
			// While sessionLevel is 1, only advance it and keep the audio running
			if (sessionLevel == 1) {
				++sessionLevel;
			} else {
				// With sound on, the player is released and nulled. showNotify builds a new one
				// when the canvas comes back.
				if (soundLevel != 0) {
					audio.release();
					audio = null;
				}

			}

	}

	protected void showNotify() {
			// The music comes back as the battle tune during a battle and as currentMidi
			// otherwise. playMusic releases any player that is left.
			if (soundLevel != 0) {
				if (this.battleInProgress) {
					this.playMusic(2);
				} else {
					this.playMusic(1);
				}
			}

	}

	void loadItems() {
		DataInputStream stream = null;

		try {
			// Field order: a count, then for each item one short, its name, the other
			// bonusStatCols-1 shorts and a description. Every item array below is sized from that
			// count.
			stream = new DataInputStream(loadResource(this.getClass(), "/item.tbd"));
			// itemTotal also sets how many item counts a save holds, so saves only load correctly
			// with the same table size.
			itemTotal = stream.readInt();
			itemBonusStats = new short[itemTotal][bonusStatCols];
			itemTypeNames = new String[itemTotal];
			itemDescriptions = new String[itemTotal];
			itemCounts = new int[itemTotal];
			itemStock = new int[itemTotal];
			shopItemIds = new byte[itemTotal];
			itemPrices = new int[itemTotal];

			for (int i = 0; i < itemTotal; ++i) {
				itemBonusStats[i][0] = stream.readShort();
				itemTypeNames[i] = stream.readUTF();

				for (int col = 1; col < bonusStatCols; ++col) {
					itemBonusStats[i][col] = stream.readShort();
				}

				itemDescriptions[i] = stream.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	void loadSprites() {
		DataInputStream stream = null;

		try {
			// Field order: a count, then for each sprite an id, a name, a file name and a talk
			// script. Row i fills the same index in spriteIds and in Actor's three tables.
			stream = new DataInputStream(loadResource(this.getClass(), "/spr.tbd"));
			int count = stream.readInt();
			spriteIds = new short[count];
			Actor.nameTable = new String[count];
			Actor.fileTable = new String[count];
			Actor.talkScripts = new String[count];

			for (int i = 0; i < count; ++i) {
				spriteIds[i] = stream.readShort();
				Actor.nameTable[i] = stream.readUTF();
				Actor.fileTable[i] = stream.readUTF();
				Actor.talkScripts[i] = stream.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	void loadFightSprites() {
		DataInputStream stream = null;

		try {
			// Field order per fighter: one int, the name, the remaining baseStatCols-1 ints, then
			// the animation name and the image-list name. Row i of fightSpriteStats and of
			// StageScreen's arrays describes one fighter.
			stream = new DataInputStream(loadResource(this.getClass(), "/fightSpr.tbd"));
			// fightSpriteCount is set before the arrays are built. If a later read fails, the count can
			// exceed the number of entries actually filled.
			StageScreen.fightSpriteCount = stream.readInt();
			fightSpriteStats = new int[StageScreen.fightSpriteCount][baseStatCols];
			StageScreen.unitNames = new String[StageScreen.fightSpriteCount];
			StageScreen.animNames = new String[StageScreen.fightSpriteCount];
			StageScreen.imageLists = new String[StageScreen.fightSpriteCount];

			for (int i = 0; i < StageScreen.fightSpriteCount; ++i) {
				fightSpriteStats[i][0] = stream.readInt();
				StageScreen.unitNames[i] = stream.readUTF();

				for (int col = 1; col < baseStatCols; ++col) {
					fightSpriteStats[i][col] = stream.readInt();
				}

				StageScreen.animNames[i] = stream.readUTF();
				StageScreen.imageLists[i] = stream.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}


	static boolean sharedFlag;
	int vIndex;
	int hIndex;
	int pageArrowBob;
	static int titleOutlineColor;
	int ease;
	static short[] armorSlotIndex;
	static int frameTick;
	int blinkTick;
	int flashMode;
	int particleMode;
	static int menuState;
	byte cursorIndex2;
	byte currentAnimFrame;
	int[] partyIds;
	static byte[] bagItems;
	static int[] keyCodes;
	Image introImage;
	static Image backButtonImage;
	public static int gold2;
	public static int bumpCount;
	static boolean altPlayerSprite;
	Menu armList;
	private static long checkOffset;

	/**
	 * Reads skill.tbd in a fixed field order: a count, then per skill one short, its name, the
	 * remaining skillStatCols-1 shorts, then tag, info and help strings. Any read failure is only
	 * printed, so arrays sized from the count stay partly filled with zeros and nulls.
	 */
	void loadSkills() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(loadResource(this.getClass(), "/skill.tbd"));
			BattleScene.skillTotal = dis.readInt();
			// skillStatCols must be set before this call; a value of 0 or 1 leaves only column 0 to be
			// read.
			BattleScene.skillData = new short[BattleScene.skillTotal][skillStatCols];
			// skillSlots and unlockFlags hold one row for each of the three units and one column
			// for each skill.
			battleScreen.skillSlots = new byte[3][BattleScene.skillTotal];
			unlockFlags = new boolean[3][BattleScene.skillTotal];
			SkillEffect.skillNames = new String[BattleScene.skillTotal];
			SkillEffect.skillAnimNames = new String[BattleScene.skillTotal];
			SkillEffect.skillImageLists = new String[BattleScene.skillTotal];
			SkillEffect.skillHelp = new String[BattleScene.skillTotal];
			for (int i = 0; i < BattleScene.skillTotal; i++) {
				BattleScene.skillData[i][0] = dis.readShort();
				SkillEffect.skillNames[i] = dis.readUTF();
				for (int j = 1; j < skillStatCols; j++) {
					BattleScene.skillData[i][j] = dis.readShort();
				}
				SkillEffect.skillAnimNames[i] = dis.readUTF();
				SkillEffect.skillImageLists[i] = dis.readUTF();
				SkillEffect.skillHelp[i] = dis.readUTF();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try { if (dis != null) dis.close(); } catch (IOException ex) { ex.printStackTrace(); }
		}
	}

	void loadImages() {
		// Loads the two intro images and the frame pieces drawFrame needs. The title music is
		// chosen here but only starts once settings are read.
		introImage = loadImage("logo", 0);
		backButtonImage = loadImage("back", 0);
		tileImage = loadImage("tile", 1);
		bgFrameImage = loadImage("bgframe", 1);
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = loadImage("reel" + (i + 1), 1);
		}
		frameTick = 0;
		currentMidi = "/tree.mid";
		// State 0 hands the next frames to updateIntro.
		state = 0;
	}

	void prepareCover() {
		// The intro image is released before the title images load. Each title image loads only if
		// it is not already held, so coming back from a game reuses them.
		introImage = null;
		currentMidi = "/tree.mid";
		if (coverImage == null)
			coverImage = loadImage("cover", 0);
		if (optionImage == null)
			optionImage = loadImage("option", 0);
		if (bgFrameImage == null)
			bgFrameImage = loadImage("bgframe", 1);
		if (arrowImage == null)
			arrowImage = loadImage("arrow_d", 1);
		if (tileImage == null)
			tileImage = loadImage("tile", 1);
		if (backButtonImage == null)
			backButtonImage = loadImage("back", 0);
		// Coming straight from the intro's sound menu, returnState is 0 and loadSettings has
		// already started the music. From other routes the title tune restarts, and currentMidi is
		// set above so that tune plays.
		if (returnState != 0)
			playMusic(1);
		frameTick = 0;
		selectionActive = false;
		coverFrame = 0;
		state = 1;
	}

	void startGame(boolean continued, int slot) {
		// state is -1 while the title images are released, so no screen logic runs on the
		// half-built session.
		selectionActive = false;
		state = -1;
		coverImage = null;
		optionImage = null;
		DrawUtil.collectGarbage();
		if (!continued) {
			// A new game gets an empty script line buffer and script state 3 before enterGame runs
			// the start script.
			ScriptInterpreter.lines = new Vector(90);
			interpreter.setState(3);
			helpScrollY = 0;
			helpAutoScrollDone = false;
			enterGame(false, 0);
			frameTick = 0;
		} else {
			enterGame(continued, slot);
		}
	}

	public static void bumpScore() {
		// gold2 grows only on exact counts: 1 at the 5th call, 2 at the 10th, 10 at the 20th and
		// 100 at the 50th. After 50 calls it has gained 113, and later calls add nothing.
		bumpCount++;
		if (bumpCount == 50) {
			gold2 += 100;
		} else if (bumpCount == 20) {
			gold2 += 10;
		} else if (bumpCount == 10) {
			gold2 += 2;
		} else if (bumpCount == 5) {
			gold2 += 1;
		}
	}

	public void updateIntro() {
		frameTick++;
		// At frame 20, about two seconds at 100 ms frames, the logo gives way to a second image
		// once, with bgPhase guarding the swap.
		if (frameTick >= 20 && bgPhase == 0) {
			introImage = null;
			introImage = loadImage("5sg", 0);
			bgPhase = 1;
		} else if (frameTick >= 30) {
			introImage = null;
			loadSettings();
			enterSettingsMenu();
		}
	}

	public void run() {
		int frameTime;
		// Below session level 1 this thread runs only the logo phase and then hands over to the
		// MIDlet. Otherwise it runs the game loop.
		if (sessionLevel < 1) {
			// Fixed-interval loop until endTime is reached, then hands over to initGame
			while (checkOffset < endTime) {
				// checkOffset moves only while the canvas is shown, so the logo phase waits out
				// any time the canvas spends hidden.
				if (isShown()) {
					long start = System.currentTimeMillis();
					clearState();
					repaint();
					serviceRepaints();
					frameTime = (int) (System.currentTimeMillis() - start);
					if (frameTime < bufferSize) {
						try {
							Thread.sleep((long) (bufferSize - frameTime));
						} catch (Exception _ex) {
						}
						// Each painted frame adds a full bufferSize whether it overran or not. The
						// phase therefore ends after endTime/bufferSize frames, which is 2048/64 =
						// 32.
						checkOffset += bufferSize;
					} else {
						checkOffset += bufferSize;
					}
				}
			}
			finish();
			try {
				initGame();
				return;
			} catch (Exception _ex) {
			}
			return;
		}
		while (!exitRequested) {
			// Keys are handled before the timed part of the frame. updateGame then advances logic,
			// and flushScreen paints and waits for the paint.
			update();
			long time = System.currentTimeMillis();
			updateGame();
			flushScreen();
			long elapsed = System.currentTimeMillis() - time;
			// The loop sleeps only for the rest of frameDelay. A frame that runs long is followed
			// straight away by the next.
			if (elapsed < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception _ex) {
				}
			}
		}
		// Reached only after exitRequested is set.
		GameMidlet.exitApp();
	}

	void updateGame() {
		// The info box scrolls every frame in every state, whenever one exists.
		if (infoBox != null) {
			infoBox.updateScroll();
		}
		// The script steps in the intro, loading, battle and map states. The case list falls
		// through to one shared call.
		switch (state) {
		case 0:
		case 2:
		case 15:
		case 18:
			interpreter.step();
		}
		// Actor logic is skipped while battleInProgress is set and outside states 10 to 112.
		if (!battleInProgress) {
			if (state > 9 && state < 113) {
				if (state == 18) {
					for (int i = 0; i < defeatedEnemies.size(); i++) {
						Actor a = (Actor) defeatedEnemies.elementAt(i);
						// In state 18, defeated enemies older than 20 seconds are set back to type 1 and
						// dropped from the list.
						if (elapsedSeconds(a.lastMoveTime) > 20L) {
							a.type = 1;
							a.lastMoveTime = 0L;
							// The enemy is removed at i and i steps back, so the element that
							// moves into slot i is not skipped.
							defeatedEnemies.removeElementAt(i--);
							a = null;
						}
					}
				}
				// Map states run frameTick from 0 to 3, and drawing code takes it modulo for
				// cursor bobbing.
				frameTick = frameTick < 3 ? frameTick + 1 : 0;
				// cursorIndex2 cycles from 0 to currentAnimFrame-1 and returns to 0.
				cursorIndex2 = cursorIndex2 < currentAnimFrame - 1 ? (byte) (cursorIndex2 + 1) : 0;
				for (int i = 0; i < actors.size(); i++) {
					((Actor) actors.elementAt(i)).turned = false;
				}
				if ((state == 18) && (ScriptInterpreter.state == 5) && (player.type != 4) && !controlsLocked) {
					// The player walks from held keys only on the free map (state 18), while the
					// script waits in state 5, when the player is not type 4 and controls are
					// unlocked.
					applyHeldDirection();
				}
				for (int i = 0; i < actors.size(); i++) {
					Actor a = (Actor) actors.elementAt(i);
					if (a.countingDown) {
						// Each frame subtracts one frame of milliseconds from cooldownLeft. With
						// frameDelay 100 and cooldownLeft 250 it goes to 150, then 50, then 0, and
						// countingDown then clears.
						if (a.cooldownLeft >= (frameDelay == 1 ? frameDelay * 100 : frameDelay)) {
							a.cooldownLeft -= frameDelay == 1 ? frameDelay * 100 : frameDelay;
						} else {
							a.cooldownLeft = 0;
							a.countingDown = false;
						}
					}
					if (a.moving) {
						// Scripted moves stop after moveLength+1 frames. If the mover is the
						// player, the script goes back to state 3.
						if (a.moveStep++ > a.moveLength) {
							a.moving = false;
							if (a.name.equals(playerName)) {
								interpreter.setState(3);
							}
						} else if (a.type == 0) {
							moveActor(a.moveType);
						} else {
							a.setDirection(a.moveType);
							if (canMoveTo(a)) {
								a.stepDir(a.currentDir);
							}
						}
					} else {
						// Roaming enemies (type 1) act only on the free map, and frozen ones do
						// nothing.
						if (a.type == 1 && !a.isFrozen && state == 18) {
							boolean notChasing = false;
							if ((ScriptInterpreter.state == 5) && !encounterEnabledFlag) {
								if (a.collidesWithRoam(player)) {
									if (a.collidesWith(player)) {
										// While collidesWithRoam and collidesWith both report the
										// player, the enemy re-aims at the player's centre every
										// chaseMax+1 frames and steps each frame.
										if (a.chaseTicks >= a.chaseMax) {
											a.chaseTicks = 0;
											a.faceTarget(player.x + (player.anim.boxWidth >> 1), player.y + (player.anim.boxHeight >> 1));
										} else {
											a.chaseTicks++;
										}
										updateActor(a);
									} else {
										notChasing = true;
									}
								} else {
									notChasing = true;
								}
							} else {
								notChasing = true;
							}
							// When not chasing, an actor with a path heads home. Otherwise it has
							// a 1-in-10 chance per frame to turn to a random direction (DrawUtil.random
							// excludes its upper bound).
							if (notChasing) {
								if (a.isOutOfRoam()) {
									a.faceTarget(a.homeX, a.homeY);
									updateActor(a);
								} else {
									if (DrawUtil.random(0, 10) == 0) {
										a.setDirection(DrawUtil.random(0, 4));
									}
									else {
										updateActor(a);
									}
								}
							}
						}
						// Type 6 actors count only steps that succeed. After patrolLength of them,
						// chooseRandomDirection with odds 4 gives roughly a one-in-four chance of
						// a new direction.
						if (a.type == 6 && a.patrolLength > 0) {
							if (canMoveTo(a)) {
								updateActor(a);
								a.patrolPos++;
								if (a.patrolPos >= a.patrolLength) {
									a.patrolPos = 0;
									chooseRandomDirection(a, 4);
								}
							}
						}
						// After patrolLength steps a type 9 actor turns a quarter: up to left,
						// left to down, down to right and right to up. It walks a closed loop.
						if (a.type == 9 && a.patrolLength > 0) {
							if (canMoveTo(a)) {
								updateActor(a);
								a.patrolPos++;
								if (a.patrolPos >= a.patrolLength) {
									a.patrolPos = 0;
									switch (a.currentDir) {
									case 0:
										a.setDirection(2);
										break;
									case 1:
										a.setDirection(3);
										break;
									case 2:
										a.setDirection(1);
										break;
									case 3:
										a.setDirection(0);
									}
								}
							}
						}
					}
					// Actors that moved get a walking frame. Others, and every type 4 actor, get
					// the plain frame for their direction.
					if (a.turned && a.type != 4) {
						a.advanceWalkFrame(a.currentDir);
					} else {
						a.advanceFrame(a.currentDir);
					}
					// A pending encounter starts the battle once the enemy has no talk script or
					// the script is waiting again. The actor loop then stops for this frame.
					if (encounterTriggered && (a.talkScript == null || ScriptInterpreter.state == 5)) {
						battleScreen.startBattle(0);
						break;
					}
				}
			}
		}
		// Per-state work after the actor pass. States without a case here get only the effect,
		// shake and blink updates below.
		switch (state) {
		case 0:
			updateIntro();
			break;
		case 1:
			// On the title, frameTick runs from 0 to 8. drawCover swings the arrows out for
			// frameTick 0 to 4 and in for 5 to 8.
			if (frameTick < 8) {
				frameTick++;
			} else {
				frameTick = 0;
			}
			break;
		case 2:
			// The loading screen runs frameTick from 0 to 13.
			frameTick = frameTick < 13 ? frameTick + 1 : 0;
			break;
		case 7:
			updateWheel();
			break;
		case 8:
			// The six-frame pause after an item use ends by rebuilding the item screen, so the
			// shown counts include the item just used.
			if (itemUsed) {
				frameTick++;
				if (frameTick >= 6) {
					frameTick = 0;
					itemUsed = false;
					armList = null;
					enterItemScreen();
				}
			} else if (frameTick < 8) {
				frameTick++;
			} else {
				frameTick = 0;
			}
			break;
		case 10:
			if (state == 0xa) {
				// pageArrowBob runs 1, 2, 3, 4, 0 and repeats, which moves the page-complete arrow
				// in drawTextPanel by up to 4 pixels.
				if (pageArrowBob++ > 3) {
					pageArrowBob = 0;
				}
			}
			break;
		case 11:
			// Uses the same frameDelay scaling as the actors' cooldownLeft; the scene changes once
			// messageDuration is positive and reached.
			messageElapsed += frameDelay == 1 ? frameDelay * 100 : frameDelay;
			if ((messageDuration > 0) && (messageElapsed >= messageDuration)) {
				closeDialog();
			}
			break;
		case 15:
			battleScreen.updateBattle();
			break;
		// Pans the camera by up to panStep per frame until panRemainingX and panRemainingY, the remaining
		// offsets, reach 0. The camera is clamped to the 240x320 view, between 240 - pixelWidth
		// and 0 horizontally. The script then resumes in state 18.
		case 23:
			if (panRemainingX == 0 && panRemainingY == 0) {
				interpreter.setState(3);
				state = 18;
			} else {
				// For example, with panStep 8 and panRemainingX 20, the camera moves 8, then 8,
				// then the last 4 over three frames.
				if (panRemainingX > 0) {
					if (panRemainingX >= panStep) {
						panRemainingX -= panStep;
						cameraX -= panStep;
						if (cameraX < 240 - tileMap.pixelWidth) {
							cameraX = 240 - tileMap.pixelWidth;
							panRemainingX = 0;
						}
					} else {
						cameraX -= panRemainingX;
						panRemainingX = 0;
					}
				}
				if (panRemainingX < 0) {
					if (panRemainingX <= -panStep) {
						panRemainingX += panStep;
						cameraX += panStep;
						if (cameraX > 0) {
							cameraX = 0;
							panRemainingX = 0;
						}
					} else {
						cameraX += panRemainingX;
						panRemainingX = 0;
					}
				}
				if (panRemainingY > 0) {
					if (panRemainingY >= panStep) {
						panRemainingY -= panStep;
						cameraY -= panStep;
						if (cameraY < 320 - tileMap.pixelHeight) {
							cameraY = 320 - tileMap.pixelHeight;
							panRemainingY = 0;
						}
					} else {
						cameraY -= panRemainingY;
						panRemainingY = 0;
					}
				}
				if (panRemainingY < 0) {
					if (panRemainingY <= -panStep) {
						panRemainingY += panStep;
						cameraY += panStep;
						if (cameraY > 0) {
							cameraY = 0;
							panRemainingY = 0;
						}
					} else {
						cameraY += panRemainingY;
						panRemainingY = 0;
					}
					break;
				}
			}
		}
		// Finished effects are removed and the index steps back. Live ones update in place.
		for (int i = 0; i < effects.size(); i++) {
			if (((SpriteGroup) effects.elementAt(i)).finished) {
				effects.removeElementAt(i--);
			} else {
				((SpriteGroup) effects.elementAt(i)).update();
			}
		}
		if (shakeActive) {
			// The map shakes for as many frames as shakeTicks held when shaking began.
			if (tileMap.shakeTicks > 0) {
				tileMap.shakeTicks--;
			} else {
				shakeActive = false;
			}
		}
		if (blinkEnabled) {
			// The blink lasts blinkTick frames, and render uses the tick's parity to flash on
			// every other frame.
			if (blinkTick > 0) {
				blinkTick--;
			} else {
				blinkEnabled = false;
				flashMode = 0;
			}
		}
	}

	private static int measureWidth(String str, Font f) {
		// Width of the whole string in font f.
		return f.stringWidth(str);
	}

	private static int getLineHeight(String str, Font f) {
		// Ignores str, because every line has the font's full height.
		return f.getHeight();
	}

	/**
	 * Four 1-pixel offset copies in outlineColor form the outline behind the fill.
	 */
	static void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int fillColor, Font font) {
		// The clip starts one pixel up and left and spans the string and its outline, one pixel
		// more on each side.
		g.setClip(x - 1, y - 1, measureWidth(str, font) + 2, getLineHeight(str, font) + 2);
		// The clip stays set after return, so callers set their own clip before drawing anything
		// else.
		g.setColor(outlineColor);
		g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(fillColor);
		g.drawString(str, x, y, DrawUtil.textAnchor);
	}

	void drawCover(Graphics g) {
		// Title screen: the cover image, the selected row of optionImage 25 pixels above the
		// bottom, and two arrows beside it.
		g.setClip(0, 0, 240, 320);
		g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int selWidth = optionImage.getWidth();
		// optionImage holds six rows, one per title entry.
		int selHeight = optionImage.getHeight() / 6;
		int selX = (240 - selWidth) >> 1;
		int selY = 320 - selHeight - 25;
		int arrowLeftX = selX - 18;
		int arrowRightX = selX + selWidth + 5;
		DrawUtil.drawRegion(g, optionImage, 0, coverFrame * selHeight, selWidth, selHeight, Sprite.TRANS_NONE, selX, selY);
		if ((frameTick % 10) < 5) {
			arrowLeftX -= 2;
			arrowRightX += 2;
		} else {
			arrowLeftX += 2;
			arrowRightX -= 2;
		}
		// Both arrows are rotated by 90 degrees, so the arrow's width is its height on screen and
		// is used to centre it on the row.
		DrawUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT90, arrowLeftX, selY + ((selHeight - arrowImage.getWidth()) >> 1));
		DrawUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT270, arrowRightX, selY + ((selHeight - arrowImage.getWidth()) >> 1));
	}

	void drawSending(Graphics g) {
		// Shown in state 124: a black screen with a centred sending message.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(-1);
		g.setClip(0, 0, 240, 320);
		// The shift binds looser than the subtraction, so the y value is (320 - fontHeight) / 2.
		g.drawString("\u53D1\u9001\u4E2D...", (240 - measureWidth("\u53D1\u9001\u4E2D...", font)) >> 1, 320 - fontHeight >> 1, Graphics.TOP | Graphics.LEFT);
	}

	void drawTextLines(Graphics g) {
		// Purchase detail text for state 113, one page at a time. cursorIndex is the page, and
		// dragDeltaY lines fit on each.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(-1);
		for (int i = 0; i < lines.length; i++) {
			int lineY = 20 + i * fontHeight - dragDeltaY * fontHeight * cursorIndex;
			if ((lineY >= 20) && (lineY <= 320 - (fontHeight << 1) - 4)) {
				g.drawString(lines[i], 20, lineY, Graphics.TOP | Graphics.LEFT);
			}
		}
		// A down arrow appears while later pages remain, and an up arrow on any page after the
		// first.
		if (cursorIndex < listMax) {
			DrawUtil.drawRegion(g, arrowImage, 0, 0, 13, 13, Sprite.TRANS_NONE, (240 >> 1) + 1, 320 - fontHeight);
		}
		if (cursorIndex > 0) {
			DrawUtil.drawRegion(g, arrowImage, 0, 0, 13, 13, Sprite.TRANS_MIRROR_ROT180, (240 >> 1) - 14, 320 - fontHeight);
		}
	}

	private void drawCredits(Graphics g) {
		// Help or credits screen: the text scrolls inside a full-screen frame, with a back button
		// and, once auto-scroll is done, arrows for the directions that can still scroll.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int insetX = 28;
		int insetY = 30;
		int verticalMargin = 63;
		drawFrame(g, 0, 0, 240, 320, false);
		int scrollStep = 3;
		if (!helpAutoScrollDone) {
			if (!selectionActive) {
				// Auto-scrolls up 3 px per frame until the list bottom (30 + count*(fontHeight+4)
				// + helpScrollY) rises above 287. After that, keys scroll within the same bounds.
				if (helpScrollY + helpLines.length * (fontHeight + 4) >= 257) {
					helpScrollY -= scrollStep;
				} else {
					helpAutoScrollDone = true;
				}
			}
		} else if (KeyState.consumeKey(0, false) || KeyState.consumeKey(13, false)) {
			// Up scrolls back only until the first line returns to its start position at offset 0.
			if (helpScrollY < 0) {
				helpScrollY += scrollStep;
			}
		} else if (KeyState.consumeKey(1, false) || KeyState.consumeKey(19, false)) {
			if (helpScrollY + helpLines.length * (fontHeight + 4) >= 257) {
				helpScrollY -= scrollStep;
			}
		}
		g.setColor(0);
		// The clip keeps the text between y = 30 and y = 287, above the back button.
		g.setClip(0, insetY, 240, 320 - verticalMargin);
		for (int i = 0; i < helpLines.length; i++) {
			int lineY = i * (fontHeight + 4) + 30;
			g.drawString(helpLines[i], insetX, lineY + helpScrollY, Graphics.TOP | Graphics.LEFT);
		}
		drawBackButton(g);
		if (helpAutoScrollDone) {
			if (helpScrollY < 0) {
				DrawUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, (240 - arrowImage.getWidth()) / 2, 10);
			}
			if (helpScrollY + helpLines.length * (fontHeight + 4) >= 257) {
				DrawUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_NONE, (240 - arrowImage.getWidth()) / 2, 300);
			}
		}
	}

	void drawBackButton(Graphics g) {
		// The back image is right-aligned 10 pixels from the edge inside the bottom 25-pixel
		// strip.
		int btnBarHeight = 25;
		g.setClip(0, 320 - btnBarHeight, 240, backButtonImage.getHeight());
		g.drawImage(backButtonImage, 240 - backButtonImage.getWidth() - 10, 320 - btnBarHeight, Graphics.TOP | Graphics.LEFT);
	}

	private void checkStartInput() {
		// In state 3, key 10 (the right soft key in isRightSoftKeyHeld) goes back to the title
		// menu.
		if (KeyState.consumeKey(10, true)) {
			DrawUtil.collectGarbage();
			state = 1;
		}
	}

	/**
	 * Starts a new line before the character that would bring its width to maxWidth, or at '\n', so
	 * every line is narrower than maxWidth. The breaking character begins the next line, and a
	 * leading '\n' is trimmed from every line except the last. For example, "ab\ncd" with a wide
	 * limit gives "ab" and "cd", and a text that begins with '\n' begins with an empty line.
	 */
	static String[] wrapText(String text, int maxWidth) {
		int lineStart = 0;
		int lineEnd = 0;
		int lineWidth = 0;
		Vector v = new Vector(90);
		for (int i = 0; i < text.length(); i++) {
			// Widths add up one character at a time. Reaching maxWidth breaks the line before the
			// current character, which starts the next line.
			lineWidth += font.charWidth(text.charAt(i));
			if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
				lineEnd = i;
				v.addElement(new String(text.substring(lineStart, lineEnd)));
				lineStart = i;
				// the breaking character is the new line's first, and a '\n' has no width there
				lineWidth = text.charAt(i) == '\n' ? 0 : font.charWidth(text.charAt(i));
			}
		}
		// The tail after the last break is added, skipping the '\n' that caused that break. When
		// no break happened, lineEnd is 0 and the whole text becomes one line.
		if (lineEnd < text.length()) {
			if (text.charAt(lineEnd) == '\n') {
				lineEnd++;
			}
			v.addElement(new String(text.substring(lineEnd, text.length())));
		}
		String[] res = new String[v.size()];
		for (int i = 0; i < v.size(); i++) {
			res[i] = (String) v.elementAt(i);
			if (i != v.size() - 1 && res[i].startsWith("\n"))
				res[i] = res[i].substring(1, res[i].length());
		}
		return res;
	}

	void addStarterSkills(boolean restored) {
		// A restored game keeps the skills read from its save.
		if (restored) return;
		// New games start with skill 0 for unit 0, skill 5 for unit 1, skills 0 and 10 for unit 2,
		// and skill 16 for every unit. levelUp adds skill 16 back after any skills it adds.
		battleScreen.addSkill(0, (byte) 0);
		battleScreen.addSkill(1, (byte) 5);
		battleScreen.addSkill(2, (byte) 0);
		battleScreen.addSkill(2, (byte) 10);
		for (int i = 0; i < 3; i++) {
			battleScreen.addSkill(i, (byte) 16);
		}
	}

	void loadLoadingImages() {
		// The loading frame and bar load once and stay loaded across games.
		if (loadingFrameImage == null) {
			loadingFrameImage = loadImage("loading", 0);
		}
		if (loadingBarImage == null) {
			loadingBarImage = loadImage("loading1", 0);
		}
	}

	void enterGame(boolean restore, int slot) {
		loadLoadingImages();
		// State 2 shows the loading bar while the script runs, and interpreter.syncPending tells
		// the script whether a save is being restored.
		state = 2;
		frameTick = 0;
		interpreter.syncPending = restore;
		player = new Actor(0);
		player.type = 0;
		player.name = StageScreen.unitNames[0];
		cameraY = 0;
		cameraX = 0;
		int c = 0;
		// Items 33 to 47 whose stat column 4 is 0 become the shop list, packed from index 0 in id
		// order.
		for (int i = 33; i <= 47; i++) {
			if (getItemStat(i, 4) == 0) {
				shopItemIds[c] = (byte) i;
				c++;
			}
		}
		// keyCodes gets an int copy of the shop ids, sized exactly to the number found.
		if (c > 0) {
			keyCodes = new int[c];
			for (int i = 0; i < c; i++) {
				keyCodes[i] = shopItemIds[i];
			}
		}
		interpreter.run();
		encounterEnabledFlag = false;
		if (!restore) {
			difficulty = 0;
			encounterSwitch = false;
			altPlayerSprite = false;
			coinBoostLevel = 0;
			menuState = 0;
			gold = 500;
			for (int i = 0; i < 3; i++) {
				// Current and maximum values of the first two stats both start at the fighter's
				// base values. The level starts at 1, so the first threshold is expForLevel's 200.
				unitStats[i][6] = unitStats[i][0] = getFighterBaseStat(i, 2);
				unitStats[i][7] = unitStats[i][1] = getFighterBaseStat(i, 3);
				unitStats[i][2] = getFighterBaseStat(i, 4);
				unitStats[i][3] = getFighterBaseStat(i, 5);
				unitStats[i][4] = getFighterBaseStat(i, 6);
				unitStats[i][8] = 1;
				unitExp[i][0] = 0L;
				unitExp[i][1] = expForLevel(i);
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < BattleScene.skillTotal; j++) {
					// -1 marks both an empty skill slot and an empty equipment slot.
					battleScreen.skillSlots[i][j] = -1;
					unlockFlags[i][j] = false;
				}
				battleScreen.lastSkillSlot[i] = -1;
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					equippedItems[i][j] = -1;
				}
			}
			// Item counters are sized by itemTotal, so that must be set before a new game starts.
			itemCounts = new int[itemTotal];
			itemStock = new int[itemTotal];
			interpreter.loadScript("/start.s");
		} else {
			// A restore reads every field from the slot, and that includes reloading the map
			// script.
			loadGame(slot);
		}
		addStarterSkills(restore);
		interpreter.initVariables();
	}

	
	public static int progressCounter;
	

	static byte downKeyState;
	
	static boolean controlsReversed;
	


	static byte idleState;

	
	
	
	
	static String taskText;     //任务
	
	

	String[] partyNames; //同伴名字列表


	
	
	static boolean upHeld;

	static boolean flag2;



	byte subState;
	int frame;
	int step;
	static byte pendingState;
	int mapTimer;
	int mapCounter;

	//载入游戏
	void loadGame(int slot)
	{
		RecordStore store;
		ByteArrayInputStream byteStream;
		DataInputStream dataStream;
		
		try
		{
			store = RecordStore.openRecordStore("ef3" + slot, true);
			// An empty slot changes nothing here apart from putting the script in state 3.
			if (store.getNumRecords() <= 0)
			{
				//沒有存檔
				ScriptInterpreter.state = 3;
				store.closeRecordStore();
				return;
			}

			// The script is held in state 5 during the restore and returned to state 3 at the end.
			// A blank text is painted first so the screen does not show the old scene's text
			// during the read.
			ScriptInterpreter.state = 5;
			ScriptInterpreter.lines.removeAllElements();
			DrawUtil.collectGarbage();
			interpreter.currentText = " ";
			flushScreen();

			//紀錄讀取
			byteStream = new ByteArrayInputStream(store.getRecord(1));
			dataStream = new DataInputStream(byteStream);			

			//全局变量读取
			short varCount = dataStream.readShort();
			for (int n = 0; n < varCount; n ++)
			{
				ScriptInterpreter.varValues[n] = dataStream.readInt();
			}

			//地图信息
			cameraX = dataStream.readShort();
			cameraY = dataStream.readShort();
			player.x = dataStream.readShort();
			player.y = dataStream.readShort();
			player.currentDir = dataStream.readByte();
			storyEntryCount = dataStream.readByte();
			
			taskText = dataStream.readUTF();
			
			currentMap = dataStream.readUTF();
			gold = dataStream.readInt();

			// One int per item id. A save made with a different itemTotal would shift every later
			// field.
			for (int i = 0; i < itemCounts.length; i ++)
			{
				itemCounts[i] = dataStream.readInt();
			}

			// This loop runs for three party members. Each one reads 5 equipment bytes, then
			// skillTotal pairs of slot byte and unlock flag, the last skill slot, 9 stats, 2 longs and 9
			// trail shorts.
			for (int i = 0; i < 3; i ++)
			{
				// 物品配置
				for (int n = 0; n < 5; n++)
				{
					equippedItems[i][n] = dataStream.readByte();
				}

				for (int n = 0; n < BattleScene.skillTotal; n ++)
				{
					battleScreen.skillSlots[i][n] = dataStream.readByte();
					unlockFlags[i][n] = dataStream.readBoolean();
				}

				battleScreen.lastSkillSlot[i] = dataStream.readByte();

				for (int n = 0; n < 9; n ++)
				{
					unitStats[i][n] = dataStream.readInt();
				}

				for (int n = 0; n < 2; n ++)
				{
					unitExp[i][n] = dataStream.readLong();
				}

				for (int n = 0; n < 9; n++)
				{
					playerTrail[n][i] = dataStream.readShort();
				}
			}

			// Follower entries start at index 1 and index 0 stays empty. loadMap also creates
			// followers starting at index 1.
			int unitCount = dataStream.readInt();
			partyIds = new int[unitCount];
			partyNames = new String[unitCount];
			for (int n = 1; n < unitCount; n ++)
			{
				partyNames[n] = dataStream.readUTF();
				partyIds[n] = dataStream.readInt();
			}

			savedMapName = dataStream.readUTF();
			// The saved map name also becomes the title drawn on the map.
			mapTitle = savedMapName; 	//地图名称

			difficulty = dataStream.readByte();
			encounterSwitch = dataStream.readBoolean();
			coinBoostLevel = dataStream.readInt();
			menuState = dataStream.readInt();
			altPlayerSprite = dataStream.readBoolean();
			hasRival = dataStream.readBoolean();

			// 战斗属性
			battleScreen.baseReward = dataStream.readInt();
			battleScreen.victory = dataStream.readBoolean();
			battleScreen.comboCount = dataStream.readInt();
			battleScreen.comboLimit = dataStream.readInt();
			battleScreen.lastHitIndex = dataStream.readInt();
			battleScreen.missCount = dataStream.readInt();
			gold2 = dataStream.readInt();
			progressCounter = dataStream.readInt();

			// The map script loads after every field is restored, so it runs with the saved
			// variables, position and party.
			interpreter.loadScript(currentMap);

			dataStream.close();
			byteStream = null;
			dataStream = null;
			store.closeRecordStore();
			store = null;
			
			DrawUtil.collectGarbage();
			ScriptInterpreter.state = 3;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The save is built in memory first, and the old store is deleted only then, right before the
	 * new one is written. That way addRecord on the fresh store yields record id 1, which is the
	 * id loadGame and loadSlotSummary read, and a write that fails leaves the old save in place.
	 * The "saved" dialog is shown only once the record is written; a failure says so instead.
	 */
	void saveGame(int slot)
	{
		RecordStore store;
		ByteArrayOutputStream byteStream;
		DataOutputStream dataStream;
		
		try
		{
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);

			// Field order: script variables, camera, player position and facing, story count,
			// task, map script, gold, item counts, the per-unit block, followers, map name,
			// purchase flags, battle fields and counters. loadGame and loadSlotSummary read the
			// same order.
			dataStream.writeShort(ScriptInterpreter.varCount);
			for (int n = 0; n < ScriptInterpreter.varCount; n++)
			{
				dataStream.writeInt(ScriptInterpreter.varValues[n]);
			}
			// Camera and position are written as shorts, so they must stay between -32768 and
			// 32767.
			dataStream.writeShort(cameraX);
			dataStream.writeShort(cameraY);
			dataStream.writeShort(player.x);
			dataStream.writeShort(player.y);
			dataStream.writeByte(player.currentDir);
			dataStream.writeByte(storyEntryCount);
			dataStream.writeUTF(taskText);
			dataStream.writeUTF(currentMap);
			dataStream.writeInt(gold);

			for (int i = 0; i < itemCounts.length; i ++)
			{
				dataStream.writeInt(itemCounts[i]);
			}

			for (int i = 0; i < 3; i ++)
			{
				// 物品配置
				for (int n = 0; n < 5; n++)
				{
					dataStream.writeByte(equippedItems[i][n]);
				}

				for (int n = 0; n < BattleScene.skillTotal; n ++)
				{
					dataStream.writeByte(battleScreen.skillSlots[i][n]);
					dataStream.writeBoolean(unlockFlags[i][n]);
				}

				dataStream.writeByte(battleScreen.lastSkillSlot[i]);

				for (int n = 0; n < unitStats[i].length; n ++)
				{
					dataStream.writeInt(unitStats[i][n]);
				}

				for (int n = 0; n < unitExp[i].length; n ++)
				{
					dataStream.writeLong(unitExp[i][n]);
				}

				for (int n = 0; n < 9; n++)
				{
					dataStream.writeShort(playerTrail[n][i]);
				}
			}

			// The count written is allUnits.size(), but entries come from partyNames and partyIds
			// starting at 1. Both arrays must hold at least that many entries.
			dataStream.writeInt(allUnits.size());
			for (int n = 1; n < allUnits.size(); n++)
			{
				dataStream.writeUTF(partyNames[n]);
				dataStream.writeInt(partyIds[n]);
			}

			// mapTitle is written where loadGame reads savedMapName, and the slot menu shows
			// this value.
			dataStream.writeUTF(mapTitle);	//地图名字
			
			dataStream.writeByte(difficulty);
			dataStream.writeBoolean(encounterSwitch);
			dataStream.writeInt(coinBoostLevel);
			dataStream.writeInt(menuState);
			dataStream.writeBoolean(altPlayerSprite);
			dataStream.writeBoolean(hasRival);

			// 战斗属性
			dataStream.writeInt(battleScreen.baseReward);
			dataStream.writeBoolean(battleScreen.victory);
			dataStream.writeInt(battleScreen.comboCount);
			dataStream.writeInt(battleScreen.comboLimit);
			dataStream.writeInt(battleScreen.lastHitIndex);
			dataStream.writeInt(battleScreen.missCount);

			dataStream.writeInt(gold2);
			dataStream.writeInt(progressCounter);

			RecordStore.deleteRecordStore("ef3" + slot);

			//開始儲存資訊
			store = RecordStore.openRecordStore("ef3" + slot, true);
			
			//將紀錄寫入档案
			byte[] buffer;
			buffer = byteStream.toByteArray();
			
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			
			//釋放物件
			byteStream.close();
			dataStream.close();
			store = null;
			byteStream = null;
			dataStream = null;
			buffer = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			interpreter.showDialog("保存失败,请重试！", 0, true, false);
			return;
		}
		interpreter.showDialog("游戏已保存", 0, true, false);
	}

	boolean hasSave(int slot)
	{
		RecordStore store;
		boolean found = false;
		try
		{
			store = RecordStore.openRecordStore("ef3" + slot, true);
			if (store.getNumRecords() > 0) found = true;
			else found = false;
			store.closeRecordStore();
		}
		catch (Exception e) {}
		return found;
	}  //檢查是否有存檔

	private void loadSlotSummary(int slot)
	{
		RecordStore store;
		ByteArrayInputStream byteStream;
		DataInputStream dataStream;
		
		try
		{
			store = RecordStore.openRecordStore("ef3" + slot, true);
			// An empty slot gets a no-save label instead.
			if (store.getNumRecords() <= 0)
			{
				//沒有存檔
				saveSlotNames[slot] = archiveNames[slot] + " 没有存档";
				store.closeRecordStore();
				return;
			}

			//讀取紀錄
			byteStream = new ByteArrayInputStream(store.getRecord(1));
			dataStream = new DataInputStream(byteStream);

			short varCount = dataStream.readShort();
			for (int n = 0; n < varCount; n ++)
			{
				dataStream.readInt();
			}

			dataStream.readShort();
			dataStream.readShort();
			dataStream.readShort();
			dataStream.readShort();
			dataStream.readByte();   //facing
			dataStream.readByte();
			dataStream.readUTF();  //task text
			dataStream.readUTF();

			// 金币
			dataStream.readInt();

			for (int i = 0; i < itemCounts.length; i ++)
			{
				dataStream.readInt();
			}

			for (int i = 0; i < 3; i ++)
			{
				// 物品配置
				for (int n = 0; n < 5; n++)
				{
					dataStream.readByte();
				}

				for (int n = 0; n < BattleScene.skillTotal; n ++)
				{
					dataStream.readByte();
					dataStream.readBoolean();
				}

				dataStream.readByte();

				for (int n = 0; n < unitStats[i].length; n ++)
				{
					dataStream.readInt();
				}

				// The two experience longs of one unit.
				dataStream.readLong();
				dataStream.readLong();

				for (int n = 0; n < 9; n++)
				{
					dataStream.readShort();
				}
			}

			int unitCount = dataStream.readInt();
			for (int n = 1; n < unitCount; n ++)
			{
				dataStream.readUTF();
				dataStream.readInt();
			}

			// The map name also lands in savedMapName, so opening a slot menu overwrites that
			// field with the last slot read.
			savedMapName = dataStream.readUTF();
			saveSlotNames[slot] = archiveNames[slot] + "  " + savedMapName;

			// Nothing read after the map name is used for the label.
			dataStream.readByte();
			dataStream.readBoolean();
			dataStream.readBoolean();
			dataStream.readBoolean();
			dataStream.readInt();
			dataStream.readBoolean();
			dataStream.readInt();
			dataStream.readInt();
			dataStream.readInt();
			dataStream.readInt();
			dataStream.readInt();
			dataStream.readInt();

			//釋放掉
			dataStream.close();
			store.closeRecordStore();
			byteStream.close();
			dataStream.close();
			store = null;
			byteStream = null;
			dataStream = null;
			DrawUtil.collectGarbage();
		}
		catch (Exception e)
		{
		}
	} //加载存档描述

	//配置玩家角色状态
	void reloadPlayerSprite()
	{
		// The player's frames are released first. Then either the shared r0 animation from the
		// cache or the player's own sprite files are loaded.
		player.release();
		if (altPlayerSprite)
		{
			player.anim = loadAction("r0", resourceNames);
		}
		else
		{
			player.loadFiles();
		}
	}

	//升级所需经验值
	long expForLevel(int unit)
	{
		long result;

		// Thresholds grow in bands of ten levels with a fixed value at the last level of each
		// band. All arithmetic uses ints before widening to long.
		if (unitStats[unit][8] == 0)
		{
			result = 100L;
		}
		else if (unitStats[unit][8] == 1)
		{
			result = 200L;
		}
		else if (unitStats[unit][8] < 9)
		{
			// Level 2 needs 400 + 120*4/8 = 460, and level 5 needs 400 + 840/5 = 568.
			result = 400 + 120 * (unitStats[unit][8] + 2) / (10 - unitStats[unit][8]);
		}
		else if (unitStats[unit][8] == 9)
		{
			result = 1300L;
		}
		else if (unitStats[unit][8] < 19)
		{
			// Level 10 needs 700 + 1200*13/10 = 2260. The divisor shrinks as the level nears 20,
			// so level 18 needs 700 + 25200/2 = 13300.
			result = 700 + 1200 * (unitStats[unit][8] + 3) / (20 - unitStats[unit][8]);
		}
		else if (unitStats[unit][8] == 19)
		{
			result = 15500L;
		}
		else if (unitStats[unit][8] < 29)
		{
			// Level 20 needs 1000 + 80000/10 = 9000, and level 28 needs 1000 + 112000/2 = 57000.
			result = 1000 + 4000 * unitStats[unit][8] / (30 - unitStats[unit][8]);
		}
		else if (unitStats[unit][8] == 29)
		{
			result = 60000L;
		}
		else if (unitStats[unit][8] <= 49)
		{
			// Level 30 needs 10000 + 800000/20 = 50000. At 49 the divisor is 1, which gives 10000
			// + 20000*59 = 1190000.
			result = 10000 + 20000 * (unitStats[unit][8] + 10) / (50 - unitStats[unit][8]);
		}
		else
		{
			// a level past 50, such as one a script sets, divides by 1 as level 50 does
			result = 10000 + 80000 * (unitStats[unit][8] + 10) / Math.max(1, 51 - unitStats[unit][8]);
		}

		return result;
	}

	//升级：提升等级和能力，恢复HP SP，学习新技能
	void levelUp(int unit)
	{
		int[] factors;
		
		// Experience restarts at 0, and the new threshold follows from the raised level.
		unitExp[unit][0] = 0L;
		
		int divisor = 100;
		unitStats[unit][8] ++;				//lv
		unitExp[unit][1] = expForLevel(unit);

		// Only the lead unit's level goes into the script variable level.
		if (unit == 0) {
			ScriptInterpreter.setVar("level", unitStats[0][8]);
		}
		
		factors = new int[5];
		
		// Equipment bonuses come off first so that only the unit's own values are multiplied. They
		// go back on after scaling.
		for (int i = 0; i < 5; i++)
		{
			addEquipBonus(unit, equippedItems[unit][i], -1);
		}

		// Below level 40 each unit has its own percentages, and stat 4 stays fixed at 100. For
		// example, unit 0's maximum of 200 in stat 6 becomes 200*105/100 = 210.
		if (unitStats[unit][8]< 40)
		{
			switch (unit)
			{
				case 0:
				{
					factors[0] = 105;
					factors[1] = 104;
					factors[2] = 108;
					factors[3] = 104;
					factors[4] = 100;
				}
				break;
				case 1:
				{
					factors[0] = 103;
					factors[1] = 107;
					factors[2] = 106;
					factors[3] = 102;
					factors[4] = 100;
				}
				break;
				case 2:
				{
					factors[0] = 103;
					factors[1] = 106;
					factors[2] = 107;
					factors[3] = 103;
					factors[4] = 100;
				}
				break;
			}
		}
		else if (unitStats[unit][8] < 50)
		{
			// From level 40 to 49 every stat grows by one percent, using integer division. Values
			// under 100 do not grow: 99*101/100 is 99.
			for (int j = 0; j < 5; j ++)
			{
				factors[j] = 101;				//一律增加1.01倍
			}
		}
		else if (unitStats[unit][8] < 60)
		{
			// From level 50 to 59 the factor is 108/105. For example, 1050 becomes 1080.
			for (int j = 0; j < 5; j ++)
			{
				factors[j] = 108;				//一律按108/105增加
			}

			divisor = 105;
		}

		unitStats[unit][6] = unitStats[unit][6] * factors[0] / divisor;
		unitStats[unit][7] = unitStats[unit][7] * factors[1] / divisor;
		unitStats[unit][2] = unitStats[unit][2] * factors[2] / divisor;
		unitStats[unit][3] = unitStats[unit][3] * factors[3] / divisor;
		unitStats[unit][4] = unitStats[unit][4] * factors[4] / divisor;
		
		for (int i = 0; i < 5; i++)
		{
			addEquipBonus(unit, equippedItems[unit][i], 1);
		}

		//HP SP 回满
		unitStats[unit][0] = unitStats[unit][6];
		unitStats[unit][1] = unitStats[unit][7];

		//--------------------------------------
		//study new skill
		battleScreen.removeSkill(unit, (byte) 16);

		switch (unit)
		{
			// Unit 0 learns skills 0 to 4 at levels 2, 5, 8, 11 and 14, each only while its unlock
			// flag is false.
			case 0:
			{
				if ((unitStats[unit][8] >= 2) &&!unlockFlags[unit][0])
				{
					battleScreen.addSkill(unit, (byte) 0);
				}
				
				if ((unitStats[unit][8] >= 5) && !unlockFlags[unit][1])
				{
					battleScreen.addSkill(unit, (byte) 1);
				}

				if ((unitStats[unit][8] >= 8) && !unlockFlags[unit][2])
				{
					battleScreen.addSkill(unit, (byte) 2);
				}
				
				if ((unitStats[unit][8]>= 11) && !unlockFlags[unit][3])
				{
					battleScreen.addSkill(unit, (byte) 3);
				}
				
				if ((unitStats[unit][8] >= 14) && !unlockFlags[unit][4])
				{
					battleScreen.addSkill(unit, (byte) 4);
				}
				break;
				
			}
			// Unit 1 learns skills 5 to 9 at levels 3, 6, 9, 12 and 15.
			case 1:
			{
				if ((unitStats[unit][8] >= 3) && !unlockFlags[unit][5])
				{
					battleScreen.addSkill(unit, (byte) 5);
				}
				
				if ((unitStats[unit][8] >= 6) && !unlockFlags[unit][6])
				{
					battleScreen.addSkill(unit, (byte) 6);
				}
				
				if ((unitStats[unit][8] >= 9) && !unlockFlags[unit][7])
				{
					battleScreen.addSkill(unit, (byte) 7);
				}

				if ((unitStats[unit][8] >= 12) && !unlockFlags[unit][8])
				{
					battleScreen.addSkill(unit, (byte) 8);
				}
				
				if ((unitStats[unit][8] >= 15) && !unlockFlags[unit][9])
				{
					battleScreen.addSkill(unit, (byte) 9);
				}
				break;
				
			}
			// Unit 2 checks flags 10 to 14 at levels 4, 7, 10, 13 and 16, and adds skills 0, 10,
			// 11, 12 and 13.
			case 2:
			{
				if ((unitStats[unit][8]>= 4) && !unlockFlags[unit][10])
				{
					battleScreen.addSkill(unit, (byte) 0);
				}
				
				if ((unitStats[unit][8] >= 7)&&!unlockFlags[unit][11])
				{
					battleScreen.addSkill(unit, (byte) 10);
				}
				
				if ((unitStats[unit][8] >= 10) && !unlockFlags[unit][12])
				{
					battleScreen.addSkill(unit, (byte) 11);
				}
				
				if ((unitStats[unit][8] >= 13) && !unlockFlags[unit][13])
				{
					battleScreen.addSkill(unit, (byte) 12);
				}

				if ((unitStats[unit][8] >= 16) && !unlockFlags[unit][14])
				{
					battleScreen.addSkill(unit, (byte) 13);
				}
				break;
			}
		}

		battleScreen.addSkill(unit, (byte) 16);
	}

	boolean allUnitsMastered()
	{
		// True only when all three units are level 50 or above. The purchase menu then shows the
		// level item as unavailable and blocks choosing it.
		for (int i = 0; i < 3; i ++)
		{
			if (unitStats[i][8] < 50)
			{
				return false;
			}
		}
		return true;
	}

	//载地图文件信息，并对各参数及角色等赋初值
	boolean loadMap(String mapName) {
		// The script is in state 4 while the map loads and returns to state 3 at the end.
		interpreter.setState(4);
		
		// The current map is recorded as the interpreter's script name rather than mapName, and
		// that name is what saves reload.
		currentMap = ScriptInterpreter.scriptName;
		
		shakeActive = false;
		controlsReversed = false;
		cameraX = (cameraY = 0);
		
		// clearCaches releases every actor and empties actors, allUnits, defeatedEnemies and the
		// image cache. That is why the player is added back below.
		clearCaches();
		
		interpreter.texts.removeAllElements();
		effects.removeAllElements();

		cameraX = (cameraY = 0);
		mapTimer = 0;
		
		effectFrames = null;						//动画帧数据置空

		// The player goes back in first, so it is index 0 of both actors and allUnits.
		actors.addElement(player);
		allUnits.addElement(player);

		//初始化、加载地图
		if(tileMap == null)
		{
			tileMap = new TileMap("/map" + mapName, 240, 320, true);
		}
		else
			tileMap.load("/map" + mapName, false);


		//创建同伴角色
		if (partyNames != null) {
			for (int i = 1; i < partyNames.length; i++) {
				// Followers are created at the player's tile from partyNames and partyIds,
				// starting at index 1.
				interpreter.createNpc(partyNames[i], partyIds[i], 1, player.x / tileMap.tileWidth, player.y / tileMap.tileHeight, null, 0, 0, 0);
			}
		}

		//配置玩家角色状态
		reloadPlayerSprite();

		interpreter.setState(3);
		return true;
	}

	public void keyPressed(int keyCode)
	{
		// The newest press replaces any pending release in KeyState.
		KeyState.setKey(keyCode);
		KeyState.clearReleasedKey();
	}

	public void keyReleased(int keyCode)
	{
		// Any release clears every held-direction flag, so the player stops walking even if
		// another key is still down.
		KeyState.setReleasedKey(keyCode);
		KeyState.clearKey();
		leftHeld = false;
		flag2 = false;
		rightHeld = false;
		downHeld = false;
		upHeld = false;
	}

	public static boolean isLeftSoftKeyHeld()
	{
		// Key 9 counts only while controls are unlocked.
		if ((KeyState.consumeKey(9, true)) && !controlsLocked)
		{
			return true;
		}
		return false;
	}      //获取左软键状态

	public static boolean isRightSoftKeyHeld()
	{
		if ((KeyState.consumeKey(10, true)) && !controlsLocked)
		{
			return true;
		}
		return false;
	}//获取右软键状态

	public static boolean isConfirmHeld()
	{
		// The left soft key is checked first. When it matches, keys 4 and 16 are not consumed this
		// call.
		if (isLeftSoftKeyHeld() || KeyState.consumeKey(4, true) ||KeyState.consumeKey(16, true))
		{
			return true;
		}
		return false;
	}        //将个动作键整合为一个返回

	/**
	 * While controlsReversed is set and state is 18, the arrow checks swap direction, so left reads the
	 * right keys and up reads the down keys. Every arrow check returns false while controlsLocked is
	 * set.
	 */
	public static boolean isUpHeld()
	{
		if (controlsReversed&&state == 18)
		{
			if ((KeyState.consumeKey(1, true) ||KeyState.consumeKey(19, true)) && (!controlsLocked))
			{
				return true;
			}
			return false;
		}

		// Normally keys 0 and 13 count as up. In the swapped case above, the down keys are read
		// instead.
		if ((KeyState.consumeKey(0, true) ||KeyState.consumeKey(13, true)) && (!controlsLocked))
		{
			return true;
		}
		return false;
	}//上箭头

	public static boolean isDownHeld()
	{
		if (controlsReversed&&state == 18)
		{
			if ((KeyState.consumeKey(0, true) ||KeyState.consumeKey(13, true)) && (!controlsLocked))
			{
				return true;
			}
			return false;
		}

		if ((KeyState.consumeKey(1, true) ||KeyState.consumeKey(19, true)) && (!controlsLocked))
		{
			return true;
		}
		return false;
	}//下箭头

	public static boolean isLeftHeld()
	{
		if (controlsReversed&&state == 18)
		{
			if ((KeyState.consumeKey(3, true) ||KeyState.consumeKey(17, true)) && (!controlsLocked))
			{
				return true;
			}
			return false;
		}

		if ((KeyState.consumeKey(2, true) ||KeyState.consumeKey(15, true)) && (!controlsLocked))
		{
			return true;
		}
		return false;
	}//左箭头

	public static boolean isRightHeld()
	{
		if (controlsReversed&&state == 18)
		{
			if ((KeyState.consumeKey(2, true) ||KeyState.consumeKey(15, true)) && (!controlsLocked))
			{
				return true;
			}
			return false;
		}

		if ((KeyState.consumeKey(3, true) ||KeyState.consumeKey(17, true)) && (!controlsLocked))
		{
			return true;
		}
		return false;
	}//右箭头

	/**
	 * Unlike the other checks, this one ignores controlsLocked. It also consumes the confirm keys and
	 * key 1.
	 */
	public static boolean isPageAdvanceHeld()
	{
		if ((KeyState.consumeKey(9, true)) || KeyState.consumeKey(10, true) || KeyState.consumeKey(4, true) || KeyState.consumeKey(16, true) || KeyState.consumeKey(1, true))
			return true;
		return false;
	}



    private String statusText;
    byte mode;
    byte subMode;
    static int frameCount;
    int[][] mapGrid;
    int viewHeight;
    int sceneDelay;
    byte menuIndex;
    static int offsetX;
    static int offsetY;
    int textMargin;
    static short[] itemIds;
    int tick;
    static byte savedSlot;
    static byte loadedSlot;
    static int score;
    byte page;
    int progress;
    static byte[] saveData;
    private boolean showingText;
    boolean dirty;
    String currentScript;
    Image storyImage;
    static boolean canRetreat = true;
    Menu unitInfoMenu;
    Menu itemInfoMenu;
    private int clock;

    void update()
    {
        // Nothing happens unless a key is pending, so every menu's update below runs only on
        // frames with input.
        if (!KeyState.hasKey())
        {
            return;
        }
        switch (state)
        {
            // Left and right cycle the six title entries with wrap-around. Confirm acts on the
            // entry, and coverFrame also picks the optionImage row drawn.
            case 1: // title menu
                if (isLeftHeld())
                {
                    coverFrame--;
                    if (coverFrame < 0)
                    {
                        coverFrame = 5;
                    }
                }
                else
                {
                    if (isRightHeld())
                    {
                        coverFrame++;
                        if (coverFrame > 5)
                        {
                            coverFrame = 0;
                        }
                    }
                }
                if (isConfirmHeld())
                {
                    // Entries: 0 new game, 1 load, 2 and 3 the two text pages, 4 a web page, 5
                    // exit.
                    switch (coverFrame)
                    {
                        case 0:
                            startGame(false, 0);
                            break;
                        case 1:
                            showLoadMenu();
                            break;
                        case 2:
                        case 3:
                            // Entries 2 and 3 map to helpTexts[0] and helpTexts[1]. The text is
                            // wrapped to the 240-pixel width minus helpWrapMargin (60), the margins of
                            // the panel it is drawn on.
                            helpLines = wrapText(helpTexts[coverFrame - 2], 240 - helpWrapMargin);
                            helpScrollY = 0;
                            helpAutoScrollDone = false;
                            showingText = true;
                            state = 3;
                            break;
                        case 4: // open the portal page in the browser
                            try {
                                // A failed platform request is ignored, and the title stays as it
                                // is.
                                GameMidlet.instance.platformRequest("http://portal.example/");
                            } catch (Exception ex) {
                            }

                            break;
                        case 5:
                            exitRequested = true;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 3:
                checkStartInput();
                break;
            case 5:
                loadSlotMenu.update();
                // The right soft key returns to whichever screen opened the slot menu, and the
                // pause menu is reset when that screen was state 34.
                if (isRightSoftKeyHeld())
                {
                    loadSlotMenu = null;
                    state = returnState;
                    if (returnState == 34)
                    {
                        pauseMenu.reset();
                    }
                }
                break;
            case 6:
                saveSlotMenu.update();
                if (isRightSoftKeyHeld())
                {
                    saveSlotMenu = null;
                    state = returnState;
                    if (returnState == 34)
                    {
                        pauseMenu.reset();
                    }
                }
                break;
            case 7:
                handleWheelInput();
                break;
            case 8:
                handleItemTargetInput();
                break;
            case 9:
                // The change or unequip menu returns to the status screen (state 37) on the right
                // soft key.
                equipSelect.update();
                if (isRightSoftKeyHeld())
                {
                    state = 37;
                    equipSelect = null;
                }
                break;
            case 10: // story pages, two lines at a time
                if (isPageAdvanceHeld())
                {
                    if (!pageRevealed)
                    {
                        pageRevealed = true;
                        // This screen shows two lines per page. When only one line is left at the
                        // end of dialogLines, just that line is revealed. With 5 lines, the pages
                        // start at 0, 2 and 4, and the last page shows 1 line.
                        if (dialogLines.length - pageStart >= 2)
                        {
                            linesRevealed = 2;
                        }
                        else
                        {
                            linesRevealed = 1;
                        }
                    }
                    else
                    {
                        if (pageStart < dialogLines.length - 2)
                        {
                            pageRevealed = false;
                            pageStart += 2;
                            linesRevealed = 0;
                            charsRevealed = 0;
                        }
                        else
                        {
                            // After the last page, returnState becomes 10, the script resumes
                            // unless it is waiting in state 5, the story image is released and the
                            // map screen returns.
                            returnState = 10;
                            if (ScriptInterpreter.state != 5)
                            {
                                interpreter.setState(3);
                            }
                            storyImage = null;
                            state = 18;
                            System.gc();
                        }
                    }
                }
                break;
            case 11:
                // A message waiting for input closes on the right soft key once sceneDelay has run
                // out.
                if (KeyState.consumeKey(10, true) && sceneDelay <= 0)
                {
                    closeDialog();
                }
                break;
            case 12:
                updateSkillList();
                break;
            case 13:
                // Leaving the skill-use menu goes back to the skill list in state 12 with its
                // selection reset.
                skillUseMenu.update();
                if (isRightSoftKeyHeld())
                {
                    skillUseMenu = null;
                    DrawUtil.collectGarbage();
                    battleScreen.skillMenu.reset();
                    state = 12;
                }
                break;
            case 15:
                battleScreen.handleInput();
                break;
            case 18:
                if (ScriptInterpreter.state == 5)
                {
                    // Each pressed direction turns the player and sets its held flag, and
                    // applyHeldDirection then walks. When several flags are set, the order there
                    // is up, right, left, down.
                    if (isUpHeld())
                    {
                        player.setDirection(0);
                        upHeld = true;
                    }
                    if (isDownHeld())
                    {
                        player.setDirection(1);
                        downHeld = true;
                    }
                    if (isLeftHeld())
                    {
                        player.setDirection(2);
                        leftHeld = true;
                    }
                    if (isRightHeld())
                    {
                        player.setDirection(3);
                        rightHeld = true;
                    }
                    if (isLeftSoftKeyHeld())
                    {
                        openGameMenu();
                        // When the game menu opens, every defeated enemy's lastMoveTime is restamped
                        // with the current time.
                        for (int i = 0; i < defeatedEnemies.size(); i++)
                        {
                            Actor actor = (Actor) defeatedEnemies.elementAt(i);
                            actor.lastMoveTime = nowMillis();
                        }
                        state = 7;
                        break;
                    }
                    // The purchase menu opens only while canRetreat is true.
                    if (isRightSoftKeyHeld())
                    {
                        if (GameCanvas.canRetreat)
                        {
                            showDoubleExpMenu();
                        }
                    }
                    if (isConfirmHeld())
                    {
                        // Confirm talks to an NPC only when movement was blocked by one.
                        // blockerName names that NPC, and blocked is cleared whether or not the
                        // NPC is found.
                        if (blocked)
                        {
                            Actor actor = interpreter.findNpcByName(blockerName);
                            if (actor != null)
                            {
                                // The comparison uses reference equality between the actor's name and
                                // blockerName, not String.equals.
                                if (actor.type == 8 && actor.name == blockerName)
                                {
                                    actor.setDirection(0);
                                    actor.type = 5;
                                }
                                if (actor.talkScript != null)
                                {
                                    // The NPC turns toward the player before its script loads,
                                    // except for actor id 23 or type 9.
                                    if (ScriptInterpreter.state == 5 && actor.id != 23 && actor.type != 9)
                                    {
                                        actor.faceOpposite(player.currentDir);
                                    }
                                    interpreter.loadScript(actor.talkScript);
                                }
                            }
                            blocked = false;
                        }
                    }
                }
                break;
            case 20:
                if (storyMenu != null)
                {
                    storyMenu.update();
                }
                // Leaving the story screen releases its images and text box and goes back to the
                // game menu wheel.
                if (isRightSoftKeyHeld())
                {
                    clearImages();
                    storyMenu = null;
                    infoBox = null;
                    returnToGameMenu();
                }
                break;
            case 33: // sound settings
                if (isRightSoftKeyHeld() || isConfirmHeld())
                {
                    soundMenu = null;
                    // Closing the sound menu returns to the title (returnState 1) or the pause
                    // menu (34). With returnState 0 or -1 it builds the title screen through
                    // prepareCover.
                    if (returnState != 0 && returnState != -1)
                    {
                        if (returnState == 1)
                        {
                            state = returnState;
                        }
                        else if (returnState == 34)
                        {
                            state = returnState;
                            pauseMenu.reset();
                        }
                    }
                    else
                    {
                        prepareCover();
                    }
                }
                // raise the volume, wrapping to off after the loudest level
                if (isRightHeld() || isUpHeld())
                {
                    // soundLevel runs from 0 to 4, and 0 means no player exists. Stepping from 0
                    // to 1 goes through playMusic(1) instead of setVolume, because audio is
                    // null at level 0 and has to be created first.
                    if (GameCanvas.soundLevel < 4)
                    {
                        GameCanvas.soundLevel++;
                        if (GameCanvas.soundLevel == 1)
                        {
                            playMusic(1);
                        }
                        else
                        {
                            audio.rewind();
                            // The volume changes by stop, setVolume, then start. volumeTable is
                            // indexed by soundLevel, so it needs at least 5 entries (indices 0 to
                            // 4).
                            audio.setVolume(volumeTable[GameCanvas.soundLevel]);
                            audio.start();
                        }
                    }
                    else
                    {
                        // At level 4 this step wraps the level to 0. The player is closed and
                        // nulled, so any later code that touches audio must check soundLevel >
                        // 0 first.
                        GameCanvas.soundLevel = 0;
                        audio.release();
                        audio = null;
                    }
                    saveSettings();
                    refreshSoundLabel();
                }
                // lower the volume, wrapping to the loudest level after off
                if (isLeftHeld() || isDownHeld())
                {
                    // Lowering from 1 to 0 releases the player. Lowering from 0 wraps to the
                    // loudest level and builds a new player through playMusic.
                    if (GameCanvas.soundLevel > 0)
                    {
                        GameCanvas.soundLevel--;
                        if (GameCanvas.soundLevel > 0)
                        {
                            audio.rewind();
                            audio.setVolume(volumeTable[GameCanvas.soundLevel]);
                            audio.start();
                        }
                        else
                        {
                            audio.release();
                            audio = null;
                        }
                    }
                    else
                    {
                        GameCanvas.soundLevel = 4;
                        playMusic(1);
                    }
                    saveSettings();
                    refreshSoundLabel();
                }
                break;
            case 34:
                if (pauseMenu != null)
                {
                    pauseMenu.update();
                }
                // Leaving the pause menu releases its images and returns to the game menu wheel.
                if (isRightSoftKeyHeld())
                {
                    clearImages();
                    pauseMenu = null;
                    returnToGameMenu();
                }
                break;
            case 35:
                handleConfirm();
                break;
            case 37:
                handleSelect();
                break;
            case 38:
                equipChoiceList.update();
                if (isRightSoftKeyHeld())
                {
                    state = 37;
                    equipChoiceList = null;
                }
                break;
            case 101:
                // The right soft key closes the list without running choiceScript.
                listMenu.update();
                if (isRightSoftKeyHeld())
                {
                    listMenu = null;
                    state = 18;
                }
                break;
            case 109:
                endingScene.menu.update();
                if (isRightSoftKeyHeld())
                {
                    endingScene.menu = null;
                    state = 18;
                }
                break;
            case 111:
                // Leaving the sell list resets the shop menu and returns to it (state 112).
                endingScene.sellMenu.update();
                if (isRightSoftKeyHeld())
                {
                    endingScene.sellMenu = null;
                    endingScene.shopMenu.reset();
                    state = 112;
                }
                break;
            case 112:
                // Leaving the shop list resets the shop's top menu and returns to it (state 109).
                endingScene.shopMenu.update();
                if (isRightSoftKeyHeld())
                {
                    endingScene.shopMenu = null;
                    infoBox = null;
                    endingScene.menu.reset();
                    state = 109;
                }
                break;
            case 113: // confirm an SMS purchase
                if (isLeftSoftKeyHeld())
                {
                    // Every option sends the same message through SmsSender.send and applies its
                    // result only when the send succeeds. Options 0 to 4 show a dialog either way
                    // and return to the map.
                    switch (payOption)
                    {
                        case 0:
                            // The first experience purchase sets difficulty to 1.
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                difficulty = 1;
                                interpreter.showDialog("经验已调整为初始设定值的2倍，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            interpreter.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 1:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                difficulty = 2;
                                interpreter.showDialog("经验已调整为初始设定值的5倍，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            interpreter.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 2:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                coinBoostLevel = 1;
                                interpreter.showDialog("金钱掉落已调整为初始设定值的6倍，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            interpreter.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 3:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                encounterSwitch = true;
                                interpreter.showDialog("已购买遇敌开关功能可随时设置是否战斗，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            interpreter.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 4:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                // The level item is id 62, and three of them are added.
                                interpreter.addItem(62, 3, false);
                                interpreter.showDialog("已获得3份《江湖月报》，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            interpreter.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 5:
                            // Option 5 needs no dialog on success: the battle screen handles the
                            // win once phase is 0.
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                // This purchase wins the current battle outright. Every enemy up
                                // to enemyCount is marked defeated and enemiesAlive drops by one for
                                // each. phase 0 then lets the battle screen process the end.
                                for (int i = 0; i < battleScreen.enemyCount; i++)
                                {
                                    battleScreen.enemyUnits[i].defeated = true;
                                    battleScreen.enemyUnits[i].reset(7);
                                    battleScreen.enemiesAlive--;
                                }
                                battleScreen.battleWon = true;
                                battleScreen.battleEnded = true;
                                state = 15;
                                BattleScene.phase = 0;
                                break;
                            }
                            state = 15;
                            interpreter.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 6:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                // restore every unit to its full values
                                for( int i=0, iend=allUnits.size(); i<iend; i++ )
                                {
                                    Actor actor = (Actor)allUnits.elementAt(i);

                                    unitStats[actor.id][0] = unitStats[actor.id][6];
                                    unitStats[actor.id][1] = unitStats[actor.id][7];
                                }

                                interpreter.addItem(52, 2, false);
                                interpreter.addItem(54, 2, false);

                                battleScreen.resetBattleState();
                                break;
                            }
                            state = 15;
                            interpreter.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        default:
                            break;
                    }
                }
                // The right soft key backs out: options 0 to 4 return to the purchase submenu
                // (115), option 5 to the battle (15), and option 6 to the death menu (116).
                if (isRightSoftKeyHeld())
                {
                    if ((payOption != 5) && (payOption != 6))
                    {
                        state = 115;
                    }
                    else if (payOption == 6)
                    {
                        state = 116;
                    }
                    switch(payOption)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            state = 115;
                            break;
                        case 5:
                            state = 15;
                            break;
                        case 6:
                            state = 116;
                            break;
                        default:
                            break;
                    }
                }
                // cursorIndex stays within 0 to listMax, inclusive.
                if (isUpHeld())
                {
                    // Up and down page through the detail text.
                    if (cursorIndex > 0)
                    {
                        cursorIndex--;
                    }
                }
                if (isDownHeld())
                {
                    if (cursorIndex < listMax)
                    {
                        cursorIndex++;
                    }
                }
                break;
            case 114:
                if (isConfirmHeld())
                {
                    // The entry chosen here decides the branch in state 115.
                    dragStartX = (byte) choiceMenu.getSelected();
                    // items already bought cannot be chosen again
                    if (dragStartX == 0 && difficulty == 2
                            || dragStartX == 1 && coinBoostLevel == 1
                            || dragStartX == 3 && allUnitsMastered())
                    {
                        break;
                    }
                    // Once the encounter switch is bought, its entry opens the on/off menu instead
                    // of the purchase menu.
                    if (dragStartX == 2 && encounterSwitch)
                    {
                        showEncounterMenu();
                    }
                    else
                    {
                        showSmsMenu();
                    }
                }
                choiceMenu.update();
                if (isRightSoftKeyHeld())
                {
                    choiceMenu = null;
                    state = 18;
                }
                break;
            case 115:
                if (isConfirmHeld())
                {
                    int choice = smsMenu.getSelected();
                    // Choice 0 buys or toggles, 1 explains and 2 goes back, for the entry stored
                    // in dragStartX.
                    switch (dragStartX)
                    {
                        case 0:
                            switch (choice)
                            {
                                case 0:
                                    // The next experience step depends on the current one. At
                                    // difficulty 2 nothing is offered.
                                    if (difficulty == 0)
                                    {
                                        showItemDetail(0);
                                    }
                                    else if (difficulty == 1)
                                    {
                                        showItemDetail(1);
                                    }
                                    break;
                                case 1:
                                    if (difficulty == 0)
                                    {
                                        interpreter.showDialog("发送一条短信将战斗获得的经验值调整为初始设定值的2倍！", 0, true, false);
                                    }
                                    else if (difficulty == 1)
                                    {
                                        interpreter.showDialog("发送一条短信将战斗获得的经验值调整为初始设定值的5倍！", 0, true, false);
                                    }
                                    break;
                                case 2:
                                    smsMenu = null;
                                    choiceMenu.reset();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (choice)
                            {
                                case 0:
                                    if (coinBoostLevel == 0)
                                    {
                                        showItemDetail(2);
                                    }
                                    break;
                                case 1:
                                    if (coinBoostLevel == 0)
                                    {
                                        interpreter.showDialog("发送一条短信将战斗获得的金钱调整为初始设定值的6倍！", 0, true, false);
                                    }
                                    break;
                                case 2:
                                    smsMenu = null;
                                    choiceMenu.reset();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (choice)
                            {
                                case 0:
                                    if (encounterSwitch)
                                    {
                                        // Toggling flips encounterEnabledFlag, updates the
                                        // purchase menu label to match and returns to that menu
                                        // without any purchase.
                                        if (encounterEnabledFlag)
                                        {
                                            encounterEnabledFlag = false;
                                            choiceMenu.labels[2] = "遇敌开关(已关闭)";
                                        }
                                        else
                                        {
                                            encounterEnabledFlag = true;
                                            choiceMenu.labels[2] = "遇敌开关(已开启)";
                                        }
                                        smsMenu = null;
                                        choiceMenu.reset();
                                        state = 114;
                                    }
                                    else
                                    {
                                        showItemDetail(3);
                                    }
                                    break;
                                case 1:
                                    if (encounterSwitch)
                                    {
                                        interpreter.showDialog("开启遇敌开关遇到敌人将不会进入战斗，关闭回复正常", 0, true, false);
                                    }
                                    else
                                    {
                                        interpreter.showDialog("发送一条短信购买遇敌开关功能", 0, true, false);
                                    }
                                    break;
                                case 2:
                                    smsMenu = null;
                                    choiceMenu.reset();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (choice)
                            {
                                case 0:
                                    showItemDetail(4);
                                    break;
                                case 1:
                                    interpreter.showDialog("发送一条短信将得到3份《江湖月报》", 0, true, false);
                                    break;
                                case 2:
                                    smsMenu = null;
                                    choiceMenu.reset();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (smsMenu != null)
                {
                    smsMenu.update();
                }

                // The right soft key returns to the purchase menu from any submenu.
                if (isRightSoftKeyHeld())
                {
                    smsMenu = null;
                    choiceMenu.reset();
                    state = 114;
                }
                break;

            case 116:
                if (isConfirmHeld())
                {
                    // Death menu: entry 0 opens the revive purchase (payOption 6), and entry 1
                    // loads the end script and tears down the battle.
                    switch (confirmMenu.getSelected())
                    {
                        case 0:
                            showItemDetail(6);
                            break;
                        case 1:
                        {
                            interpreter.loadScript("/end.s");
                            state = 18;
                            battleScreen.cleanupBattle();

                            confirmMenu = null;
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (confirmMenu != null)
                {
                    confirmMenu.update();
                }
                break;

            default:
                break;
        }
    }



    private String purchaseCode;
    byte pageIndex;
    static int tickCount;
    int rowIndex;
    int columnIndex;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int layerCount;
    int startX;
    int startY;
    int endX;
    int endY;
    static short[] shortTable;
    static short[][] shortTables;
    int loopCounter;
    byte currentUnit;
    byte[] equipIndexes;
    boolean[][] visitedFlags;
    Image splashImage;
    public static int gameMode;
    int smsPrice = 2;
    Menu skillUseMenu;
    InfoIcon infoBox;
    Image gmkImage;
    Menu equipChoiceList;
    static Image armfImage;
    static Image armorPreview;
    static Image gaugeImage;
    static Image armnullImage;

    //菜单指令
    void handleMenuAction(Menu menu, int menuType, int menuEntry) {
        // menuType 0 carries out the activated entry of whichever menu it came from, matched by
        // reference. Types 1 to 4 only refresh the tooltip of the focused item.
        switch (menuType) {
            case 0:
                if (menu == endingScene.menu) {
                    // The top shop menu stores buy or sell in sellFlag and lets the ending scene
                    // build the item list.
                    endingScene.sellFlag = menuEntry;
                    endingScene.onItemChosen();
                } else if (menu == endingScene.shopMenu) {
                    endingScene.selectedEntry = endingScene.shopMenu.getSelected();

                    if (endingScene.sellFlag == 0) {    //买
                        // Buying needs at least the price in gold, and exactly the price is
                        // enough.
                        if (gold - itemPrices[endingScene.selectedEntry] < 0) {// 钱不够
                            interpreter.showDialog("\u771f\u9057\u61be\uFF0C\u94B1\u4E0D\u591F\uFF01", 0, true, false);
                        } else {
                            int usableBy = getItemStat(shopItemIds[endingScene.selectedEntry], 1);
                            // Holding limits: in mode 0, items for any unit (99) up to 3 and
                            // others up to 1; in mode 1, up to 99.
                            if (endingScene.mode == 0 && usableBy == 99 && itemCounts[shopItemIds[endingScene.selectedEntry]] > 2 || endingScene.mode == 0 && usableBy != 99 && itemCounts[shopItemIds[endingScene.selectedEntry]] > 0 || endingScene.mode == 1 && itemCounts[shopItemIds[endingScene.selectedEntry]] > 98) {
                                interpreter.showDialog("\u6570\u91cF\u5DF2\u6EE1\uFF01", 0, true, false);
                            } else {
                                interpreter.addMoney(-itemPrices[endingScene.selectedEntry], false);
                                interpreter.addItem(shopItemIds[endingScene.selectedEntry], 1, false);
                                interpreter.showDialog("\u8D2D\u4E70\u6210\u529F\uFF01", 0, true, false);
                            }
                        }
                    } else {// 卖
                        // Selling refunds the full listed price and removes one copy.
                        interpreter.addMoney(itemPrices[endingScene.selectedEntry], false);
                        itemCounts[shopItemIds[endingScene.selectedEntry]]--;
                        interpreter.showDialog("\u5356\u51FA\u6210\u529F\uFF01", 0, true, false);
                    }
                } else if (menu == pauseMenu) {
                    // Pause entries: 0 resume, 1 save, 2 load, 3 settings, 4 back to the title
                    // through resetScene(0).
                    switch (menuEntry) {
                        case 0:
                            state = 18;
                            pauseMenu = null;
                            clearImages();
                            break;
                        case 1:
                            enterSaveMenu();
                            break;
                        case 2:
                            showLoadMenu();
                            break;
                        case 3:
                            enterSettingsMenu();
                            break;
                        case 4:
                            state = -1;
                            DrawUtil.collectGarbage();
                            resetScene(0);
                            break;
                        default:
                            break;
                    }
                } else if (menu == loadSlotMenu) {
                    // Choosing an empty slot does nothing. A saved slot releases the menus and
                    // caches and restores through startGame.
                    if (hasSave(menuEntry)) {
                        clearImages();
                        loadSlotMenu = null;
                        if (pauseMenu != null) {
                            pauseMenu = null;
                        }
                        clearCaches();
                        startGame(true, menuEntry);
                    }
                } else if (menu == saveSlotMenu) {
                    if (pauseMenu != null) {
                        pauseMenu = null;
                    }
                    saveGame(menuEntry);
                    clearImages();
                } else if (menu == listMenu) {
                    int selected = listMenu.getSelected();
                    listMenu = null;
                    state = 18;

                    // The choice goes into optionIndex before choiceScript runs.
                    ScriptInterpreter.setVar("optionIndex", selected);
                    interpreter.loadScript(choiceScript);
                } else if (menu == battleScreen.actionMenu) {
                    battleScreen.runCommand(menuEntry);
                } else if(menu == equipSelect){
                    // Entry 0 lists replacements for the slot. Any other entry unequips it.
                    int unitId = getUnit(currentUnit).id;
                    int slot = armList.getSelected();

                    if (equipSelect.getSelected() == 0) {
                        equipIndexes = findItemIds(unitId, slot);
                        if (equipIndexes != null) {
                            equipSelect = null;
                            enterEquipScreen();
                        } else {
                            interpreter.showDialog("没有可以更换的武器或防具", 0, true, false);
                        }
                    } else {//卸下
                        // Unequipping first removes the bonus of the item in this slot, then marks
                        // the slot empty with -1; the order matters because addEquipBonus reads
                        // the item id still stored in equippedItems.
                        addEquipBonus(unitId, equippedItems[unitId][slot], -1);
                        equippedItems[unitId][slot] = -1;
                        equipSelect = null;
                        loadEquipSlots(currentUnit);
                        state = 37;
                        armList.reset();
                    }
                } else if(menu == equipChoiceList){
                    int unitId = getUnit(currentUnit).id;
                    int chosenIndex = equipChoiceList.getSelected();
                    int slot = armList.getSelected();
                    if (unitStats[unitId][8] >= getItemStat(equipIndexes[chosenIndex], 6)) {//如果角色等级>=装备等级，就可以装备
                        // The old item's bonus comes off before the slot changes, and the new
                        // item's bonus goes on after.
                        addEquipBonus(unitId, equippedItems[unitId][slot], -1);
                        equippedItems[unitId][slot] = equipIndexes[chosenIndex];
                        addEquipBonus(unitId, equipIndexes[chosenIndex], 1);
                        equipIndexes = null;
                        equipChoiceList = null;
                        loadEquipSlots(currentUnit);
                        state = 37;
                        armList.reset();
                    } else {
                        interpreter.showDialog("\u7B49\u7EA7\u4E0D\u8DB3\u65E0\u6CD5\u88C5\u5907", 0, true, false);
                    }
                } else if (menu == bagItemMenu) {
                    // Outside battle, choosing an item opens the party screen in state 8 to pick
                    // who uses it.
                    if (!battleInProgress) {// 点击非战斗菜单
                        if (getUsableItems() != null) {
                            enterStatusScreen();
                        }
                    } else if (getItemStat(bagItems[bagItemMenu.getSelected()], 2) == 9) {
                        interpreter.showDialog("战斗中无法使用该物品！", 1500, true, false);
                    } else {
                        returnState = 35;
                        state = 15;
                        // Single-target items are used on the current target at once when fewer
                        // than two members are alive. Otherwise target selection on the party's
                        // own side begins in phase 2.
                        if (getItemStat(bagItems[bagItemMenu.getSelected()], 2) != 5 && getItemStat(bagItems[bagItemMenu.getSelected()], 2) != 7) {
                            if (battleScreen.partyAlive < 2) {
                                useItem(BattleScene.partyUnits[battleScreen.targetUnit].id);
                                battleScreen.partyGauges[battleScreen.activeUnit]=0;
                                bagItemMenu.content=null;
                                bagItemMenu=null;
                                clearImages();
                                battleScreen.setPhase(0);
                            }else{
                                BattleScene.prevPhase = 18;
                                battleScreen.selectFirstTarget(false);
                                BattleScene.phase = 2;
                                battleScreen.targetsOwnSide = true;
                            }
                        } else {
                            // Party-wide kinds 5 and 7 apply at once with no target choice.
                            battleScreen.selectFirstTarget(false);
                            useItem(BattleScene.partyUnits[battleScreen.targetUnit].id);
                            battleScreen.partyGauges[battleScreen.activeUnit]=0;
                            bagItemMenu.content=null;
                            bagItemMenu=null;
                            clearImages();
                            battleScreen.setPhase(0);
                        }
                    }
                } else if (menu == skillUseMenu) {
                    int entry = skillUseMenu.getSelected();
                    // The last two entries are fixed: the final one goes back to the skill list
                    // and the one before it shows the skill's name.
                    if (entry == skillUseMenu.itemTotal - 1) { //如果选中退出
                        skillUseMenu = null;
                        DrawUtil.collectGarbage();
                        battleScreen.openSkillList(currentUnit);
                        battleScreen.skillMenu.reset();
                        state = 12;
                    } else if (entry == skillUseMenu.itemTotal - 2) { //如果选中查看详情
                        interpreter.showDialog(SkillEffect.skillNames[battleScreen.currentAction], 0, true, false);
                    } else {
                        // Action 0 adds its power to one member's stat 0, and action 7 adds it to
                        // every member's. Each is capped at stat 6, and the caster pays the cost
                        // from stat 1.
                        if (battleScreen.currentAction == 0) {// 单体
                            Actor target = (Actor) allUnits.elementAt(entry);
                            Actor caster = (Actor) allUnits.elementAt(currentUnit);
                            int power = battleScreen.getSkillPower(battleScreen.currentAction, caster.id);
                            int cost = battleScreen.getSkillCost(battleScreen.currentAction, caster.id);
                            if (unitStats[caster.id][1] < cost) {
                                interpreter.showDialog("真气不足，无法施展该招式！", 1000, true, false);
                                return;
                            }
                            unitStats[target.id][0] += power;
                            if (unitStats[target.id][0] > unitStats[target.id][6]) {
                                unitStats[target.id][0] = unitStats[target.id][6];
                            }
                            unitStats[caster.id][1] -= cost;
                            interpreter.showDialog("技能使用成功！", 1000, true, false);

                        } else if (battleScreen.currentAction == 7) {// 全体
                            Actor caster = (Actor) allUnits.elementAt(currentUnit);
                            int power = battleScreen.getSkillPower(battleScreen.currentAction, caster.id);
                            int cost = battleScreen.getSkillCost(battleScreen.currentAction, caster.id);
                            if (unitStats[caster.id][1] < cost) {
                                interpreter.showDialog("真气不足，无法施展该招式！", 1000, true, false);
                                return;
                            }
                            for(int i=0;i<allUnits.size();i++){
                                Actor member=(Actor)allUnits.elementAt(i);
                                unitStats[member.id][0] += power;
                                if (unitStats[member.id][0] > unitStats[member.id][6]) {
                                    unitStats[member.id][0] = unitStats[member.id][6];
                                }
                            }
                            unitStats[caster.id][1] -= cost;
                            interpreter.showDialog("技能使用成功！", 1000, true, false);
                        }

                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                if (menu == bagItemMenu) {
                    // Each tooltip kind matches its source: 2 bag item, 1 equipment choice, 3 shop
                    // entry.
                    showItemTooltip(2, bagItemMenu.getSelected());
                } else if (menu == equipChoiceList) {
                    showItemTooltip(1, equipChoiceList.getSelected());
                } else if (menu == endingScene.shopMenu) {
                    showItemTooltip(3, endingScene.shopMenu.getSelected());
                }
                break;
            default:
                break;
        }
    }

    void closeDialog() {
        // The message closes and its timer resets. Outside battle the script goes to state 3, and
        // several branches below set it back to 5 when they reopen a menu.
        messageMenu = null;
        messageElapsed = 0;
        if (!battleInProgress) {
            interpreter.setState(3);
        }
        DrawUtil.collectGarbage();
        // returnState records which screen was covered by the dialog; each known value restores
        // that screen's state and menu, and any other value is used as the next state itself.
        if (returnState == 112) {
            if (endingScene.sellFlag == 0) { // 购买
                state = 112;
                endingScene.shopMenu.reset();
            } else { // 出售
                endingScene.shopMenu = null;
                state = 109;
                endingScene.onItemChosen();
            }
            interpreter.setState(5);
        } else if (returnState == 6) {
            saveSlotMenu = null;
            state = 18;
        } else if (returnState == 9) {
            equipSelect = null;
            state = 37;
            interpreter.setState(5);
        } else if (returnState == 38) {
            equipChoiceList = null;
            state = 37;
            interpreter.setState(5);
        } else if (returnState == 13) {
            skillUseMenu = null;
            state = 12;
            battleScreen.skillMenu.reset();
            interpreter.setState(5);
        } else if (BattleScene.phase == 6) {
            state = 15;
            battleScreen.skillMenu.reset();
            battleScreen.skillMenu.isOpen = true;
        } else {
            state = returnState;
            if (returnState == 12) {
                battleScreen.skillMenu.reset();
                interpreter.setState(5);
            }
            if (returnState == 115) {
                smsMenu.reset();
                interpreter.setState(5);
            }
            if (returnState == 111) {
                endingScene.sellMenu.reset();
                interpreter.setState(5);
            }
            if (returnState == 35) {
                bagItemMenu.reset();
                interpreter.setState(5);
            }
            if (returnState == 37) {
                interpreter.setState(5);
            }
        }
    }

    Actor getUnit(int index) {
        // Converts a party slot into its actor, and the actor's id then selects the stats row.
        return ((Actor)allUnits.elementAt(index));
    }

    /*
     * 我方单位切换攻击/技能
     */
    void updateSkillList() {
        // Left and right cycle the shown unit with wrap-around and rebuild the skill list for it.
        if (isLeftHeld()) {
            currentUnit--;
            if (currentUnit < 0) {
                currentUnit = ((byte) (allUnits.size() - 1));
            }
            battleScreen.openSkillList(currentUnit);
        } else if (isRightHeld()) {
            currentUnit++;
            if (currentUnit >= allUnits.size()) {
                currentUnit = 0;
            }
            battleScreen.openSkillList(currentUnit);
        }
        if (battleScreen.skillMenu != null) {
            if (isConfirmHeld()) {
                battleScreen.currentAction = battleScreen.skillSlots[((Actor) allUnits.elementAt(currentUnit)).id][battleScreen.skillMenu.getSelected()];
                // A skill whose column 1 is 2 opens the unit menu so it can be used outside
                // battle. Other skills only show their name.
                if (BattleScene.getSkillValue(battleScreen.currentAction, 1) == 2) {
                    battleScreen.openUnitMenu(battleScreen.currentAction);
                } else {
                    interpreter.showDialog(SkillEffect.skillNames[battleScreen.currentAction], 0, true, false);
                }
            }
            battleScreen.skillMenu.update();
            if (isRightSoftKeyHeld()) {
                clearImages();
                battleScreen.skillMenu = null;
                DrawUtil.collectGarbage();
                returnToGameMenu();
            }
        }
    }

    void handleItemTargetInput() {
        // Picks which party member gets the chosen item in state 8. Keys are ignored during the
        // pause after a use.
        if (itemUsed)
            return;
        if (isLeftHeld()) {
            if (currentUnit > 0) {
                currentUnit--;
            }
        } else if (isRightHeld()) {
            // Unlike updateSkillList, selection here stops at the ends instead of wrapping.
            if (currentUnit < allUnits.size() - 1) {
                currentUnit++;
            }
        } else if (isConfirmHeld()) {
            useItem(getUnit(currentUnit).id);
        } else if (isRightSoftKeyHeld()) {
            armList = null;
            state = 35;
            bagItemMenu.reset();
        }
    }

    void useItem(int unitId) {
        // The item comes from the bag grid's current selection.
        int index = bagItemMenu.getSelected();
        byte item = bagItems[index];
        if (getItemStat(item, 2) != 5 && getItemStat(item, 2) != 7) {// 单体
            // Kind 8 adds the fixed amounts in columns 7 and 8. Kind 6 adds percentages of the
            // maxima: column 7 = 30 on a maximum of 200 adds 60.
            if (getItemStat(item, 2) == 8) {
                unitStats[unitId][0] += getItemStat(item, 7);
                unitStats[unitId][1] += getItemStat(item, 8);
            }
            if (getItemStat(item, 2) == 6) {
                unitStats[unitId][0] += (getItemStat(item, 7) * unitStats[unitId][6]) / 100;
                unitStats[unitId][1] += (getItemStat(item, 8) * unitStats[unitId][7]) / 100;
            }
            // 不超过上限
            if (unitStats[unitId][0] > unitStats[unitId][6]) {
                unitStats[unitId][0] = unitStats[unitId][6];
            }
            if (unitStats[unitId][1] > unitStats[unitId][7]) {
                unitStats[unitId][1] = unitStats[unitId][7];
            }
            // A level item is refused at level 50 and is then not used up, because the method
            // returns before the count drops.
            if (getItemStat(item, 2) == 9) {
                if (unitStats[unitId][8] >= 50) {
                    interpreter.showDialog("等级已满无法使用该物品！", 0, true, false);
                    return;
                }
                levelUp(unitId);
            }
        } else {// 全体
            for (int i = 0; i < allUnits.size(); i++) {
                // In battle, a member is skipped when BattleScene.partyUnits at the same index is
                // defeated. Outside battle every member counts.
                if (battleInProgress && !BattleScene.partyUnits[i].defeated || !battleInProgress) {
                    // unitStats is indexed by unit id, like the single-target branch, not by
                    // position in allUnits.
                    int id = getUnit(i).id;
                    if (getItemStat(item, 2) == 5) {
                        unitStats[id][0] += getItemStat(item, 7);
                        unitStats[id][1] += getItemStat(item, 8);
                    }
                    // Kind 7 is the party-wide percentage restore, and kind 5 above is the
                    // fixed-amount one.
                    if (getItemStat(item, 2) == 7) {
                        unitStats[id][0] += (getItemStat(item, 7) * unitStats[id][6]) / 100;
                        unitStats[id][1] += (getItemStat(item, 8) * unitStats[id][7]) / 100;
                    }
                    // 不超过上限
                    if (unitStats[id][0] > unitStats[id][6]) {
                        unitStats[id][0] = unitStats[id][6];
                    }
                    if (unitStats[id][1] > unitStats[id][7]) {
                        unitStats[id][1] = unitStats[id][7];
                    }
                }
            }
        }
        // The six-frame pause in state 8 starts here.
        itemUsed = true;
        timer = 0;
        itemCounts[item]--;
        // Using the last copy rebuilds the bag list without that item.
        if (itemCounts[item] <= 0) {
            bagItems = getUsableItems();
            if (bagItems != null) {
                if (index > bagItems.length - 1) {
                    index = (byte) (bagItems.length - 1);
                }
            }
        }
    }

    /**
     * itemStock holds the owned counts minus everything equipped by the three units across their
     * five slots; slots holding -1 are empty and skipped.
     */
    void recountStock() {
        // Starts from the owned counts before the equipped copies are taken off.
        for (int i = 0; i < itemStock.length; i++) {
            itemStock[i] = itemCounts[i];
        }
        for (int u = 0; u < 3; u++) {
            for (int i = 0; i < 5; i++) {
                if (equippedItems[u][i] >= 0) {
                    itemStock[equippedItems[u][i]]--;
                }
            }
        }
    }

    void clearImages() {
        // Releases every menu image, so the next screen loads only what it needs.
        armImage = null;
        armfImage = null;
        armorPreview = null;
        gaugeImage = null;
        mountainImage = null;
        mountainWallImage = null;
        fgImage = null;
        barImage = null;
        cursorImage = null;
        backgroundImage = null;
        armnullImage = null;
        for(int i=0; i<slotImages.length; i++) {
            slotImages[i] = null;
        }
        DrawUtil.collectGarbage();
    }

    /**
     * Images shared by the menu screens load only when missing; state 7 with returnState 18 opens
     * the menu and returns to state 18 afterwards.
     */
    void openGameMenu() {
        if (gmImage == null)
            gmImage = loadImage("gm", 1);
        if (gmtImage == null)
            gmtImage = loadImage("gmt", 1);
        if (gmkImage == null)
            gmkImage = loadImage("gmk", 1);
        if (digitImages == null) {
            digitImages = new Image[2]; 
            digitImages[0] = loadImage("num0", 1);
            digitImages[1] = loadImage("num1", 1);
        }
        if (signImage == null)
            signImage = loadImage("sign", 1);
        wheelChoice = 0;
        resetWheel();
        returnState = 18;
        state = 7;
    }

    void returnToGameMenu() {
        // Loads the same images as openGameMenu but leaves the wheel where it was and resets the
        // selected unit to 0.
        if (gmImage == null)
            gmImage = loadImage("gm", 1);
        if (gmtImage == null)
            gmtImage = loadImage("gmt", 1);
        if (gmkImage == null)
            gmkImage = loadImage("gmk", 1);
        if (digitImages == null) {
            digitImages = new Image[2]; 
            digitImages[0] = loadImage("num0", 1);
            digitImages[1] = loadImage("num1", 1);
        } 
        if (signImage == null)
            signImage = loadImage("sign", 1);
        currentUnit = 0;
        returnState = 18;
        state = 7;
    }

    void enterSelectedScreen() {
        // Wheel entries in order: status, items, skills, story, system.
        switch (wheelChoice) {
            case 0:
                enterStatusScreen();
                refreshArmorList();
                break;
            case 1:
                enterItemScreen();
                break;
            case 2:
                enterSkillScreen();
                break;
            case 3:
                enterStoryMenu();
                break;
            case 4:
                enterSystemMenu();
                break;
            default:
                break;
        }
    }

    void enterStatusScreen() {
        Actor a;
        // Portrait images are named t plus the unit id. Slots past the party size use tnull.
        for (int i = 0; i < slotImages.length; i++) {
            if (i < allUnits.size()) {
                a = (Actor) allUnits.elementAt(i);
                if (slotImages[i] == null) {
                    slotImages[i] = loadImage("t" + a.id, 1);//人物头像
                }
            } else {
                if (slotImages[i] == null) {
                    slotImages[i] = loadImage("tnull", 1);
                }
            }
        }
        if (armfImage == null) {
            armfImage = loadImage("armf", 1);
        }
        if (armorPreview == null) {
            armorPreview = loadImage("armrole0", 1);
        }
        if (gaugeImage == null) {
            gaugeImage = loadImage("menudata", 1);
        }
        if (barImage == null) {
            barImage = loadImage("mdw", 1);
        }
        if (armImage == null) {
            armImage = loadImage("arm", 1);
        }
        if (cursorImage == null) {
            cursorImage = loadImage("pen", 1);
        }
        if (armnullImage == null) {
            armnullImage = loadImage("armnull", 1);
        }
        // armList shows the five equipment slots from equipSlotIcons, placed by equipSlotOffsets.
        armList = new Menu(armImage,equipSlotIcons, 8, 8, 0, 0, 5, 1);
        armList.setOffsets(equipSlotOffsets, anchorPos);
        armList.reset();
        
        loadEquipSlots(0);
        // From the wheel, the status screen takes input (state 37). From the bag, the same screen
        // is used to pick the item's target (state 8).
        if (state == 7) {
            armList.focused = true;
            state = 37;
        } else {
            state = 8;
        }
    }

    void enterItemScreen() {
        // Loads the bag images, builds the grid of usable items, shows the first item's text and
        // enters state 35.
        if (backgroundImage == null) {
            backgroundImage = loadImage("km", 1);
        }
        if (mountainImage == null) {
            mountainImage = loadImage("mt2", 1);
        }
        if (mountainWallImage == null) {
            mountainWallImage = loadImage("mtw", 1);
        }
        if (armImage == null) {
            armImage = loadImage("arm", 1);
        }
        if (fgImage == null) {
            fgImage = loadImage("fg", 1);
        }
        bagItems = getUsableItems();
        bagItemMenu = createItemGrid();
        bagItemMenu.reset();
        showItemTooltip(2, 0);
        state = 35;
    }

    void enterSkillScreen() {
        Actor a;
        // Loads the same portraits as the status screen, then has the battle screen build the
        // current unit's skill list.
        for (int i = 0; i < slotImages.length; i++) {
            if (i < allUnits.size()) {
                a = (Actor) allUnits.elementAt(i);
                if (slotImages[i] == null) {
                    slotImages[i] = loadImage("t" + a.id, 1);
                }
            } else {
                if (slotImages[i] == null) {
                    slotImages[i] = loadImage("tnull", 1);
                }
            }
        }
        if (cursorImage == null) {
            cursorImage = loadImage("pen", 1);
        }
        returnState = 18;
        battleScreen.openSkillList(currentUnit);
    }

    void enterSystemMenu() {
        // Builds the five-entry pause menu centred on screen. Closing it returns to the map.
        pauseMenu = new Menu(null, pauseMenuItems, 0, 0, 5, 1, 110);
        pauseMenu.reset();
        pauseMenu.centerY();
        pauseMenu.centerX();
        returnState = 18;
        state = 34;
    }

    Menu createItemGrid() {
        // The item grid is a 3 by 6 grid of 8x8 icons spaced 19 pixels apart, placed relative to
        // the screen anchor.
        Menu menu = new Menu(armImage, getUsableItems(), 8, 8, 32 + originX, 66 + originY, 3, 6);
        menu.spacingX = 19;
        menu.spacingY = 19;
        menu.wrap = false;
        return menu;
    }

    void enterEquipScreen() {
        // Lists the items that fit the chosen slot in one row of 19-pixel steps. Closing the list
        // returns to the status screen (37).
        equipChoiceList = new Menu(armImage, equipIndexes, 8, 8, 41 + originX, 80 + originY, 1, equipIndexes.length);
        equipChoiceList.spacingX = 19;
        equipChoiceList.spacingY = 19;
        equipChoiceList.wrap = false;
        equipChoiceList.reset();
        showItemTooltip(1, 0);
        returnState = 37;
        state = 38;
    }

    void createEquipMenu() {
        // The change or unequip choice sits two thirds of the way down the panel, with its width
        // fitted to the first label.
        equipSelect = new Menu(null, equipActions, 0, originY + areaHeight * 2 / 3, 2, 1, measureWidth(equipActions[0], font) + 10);
        equipSelect.centerX();
        equipSelect.wrap = true;
        equipSelect.reset();
        state = 9;
    }

    // 剧情
    void enterStoryMenu() {
        // storyEntryCount sets the entry count and must be at least 1, since entry 0 is always written;
        // any later entries stay null.
        String[] entries = new String[storyEntryCount];
        entries[0] = "剧情及任务";
        storyMenu = new Menu(null, entries, 0, originY + 48, entries.length >= 4 ? 4 : entries.length, 1, 115);
        storyMenu.centerX();
        storyMenu.reset();
        if (taskText != null) {
            infoBox = new InfoIcon(taskText, 115, 80, font.getHeight(), 1, font);
        }
        returnState = 18;
        state = 20;
    }

    void enterSaveMenu() {
        for(int i=0;i<3;i++){
            loadSlotSummary(i);
        }
        saveSlotMenu = new Menu(null, saveSlotNames, 0, 0, 3, 1, 180);
        saveSlotMenu.centered = true;
        saveSlotMenu.centerY();
        saveSlotMenu.centerX();
        saveSlotMenu.reset();
        saveSlotMenu.autoClose = true;
        // The current state is kept in returnState so closing this menu returns to the screen
        // that opened it.
        returnState = state;
        state = 6;
    }

    void enterSettingsMenu() {
        // A one-line sound menu. refreshSoundLabel fills in the current level before it is shown.
        soundMenu = new Menu(null, soundLabels, 0, 0, 1, 1, 110);
        refreshSoundLabel();
        soundMenu.autoClose = true;
        soundMenu.centerY();
        soundMenu.centerX();
        soundMenu.reset();
        // Closing the sound menu goes back to the screen stored here.
        returnState = state;
        state = 33;
    }

    void enterDeathMenu() {
        String entries[] =null;
        entries = new String[2];
        entries[0] = "即时复活";
        entries[1] = "退出游戏";
        // Death menu: revive by purchase or quit. The price line is drawn above it in state 116.
        confirmMenu = new Menu(null, entries, 0, 40, 2, 1, 100);
        confirmMenu.wrap = true;
        confirmMenu.centerX();
        state = 116;
        priceText = "每条短信资费" + smsPrice + "元";
    }









    private String gameTitle;












    static int anchorX;

    static int colorMain;

    static int colorShadow;

    static int colorAccent;







    int effectParticleCount;

    byte markerFrame;
    byte markerFrameCount;


























    void showDoubleExpMenu() {
        // Builds the four purchase entries (experience, money, encounter switch, level item) with
        // labels that show what has been bought, and enters state 114.
        String[] menuEntries = null;
        menuEntries = new String[4];
        // Each slot is filled only for the levels handled here; an unexpected difficulty or
        // coinBoostLevel leaves that entry null.
        if (difficulty == 0) {
            menuEntries[0] = "购买2倍经验奖励";
        } else if (difficulty == 1) {
            menuEntries[0] = "购买5倍经验奖励";
        } else if (difficulty == 2) {
            menuEntries[0] = "5倍经验（已购买）";
        }

        if (coinBoostLevel == 0) {
            menuEntries[1] = "购买6倍金钱奖励";
        } else if (coinBoostLevel == 1) {
            menuEntries[1] = "6倍金钱(已购买)";
        }

        if (!encounterSwitch) {
            menuEntries[2] = "购买遇敌开关功能";
        } else if (encounterEnabledFlag) {
            menuEntries[2] = "遇敌开关(已开启)";
        } else {
            menuEntries[2] = "遇敌开关(已关闭)";
        }

        if (!allUnitsMastered()) {
            menuEntries[3] = "购买《江湖月报》";
        } else {
            menuEntries[3] = "所有主角都已满级";
        }

        choiceMenu = new Menu(null, menuEntries, 70, 40, 4, 1, 100);
        choiceMenu.framed = true;
        choiceMenu.centerY();
        state = 114;
    }

    void showSmsMenu() {
        // The buy, explain and back submenu, drawn with the price line in state 115.
        smsMenu = new Menu(null, smsItems, 95, 40, 3, 1, 50);
        smsMenu.framed = true;
        smsMenu.centerY();
        state = 115;
        priceText = "每条短信资费" + smsPrice + "元";
    }

    void showEncounterMenu() {
        // The toggle label follows the current flag. render leaves out the price line when the
        // first label is one of these two texts, since toggling costs nothing.
        String[] menuEntries = null;
        if (encounterEnabledFlag) {
            menuEntries = new String[]{"关闭遇敌开关", "说明", "返回"};
            smsMenu = new Menu(null, menuEntries, 95, 40, 3, 1, 50);
        } else {
            menuEntries = new String[]{"开启遇敌开关", "说明", "返回"};
            smsMenu = new Menu(null, menuEntries, 95, 40, 3, 1, 50);
        }

        smsMenu.framed = true;
        smsMenu.centerY();
        state = 115;
        priceText = "每条短信资费" + smsPrice + "元";
    }

    void showItemDetail(int index) {
        state = 113;
        payOption = (byte) index;
        lines = wrapText(smsItemNames[payOption] + "\n\n点击“确定”，短信点播游戏秘籍，" + itemDescs[payOption] + "信息费2元/条（此处共需发1条，合计2元），不含通信费。客服：010-55501234", 200);
        // Lines per page: the screen height minus one line and 23 pixels, in whole lines. With
        // fontHeight 16 that is 281/16 = 17.
        dragDeltaY = (320 - fontHeight - 23) / fontHeight;
        if (lines.length > dragDeltaY) {
            // listMax uses integer division, so it stays 0 for up to dragDeltaY*2-1 lines beyond a
            // single page; for 40 lines at 17 per page it is 2.
            listMax = lines.length / dragDeltaY;
        } else {
            listMax = 0;
        }
    }

    void showLoadMenu() {
        // All three labels are refreshed from the stores first, so the menu shows the saves as
        // they are now.
        for (int i = 0; i < 3; ++i) {
            loadSlotSummary(i);
        }

        loadSlotMenu = new Menu(null, saveSlotNames, 0, 0, 3, 1, 180);
        loadSlotMenu.centered = true;
        loadSlotMenu.wrap = true;
        loadSlotMenu.centerX();
        loadSlotMenu.centerY();
        loadSlotMenu.reset();
        returnState = state;
        state = 5;
    }

    void showListMenu() {
        // The list is as tall as listItems has entries and is centred vertically. A choice runs
        // choiceScript.
        this.listMenu = new Menu(null, this.listItems, 0, 40, this.listItems.length, 1, 130);
        this.listMenu.centerY();
        this.listMenu.framed = true;
        this.state = 101;
    }

    byte[] findItemIds(int unitId, int slot) {
        // Items qualify when they are equipment (kind 0 to 4) for this slot, belong to unitId or
        // to any unit (99), and have a copy not already equipped. The result is null when none
        // match.
        recountStock();
        int count = 0;
        byte[] result = null;
        byte[] matched = new byte[8];

        for (int index = 0; index < itemCounts.length; ++index) {
            if (
                    getItemStat(index, 2) <= 4
                            && itemStock[index] > 0
                            && (getItemStat(index, 1) == unitId || getItemStat(index, 1) == 99)
                            && getItemStat(index, 2) == slot
            ) {
                matched[count] = (byte) index;
                ++count;
            }
        }

        if (count > 0) {
            result = new byte[count];

            for (int i = 0; i < count; ++i) {
                result[i] = matched[i];
            }
        }

        return result;
    }

    // Shifts the player's position history and places each follower four steps behind the one before it.
    void updateFollowers() {
        // Rows shift one place older, and the newest row becomes the player's current position and
        // facing.
        for (int i = this.playerTrail.length - 1; i > 0; i--) {
            this.playerTrail[i][0] = this.playerTrail[i - 1][0];
            this.playerTrail[i][1] = this.playerTrail[i - 1][1];
            this.playerTrail[i][2] = this.playerTrail[i - 1][2];
        }

        this.playerTrail[0][0] = player.x;
        this.playerTrail[0][1] = player.y;
        this.playerTrail[0][2] = player.currentDir;

        for (int i = 1; i < allUnits.size(); ++i) {
            Actor follower = (Actor) allUnits.elementAt(i);
            // Follower i reads history slot i*4, so playerTrail must hold at least
            // 4*(allUnits.size()-1)+1 rows or this indexes past the end.
            follower.x = this.playerTrail[i * 4][0];
            follower.y = this.playerTrail[i * 4][1];
            follower.currentDir = (byte) this.playerTrail[i * 4][2];
            follower.turned = true;
        }

    }

    void updateActor(Actor a) {
        // A blocked actor that wanders picks a new direction only while an encounter is pending,
        // and with odds 1 the direction always changes.
        if (canMoveTo(a)) {
            a.stepDir(a.currentDir);
        } else if (a.wanders && this.encounterTriggered) {
            chooseRandomDirection(a, 1);
        }

    }

    public static void drawClippedImage(Graphics g, Image img, int x, int y, int clipOffsetX, int clipOffsetY,
            int clipW, int clipH) {
        // Clipping and shifting the whole image shows only its clipW by clipH part that starts at
        // (clipOffsetX, clipOffsetY). The clip stays set afterwards.
        g.setClip(x, y, clipW, clipH);
        g.drawImage(img, x - clipOffsetX, y - clipOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    void flushScreen() {
        // Paints now and waits until the paint has finished.
        this.repaint();
        this.serviceRepaints();
    }

    void playMusic(int kind) {
        // With soundLevel at 0 no player is created and any current one keeps playing.
        if (soundLevel > 0) {
            // The old player is released before a new one is made, so only one plays at a time.
            if (audio != null) {
                audio.release();
                audio = null;
            }

            String midi = null;
            // Kind 1 plays currentMidi. Kind 2 plays the random-battle tune or the boss tune.
            switch (kind) {
                case 1:
                    midi = currentMidi;
                    break;
                case 2:
                    if (this.battleScreen.randomBattle) {
                        midi = "/ft.mid";
                    } else {
                        midi = "/ftboss.mid";
                    }
                    break;
            }

            audio = new MusicPlayer(midi, -1);
            // soundLevel indexes volumeTable, so it must stay within that table's length.
            audio.setVolume(volumeTable[soundLevel]);
            audio.start();
        }

    }

    public static Image loadImage(String name, int type) {
        Image image = null;
        // Names are lower-cased. Types: 0 root .p, 1 gameRes .p, 2 map files, 3 action .p (the
        // only ones cached), 4 gameRes .png through Image.createImage.
        String lowerName = name.toLowerCase();
        String path = null;
        try {
            switch (type) {
                case 0:
                    path = "/" + lowerName + ".p";
                    break;
                case 1:
                    path = "/gameRes/" + lowerName + ".p";
                    break;
                case 2:
                    path = "/map" + lowerName;
                    break;
                case 3:
                    path = "/action/" + lowerName + ".p";
                    break;
                case 4:
                    path = "/gameRes/" + lowerName + ".png";
            }

            // A cached path holding null loads again.
            if (cache.containsKey(path)) {
                image = (Image) cache.get(path);
                if (image == null) {
                    image = DrawUtil.loadImage(path);
                    if (type == 3) {
                        cache.put(path, image);
                    }
                }
            } else if (type == 4) {
                image = Image.createImage(path);
            } else {
                image = DrawUtil.loadImage(path);
                if (type == 3) {
                    cache.put(path, image);
                }
            }
        } catch (Exception ex) {
            image = null;
            ex.printStackTrace();
            // After an exception a blank 2x2 image is returned, so callers always get an image in
            // that case.
            image = Image.createImage(2, 2);
        }

        return image;
    }

    static Animation loadAction(String name, String[] imageNames) {
        Animation result = null;
        String path = "/action/" + name + ".a";
        // A cached animation whose images were released reloads them from imageNames, and
        // otherwise it is reused as it is.
        if (cache.containsKey(path)) {
            Animation cached = (Animation) cache.get(path);
            if (cached.images == null) {
                cached.loadImages(imageNames);
            }

            result = cached;
        } else {
            Animation loaded = Animation.load(path, imageNames);
            cache.put(path, loaded);
            result = loaded;
        }

        return result;
    }

    static void clearCaches() {
        // Every actor releases its frames before the lists are emptied.
        for (int i = 0; i < actors.size(); ++i) {
            ((Actor) actors.elementAt(i)).release();
        }

        actors.removeAllElements();
        allUnits.removeAllElements();
        defeatedEnemies.removeAllElements();
        cache.clear();
        DrawUtil.collectGarbage();
    }

    void drawSoftKeys(Graphics g) {
        // Soft-key labels depend on the state: 11 back, 18 menu and cheats, 113 confirm and back.
        // Other states get none.
        this.leftSoftKey = null;
        this.rightSoftKey = null;
        g.setClip(0, 0, 240, 320);
        switch (this.state) {
            case 11:
                this.rightSoftKey = "返回";
                break;
            case 18:
                this.leftSoftKey = "菜单";
                this.rightSoftKey = "秘籍";
                break;
            case 113:
                this.leftSoftKey = "确定";
                this.rightSoftKey = "返回";

        }

        // The labels sit one line above the bottom, and 28 pixels higher during battle except on
        // the purchase screen.
        int y = 320 - fontHeight;
        if (this.battleInProgress && this.state != 113) {
            y -= 28;
        }

        // Each label is drawn twice, one pixel apart, in the shadow colour and then the main
        // colour.
        g.setColor(colorShadow);
        if (this.leftSoftKey != null) {
            g.drawString(this.leftSoftKey, 2, y - 2, Graphics.TOP | Graphics.LEFT);
        }

        if (this.rightSoftKey != null) {
            g.drawString(this.rightSoftKey, 240 - font.stringWidth(this.rightSoftKey) - 2, y - 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(colorMain);
        if (this.leftSoftKey != null) {
            g.drawString(this.leftSoftKey, 3, y - 1, Graphics.TOP | Graphics.LEFT);
        }

        if (this.rightSoftKey != null) {
            g.drawString(this.rightSoftKey, 240 - font.stringWidth(this.rightSoftKey) - 1, y - 1,
                    Graphics.TOP | Graphics.LEFT);
        }

    }

    void drawActors(Graphics g) {
        int[] sortKeys = new int[actors.size()];
        int[] order = new int[actors.size()];

        for (int i = 0; i < sortKeys.length; ++i) {
            // Sort key is the actor's bottom edge (y plus sprite height); type 7 actors get -50
            // so they sort first and are drawn beneath everyone else.
            sortKeys[i] = ((Actor) actors.elementAt(i)).y + ((Actor) actors.elementAt(i)).anim.boxHeight;
            if (((Actor) actors.elementAt(i)).type == 7) {
                sortKeys[i] = -50;
            }

            order[i] = i;
        }

        // selection sort by lower edge, so actors further down the screen are drawn later
        for (int i = 0; i < actors.size() - 1; ++i) {
            int minKey = sortKeys[i];
            int minIndex = order[i];
            int minPos = i;

            for (int k = i + 1; k < actors.size(); ++k) {
                if (sortKeys[k] < minKey) {
                    minKey = sortKeys[k];
                    minIndex = order[k];
                    minPos = k;
                }
            }

            sortKeys[minPos] = sortKeys[i];
            sortKeys[i] = minKey;
            order[minPos] = order[i];
            order[i] = minIndex;
        }

        for (int i = 0; i < order.length; ++i) {
            Actor actor = (Actor) actors.elementAt(order[i]);
            // Actors of type 4 are skipped entirely, and off-screen actors are not drawn.
            if (actor.type != 4) {
                if (this.isVisibleOnScreen(actor)) {
                    actor.paintFrame(g, actor.x + cameraX, actor.y + cameraY);
                    if (actor.showMarker) {
                        // The marker is the biao animation, centred above the actor and raised by
                        // the height of the actor's first frame.
                        String[] markerImages = new String[]{"biao"};
                        Animation marker = loadAction("biao", markerImages);
                        int markerX = cameraX + actor.x + (actor.anim.boxWidth >> 1) - (marker.boxWidth >> 1);
                        int markerY = cameraY + actor.y - actor.anim.frames[0].bounds.height - marker.boxHeight;
                        int action = actor.markerAction;
                        // The action's frame count is kept so markerFrame can be cycled within it.
                        this.markerFrameCount = (byte) marker.shapes[action].frameCount;
                        marker.draw(g, marker.shapes[action].frameIds[this.markerFrame], markerX, markerY);
                    }
                }
            }
        }

    }

    public void paint(Graphics g) {
        // During the logo phase only the logo shows on black. After it, render draws the game.
        if (sessionLevel < 1) {
            // decode one string table entry per frame while the logo is shown
            if (this.decodeIndex < 20) {
                decodedStrings[this.decodeIndex] = decodeString(decodedStrings[this.decodeIndex]);
                ++this.decodeIndex;
            }

            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xFFFFFF);
            if (this.logoImage != null) {
                g.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

        } else {
            this.render(g);
            // debugText is drawn in red at (120, 190) on top of everything.
            if (debugText != null) {
                g.setColor(0xFF0000);
                g.setClip(120, 190, 240, 50);
                g.drawString(debugText, 120, 190, 0);
            }

        }
    }

    public void render(Graphics g) {
        // Draws in three passes: the map for map-type states, then effects and any battle, then
        // the state's own overlay. Soft keys come last while the script is in state 5 or 0.
        g.setFont(font);
        if (this.tileMap != null) {
            // The tile map is offset by the negated camera, which is the scroll position.
            this.tileMap.setOffset(-cameraX, -cameraY);
        }

        switch (this.state) {
            case 1:
                drawCover(g);
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 18:
            case 23:
            case 33:
            case 34:
            case 37:
            case 101:
            case 102:
            case 103:
            case 109:
            case 111:
            case 112:
            case 114:
            case 115:
            case 116:
                // The map is drawn only outside battle, and not under the sound menu opened from
                // the title (returnState 1).
                if (!this.battleInProgress && (this.state != 33 || returnState != 1)) {
                    // A new effect sprite is spawned every 8th frame only while particleMode is
                    // positive.
                    if (this.particleMode > 0 && frameTick % 8 == 0) {
                        this.effects.addElement(new SpriteGroup(this.effectFrames, this.effectParticleCount, 0));
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    if (this.tileMap != null) {
                        this.tileMap.drawBackground(g, 0, 0);
                    }

                    // The flash covers the map on every other blinkTick, red for flashMode 1 and
                    // white otherwise.
                    if (this.blinkEnabled && this.blinkTick % 2 == 0) {
                        if (this.flashMode == 1) {
                            g.setColor(255, 0, 0);
                        } else {
                            g.setColor(-1);
                        }

                        g.setClip(0, 0, 240, 320);
                        g.fillRect(0, 0, 240, 320);
                    }

                    this.drawActors(g);
                    if (this.tileMap != null) {
                        this.tileMap.drawForeground(g, 0, 0);
                    }

                    // The map title is right-aligned three pixels from the edge, yellow with a
                    // black outline.
                    if (this.mapTitle != null) {
                        drawOutlinedText(g, this.mapTitle,
                                240 - font.stringWidth(this.mapTitle) - 3, 2, 0, 0xFFFF00,
                                font);
                    }
                }
        }

        for (int i = 0; i < this.effects.size(); ++i) {
            ((SpriteGroup) this.effects.elementAt(i)).draw(g);
        }

        // A battle is drawn over a black fill that hides the map.
        if (this.battleInProgress) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            this.battleScreen.drawBattle(g);
        }

        switch (this.state) {
            case 0:
                g.setColor(colorMain);
                g.fillRect(0, 0, 240, 320);
                if (this.introImage != null) {
                    g.drawImage(this.introImage, (240 - this.introImage.getWidth()) / 2,
                            (320 - this.introImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                this.drawLoadingBar(g);
                break;
            case 3:
                this.drawCredits(g);
                break;
            case 5:
                this.paintPanel(g);
                this.loadSlotMenu.draw(g);
                break;
            case 6:
                this.paintPanel(g);
                this.saveSlotMenu.draw(g);
                break;
            case 7:
                this.paintMenu(g);
                break;
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 35:
            case 37:
            case 38:
                if (this.armList != null) {
                    this.paintGame(g);
                }

                if (this.equipChoiceList != null) {
                    this.paintInfo(g);
                }

                if (this.equipSelect != null) {
                    this.equipSelect.draw(g);
                }

                // The bag panel is drawn under this group except in states 8 and 11. Its soft keys
                // show only while the script is not in state 5.
                if (this.bagItemMenu != null && this.state != 8 && this.state != 11) {
                    this.drawOptionsPanel(g);
                    if (ScriptInterpreter.state != 5) {
                        this.drawSoftKeys(g);
                    }
                }

                if (this.battleScreen.skillMenu != null && !this.battleInProgress) {
                    this.drawSlots(g);
                }

                if (this.messageMenu != null) {
                    if (this.fullscreenFlash) {
                        g.setColor(0);
                        g.setClip(0, 0, 240, 320);
                        g.fillRect(0, 0, 240, 320);
                    }

                    // An empty message draws nothing. A message with a timer draws no soft keys
                    // because it closes by itself.
                    if (messageLines.length > 0) {
                        this.messageMenu.draw(g);
                        if (this.messageDuration <= 0) {
                            this.drawSoftKeys(g);
                        }
                    }
                }
                break;
            case 10:
                drawTextPanel(g, 245, 75);
                break;
            case 20:
                this.drawTopPanel(g);
                break;
            case 33:
                this.paintPanel(g);
                this.soundMenu.draw(g);
                break;
            case 34:
                this.paintPanel(g);
                break;
            case 101:
                if (this.listMenu != null) {
                    this.listMenu.draw(g);
                }
                break;
            case 109:
                this.endingScene.menu.draw(g);
                this.drawSoftKeys(g);
                break;
            case 111:
            case 112:
                this.endingScene.shopMenu.draw(g);
                if (this.endingScene.sellMenu != null) {
                    this.endingScene.sellMenu.draw(g);
                }

                // The shop's description box sits above the gold line at the bottom.
                drawPanel(g, bgFrameImage, originX, 320 - fontHeight - 95, areaWidth, 70, 3, false);
                if (this.infoBox != null) {
                    this.infoBox.paintText(g, originX + 5, 320 - fontHeight - 90, 65535, -1);
                }

                g.setColor(colorAccent);

                // The gold line is centred at the bottom with an outline.
                String goldText = "当前持有" + this.gold + "文";
                g.setClip((240 - font.stringWidth(goldText)) >> 1, 320 - fontHeight - 3, 240, 320);
                drawOutlinedText(g, goldText, (240 - font.stringWidth(goldText)) >> 1, 320 - fontHeight - 3,
                        0, 0xFFFF00, font);
                this.drawSoftKeys(g);
                break;
            case 113:
                this.drawTextLines(g);
                this.drawSoftKeys(g);
                break;
            case 114:
                if (this.choiceMenu != null) {
                    this.choiceMenu.draw(g);
                }
                break;
            case 115:
                if (!this.smsMenu.labels[0].equals("关闭遇敌开关")
                        && !this.smsMenu.labels[0].equals("开启遇敌开关")) {
                    drawOutlinedText(g, this.priceText,
                            (240 - font.stringWidth(this.priceText)) >> 1,
                            320 - (fontHeight << 1) - 5, 0, 0xFFFF00, font);

                }

                if (this.smsMenu != null) {
                    this.smsMenu.draw(g);
                }
                break;
            case 116:
                drawOutlinedText(g, this.priceText,
                        (240 - font.stringWidth(this.priceText)) >> 1, 320 - fontHeight - 32, 0,
                        0xFFFF00, font);
                if (this.confirmMenu != null) {
                    this.confirmMenu.draw(g);
                }
                break;
            case 124:
                this.drawSending(g);
        }

        if (ScriptInterpreter.state == 5 || ScriptInterpreter.state == 0) {
            this.drawSoftKeys(g);
        }

    }

    void drawLoadingBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Nothing beyond the black fill is drawn until the script reports a positive line count,
        // which also keeps the division below away from zero.
        if (this.interpreter.endSceneLine <= 0) {
            return;
        }

        // Fill width is (lineIndex+1)/endSceneLine of the bar
        // image width, capped at the full width.
        int width = (this.interpreter.lineIndex + 1) * loadingBarImage.getWidth() / this.interpreter.endSceneLine;
        if (width > loadingBarImage.getWidth()) {
            width = loadingBarImage.getWidth();
        }

        // Shift binds looser than subtraction, so this is (240 - frame width) / 2, centring the frame.
        int frameX = 240 - loadingFrameImage.getWidth() >> 1;
        int frameY = 320 - loadingFrameImage.getHeight() >> 1;
        int offsetX = (loadingFrameImage.getWidth() - loadingBarImage.getWidth()) / 2;
        int offsetY = loadingFrameImage.getHeight() - loadingBarImage.getHeight();

        DrawUtil.drawRegion(g, loadingBarImage, 0, 0, width, loadingBarImage.getHeight(), Sprite.TRANS_NONE,
                frameX + offsetX, frameY + offsetY);

        // The second draw uses TRANS_MIRROR_ROT180 one frame-height lower, mirroring bar and frame into a
        // lower half.
        DrawUtil.drawRegion(g, loadingBarImage, 0, 0, width, loadingBarImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, frameX + offsetX,
                frameY + loadingFrameImage.getHeight());

        DrawUtil.drawRegion(g, loadingFrameImage, 0, 0, loadingFrameImage.getWidth(), loadingFrameImage.getHeight(), Sprite.TRANS_NONE,
                frameX, frameY);

        DrawUtil.drawRegion(g, loadingFrameImage, 0, 0, loadingFrameImage.getWidth(), loadingFrameImage.getHeight(), Sprite.TRANS_MIRROR_ROT180,
                frameX, frameY + loadingFrameImage.getHeight());

    }

    static void drawPanel(Graphics g, Image border, int x, int y, int w, int h, int tileIndex,
            boolean relocate) {
        // With a border image, the tiles fill a 3-pixel inset. Without one, they cover the whole
        // rectangle.
        int px = x + 3;
        int py = y + 3;
        int pw = w - 6;
        int ph = h - 6;
        if (border != null) {
            drawTiledBorder(g, border, x, y, w, h, relocate);
        } else {
            px = x;
            py = y;
            pw = w;
            ph = h;
        }

        int tileW = 16;
        int tileH = 16;
        // Columns and rows round up, and the last ones are cut to fit. For example, 170 pixels
        // give 11 columns, the last 10 pixels wide.
        int cols = pw / tileW;
        int rows = ph / tileH;

        if (cols * tileW < pw) {
            ++cols;
        }

        if (rows * tileH < ph) {
            ++rows;
        }

        for (int tile = 0; tile < cols * rows; ++tile) {
            int col = tile % cols;
            int row = tile / cols;
            int drawW;
            if (col == cols - 1) {
                drawW = pw - (cols - 1) * tileW;
            } else {
                drawW = tileW;
            }

            int drawH;
            if (row == rows - 1) {
                drawH = ph - (rows - 1) * tileH;
            } else {
                drawH = tileH;
            }

            // The source x comes from the tileIndex parameter, so it selects which 16-pixel tile of
            // tileImage fills the panel.
            DrawUtil.drawRegion(g, tileImage, tileIndex * tileW, 0, drawW, drawH, Sprite.TRANS_NONE, px + col * tileW,
                    py + row * tileH);
        }

    }



    int finishIndex;
    int battleRound;
    byte currentArmorIndex;
    boolean turnChecked;
    boolean pageRevealed;
    boolean inBattle;
    static int menuOffset;
    static Image shadeImage;
    Image panelImage;

    // 用半张图做边，另半张做角，平铺出边框
    static void drawTiledBorder(Graphics g, Image tile, int x, int y, int w, int h, boolean relocate) {
        // The left half of the image is the corner piece and the right half the edge piece, both
        // as tall as the image.
        int pieceWidth = tile.getWidth() / 2;
        int pieceHeight = tile.getHeight();
        int i;
        // Nothing is drawn unless the box is bigger than one piece in both directions.
        if (w > pieceWidth && h > pieceHeight) {
            // Edge pieces run from the second step to the last full step. With w = 100 and
            // 10-pixel pieces they sit at x+10 to x+90, and the corner then covers x+90.
            for (i = 1; i < w / pieceWidth; ++i) {
                DrawUtil.drawRegion(g, tile, pieceWidth, 0, pieceWidth, pieceHeight, Sprite.TRANS_NONE, x + pieceWidth * i, y);
                DrawUtil.drawRegion(g, tile, pieceWidth, 0, pieceWidth, pieceHeight, Sprite.TRANS_ROT180, x + pieceWidth * i, y + h - pieceHeight);
            }

            for (i = 1; i < h / pieceHeight; ++i) {
                DrawUtil.drawRegion(g, tile, pieceWidth, 0, pieceWidth, pieceHeight, Sprite.TRANS_ROT270, x, y + pieceHeight * i);
                DrawUtil.drawRegion(g, tile, pieceWidth, 0, pieceWidth, pieceHeight, Sprite.TRANS_ROT90, x + w - pieceWidth, y + pieceHeight * i);
            }

            // Corners are drawn last, so they cover any edge piece that runs under them. The four
            // corners use TRANS_NONE, TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180 to flip the
            // corner half toward each side.
            DrawUtil.drawRegion(g, tile, 0, 0, pieceWidth, pieceHeight, Sprite.TRANS_NONE, x, y);
            DrawUtil.drawRegion(g, tile, 0, 0, pieceWidth, pieceHeight, Sprite.TRANS_MIRROR, x + w - pieceWidth, y);
            DrawUtil.drawRegion(g, tile, 0, 0, pieceWidth, pieceHeight, Sprite.TRANS_MIRROR_ROT180, x, y + h - pieceHeight);
            DrawUtil.drawRegion(g, tile, 0, 0, pieceWidth, pieceHeight, Sprite.TRANS_ROT180, x + w - pieceWidth, y + h - pieceHeight);
        }

    }

    void drawTextPanel(Graphics g, int baseY, int height) {
        // Draws a story page: the title above the frame, a portrait or else a background image at
        // the right, the frame, the bobbing arrow once the page is complete, and the typewriter
        // text.
        int mx = 18;
        int my = 5;

        drawOutlinedText(g, titleText, mx, baseY + my - fontHeight, titleOutlineColor, 0, font);

        if (portraitImage != null) {
            g.setClip(240 - portraitImage.getWidth() - mx, baseY + my - portraitImage.getHeight(), portraitImage.getWidth(), portraitImage.getHeight());
            g.drawImage(portraitImage, 240 - portraitImage.getWidth() - mx, baseY + my - portraitImage.getHeight(), 0);
        } else if (bgImage != null) {
            g.setClip(240 - bgImage.getWidth() - mx, baseY + my - bgImage.getHeight(), bgImage.getWidth(), bgImage.getHeight());
            g.drawImage(bgImage, 240 - bgImage.getWidth() - mx, baseY + my - bgImage.getHeight(), 0);
        }

        drawFrame(g, 2, 243, 236, 75, true);
        if (pageRevealed) {
            // The page-more arrow bobs up and down by pageArrowBob pixels.
            g.setClip(240 - mx - arrowImage.getWidth(), 300 + pageArrowBob, arrowImage.getWidth(), arrowImage.getHeight());
            g.drawImage(arrowImage, 240 - mx - arrowImage.getWidth(), 300 + pageArrowBob, Graphics.TOP | Graphics.LEFT);
        }

        int textX = 22;
        // Two lines of fontHeight+2 are centred in height. With height 75 and fontHeight 16 the
        // text starts (75-36)/2 + 1 = 20 pixels below baseY.
        int textY = baseY + ((height - ((fontHeight + 2) << 1)) >> 1) + 1;

        int lineY;
        g.setClip(textX, textY, 240, 50);
        g.setColor(0);
        // linesRevealed acts as a typewriter stage here. Stage 0 reveals line pageStart one character per
        // paint. Stage 1 shows that line in full and reveals the next one. Stage 2 shows both
        // lines complete. charsRevealed counts the characters revealed so far and is reset when the
        // stage advances.
        if (linesRevealed == 0) {
            int len = dialogLines[pageStart].length();
            if (charsRevealed <= len - 1) {
                ++charsRevealed;
                lineY = textY;
                g.drawString(dialogLines[pageStart].substring(0, charsRevealed), textX, lineY, Graphics.TOP | Graphics.LEFT);
            } else {
                ++linesRevealed;
                charsRevealed = 0;
            }
        }

        if (linesRevealed == 1) {
            lineY = textY;
            g.drawString(dialogLines[pageStart], textX, lineY, Graphics.TOP | Graphics.LEFT);
            // When pageStart is the last line there is no second line. The page is then marked
            // complete at once, without reaching stage 2.
            if (dialogLines.length - pageStart < 2) {
                pageRevealed = true;
                return;
            }

            int len = dialogLines[pageStart + 1].length();
            if (charsRevealed <= len - 1) {
                ++charsRevealed;
                lineY = textY + fontHeight;
                g.drawString(dialogLines[pageStart + 1].substring(0, charsRevealed), textX, lineY, Graphics.TOP | Graphics.LEFT);
            } else {
                ++linesRevealed;
                charsRevealed = 0;
            }
        }

        if (linesRevealed == 2) {
            pageRevealed = true;

            for (int i = 0; i < 2; ++i) {
                lineY = textY + i * fontHeight;
                g.drawString(dialogLines[pageStart + i], textX, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    int drawNumber(Graphics g, Image image, long value, int x, int y, int maxDigits, boolean leftAlign) {
        // Negative values draw as 0.
        if (value < 0L) {
            value = 0L;
        }

        int pos = 0;
        int digitWidth = image.getWidth() / 10;
        int digitHeight = image.getHeight();
        int len = 1;
        long[] digits = new long[]{value, 1L};

        // The loop leaves the leading digit in digits[0] and its place value in digits[1]. 4072
        // gives 4 and 1000, and each later digit is value / place % 10: 0, 7, 2.
        while (digits[0] > 9L) {
            ++len;
            digits[0] /= 10L;
            digits[1] *= 10L;
        }

        // A number longer than maxDigits draws overflow symbol 3 in each of the maxDigits places.
        if (len > maxDigits) {
            for (pos = 0; pos < maxDigits; ++pos) {
                drawSymbol(g, leftAlign ? x + digitWidth * pos : x - digitWidth * (pos + 1), y, 4, 3, leftAlign);
            }
        } else if (leftAlign) {
            for (pos = 0; pos < len; ++pos) {
                if (pos == 0) {
                    drawClippedImage(g, image, x, y, (int) (digits[0] * digitWidth), 0, digitWidth, digitHeight);
                } else {
                    digits[1] /= 10L;
                    drawClippedImage(g, image, x + digitWidth * pos, y, (int) ((value / digits[1]) % 10L * digitWidth), 0, digitWidth, digitHeight);
                }
            }
        } else {
            // Right alignment puts the first digit len digit-widths left of x, so the last digit
            // ends exactly at x.
            for (pos = 0; pos < len; ++pos) {
                if (pos == 0) {
                    drawClippedImage(g, image, x - digitWidth * len, y, (int) (digits[0] * digitWidth), 0, digitWidth, digitHeight);
                } else {
                    digits[1] /= 10L;
                    drawClippedImage(g, image, x + digitWidth * (pos - len), y, (int) ((value / digits[1]) % 10L * digitWidth), 0, digitWidth, digitHeight);
                }
            }
        }

        return len * digitWidth;
    }

    int drawSymbol(Graphics g, int x, int y, int glyphCount, int index, boolean leftAlign) {
        // Each of glyphCount symbols is an equal slice of signImage. The return value lets callers
        // place the next item after it.
        int symbolWidth = signImage.getWidth() / glyphCount;
        int symbolHeight = signImage.getHeight();
        if (leftAlign) {
            drawClippedImage(g, signImage, x, y, symbolWidth * index, 0, symbolWidth, symbolHeight);
        } else {
            drawClippedImage(g, signImage, x - symbolWidth, y, symbolWidth * index, 0, symbolWidth, symbolHeight);
        }

        return symbolWidth;
    }

    void drawRatio(Graphics g, long value, long maxValue, int x, int y, int maxDigits, boolean left) {
        int offsetX;
        // Left alignment draws value, the separator, then maxValue. Right alignment draws the same
        // order from right to left, so maxValue is drawn first.
        if (left) {
            offsetX = drawNumber(g, digitImages[1], value, x, y, maxDigits, true);
            int separatorWidth = drawSymbol(g, x + offsetX, y, 4, 0, true);
            drawNumber(g, digitImages[1], maxValue, x + offsetX + separatorWidth, y, maxDigits, true);
        } else {
            offsetX = drawNumber(g, digitImages[1], maxValue, x, y, maxDigits, false);
            int separatorWidth = drawSymbol(g, x - offsetX, y, 4, 0, false);
            drawNumber(g, digitImages[1], value, x - offsetX - separatorWidth, y, maxDigits, false);
        }

    }

    void drawDecimalRatio(Graphics g, long value, long maxValue, int x, int y, int decimals, boolean left) {
        // Draws value/maxValue as a percentage. For example, 1 of 3 with 2 decimals gives integer
        // part 33, decimal part 100%3*100/3 = 33, and then the trailing symbol.
        value *= 100L;
        int power = 1;

        for (int i = decimals; i > 0; --i) {
            power *= 10;
        }

        // A maxValue of 0 draws 0 instead of dividing.
        int integerPart = maxValue == 0L ? 0 : (int) (value / maxValue);
        int decimalPart = maxValue == 0L ? 0 : (int) (value % maxValue * power / maxValue);
        int offset;
        if (left) {
            offset = drawNumber(g, digitImages[1], integerPart, x, y, 3, true);
            int partWidth = decimalPart == 0 ? 0 : drawSymbol(g, x + offset, y, 4, 2, true);
            offset += partWidth + (decimalPart == 0 ? 0 : drawNumber(g, digitImages[1], decimalPart, x + offset + partWidth, y, decimals, true));
            drawSymbol(g, x + offset, y, 4, 1, true);
        } else {
            offset = drawSymbol(g, x, y, 4, 1, false);
            int partWidth = decimalPart == 0 ? 0 : drawNumber(g, digitImages[1], decimalPart, x - offset, y, decimals, false);
            offset += partWidth + (decimalPart == 0 ? 0 : drawSymbol(g, x - partWidth - offset, y, 4, 2, false));
            drawNumber(g, digitImages[1], integerPart, x - offset, y, 3, false);
        }

    }

    void drawBar(Graphics g, int x, int y, int width, int height, long value, long maxValue, int backColor, int fillColor, int maxDigits, int style) {
        g.setClip(x, y, width, height);
        int fillWidth;
        // Styles 0 and 1 draw a framed bar filled to (width-1)*value/maxValue, with a ratio (0) or
        // a percentage (1) above its right end. For example, width 40 at 50 of 200 fills 9 pixels.
        if (style < 2) {
            fillWidth = (int) ((width - 1) * value / maxValue);
            g.setColor(0);
            g.drawRect(x, y, width, height);
            g.setColor(backColor);
            g.fillRect(x + 1, y + 1, width - 1, height - 1);
            g.setColor(fillColor);
            g.fillRect(x + 1, y + 1, fillWidth, height - 1);
            if (style == 0) {
                drawRatio(g, value, maxValue, x + width, y - digitImages[1].getHeight(), maxDigits, false);
            } else if (style == 1) {
                drawDecimalRatio(g, value, maxValue, x + width, y - digitImages[1].getHeight(), 2, false);
            }
        } else {
            // Style 2 draws a bar whose own length follows the value, at least 5 pixels, with the
            // number above.
            fillWidth = (int) (width * value / maxValue);
            if (fillWidth < 5) {
                fillWidth = 5;
            }

            g.setColor(0);
            g.drawRect(x, y, fillWidth, height);
            g.setColor(backColor);
            g.fillRect(x + 1, y + 1, fillWidth, height - 1);
            drawNumber(g, digitImages[1], value, x + width, y - digitImages[1].getHeight(), 4, false);
        }

    }

    void drawSlots(Graphics g) {
        // Skill screen: the panel, the party portraits with a bobbing cursor, two bars per member,
        // then the skill list and any open use menu.
        paintPanel(g);
        // Nothing past the panel is drawn until panelOpenStep is above 5.
        if (panelOpenStep <= 5) {
            return;
        }
        int slotX = 16 + originX;
        int slotY = 43 + originY;
        int nameY = slotY + 34 + 8;
        int barWidth = 40;
        int barHeight = 3;
        int unitSpacing = 48;
        int barX = slotX + 5;
        int barY = nameY;
        int yOffset = 11;
        g.setClip(originX, originY, areaWidth, areaHeight);

        int k;
        for (k = 0; k < slotImages.length; ++k) {
            g.setClip(slotX + k * slotImages[k].getWidth(), slotY, slotImages[k].getWidth(), slotImages[k].getHeight());
            g.drawImage(slotImages[k], slotX + k * slotImages[k].getWidth(), slotY, Graphics.TOP | Graphics.LEFT);
            if (k == currentUnit) {
                // The cursor bobs by frameTick*2/5 % 3 pixels over the selected portrait.
                g.setClip(slotX + k * slotImages[k].getWidth() + 3, slotY - 5 + frameTick * 2 / 5 % 3, cursorImage.getWidth(), cursorImage.getHeight());
                g.drawImage(cursorImage, slotX + k * slotImages[k].getWidth() + 3, slotY - 5 + frameTick * 2 / 5 % 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 画队伍成员的体力与气力
        for (k = 0; k < allUnits.size(); ++k) {
            int unitType = ((Actor) allUnits.elementAt(k)).id;
            // Bars are 48 pixels apart, one column per party member: the upper bar shows stats 0
            // of 6 and the lower bar 1 of 7.
            this.drawBar(g, barX + k * unitSpacing, barY + 6, barWidth, barHeight, unitStats[unitType][0], unitStats[unitType][6], 8459846, 16516871, 4, 0);
            this.drawBar(g, barX + k * unitSpacing, barY + yOffset + 6, barWidth, barHeight, unitStats[unitType][1], unitStats[unitType][7], 3030177, 232447, 4, 0);
        }

        battleScreen.skillMenu.draw(g);
        if (skillUseMenu != null) {
            skillUseMenu.draw(g);
        }

    }

    void drawTopPanel(Graphics g) {
        // Story screen: the panel, the entry menu and a fixed box that shows the task text.
        paintPanel(g);
        if (storyMenu != null) {
            storyMenu.draw(g);
        }

        int boxX = originX + 28;
        int boxY = originY + 90;
        int boxW = 119; //设置宽度
        int boxH = 90;//设置高度
        g.setColor(8936755);
        g.setClip(boxX, boxY, boxW, boxH);
        g.fillRect(boxX, boxY, boxW, boxH);
        int textX = originX + 30;
        int textY = originY + 90 + 7;

        if (infoBox != null) {
            infoBox.paintText(g, textX, textY, 854531, 15257714);
        }

    }

    void drawOptionsPanel(Graphics g) {

        // Bag screen: the gold counter, an 18-cell background grid, the description box, then the
        // item grid on top.
        paintPanel(g);
        int startX = 32;
        int startY = 66;
        int gridW = 16;
        byte gridH = 16;
        int gridSpacing = 3;
        int goldX = originX + 128;
        int goldY = originY + 46;

        DrawUtil.drawRegion(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), Sprite.TRANS_NONE, goldX, goldY);
        drawNumber(g, digitImages[0], gold, goldX - 2, goldY + 3, 6, false);
        g.setClip(originX, originY, areaWidth, areaHeight);

        for (int i = 0; i < 18; i++) {

            int gridRow = i / 6;
            int gridCol = i % 6;
            // The background cells use the same 32/66 start and 19-pixel pitch (16 + 3) as
            // createItemGrid, so each icon lands in a cell.
            int gridX = originX + startX + gridCol * (gridW + gridSpacing);
            int gridY = originY + startY + gridRow * (gridH + gridSpacing);
            g.setColor(12227170);
            g.fillRect(gridX, gridY, gridW, gridH);
            g.setColor(8936755);
            g.drawRect(gridX, gridY, gridW - 1, gridH - 1);
        }

        int boxX = originX + 30;
        int boxY = originY + 90 + 38;

        int boxW = 114;
        int boxH = 60;
        g.setColor(8936755);
        g.fillRect(boxX, boxY, boxW, boxH);

        if (infoBox != null) {
            this.infoBox.paintText(g, boxX, boxY, 854531, 15257714);
        }

        if (bagItemMenu != null) {
            bagItemMenu.draw(g);
        }

    }

    // 前方受阻时，检查能否向两侧绕行，返回可走的方向，否则 -1
    int findTurnDirection() {
        int probeDist = 32;
        byte turnDir = -1;
        // Facing up or down, it probes 16 and 32 pixels to the left, level with the centre and 16
        // pixels ahead. If all four points are walkable the result is left (2), otherwise the same
        // test on the right gives right (3).
        if (player.currentDir == 0 || player.currentDir == 1) {
            boolean aheadFar1 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 - probeDist, player.y + player.anim.boxHeight / 2 - (player.currentDir == 0 ? probeDist / 2 : -probeDist / 2));
            boolean aheadNear1 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 - probeDist / 2, player.y + player.anim.boxHeight / 2 - (player.currentDir == 0 ? probeDist / 2 : -probeDist / 2));
            boolean aheadFar2 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 + probeDist, player.y + player.anim.boxHeight / 2 - (player.currentDir == 0 ? probeDist / 2 : -probeDist / 2));
            boolean aheadNear2 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 + probeDist / 2, player.y + player.anim.boxHeight / 2 - (player.currentDir == 0 ? probeDist / 2 : -probeDist / 2));
            boolean besideFar1 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 - probeDist, player.y + player.anim.boxHeight / 2);
            boolean besideNear1 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 - probeDist / 2, player.y + player.anim.boxHeight / 2);
            boolean besideFar2 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 + probeDist, player.y + player.anim.boxHeight / 2);
            boolean besideNear2 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 + probeDist / 2, player.y + player.anim.boxHeight / 2);
            if (aheadFar1 && besideFar1 && aheadNear1 && besideNear1) {
                turnDir = 2;
            } else if (aheadFar2 && besideFar2 && aheadNear2 && besideNear2) {
                turnDir = 3;
            }
        } else if (player.currentDir == 2 || player.currentDir == 3) {
            boolean aheadFar1 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 + (player.currentDir == 3 ? probeDist / 2 : -probeDist / 2), player.y + player.anim.boxHeight / 2 - probeDist);
            boolean aheadNear1 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 + (player.currentDir == 3 ? probeDist / 2 : -probeDist / 2), player.y + player.anim.boxHeight / 2 - probeDist / 2);
            boolean aheadFar2 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 + (player.currentDir == 3 ? probeDist / 2 : -probeDist / 2), player.y + player.anim.boxHeight / 2 + probeDist);
            boolean aheadNear2 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2 + (player.currentDir == 3 ? probeDist / 2 : -probeDist / 2), player.y + player.anim.boxHeight / 2 + probeDist / 2);
            boolean besideFar1 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2, player.y + player.anim.boxHeight / 2 - probeDist);
            boolean besideNear1 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2, player.y + player.anim.boxHeight / 2 - probeDist / 2);
            boolean besideFar2 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2, player.y + player.anim.boxHeight / 2 + probeDist);
            boolean besideNear2 = tileMap.isWalkablePixel(player.x + player.anim.boxWidth / 2, player.y + player.anim.boxHeight / 2 + probeDist / 2);
            if (aheadFar1 && besideFar1 && aheadNear1 && besideNear1) {
                turnDir = 0;
            } else if (aheadFar2 && besideFar2 && aheadNear2 && besideNear2) {
                turnDir = 1;
            }
        }

        return turnDir;

    }

    void moveActor(int direction) {
        // The tile script is looked up at the player's centre before moving, so it runs when the
        // player arrives on a new tile.
        player.setDirection(direction);
        int px = player.x + player.anim.boxWidth / 2;
        int py = player.y + player.anim.boxHeight / 2;
        String script = interpreter.getText(px / tileMap.tileWidth, py / tileMap.tileHeight);
        int tileIndex = tileIndexAt(px, py);
        if (lastTile != tileIndex && ScriptInterpreter.state == 5 && script != null) {
            interpreter.loadScript(script);
        }

        lastTile = tileIndex;
        player.savedDir = direction;
        byte movedDir = -1;
        if (canMoveTo(player)) {
            // A clear step resets turnChecked, so the next blockage looks for a sidestep again.
            turnChecked = false;
            movedDir = player.currentDir;
            player.setDirection(player.savedDir);
        } else {
            if (script == null && !blocked && !encounterTriggered) {
                // A sidestep is searched for only once per blockage and reused while the player
                // stays blocked.
                if (!turnChecked) {
                    sidestepDir = findTurnDirection();
                    turnChecked = true;
                }
            } else {
                // There is no sidestep when a script is on the tile, when the player is blocked by
                // an actor, or during encounterTriggered.
                sidestepDir = -1;
            }

            if (sidestepDir == -1) {
                player.setDirection(player.savedDir);
            } else {
                // The sidestep moves in the side direction when that way is clear. Otherwise the
                // player stays put facing it.
                player.setDirection(sidestepDir);
                if (canMoveTo(player)) {
                    movedDir = player.currentDir;
                }
            }
        }

        if (movedDir != -1) {
            // focusCamera takes the step in the direction actually moved and recentres the view,
            // and the followers then shift along the trail.
            focusCamera(movedDir);
            updateFollowers();
        }
    }

    void applyHeldDirection() {
        // Walks in one held direction per frame, checking up, right, left, down in that order.
        if (upHeld) {
            moveActor(0);
        } else if (rightHeld) {
            moveActor(3);
        } else if (leftHeld) {
            moveActor(2);
        } else if (downHeld) {
            moveActor(1);
        }
    }

    boolean canMoveTo(Actor actor) {
        // A pending encounter freezes all movement.
        if (encounterTriggered) {
            return false;
        } else {
            if (actor.equals(this.player)) {
                // The player's blocked flag is cleared at the start of each test and set again
                // below only if an actor blocks this step.
                this.blocked = false;
            }

            int targetX = actor.x;
            int targetY = actor.y;
            switch (actor.currentDir) {
                case 0:
                    // The step is speed pixels in the facing direction, and nothing moves here:
                    // callers step only when this returns true.
                    targetY -= actor.speed;
                    break;
                case 1:
                    targetY += actor.speed;
                    break;
                case 2:
                    targetX -= actor.speed;
                    break;
                case 3:
                    targetX += actor.speed;
            }

            int spriteWidth = actor.anim.boxWidth;
            int spriteHeight = actor.anim.boxHeight;
            // The step must keep x above 0, y more than one sprite height below the top, and both
            // far edges inside the map.
            if (targetX > 0 && targetY - spriteHeight > 0 && targetX + spriteWidth < this.tileMap.pixelWidth && targetY + spriteHeight < this.tileMap.pixelHeight) {
                int firstCol = targetX / this.tileMap.tileWidth;
                int firstRow = targetY / this.tileMap.tileHeight;
                int lastCol = (targetX + actor.anim.boxWidth) / this.tileMap.tileWidth;
                int lastRow = (targetY + actor.anim.boxHeight) / this.tileMap.tileHeight;

                // Every tile the box touches must be walkable. With 16-pixel tiles, x 20 and width
                // 24 cover columns 1 to 2.
                for (int i = firstCol; i <= lastCol; ++i) {
                    for (int j = firstRow; j <= lastRow; ++j) {
                        if (!this.tileMap.isWalkable(i, j)) {
                            return false;
                        }
                    }
                }
                for (int index = 0; index < actors.size(); index++) {
                    Actor other = (Actor) actors.elementAt(index);
                    // Actors of types 4, 5 and 7, and type 0 actors other than the player, never
                    // block.
                    if (!other.equals(actor) && (other.type != 0 || other.equals(this.player)) && other.type != 4 && other.type != 5 && other.type != 7) {

                        if (other.overlaps(targetX, targetY, actor.anim.boxWidth, actor.anim.boxHeight)) {
                            if (actor.equals(this.player)) {
                                // Walking into a kind 1 actor starts an encounter only once:
                                // encounterTriggered then makes every later move fail. The encounter also
                                // needs interpreter state 5 and encounterEnabledFlag to be false.
                                if (other.type == 1 && !this.encounterTriggered && ScriptInterpreter.state == 5 && !this.encounterEnabledFlag) {
                                    this.encounterTriggered = true;
                                    other.triggered = true;
                                    this.encounterNpcName = other.name;
                                    if (other.talkScript != null) {
                                        this.interpreter.loadScript(other.talkScript);
                                    }
                                }

                                // Types 2, 3 and 9 block the player as talk targets, and
                                // blockerName records which one.
                                if (other.type == 2 || other.type == 3 || other.type == 9) {
                                    this.blocked = true;
                                    this.blockerName = other.name;
                                }

                                return false;
                            }

                            if (other.equals(this.player)) {
                                // A roaming enemy that walks into the player starts the encounter
                                // itself. Any other actor walking into the player marks the player
                                // as blocked by that actor.
                                if (actor.type == 1 && !this.encounterTriggered && ScriptInterpreter.state == 5 && !this.encounterEnabledFlag) {
                                    this.encounterTriggered = true;
                                    actor.triggered = true;
                                    this.encounterNpcName = actor.name;
                                    if (actor.talkScript != null) {
                                        this.interpreter.loadScript(actor.talkScript);
                                    }
                                } else {
                                    this.blocked = true;
                                    this.blockerName = actor.name;
                                }

                                return false;
                            }

                            // Two type 9 actors block each other. Other pairs of non-player actors
                            // pass through.
                            if (actor.type == 9 && other.type == 9) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            } else {
                return false;
            }

        }
    }

    void refreshSoundLabel() {
        soundLabels[0] = "音量：";
        // Shows the percentage for the current soundLevel after the label.
        soundMenu.labels[0] = soundLabels[0] + volumeTable[soundLevel];
    }

    void chooseRandomDirection(Actor actor, int changeOdds) {
        int newDir = actor.currentDir;
        // A new direction is picked only about one time in changeOdds. The loop makes sure it
        // differs from the current one; otherwise the actor keeps its direction.
        if (DrawUtil.random(0, 1000) % changeOdds == 0) {
            while (newDir == actor.currentDir) {
                newDir = DrawUtil.random(0, 1000) % 4;
            }
        }

        actor.setDirection(newDir);
    }

    int tileIndexAt(int x, int y) {
        // Row-major index. With 20 columns of 16 pixels, (40, 35) is row 2, column 2, index 42.
        return y / tileMap.tileHeight * tileMap.columns + x / tileMap.tileWidth;
    }

    void updateBounds(Actor actor) {
        byte frame = 0;
        // Bounds come from the first frame of the actor's animation, offset by its position.
        actor.boundWidth = actor.anim.frames[frame].bounds.width;
        actor.boundHeight = actor.anim.frames[frame].bounds.height;
        actor.boundX = actor.x + actor.anim.frames[frame].bounds.x;
        actor.boundY = actor.y + actor.anim.frames[frame].bounds.y;
    }



   static int titleWidth;
   byte[] equipAvailable;
   public static int bonusGold;


   boolean isVisibleOnScreen(Actor actor) {
      this.updateBounds(actor);
      // The camera values are zero or negative, so their absolute values are the scroll position,
      // and an actor is drawn when its box overlaps the 240x320 view.
      return actor.x + actor.baseW >= Math.abs(cameraX)
              && actor.y + actor.baseH >= Math.abs(cameraY)
              && actor.x < 240 + Math.abs(cameraX)
              && actor.y < 320 + Math.abs(cameraY);
   }



   //CAMERA
   void centerCamera() {
      // Puts the player's centre at (120, 160) and clamps to the map edges. A centre at x 600 on a
      // 640-pixel map gives 480, clamped to 400, so cameraX becomes -400.
      int targetX = player.x + player.anim.boxWidth / 2 - 120;
      int targetY = player.y + player.anim.boxHeight / 2 - 160;
      if (targetX > this.tileMap.pixelWidth - 240) {
         targetX = this.tileMap.pixelWidth - 240;
      }

      if (targetX < 0) {
         targetX = 0;
      }

      if (targetY > this.tileMap.pixelHeight - 320) {
         targetY = this.tileMap.pixelHeight - 320;
      }

      if (targetY < 0) {
         targetY = 0;
      }

      cameraX = -targetX;
      cameraY = -targetY;
   }

   void focusCamera(int direction) {
      // The actual step happens here, since canMoveTo only tests it.
      player.stepDir(direction);
      this.centerCamera();
   }



   //显示物品信息
   void showItemTooltip(int kind, int index) {
      switch (kind) {
         case 1:
            // Equipment tooltips show the free stock after equipped copies are subtracted. Bag
            // tooltips show the owned count.
            this.infoBox = new InfoIcon(itemTypeNames[equipIndexes[index]] + "X" + itemStock[equipIndexes[index]] + "; " + itemDescriptions[equipIndexes[index]], 88, 50, font.getHeight(), 1, font);
            break;
         case 2:
            if (bagItems != null) {
               this.infoBox = new InfoIcon(itemTypeNames[bagItems[index]] + " X " + itemCounts[bagItems[index]] + "\n" + itemDescriptions[bagItems[index]], areaWidth - 60, 60, font.getHeight(), 1, font);
            } else {
               // An empty bag shows a no-items text instead.
               this.infoBox = new InfoIcon("没有物品", areaWidth - 50, 65, font.getHeight(), 1, font);
            }
            break;
         case 3:
            this.infoBox = new InfoIcon(itemDescriptions[shopItemIds[index]], areaWidth - 10, 60, font.getHeight(), 1, font);
      }

   }

   /**
    * Modes 0, 1 and 9 tear down the map scene and shared caches, with 0 and 9 also stopping audio
    * and preparing the cover. Any other mode only ends the battle and stops the script.
    */
   void resetScene(int mode) {
      // The map, menus and caches are released. The script's line buffer and text are reset too.
      if (mode == 0 || mode == 1 || mode == 9) {
         this.listMenu = null;
         this.storyMenu = null;
         this.endingScene.menu = null;
         this.endingScene.shopMenu = null;
         this.endingScene.sellMenu = null;
         if (this.equipChoiceList != null) {
            this.equipChoiceList = null;
         }

         if (this.pauseMenu != null) {
            this.pauseMenu = null;
         }

         this.armImage = null;
         this.mapTitle = null;
         panelBackground = null;
         this.tileMap = null;
         DrawUtil.collectGarbage();
         if (mode == 0 || mode == 9) {
            // The music rewinds rather than being released, and prepareCover then restarts the
            // title tune when returnState is not 0.
            if (audio != null) {
               audio.rewind();
            }

            this.prepareCover();
         }

         this.clearImages();
         this.partyNames = null;
         clearCaches();
         ScriptInterpreter.lines.removeAllElements();
         this.interpreter.lineIndex = 0;
         this.interpreter.currentText = " ";
         cache.clear();
      } else {
         this.battleScreen.endBattleAndStopScript();
      }

   }

   void addEquipBonus(int unit, int itemId, int multiplier) {
      // Invalid ids such as -1 change nothing, so unequipping an empty slot is harmless.
      if (itemId >= 0 && itemId < itemCounts.length) {
         // Only positive columns count. For example, removing a +20 item from a unit at 150 of 150
         // drops the maximum to 130, and the current value is capped to match.
         if (getItemStat(itemId, 7) > 0) {
            unitStats[unit][6] += multiplier * getItemStat(itemId, 7);
         }

         if (getItemStat(itemId, 8) > 0) {
            unitStats[unit][7] += multiplier * getItemStat(itemId, 8);
         }

         if (getItemStat(itemId, 9) > 0) {
            unitStats[unit][2] += multiplier * getItemStat(itemId, 9);
         }

         if (getItemStat(itemId, 10) > 0) {
            unitStats[unit][3] += multiplier * getItemStat(itemId, 10);
         }

         if (getItemStat(itemId, 11) > 0) {
            unitStats[unit][4] += multiplier * getItemStat(itemId, 11);
         }

         //当前值不超过上限
         if (unitStats[unit][0] > unitStats[unit][6]) {
            unitStats[unit][0] = unitStats[unit][6];
         }

         if (unitStats[unit][1] > unitStats[unit][7]) {
            unitStats[unit][1] = unitStats[unit][7];
         }
      }

   }

   static int getItemStat(int itemId, int statIndex) {
      return itemBonusStats[itemId][statIndex];
   }

   static int getFighterBaseStat(int itemId, int statIndex) {
      return fightSpriteStats[itemId][statIndex];
   }

   byte[] getUsableItems() {
      // Lists owned items of a kind above 4, the ones used from the bag, in id order. The result
      // is null when there are none.
      int count = 0;
      byte[] owned = new byte[itemCounts.length];

      for(int itemId = 0; itemId < itemCounts.length; ++itemId) {
         if (getItemStat(itemId, 2) > 4 && itemCounts[itemId] > 0) {
            owned[count] = (byte)itemId;
            ++count;
         }
      }

      byte[] result;
      if (count > 0) {
         result = new byte[count];

         for(int itemId = 0; itemId < count; ++itemId) {
            result[itemId] = owned[itemId];
         }
      } else {
         result = null;
      }

      return result;
   }

   public int sinDeg(int angle) {
      // Reduces the angle to 0 to 359 and folds it into the first quadrant. For example, 210 gives
      // -lookupSin(30) = -50000.
      int normalized = angle % 360;
      if (normalized < 0) {
         normalized += 360;
      }

      if (normalized <= 90) {
         return this.lookupSin(normalized);
      } else if (normalized <= 180) {
         return this.lookupSin(180 - normalized);
      } else if (normalized <= 270) {
         return -this.lookupSin(normalized - 180);
      } else {
         return -this.lookupSin(360 - normalized);
      }
   }

   public int cosDeg(int angle) {
      // Cosine as the sine of the angle plus 90.
      return this.sinDeg(angle + 90);
   }

   //正弦表每3度一项，放大100000倍
   private int lookupSin(int angle) {
      return this.sinTable[angle / 3];
   }

   public void resetWheel() {
      // Restores the base angles and stops any step that was turning.
      System.arraycopy(this.wheelBaseAngles, 0, this.wheelAngles, 0, this.wheelBaseAngles.length);
      this.wheelTicks = 0;
      this.wheelDirection = 0;
      this.wheelSlot = 0;
   }

   public void updateWheel() {
      if (this.wheelDirection == -1 || this.wheelDirection == 1) {
         // Every angle moves wheelSpeed degrees per frame in wheelDirection.
         this.wheelTicks += this.wheelSpeed;

         int index;
         for(index = 0; index < this.wheelAngles.length; ++index) {
            this.wheelAngles[index] += this.wheelDirection * this.wheelSpeed;
         }

         // A step ends at 72 degrees. When 72 is not a multiple of wheelSpeed, the overshoot is
         // taken back so the angles land exactly.
         if (this.wheelTicks >= 72) {
            if (72 % this.wheelSpeed != 0) {
               for(index = 0; index < this.wheelAngles.length; ++index) {
                  this.wheelAngles[index] -= this.wheelDirection * (this.wheelSpeed - 72 % this.wheelSpeed);
               }
            }

            // wheelSlot moves opposite to the turn direction and wraps within 0 to 4.
            this.wheelSlot -= this.wheelDirection;
            if (this.wheelSlot < 0) {
               this.wheelSlot = this.wheelAngles.length - 1;
            } else if (this.wheelSlot >= this.wheelAngles.length) {
               this.wheelSlot = 0;
            }

            // Clearing the direction is what lets handleWheelInput start the next step; input is
            // ignored until then.
            this.wheelTicks = 0;
            this.wheelDirection = 0;
         }

         // Angles are reduced modulo 360 only once they pass 10000 either way. sinDeg accepts any
         // range.
         if (this.wheelAngles[0] > 10000 || this.wheelAngles[0] < -10000) {
            for(index = 0; index < this.wheelAngles.length; ++index) {
               this.wheelAngles[index] %= 360;
            }
         }

      }
   }

   public int getHalfHeight() {
      // Half the height of the wheel icons, which are as tall as gmImage.
      return this.gmImage.getHeight() / 2;
   }

   public void paintMenu(Graphics graphics) {
      // The backdrop is centred horizontally and around y = 106; gmtImage is a vertical strip of
      // five frames, and wheelChoice picks one of them.
      drawClippedImage(graphics, this.gmkImage, 240 - this.gmkImage.getWidth() >> 1, 106 - (this.gmkImage.getHeight() >> 1), 0, 0, this.gmkImage.getWidth(), this.gmkImage.getHeight());
      DrawUtil.drawRegion(graphics, this.gmtImage, 0, this.wheelChoice * this.gmtImage.getHeight() / 5, this.gmtImage.getWidth(), this.gmtImage.getHeight() / 5, Sprite.TRANS_NONE, 240 - this.gmtImage.getWidth() >> 1, 106 - (this.gmtImage.getHeight() / 5 >> 1));

      for(int index = 0; index < this.wheelAngles.length; ++index) {
         graphics.setColor(16777215);
         // Each entry sits on a circle around (120, 106) whose radius is the image height plus
         // wheelRadiusPad; the trig result is divided by 100000 to undo the table scale, and half the
         // image height is subtracted so the image is centred on the point.
         int x = 120 + (this.getHalfHeight() * 2 + this.wheelRadiusPad) * this.cosDeg(this.wheelAngles[index]) / 100000 - this.getHalfHeight();
         int y = 106 - (this.getHalfHeight() * 2 + this.wheelRadiusPad) * this.sinDeg(this.wheelAngles[index]) / 100000 - this.getHalfHeight();
         // Entry index draws the index-th fifth of gmImage, so each icon stays with its angle as
         // the wheel turns.
         DrawUtil.drawRegion(graphics, this.gmImage, index * this.gmImage.getWidth() / 5, 0, this.gmImage.getWidth() / 5, this.gmImage.getHeight(), Sprite.TRANS_NONE, x, y);
      }

   }

   void loadArmorImage() {
      // The preview image is armrole plus the selected unit's id.
      int unitType = ((Actor)allUnits.elementAt(this.currentUnit)).id;
      armorPreview = null;
      armorPreview = loadImage("armrole" + unitType, 1);
   }

   /**
    * Left or up and down or right start a wheel step only when none is running, and wheelChoice
    * wraps within 0..4 to follow the selected entry.
    */
   void handleWheelInput() {
      if (isUpHeld() || isLeftHeld()) {
         if (this.wheelDirection == 0) {
            --this.wheelChoice;
            if (this.wheelChoice < 0) {
               this.wheelChoice = 4;
            }

            this.wheelDirection = 1;
         }
      } else if (isRightHeld() || isDownHeld()) {
         if (this.wheelDirection == 0) {
            ++this.wheelChoice;
            if (this.wheelChoice > 4) {
               this.wheelChoice = 0;
            }

            this.wheelDirection = -1;
         }
      } else if (isConfirmHeld()) {
         // Confirm releases the wheel images and loads the panel art. The mountain image is mt
         // plus wheelChoice+1 when none is loaded, and then the chosen screen opens.
         this.gmImage = null;
         this.gmtImage = null;
         this.gmkImage = null;
         if (this.fgImage == null) {
            this.fgImage = loadImage("fg", 1);
         }

         if (this.mountainImage == null) {
            this.mountainImage = loadImage("mt" + (this.wheelChoice + 1), 1);
         }

         if (this.mountainWallImage == null) {
            this.mountainWallImage = loadImage("mtw", 1);
         }

         enterSelectedScreen();
      } else if (isRightSoftKeyHeld()) {
         // The right soft key releases the wheel and number images and returns to the map.
         this.gmImage = null;
         this.gmtImage = null;
         this.gmkImage = null;
         digitImages = null;
         signImage = null;
         state = 18;
      }

   }

   void handleConfirm() {
      // Bag screen (state 35): the grid moves with the keys. The right soft key releases it and
      // returns to the battle command menu during a battle, or to the game menu wheel otherwise.
      if (this.bagItemMenu != null) {
         this.bagItemMenu.update();
      }

      if (isRightSoftKeyHeld()) {
         clearImages();
         if (this.bagItemMenu != null) {
            this.bagItemMenu.content = null;
            this.bagItemMenu = null;
            this.infoBox = null;
         }

         DrawUtil.collectGarbage();
         if (this.battleInProgress) {
            state = 15;
            this.battleScreen.actionMenu.reset();
            this.battleScreen.setPhase(1);
         } else {
            this.returnToGameMenu();
         }

      }
   }

   void handleSelect() {
      // Left and right cycle the shown unit with wrap-around and reload its slots and preview.
      if (isLeftHeld()) {
         --this.currentUnit;
         if (this.currentUnit < 0) {
            this.currentUnit = (byte)(allUnits.size() - 1);
         }

         this.refreshArmorList();
      } else if (isRightHeld()) {
         ++this.currentUnit;
         if (this.currentUnit >= allUnits.size()) {
            this.currentUnit = 0;
         }

         this.refreshArmorList();
      }

      if (isConfirmHeld()) {
         int unitType = getUnit(this.currentUnit).id;
         int slotIndex = this.armList.getSelected();
         this.equipIndexes = this.findItemIds(unitType, slotIndex);
         // Confirm on an empty slot lists fitting items at once. A filled slot first asks whether
         // to change or unequip it.
         if (equippedItems[unitType][slotIndex] == -1) {
            if (this.equipIndexes != null) {
               this.enterEquipScreen();
            } else {
               this.interpreter.showDialog("无可装备的武器或防具", 0, true, false);
            }
         } else {
            this.createEquipMenu();
         }
      }

      this.armList.update();
      // The right soft key releases the status screen and returns to the game menu wheel.
      if (isRightSoftKeyHeld()) {
         clearImages();
         this.equipPanel = null;
         this.armList.content = null;
         this.armList = null;
         DrawUtil.collectGarbage();
         this.returnToGameMenu();
      }

   }

   void refreshArmorList() {
      // Reloads the current unit's slots, slot positions and armour preview.
      if (this.equipPanel != null) {
         this.equipPanel = null;
      }

      this.loadEquipSlots(this.currentUnit);
      this.armList.setOffsets(this.equipSlotOffsets, this.anchorPos);
      this.loadArmorImage();
   }

   /**
    * Each of the five slots copies the item id from equippedItems only when it is a valid index into
    * itemCounts, and otherwise both copies are set to -1.
    */
   private void loadEquipSlots(int unitIndex) {
      int unitType = getUnit(unitIndex).id;

      for(int slot = 0; slot < 5; ++slot) {
         if (equippedItems[unitType][slot] >= 0 && equippedItems[unitType][slot] < itemCounts.length) {
            this.armList.itemIds[slot] = this.equipSlotIcons[slot] = equippedItems[unitType][slot];
         } else {
            this.equipSlotIcons[slot] = -1;
            this.armList.itemIds[slot] = -1;
         }
      }

   }

   public static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean filled) {
      // Draws a frame from the four reel images: the inside is filled with one colour, the edges
      // are tiled with the last piece cut to fit, and the corners go on top. filled picks the
      // rotated edge set with corner image 3 instead of 0.
      if (filled) {
         int edge = 8;
         graphics.setColor(16768427);
         graphics.setClip(x + frameImages[3].getWidth(), y + frameImages[3].getHeight(), width - 2 * frameImages[3].getWidth(), height - 2 * frameImages[3].getHeight());
         graphics.fillRect(x + frameImages[3].getWidth(), y + frameImages[3].getHeight(), width - 2 * frameImages[3].getWidth(), height - 2 * frameImages[3].getHeight());

         // With 216 pixels between the corners and 20-pixel pieces, tiles 0 to 9 are whole and
         // tile 10 is cut to 16 pixels.
         for(int tile = 0; tile < (width - frameImages[3].getWidth() * 2) / frameImages[2].getHeight() + 1; ++tile) {
            if (tile == (width - frameImages[3].getWidth() * 2) / frameImages[2].getHeight()) {
               int length = width - frameImages[3].getWidth() * 2 - tile * frameImages[2].getHeight();
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), length, Sprite.TRANS_ROT90, x + frameImages[3].getWidth() + tile * frameImages[2].getHeight(), y + edge);
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), length, Sprite.TRANS_ROT270, x + frameImages[3].getWidth() + tile * frameImages[2].getHeight(), y + height - frameImages[2].getWidth() - edge);
            } else {
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), Sprite.TRANS_ROT90, x + frameImages[3].getWidth() + tile * frameImages[2].getHeight(), y + edge);
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), Sprite.TRANS_ROT270, x + frameImages[3].getWidth() + tile * frameImages[2].getHeight(), y + height - frameImages[2].getWidth() - edge);
            }
         }

         for(int tile = 0; tile < (height - frameImages[3].getHeight() * 2) / frameImages[1].getWidth() + 1; ++tile) {
            if (tile == (height - frameImages[3].getHeight() * 2) / frameImages[1].getWidth()) {
               int length = height - frameImages[3].getHeight() * 2 - tile * frameImages[1].getWidth();
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, length, frameImages[1].getHeight(), Sprite.TRANS_ROT270, x, y + frameImages[3].getHeight() + tile * frameImages[1].getWidth());
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, length, frameImages[1].getHeight(), Sprite.TRANS_ROT90, x + width - frameImages[3].getWidth(), y + frameImages[3].getHeight() + tile * frameImages[1].getWidth());
            } else {
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), Sprite.TRANS_ROT270, x, y + frameImages[3].getHeight() + tile * frameImages[1].getWidth());
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), Sprite.TRANS_ROT90, x + width - frameImages[3].getWidth(), y + frameImages[3].getHeight() + tile * frameImages[1].getWidth());
            }
         }

         // The four corners use mirror and rotation transforms of one image so that each faces
         // outward.
         DrawUtil.drawRegion(graphics, frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), Sprite.TRANS_MIRROR, x, y);
         DrawUtil.drawRegion(graphics, frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), Sprite.TRANS_ROT180, x, y + height - frameImages[3].getHeight());
         DrawUtil.drawRegion(graphics, frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), Sprite.TRANS_NONE, x + width - frameImages[3].getWidth(), y);
         DrawUtil.drawRegion(graphics, frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), Sprite.TRANS_MIRROR_ROT180, x + width - frameImages[3].getWidth(), y + height - frameImages[3].getHeight());
      } else {
         int edge = 8;
         graphics.setColor(16768427);
         graphics.setClip(x + frameImages[0].getWidth(), y + frameImages[0].getHeight(), width - 2 * frameImages[0].getWidth(), height - 2 * frameImages[0].getHeight());
         graphics.fillRect(x + frameImages[0].getWidth(), y + frameImages[0].getHeight(), width - 2 * frameImages[0].getWidth(), height - 2 * frameImages[0].getHeight());

         for(int tile = 0; tile < (width - frameImages[0].getWidth() * 2) / frameImages[1].getWidth() + 1; ++tile) {
            if (tile == (width - frameImages[0].getWidth() * 2) / frameImages[1].getWidth()) {
               int length = width - frameImages[0].getWidth() * 2 - tile * frameImages[1].getWidth();
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, length, frameImages[1].getHeight(), Sprite.TRANS_NONE, x + frameImages[0].getWidth() + tile * frameImages[1].getWidth(), y);
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, length, frameImages[1].getHeight(), Sprite.TRANS_ROT180, x + frameImages[0].getWidth() + tile * frameImages[1].getWidth(), y + height - frameImages[0].getHeight());
            } else {
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), Sprite.TRANS_NONE, x + frameImages[0].getWidth() + tile * frameImages[1].getWidth(), y);
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), Sprite.TRANS_ROT180, x + frameImages[0].getWidth() + tile * frameImages[1].getWidth(), y + height - frameImages[0].getHeight());
            }
         }

         for(int tile = 0; tile < (height - frameImages[0].getHeight() * 2) / frameImages[2].getHeight() + 1; ++tile) {
            if (tile == (height - frameImages[0].getHeight() * 2) / frameImages[2].getHeight()) {
               int length = height - frameImages[0].getHeight() * 2 - tile * frameImages[2].getHeight();
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), length, Sprite.TRANS_NONE, x + edge, y + frameImages[0].getHeight() + tile * frameImages[2].getHeight());
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), length, Sprite.TRANS_MIRROR, x + width - edge - frameImages[2].getWidth(), y + frameImages[0].getHeight() + tile * frameImages[2].getHeight());
            } else {
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), Sprite.TRANS_NONE, x + edge, y + frameImages[0].getHeight() + tile * frameImages[2].getHeight());
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), Sprite.TRANS_MIRROR, x + width - edge - frameImages[2].getWidth(), y + frameImages[0].getHeight() + tile * frameImages[2].getHeight());
            }
         }

         DrawUtil.drawRegion(graphics, frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), Sprite.TRANS_NONE, x, y);
         DrawUtil.drawRegion(graphics, frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y + height - frameImages[0].getHeight());
         DrawUtil.drawRegion(graphics, frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), Sprite.TRANS_MIRROR, x + width - frameImages[0].getWidth(), y);
         DrawUtil.drawRegion(graphics, frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), Sprite.TRANS_ROT180, x + width - frameImages[0].getWidth(), y + height - frameImages[0].getHeight());
      }

   }

   void paintPanel(Graphics graphics) {
      int px = originX;
      int py = originY;
      int pw = areaWidth;
      int ph = areaHeight;
      // While opening, the frame is drawn at panelOpenStep fifths of its height, centred
      // vertically. At step 2 that is 83 pixels tall, 62 pixels below the top.
      if (this.panelOpenStep < 5) {
         drawFrame(graphics, px, py + (ph - ph * this.panelOpenStep / 5) / 2, pw, ph * this.panelOpenStep / 5, false);
         ++this.panelOpenStep;
      } else {
         drawFrame(graphics, px, py, pw, ph, false);
         // The load, save and sound screens also get a full-screen frame. Other screens get the
         // mountain art, the foreground and the pause menu.
         switch(state) {
         case 5:
         case 6:
         case 33:
            drawFrame(graphics, 0, 0, 240, 320, false);
            break;
         default:
            graphics.setClip(originX, originY, areaWidth, areaHeight);
            int x = px + pw - 50;
            int y = py + 14;
            int armorY = 36;
            int yShift = 4;
            if (this.mountainImage != null) {
               graphics.drawImage(this.mountainImage, x, y, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(this.mountainWallImage, x - this.mountainWallImage.getWidth(), y + yShift, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.fgImage, px + 16, py + armorY, Graphics.TOP | Graphics.LEFT);
            if (this.pauseMenu != null) {
               this.pauseMenu.draw(graphics);
            }
         }
      }

   }



	void paintGame(Graphics graphics) {
		// Status screen: portraits, seven bar rows, the gauge labels, the level, six bars, the
		// armour preview, empty-slot placeholders, and the slot cursor in state 37.
		paintPanel(graphics);
		if (panelOpenStep < 5) {
			return;
		}
		int x = 16 + originX;
		int y = 43 + originY;
		int statsY = y + 44;
		int barWidth = 55;
		int barHeight = 5;
		int padY = 3;
		int rowPitch = 15;
		// unitType selects the unit's row in unitStats, unitExp and equippedItems.
		int unitType = ((Actor) allUnits.elementAt(currentUnit)).id;
		for (int slot = 0; slot < slotImages.length; slot++) {
			graphics.setClip(x + slot * slotImages[slot].getWidth(), y, slotImages[slot]
					.getWidth(), slotImages[slot].getHeight());
			graphics.drawImage(slotImages[slot],
					x + slot * slotImages[slot].getWidth(), y, 0);
			if (slot == currentUnit) {
				graphics.setClip(x + slot * slotImages[slot].getWidth() + 3, y - 5
						+ frameTick * 2 / 5 % 3, cursorImage.getWidth(),
						cursorImage.getHeight());
				graphics.drawImage(cursorImage, x + slot * slotImages[slot].getWidth()
						+ 3, y - 5 + frameTick * 2 / 5 % 3, 0);
			}
		}

		for (int row = 0; row < 7; row++) {
			drawClippedImage(graphics, barImage, x + gaugeImage.getWidth()
					- 1, statsY + padY + row * rowPitch, 0, 0, barImage.getWidth(),
					barImage.getHeight());
		}

		// gaugeImage holds eight equal rows. Row 7 is drawn beside the first row, and the others
		// run down the left side.
		for (int frame = 0; frame < 8; frame++) {
			if (frame == 7) {
				DrawUtil.drawRegion(graphics, gaugeImage, 0, gaugeImage.getHeight() / 8
						* frame, gaugeImage.getWidth(), gaugeImage.getHeight() / 8, Sprite.TRANS_NONE,
						x + gaugeImage.getWidth() - 1, statsY + padY);
			} else {
				DrawUtil.drawRegion(graphics, gaugeImage, 0, gaugeImage.getHeight() / 8
						* frame, gaugeImage.getWidth(), gaugeImage.getHeight() / 8, Sprite.TRANS_NONE,
						x, (statsY + padY) + frame * rowPitch);
			}
		}

		drawNumber(graphics, digitImages[0], unitStats[unitType][8], x + 31,
				statsY + padY + 2, 2, true);
		// Bar rows are spaced by rowPitch = 15, with a 6 px offset inside each row.
		drawBar(graphics, x + 17, (statsY + padY + rowPitch) + 6, barWidth, barHeight, unitStats[unitType][0],
				unitStats[unitType][6], 8459846, 16516871, 4, 0);
		// Bars in order: stat 0 of 6, stat 1 of 7, experience as a percentage, then stats 2, 3 and
		// 4 against fixed scales of 500, 500 and 50.
		drawBar(graphics, x + 17, (statsY + padY + rowPitch * 2) + 6, barWidth, barHeight,
				unitStats[unitType][1], unitStats[unitType][7], 3030177, 232447, 4, 0);
		drawBar(graphics, x + 17, (statsY + padY + rowPitch * 3) + 6, barWidth, barHeight,
				unitExp[unitType][0], unitExp[unitType][1], 688738, 261903, 5, 1);
		drawBar(graphics, x + 17, (statsY + padY + rowPitch * 4) + 6, barWidth, barHeight,
				unitStats[unitType][2], 500L, 16581335, 16581335, 4, 2);
		drawBar(graphics, x + 17, (statsY + padY + rowPitch * 5) + 6, barWidth, barHeight,
				unitStats[unitType][3], 500L, 16733184, 16733184, 4, 2);
		drawBar(graphics, x + 17, (statsY + padY + rowPitch * 6) + 6, barWidth, barHeight,
				unitStats[unitType][4], 50L, 16763904, 16763904, 4, 2);
		DrawUtil.drawRegion(graphics, armorPreview, 0, 0, armorPreview.getWidth(),
				armorPreview.getHeight(), Sprite.TRANS_NONE, anchorPos[0], anchorPos[1]);
		for (int slot = 0; slot < 5; slot++) {
			// Empty slots show their own fifth of the armnull image.
			if (equippedItems[unitType][slot] < 0) {
				DrawUtil
						.drawRegion(graphics, armnullImage, 0, armnullImage.getHeight() / 5
								* slot, armnullImage.getWidth(),
								armnullImage.getHeight() / 5, Sprite.TRANS_NONE, anchorPos[0]
										+ equipSlotOffsets[slot][0], anchorPos[1]
										+ equipSlotOffsets[slot][1]);
			}
		}

		if (state == 37) {
			armList.draw(graphics);
		}
	}

	void paintInfo(Graphics graphics) {
		// Equipment choice panel: five cells, swinging arrows at both ends, a description box and
		// the choice list.
		drawFrame(graphics, originX + 5, originY + 60, areaWidth - 10,
				areaHeight / 2 + 15, true);
		int gridX = originX + 41;
		int gridY = originY + 80;
		int gridSpacing = 3;
		int gridW = 16;
		int gridH = 16;
		graphics.setClip(originX, originY, areaWidth, areaHeight);
		for (int cell = 0; cell < 5; cell++) {
			// The slot pitch is 16 wide plus a 3 gap = 19, so the right arrow sits at gridX + 95 + 2.
			int cellX = gridX + cell * (gridW + gridSpacing);
			graphics.setColor(12227170);
			graphics.fillRect(cellX, gridY, gridW, gridH);
			graphics.setColor(8936755);
			graphics.drawRect(cellX, gridY, gridW - 1, gridH - 1);
		}

		DrawUtil.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(),
				arrowImage.getHeight(), Sprite.TRANS_ROT90, gridX - arrowImage.getWidth()
						- frameTick / 2 % 3, gridY - 1);
		DrawUtil
				.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage
						.getHeight(), Sprite.TRANS_ROT270, gridX + (gridSpacing + gridW) * 5 + 2 + frameTick
						/ 2 % 3, gridY - 1);
		int boxX = originX + 38;
		int boxY = originY + 100;
		int boxW = 98;
		int boxH = 60;
		graphics.setColor(8936755);
		graphics.setClip(boxX, boxY, boxW, boxH);
		graphics.fillRect(boxX, boxY, boxW, boxH);
		int textX = originX + 28;
		int textY = originY + 87;
		if (infoBox != null) {
			infoBox.paintText(graphics, textX + 15, textY + 18, 854531, 15257714);
		}
		if (equipChoiceList != null) {
			equipChoiceList.draw(graphics);
		}
	}

	public static long nowMillis() {
		// During the logo phase every time stamp is 0.
		return sessionLevel < 1 ? 0L : System.currentTimeMillis();
	}

	private void initRc4Key(byte key[]) {
		// RC4 key schedule over key, repeated as needed. The stream indices reset to 0 so output
		// starts from the beginning.
		for (int i = 0; i < 256; i++)
			rc4State[i] = (byte) i;

		int j = 0;
		for (int k = 0; k < 256; k++) {
			j = j + rc4State[k] + key[k % key.length] & 255;
			byte byte0 = rc4State[k];
			rc4State[k] = rc4State[j];
			rc4State[j] = byte0;
		}

		rc4I = 0;
		counter = 0;
	}

	private static final int hashString(String s) {
		byte abyte0[] = s.getBytes();
		// Multiply-xor hash over the string's bytes from last to first, starting at 147.
		int i = 147;
		try {
			int j = abyte0.length;
			while (j > 0)
				i = i * 147 ^ abyte0[--j];
		} catch (Exception exception) {
		}
		return i;
	}

	public static InputStream loadResource(Class ref, String path) {
		// Returns null until the logo phase ends. After that it loads path through ref, or through
		// the String class with a leading '/' added when missing.
		if (sessionLevel < 1) {
			return null;
		}
		if (ref != null) {
			return ref.getResourceAsStream(path);
		} else {
			return path.startsWith("/") ? "".getClass()
					.getResourceAsStream(path) : "".getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(path)
							.toString());
		}
	}

	private String decodeString(String s) {
		char ac[] = new char[s.length()];
		s.getChars(0, s.length(), ac, 0);
		char c = '\0';
		// Each character has 1 subtracted and is then xored with its position.
		for (int i = 0; i < ac.length; i++)
			ac[i] = (char) (ac[i] - 1 ^ c++);

		return new String(ac);
	}

	private void rc4Crypt(byte abyte0[], int i, byte abyte1[], int j, int k) {
		// Xors k bytes from abyte0 at i with the RC4 keystream into abyte1 at j, continuing the
		// stream from the last call.
		int l = rc4I;
		int i1 = counter;
		for (int j1 = 0; j1 < k; j1++) {
			l = l + 1 & 255;
			i1 = i1 + rc4State[l] & 255;
			byte byte0 = rc4State[l];
			rc4State[l] = rc4State[i1];
			rc4State[i1] = byte0;
			abyte1[j + j1] = (byte) (abyte0[i + j1] ^ rc4State[rc4State[l]
					+ rc4State[i1] & 255]);
		}
		rc4I = l;
		counter = i1;
	}

	private final void resetHash() {
		// Loads the SHA-1 start values and fresh buffers. It must run before each new hash because
		// finishHash releases the buffers.
		hashA = 0x67452301;
		hashB = 0xefcdab89;
		hashC = 0x98badcfe;
		hashD = 0x10325476;
		hashE = 0;
		decodeKey = 0L;
		bufferPos = 0;
		hashE = 0xc3d2e1f0;
		blockBuf = new byte[64];
		wordBuf = new int[80];
	}

	private static void writeInt(byte abyte0[], int i, int j) {
		// Writes j as four big-endian bytes.
		abyte0[i] = (byte) (j >>> 24);
		abyte0[i + 1] = (byte) (j >>> 16);
		abyte0[i + 2] = (byte) (j >>> 8);
		abyte0[i + 3] = (byte) j;
	}

	private void processBlock(byte abyte0[], int i) {
		// One SHA-1 compression of the 64 bytes at i: 16 words are expanded to 80, then four
		// rounds of 20 steps each use their own function and constant.
		int aint[] = wordBuf;
		for (int j = 0; j < 16; j++) {
			aint[j] = abyte0[i] << 24 | (abyte0[i + 1] & 0xff) << 16
					| (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
			i += 4;
		}

		for (int k = 16; k < 80; k++) {
			int l = aint[k - 3] ^ aint[k - 8] ^ aint[k - 14] ^ aint[k - 16];
			aint[k] = l << 1 | l >>> 31;
		}

		int i1 = hashA;
		int j1 = hashB;
		int k1 = hashC;
		int l1 = hashD;
		int i2 = hashE;
		int j2 = 0;
		while (j2 < 20) {
			int k2 = (i1 << 5 | i1 >>> 27) + (j1 & k1 | ~j1 & l1) + i2 + aint[j2]
					+ 0x5a827999;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = k2;
			j2++;
		}
		while (j2 < 40) {
			int l2 = (i1 << 5 | i1 >>> 27) + (j1 ^ k1 ^ l1) + i2 + aint[j2]
					+ 0x6ed9eba1;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = l2;
			j2++;
		}
		while (j2 < 60) {
			int i3 = (i1 << 5 | i1 >>> 27)
					+ (j1 & k1 | j1 & l1 | k1 & l1) + i2 + aint[j2] - 0x70e44324;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = i3;
			j2++;
		}
		while (j2 < 80) {
			int j3 = (i1 << 5 | i1 >>> 27) + (j1 ^ k1 ^ l1) + i2 + aint[j2]
					- 0x359d3e2a;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = j3;
			j2++;
		}
		hashA += i1;
		hashB += j1;
		hashC += k1;
		hashD += l1;
		hashE += i2;
		decodeKey += 512L;
	}

	private final void finishHash(byte abyte0[], int i) {
		byte abyte1[] = blockBuf;
		if (abyte1 != null) {
			int j = bufferPos;
			// Padding: a 0x80 byte, zeros up to byte 56 (with an extra block when fewer than 8
			// bytes remain), then the 64-bit bit length.
			long l = decodeKey + (j << 3);
			abyte1[j++] = -128;
			if (j > 56) {
				while (j < 64)
					abyte1[j++] = 0;
				processBlock(abyte1, 0);
				j = 0;
			}
			while (j < 56)
				abyte1[j++] = 0;
			writeInt(abyte1, 56, (int) (l >> 32));
			writeInt(abyte1, 60, (int) l);
			processBlock(abyte1, 0);
			blockBuf = null;
			wordBuf = null;
		}
		// The five chaining words come out big-endian, 20 bytes in all.
		writeInt(abyte0, i, hashA);
		writeInt(abyte0, i + 4, hashB);
		writeInt(abyte0, i + 8, hashC);
		writeInt(abyte0, i + 12, hashD);
		writeInt(abyte0, i + 16, hashE);
	}

	private final byte[] digest() {
		byte abyte0[] = new byte[20];
		finishHash(abyte0, 0);
		return abyte0;
	}

	private final void updateHash(byte abyte0[], int i, int j) {
		// A partial block is topped up first. Whole blocks are compressed in place, and the
		// remainder is buffered.
		if (bufferPos > 0) {
			int k = 64 - bufferPos;
			if (j >= k) {
				System.arraycopy(abyte0, i, blockBuf, bufferPos, k);
				processBlock(blockBuf, 0);
				bufferPos = 0;
				i += k;
				j -= k;
			}
		}
		while (j >= 64) {
			processBlock(abyte0, i);
			i += 64;
			j -= 64;
		}
		System.arraycopy(abyte0, i, blockBuf, bufferPos, j);
		bufferPos += j;
	}

	public static Displayable currentDisplayable() {
		// Null during the logo phase or when the display shows nothing.
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: sessionLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void finish() {
		sessionLevel++;
	}

	private static int readInt(byte abyte0[], int i) {
		// Reads four big-endian bytes as an int.
		return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16
				| (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
	}

	private byte[] decryptData(byte key[], byte input[]) {
		int totalLen = input.length;
		// The block must be at least 36 bytes: an 8-byte header, an 8-byte length and marker, and
		// a 20-byte digest.
		if (totalLen < 36 || input[0] != headerMagic) {
			throw new IllegalArgumentException();
		}
		resetHash();
		// The RC4 key is the SHA-1 of header bytes 1 to 7 followed by key, and everything after
		// the header is decrypted with it.
		updateHash(input, 1, 7);
		updateHash(key, 0, key.length);
		initRc4Key(digest());
		byte payload[] = new byte[totalLen - 8];
		rc4Crypt(input, 8, payload, 0, totalLen - 8);
		resetHash();
		// A second SHA-1 over the header and the plaintext without its last 20 bytes must equal
		// those 20 bytes.
		updateHash(input, 0, 8);
		updateHash(payload, 0, totalLen - 28);
		byte check[] = digest();
		for (int i2 = 0; i2 < 20; i2++) {
			if (check[i2] != payload[(totalLen - 28) + i2]) {
				throw new IllegalArgumentException();
			}
		}
		// The plaintext starts with the result length and a marker that must be -1. The data after
		// those 8 bytes, without the digest, is copied out.
		int i3 = readInt(payload, 0);
		int j3 = readInt(payload, 4);
		byte result[] = new byte[i3];
		if (j3 == -1) {
			System.arraycopy(payload, 8, result, 0, totalLen - 36);
			return result;
		} else {
			throw new IllegalArgumentException();
		}
	}

	private byte[] loadData() {
		try {
			// The 16-byte key joins two decoded 8-character strings. Any failure returns null.
			byte key[] = new byte[16];
			System.arraycopy(decodeString("79gc8=db").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("g4385de4").getBytes(), 0, key, 8, 8);
			return decryptData(key, data);
		} catch (Exception exception) {
			return null;
		}
	}

	private void initResources() {
		try {
			data = loadData();
			int offset = 0;
			// The first 80 bytes are twenty big-endian ints, each stored as its decimal text.
			for (int i = 0; i < decodedStrings.length; i++) {
				decodedStrings[i] = new StringBuffer()
						.append("")
						.append(
								(data[offset] & 0xff) << 24
										| (data[offset + 1] & 0xff) << 16
										| (data[offset + 2] & 0xff) << 8
										| data[offset + 3] & 0xff).toString();
				offset += 4;
			}

			// The rest of the block, from byte 80, is the logo image. Any failure ends the MIDlet.
			logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception exception1) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private static final void drawWhiteOutlinedText(Graphics graphics, String text, int x,
			int y) {
		// Four black copies offset by one pixel give an outline, and the white copy on top is the
		// text.
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void initGame() throws Exception {
		((GameMidlet) midlet).prepareGame();
		((GameMidlet) midlet).startGame();
	}

	private void clearState() {
	}

	public GameCanvas(MIDlet midlet) {
		// Logo-phase setup: 64 ms frames for 2048 ms. The block is unpacked and this canvas is
		// shown full screen, and startThread then runs the phase.
		bufferSize = 64;
		endTime = 2048L;
		checkOffset = 0L;
		GameCanvas.midlet = midlet;
		initResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void startThread() {
		// Runs run() on a new thread. With sessionLevel below 1 that thread plays the logo phase.
		new Thread(this).start();
	}

	public static boolean hash10Mismatch() {
		// True when the hash of decodedStrings[10], minus checkOffset, differs from
		// expectedHash10.
		return expectedHash10 != hashString(decodedStrings[10]) - checkOffset;
	}

	public static boolean hash15Mismatch() {
		return expectedHash15 != (long) hashString(decodedStrings[15])
				- checkOffset;
	}

	public static boolean hash0Mismatch() {
		return expectedHash0 != hashString(decodedStrings[0]) - checkOffset;
	}
}
