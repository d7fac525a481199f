package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

	boolean paused;

	static byte coverPending;

	public static byte state;

	private String label;

	private String gameCode;

	byte bgPhase;

	private int coverFrame;

	byte animFrame;

	static int cameraX;

	static int cameraY;

	int cursorX;

	int cursorY;

	int panStep;

	int lastTile;

	int itemCount;

	int[][] grid;

	int timer;

	static boolean pausedGlobal;

	byte dir;

	int animTick;

	int cursorCol;

	int animStep;

	int bonusTarget;

	int bonusCounter;

	byte actionCode;

	static byte soundLevel;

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

	static int frameDelay;

	int mapX;

	int mapY;

	int mapHeight;

	int gridX;

	int mapWidth;

	int gridY;

	static short[] spriteIds;

	static int[][] fightSpriteStats;

	static short[][] itemBonusStats;

	int itemTotal;

	static byte baseStatCols;

	static byte bonusStatCols;

	static byte auxStatCols;

	static int sharedCounter;

	int scrollX;

	int scrollY;

	int targetX;

	int targetY;

	static int globalMode;

	byte menuState;

	byte menuLevel;

	static int[][] slotStats;

	static long[][] slotTimes;

	String[] textLines;

	int[] lineWidths;

	int gold;

	byte selection;

	int[][] arrowOffsets;

	static byte[][] slotFlags;

	byte[] flagBytes;

	static byte[] itemFlags;

	static int[] itemCounts;

	static int[] itemStock;

	static int[] statValues;

	static byte[] armorItems;

	static int[] itemPrices;

	static int[] extraValues;

	private boolean itemUsed;

	private boolean loading;

	boolean leftHeld;

	boolean blocked;

	boolean autoBattle;

	boolean fromBattle;

	boolean isHorizontal;

	boolean isVisible;

	boolean[][] unlockFlags;

	boolean exitRequested;

	boolean listReady;

	boolean selectionActive;

	boolean fullscreenFlash;

	static boolean screenFlag;

	static boolean downHeld;

	static boolean lockFlag;

	static boolean fireHeld;

	static boolean bossPhase;

	boolean battleActive;

	boolean blinkEnabled;

	static final String[] resourceNames;

	static String[] itemTypeNames;

	static String[] itemDescriptions;

	String currentMap;

	String blockingLabel;

	String triggerLabel;

	public static String versionText;

	static String currentMidi;

	String confirmText;

	String savedMapName;

	String hudMessage;

	String titleText;

	String playerName;

	String[] listItems;

	String[] menuItems;

	static String[] enemyNames;

	static String[] dialogLines;

	static final String[] helpTexts;

	static String noTaskText;

	static final String[] pauseMenuItems;

	static final String[] soundLabels;

	static final String[] menuTabs;

	static final byte[] fadeTable;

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

	Image backImage;

	Image optionImage;

	static Image bossFrameImage;

	static Image bossBarImage;

	static Image panelBackground;

	static Image[] armorImages;

	static Image armorIcon;

	static Image arrowImage;

	static Image dimImage;

	Image upHintImage;

	Image bgImage;

	Image armImage;

	static Image tileImage;

	static Image bgFrameImage;

	Image[] effectFrames;

	static boolean firstRun;

	boolean hasRival;

	boolean encounterSwitch;

	boolean encounterEnabledFlag;

	public static int goldTotal;

	public static int baseGold;

	int dragStartX;

	int dragStartY;

	byte payOption;

	byte difficulty;

	int coinBoostLevel;

	int dragDeltaY;

	int cursorIndex;

	int listMax;

	String priceText;

	String[] smsItemNames;

	String[] itemDescs;

	String infoText;

	String[] lines;

	String channelCode;

	String serviceCode;

	String payload;

	Vector effects;

	static Vector actors;

	static Vector allUnits;

	static Vector bullets;

	public static Hashtable cache;

	Menu listMenu;

	Menu helpMenu;

	Menu equipPanel;

	Menu bagMenu;

	Menu battleMenu;

	Menu optionMenuList;

	Menu mainMenu;

	Menu battleSubMenu;

	Menu choiceMenu;

	Menu smsMenu;

	Menu confirmMenu;

	Menu equipSelect;

	ScriptInterpreter dialog;

	BattleScene battleScreen;

	EndingScene endingScene;

	TileMap tileMap;

	static Actor player;

	InfoIcon animationTimer;

	public static MusicPlayer audio;

	Thread gameThread;

	public static final Font font;

	public static final Font fontMedium;

	public static final Font fontLarge;

	static final int fontHeight;

	static boolean running;

	String leftSoftKey;

	String rightSoftKey;

	public static String debugText;

	Image gmImage;

	Image gmtImage;

	Image backImageAlt;

	private int[] wheelBaseAngles;

	private int[] wheelAngles;

	private int wheelTicks;

	private int buttonHeight;

	private int wheelDirection;

	private int wheelSlot;

	private int lineHeight;

	private int wheelScale;

	private int[] sinTable;

	byte introStep;

	byte[] armSpriteData;

	int[] anchorPos;

	Menu menuMain;

	Menu menuSub;

	Menu hintMenu;

	Menu mainMenuList;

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

	Image[] slotImages;

	static Image[] frameImages;

	public static int screenTick;

	private static String[] decodedStrings;

	private static byte[] data;

	private int decodeIndex = 0;

	private int bufferSize;

	private long endTime;

	private static long elapsedTotal;

	private static MIDlet midlet;

	private Image logoImage;

	private byte headerMagic = 2;

	private final byte[] rc4State = new byte[256];

	private int rc4I;

	private int counter;

	private int hashA;

	private int hashB;

	private int hashC;

	private int hashD;

	private int hashE;

	private long decodeKey;

	private int bufferPos;

	private byte[] blockBuf;

	private int[] wordBuf;

	private static int sessionLevel;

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
		decodedStrings = new String[20];
		data = new byte[3213];
		sessionLevel = 0;
		state = -1;
		// These three colours carry 0x88 in the top byte as alpha. For example, -2013265920 is
		// 0x88000000, a half-transparent black, and -1996496005 is 0x88FFE37B.
		colorShadeLight = -1996496005;
		colorShadeDark = -2013265920;
		colorShadeHighlight = -1996496004;
		// The remaining colours are plain 0xRRGGBB values with no alpha byte, e.g. 16711680 is
		// 0xFF0000.
		colorOrange = 16748838;
		colorLime = 65280;
		colorBlue = 255;
		colorWhite = 16777215;
		colorBlack = 0;
		colorYellow = 16776960;
		colorRed = 16711680;
		baseStatCols = 7;
		bonusStatCols = 13;
		auxStatCols = 7;
		globalMode = 0;
		// The first dimension, 3, matches the three save slots in saveSlotNames and archiveNames.
		slotStats = new int[3][9];
		slotTimes = new long[3][2];
		slotFlags = new byte[3][5];
		statValues = new int[18];
		resourceNames = new String[]{"r0"};
		helpTexts = new String[]{" \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u4eba\u7269\u79fb\u52a8\uff1a\n    \u5bfc\u822a\u952e \u53ca 2,4,6,8\u952e\n\n\u6e38\u620f\u83dc\u5355\u53ca\u786e\u5b9a\uff1a \n    \u5de6\u8f6f\u952e\n\n\u53d6\u6d88\uff1a\n    \u53f3\u8f6f\u952e\n\n\u5bf9\u8bdd\uff1a\n5\u3001\u786e\u5b9a\u3001\u4e0b\u6216\u5de6\u53f3\u8f6f\u952e\n\n\u77ed\u4fe1\u8f85\u52a9\u83dc\u5355\uff1a\n\u53f3\u8f6f\u952e\n\n\u6e38\u620f\u4e2d\u4f1a\u6709\u975e\u5f3a \u8feb\u6027\u77ed\u4fe1\u6536\u8d39\uff0c\u6536\u8d39\u4e4b\u524d\u8bf7\u770b\u5c4f\u5e55\u63d0\u793a\n",
				" \n\n \u8fd0\u8425\u5546\uff1a\n 示例运营\n\n \u5f00\u53d1\u5546:\n 示例游戏\n 工作室\n\n \u5ba2\u670d\u7535\u8bdd\uff1a\n 010-55500001\n \u516c\u53f8\u7f51\u5740\uff1a\n http://www.studio.example/\n\n \u7b56\u5212: 张三\n \u7a0b\u5e8f: 李四\n \u7f8e\u672f: 王五\n"};
		noTaskText = "\u6682\u65e0\u4efb\u52a1";
		pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f",
				"\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
		soundLabels = new String[]{"\u97f3\u6548\uff1a"};
		menuTabs = new String[]{"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
		// Five steps from 0 to 100 in increments of 25.
		fadeTable = new byte[]{0, 25, 50, 75, 100};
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
		bullets = new Vector(20);
		cache = new Hashtable();
		// Face 0 and style 0 are the system face and plain style. Sizes 8, 0 and 16 are the MIDP
		// small, medium and large constants.
		font = Font.getFont(0, 0, 8);
		fontMedium = Font.getFont(0, 0, 0);
		fontLarge = Font.getFont(0, 0, 16);
		// Line height of the small font, fixed once so layout code never has to ask the font
		// again.
		fontHeight = font.getHeight();
		debugText = null;
		frameImages = new Image[4];

		// Read the packed resource block into data
		try {
			// The block is read once at class load into a buffer of fixed size 3213. Any failure
			// is swallowed, so the unread part of data stays zero-filled and the class still
			// loads.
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
		this.grid = new int[9][3];
		this.timer = 2;
		this.cursorCol = 0;
		this.actionCode = 1;
		this.mapX = 0;
		this.mapY = 60;
		this.gold = 500;
		this.arrowOffsets = new int[][]{{26, 2}, {7, 21}, {26, 40}, {7, 59}, {25, 77}};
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
		// The five angles are 72 degrees apart around a full turn. 378 is 18 + 360, kept above 360
		// so the sequence stays increasing.
		this.wheelBaseAngles = new int[]{90, 162, 234, 306, 378};
		this.wheelAngles = new int[]{90, 162, 234, 306, 378};
		this.buttonHeight = 72;
		this.lineHeight = 21;
		this.wheelScale = 10;
		// Sine of 0..90 degrees in 3-degree steps, scaled by 100000
		this.sinTable = new int[]{0, 5236, 10453, 15643, 20791, 25882, 30902, 35837, 40674, 45400, 50000, 54464, 58779, 62932, 66913, 70711, 74314, 77715, 80902, 83867, 86603, 89101, 91355, 93358, 95106, 96593, 97815, 98769, 99452, 99863, 100000};
		this.introStep = 6;
		this.armSpriteData = new byte[]{-1, -1, -1, -1, -1};
		this.anchorPos = new int[]{95, 92};
		this.slotImages = new Image[3];
		this.dialog = new ScriptInterpreter(this);
		this.battleScreen = new BattleScene(this);
		this.endingScene = new EndingScene(this);
		// The origin must be set before anchorPos is offset by it. That puts the anchor at (95+32,
		// 92+56) = (127, 148).
		originX = 32;
		originY = 56;
		areaWidth = 176;
		areaHeight = 208;
		this.anchorPos[0] += originX;
		this.anchorPos[1] += originY;
		// One value is shared by three fields: 176 >> 1 minus 3 = 85.
		this.mapWidth = this.gridY = this.gridX = (areaWidth >> 1) - 3;
		frameDelay = 100;
		(this.gameThread = new Thread(this)).start();
		this.loadItems();
		this.loadSprites();
		this.loadFightSprites();
		this.loadSkills();
		this.loadImages();
	}

	/**
	 * Integer division drops the fractional part, so 1999 ms counts as 1 second.
	 */
	long elapsedSeconds(long start) {
		return (nowMillis() - start) / 1000L;
	}

	/**
	 * The sound level is stored as a single byte in record 1 of "Ef3GameSet". The store is created
	 * if it does not exist.
	 */
	void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("Ef3GameSet", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(record);
				soundLevel = (new DataInputStream(input)).readByte();
			} else {
				// An empty store means first launch, and the sound level defaults to 4.
				soundLevel = 4;
			}

			store.closeRecordStore();
			// Music starts only when sound is on. Any exception is logged, and soundLevel keeps
			// whatever value it had before.
			if (soundLevel > 0) {
				playMusic(1);
			}
		} catch (Exception e) {
			ErrorLog.logError(e);
		}

	}

	void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("Ef3GameSet", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeByte(soundLevel);
			byte[] record = bytes.toByteArray();
			// The first addRecord in an empty store gets id 1. Later saves overwrite that same
			// record, the one loadSettings reads.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}

			// The store is closed before the streams. Byte array streams hold no system resources,
			// so this order does not matter.
			store.closeRecordStore();
			bytes.close();
			output.close();
		} catch (Exception e) {
			ErrorLog.logError(e);
		}

	}

	/**
	 * A hide while sessionLevel is 1 only moves it to 2, and the audio is left untouched. Every
	 * other hide with sound enabled stops the player and drops the reference.
	 */
	protected void hideNotify() {
			// While sessionLevel is 1, only advance it and keep the audio running
			if (sessionLevel == 1) {
				++sessionLevel;
			} else {
				if (soundLevel != 0) {
					// audio becomes null here, so code that runs later with sound on must not use
					// it until it has been assigned again.
					audio.stop();
					audio = null;
				}

			}

	}

	/**
	 * Music resumes only when sound is on. Track 2 is chosen when coming from battle, and track 1
	 * otherwise.
	 */
	protected void showNotify() {
			if (soundLevel != 0) {
				if (this.fromBattle) {
					this.playMusic(2);
				} else {
					this.playMusic(1);
				}
			}

	}

	/**
	 * Layout of item.tbd: an int count, then for each item a short for column 0, a UTF name,
	 * shorts for columns 1..bonusStatCols-1 and a UTF description. The order of reads must match
	 * the file exactly.
	 */
	void loadItems() {
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(loadResource(this.getClass(), "/item.tbd"));
			// itemTotal is an instance field, but it sizes static arrays that every instance
			// shares.
			itemTotal = stream.readInt();
			itemBonusStats = new short[itemTotal][bonusStatCols];
			itemTypeNames = new String[itemTotal];
			itemDescriptions = new String[itemTotal];
			itemCounts = new int[itemTotal];
			itemStock = new int[itemTotal];
			armorItems = new byte[itemTotal];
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

	/**
	 * Layout of spr.tbd: an int count, then for each sprite a short id and three UTF strings. The
	 * three Actor arrays are indexed in parallel with spriteIds.
	 */
	void loadSprites() {
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(loadResource(this.getClass(), "/spr.tbd"));
			int count = stream.readInt();
			spriteIds = new short[count];
			Actor.sprNames = new String[count];
			Actor.spriteFiles = new String[count];
			Actor.spritePaths = new String[count];

			for (int i = 0; i < count; ++i) {
				spriteIds[i] = stream.readShort();
				Actor.sprNames[i] = stream.readUTF();
				Actor.spriteFiles[i] = stream.readUTF();
				Actor.spritePaths[i] = stream.readUTF();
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

	/**
	 * Layout of fightSpr.tbd: an int count, then for each sprite an int for column 0, a UTF
	 * description, ints for columns 1..baseStatCols-1 and two UTF strings. Ints are used here
	 * where item.tbd uses shorts.
	 */
	void loadFightSprites() {
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(loadResource(this.getClass(), "/fightSpr.tbd"));
			// spriteCount is set before the arrays are built. If a later read fails, the count can
			// exceed the number of entries actually filled.
			FightSprite.spriteCount = stream.readInt();
			fightSpriteStats = new int[FightSprite.spriteCount][baseStatCols];
			FightSprite.descriptions = new String[FightSprite.spriteCount];
			FightSprite.titles = new String[FightSprite.spriteCount];
			FightSprite.subtitles = new String[FightSprite.spriteCount];

			for (int i = 0; i < FightSprite.spriteCount; ++i) {
				fightSpriteStats[i][0] = stream.readInt();
				FightSprite.descriptions[i] = stream.readUTF();

				for (int col = 1; col < baseStatCols; ++col) {
					fightSpriteStats[i][col] = stream.readInt();
				}

				FightSprite.titles[i] = stream.readUTF();
				FightSprite.subtitles[i] = stream.readUTF();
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

}
