package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Main game screen and state machine. The static byte state chooses which screen handles input.
 * Each menu screen nulls its Menu when leaving and sets state back to returnState or to a fixed
 * screen.
 */
public class GameCanvas extends FullCanvas implements Runnable
{

    boolean running;
    static byte returnState;
    public static byte state;
    private String statusText;
    byte mode;
    private int titleSelection;
    byte subMode;
    static int frameCount;
    int cursorX;
    int cursorY;
    int[][] mapGrid;
    int viewHeight;
    static boolean paused;
    byte linesShown;
    int textTick;
    int pageStart;
    int sceneDelay;
    byte menuIndex;
    static byte soundLevel;
    static int offsetX;
    static int offsetY;
    static int originX;
    static int originY;
    int scrollOffset;
    int textMargin;
    int targetX;
    int targetY;
    static short[] itemIds;
    int tick;
    static byte savedSlot;
    static byte loadedSlot;
    static int score;
    byte page;
    static int[][] unitStats;
    String[] menuItems;
    int progress;
    static byte[] saveData;
    private boolean showingText;
    boolean blocked;
    boolean dirty;
    boolean pageShown;
    boolean exitRequested;
    boolean textFinished;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean upPressed;
    static boolean downPressed;
    String currentScript;
    String blockingLabel;
    String[] textLines;
    static String[] storyLines;
    static final String[] infoTexts;
    static final byte[] volumeLevels;
    Image logoImage;
    Image storyImage;
    static boolean canRetreat;
    boolean encounterSwitch;
    boolean encounterEnabledFlag;
    int dragStartX;
    byte payOption;
    byte difficulty;
    int coinBoostLevel;
    int bonusLevel;
    int listMax;
    int listTimer;
    String channelCode;
    String serviceCode;
    String payload;
    static Vector allUnits;
    static Vector mapActors;
    Menu listMenu;
    Menu helpMenu;
    Menu bagMenu;
    Menu optionMenuList;
    Menu mainMenu;
    Menu unitInfoMenu;
    Menu choiceMenu;
    Menu smsMenu;
    Menu confirmMenu;
    Menu equipSelect;
    ScriptInterpreter dialog;
    BattleScene battleScreen;
    EndingScene endingScene;
    static Actor player;
    Overlay nicknameOverlay;
    public static MusicPlayer bgmPlayer;
    static final int LIMIT;
    Menu itemInfoMenu;
    Menu mainMenuList;
    private int clock;

    /**
     * Handles at most one key event per call, and returns at once when no key is pending. Every
     * branch reads input only for the screen named by state.
     */
    void update()
    {
        if (!KeyState.hasKey())
        {
            return;
        }
        switch (state)
        {
            // The title menu has six entries, 0 to 5, and moving past either end wraps around. For
            // example, pressing up at 0 selects 5.
            case 1: // title menu
                if (isUpHeld())
                {
                    titleSelection--;
                    if (titleSelection < 0)
                    {
                        titleSelection = 5;
                    }
                }
                else
                {
                    if (isDownHeld())
                    {
                        titleSelection++;
                        if (titleSelection > 5)
                        {
                            titleSelection = 0;
                        }
                    }
                }
                if (isConfirmHeld())
                {
                    switch (titleSelection)
                    {
                        case 0:
                            startGame(false, 0);
                            break;
                        case 1:
                            showMainMenu();
                            break;
                        case 2:
                        case 3:
                            // Entries 2 and 3 map to infoTexts[0] and infoTexts[1]. The text is
                            // wrapped to the 240-pixel width minus textMargin.
                            textLines = wrapText(infoTexts[titleSelection - 2], 240 - textMargin);
                            scrollOffset = 0;
                            textFinished = false;
                            showingText = true;
                            state = 3;
                            break;
                        case 4: // open the portal page in the browser
                            // Any failure from platformRequest is ignored, so the title menu stays
                            // usable.
                            try {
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
                mainMenu.update();
                if (isActionTwoHeld())
                {
                    mainMenu = null;
                    state = returnState;
                    // When returning to screen 34, its list is reset so the selection starts
                    // fresh.
                    if (returnState == 34)
                    {
                        mainMenuList.reset();
                    }
                }
                break;
            case 6:
                optionMenuList.update();
                if (isActionTwoHeld())
                {
                    optionMenuList = null;
                    state = returnState;
                    if (returnState == 34)
                    {
                        mainMenuList.reset();
                    }
                }
                break;
            case 7:
                updateGameMenu();
                break;
            case 8:
                handleMoveInput();
                break;
            case 9:
                equipSelect.update();
                if (isActionTwoHeld())
                {
                    state = 37;
                    equipSelect = null;
                }
                break;
            case 10: // story pages, two lines at a time
                if (isAnyMoveKeyHeld())
                {
                    // The first key press only reveals the current page. The next press moves to
                    // the next page, or, after the last page, hands control to the map (state 18)
                    // with returnState 10.
                    if (!pageShown)
                    {
                        pageShown = true;
                        // This screen shows two lines per page. When only one line is left at the
                        // end of storyLines, just that line is revealed. With 5 lines, the pages
                        // start at 0, 2 and 4, and the last page shows 1 line.
                        if (storyLines.length - pageStart >= 2)
                        {
                            linesShown = 2;
                        }
                        else
                        {
                            linesShown = 1;
                        }
                    }
                    else
                    {
                        if (pageStart < storyLines.length - 2)
                        {
                            pageShown = false;
                            pageStart += 2;
                            linesShown = 0;
                            textTick = 0;
                        }
                        else
                        {
                            returnState = 10;
                            // State 5 of the script interpreter is treated throughout as "free to
                            // walk". The dialog is switched to state 3 only when the interpreter
                            // is not already in that state.
                            if (ScriptInterpreter.state != 5)
                            {
                                dialog.setState(3);
                            }
                            storyImage = null;
                            state = 18;
                            // The story image is dropped before gc so its memory can be reclaimed
                            // on the way back to the map.
                            System.gc();
                        }
                    }
                }
                break;
            case 11:
                // The scene change happens only after sceneDelay has counted down to zero or
                // below. A key pressed earlier is still consumed.
                if (KeyState.consumeKey(10, true) && sceneDelay <= 0)
                {
                    changeScene();
                }
                break;
            case 12:
                updateMenu();
                break;
            case 13:
                unitInfoMenu.update();
                if (isActionTwoHeld())
                {
                    unitInfoMenu = null;
                    // Sprites are released before the battle unit list is reset and control
                    // returns to screen 12.
                    SpriteCache.release();
                    battleScreen.unitMenu.reset();
                    state = 12;
                }
                break;
            case 15:
                battleScreen.handleInput();
                break;
            case 18:
                // Map input is accepted only while the script interpreter is idle in state 5.
                // Otherwise player movement and menus are ignored.
                if (ScriptInterpreter.state == 5)
                {
                    if (isLeftHeld())
                    {
                        player.turn(0);
                        // These flags record which directions were pressed in this frame. More
                        // than one can be set in a single call.
                        leftPressed = true;
                    }
                    if (isRightHeld())
                    {
                        player.turn(1);
                        rightPressed = true;
                    }
                    if (isUpHeld())
                    {
                        player.turn(2);
                        upPressed = true;
                    }
                    if (isDownHeld())
                    {
                        player.turn(3);
                        downPressed = true;
                    }
                    if (isActionOneHeld())
                    {
                        openGameMenu();
                        // When the game menu opens, every map actor's battleEnabled is restamped
                        // with the current time.
                        for (int i = 0; i < mapActors.size(); i++)
                        {
                            Actor actor = (Actor) mapActors.elementAt(i);
                            Object previousTarget = null;
                            long lastTime = 0L;
                            Object nextTarget = null;
                            actor.battleEnabled = currentTime();
                        }
                        state = 7;
                        // This break leaves the switch at once, so the retreat and confirm checks
                        // are skipped in the frame that opens the game menu.
                        break;
                    }
                    if (isActionTwoHeld())
                    {
                        if (GameCanvas.canRetreat)
                        {
                            showDoubleExpMenu();
                        }
                    }
                    if (isConfirmHeld())
                    {
                        // Confirm talks to an NPC only when movement was blocked by one.
                        // blockingLabel names that NPC, and blocked is cleared whether or not the
                        // NPC is found.
                        if (blocked)
                        {
                            Actor actor = dialog.findNpcByName(blockingLabel);
                            if (actor != null)
                            {
                                // The comparison uses reference equality between sprIds and
                                // blockingLabel, not String.equals.
                                if (actor.initialized == 8 && actor.sprIds == blockingLabel)
                                {
                                    actor.turn(0);
                                    actor.initialized = 5;
                                }
                                if (actor.scriptName != null)
                                {
                                    // The NPC turns toward the player before its script loads,
                                    // except for colorRed 23 or an initialized value of 9.
                                    if (ScriptInterpreter.state == 5 && actor.colorRed != 23 && actor.initialized != 9)
                                    {
                                        actor.faceToward(player.direction);
                                    }
                                    dialog.loadScript(actor.scriptName);
                                }
                            }
                            blocked = false;
                        }
                    }
                }
                break;
            case 20:
                if (helpMenu != null)
                {
                    helpMenu.update();
                }
                if (isActionTwoHeld())
                {
                    clearImages();
                    helpMenu = null;
                    nicknameOverlay = null;
                    resumeGame();
                }
                break;
            case 33: // sound settings
                if (isActionTwoHeld() || isConfirmHeld())
                {
                    bagMenu = null;
                    // If returnState is 0 or -1, prepareCover() takes over. Any other value except
                    // 1 or 34 leaves state at 33, so the screen stays open.
                    if (returnState != 0 && returnState != -1)
                    {
                        if (returnState == 1)
                        {
                            state = returnState;
                        }
                        else if (returnState == 34)
                        {
                            state = returnState;
                            mainMenuList.reset();
                        }
                    }
                    else
                    {
                        prepareCover();
                    }
                }
                // raise the volume, wrapping to off after the loudest level
                if (isDownHeld() || isLeftHeld())
                {
                    // soundLevel runs from 0 to 4, and 0 means no player exists. Stepping from 0
                    // to 1 goes through playMusic(1) instead of setVolume, because bgmPlayer is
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
                            bgmPlayer.stop();
                            // The volume changes by stop, setVolume, then start. volumeLevels is
                            // indexed by soundLevel, so it needs at least 5 entries (indices 0 to
                            // 4).
                            bgmPlayer.setVolume(volumeLevels[GameCanvas.soundLevel]);
                            bgmPlayer.start();
                        }
                    }
                    else
                    {
                        // At level 4 this step wraps the level to 0. The player is closed and
                        // nulled, so any later code that touches bgmPlayer must check soundLevel >
                        // 0 first.
                        GameCanvas.soundLevel = 0;
                        bgmPlayer.close();
                        bgmPlayer = null;
                    }
                    updateSoundOptions();
                    refreshSoundLabel();
                }
                // lower the volume, wrapping to the loudest level after off
                if (isUpHeld() || isRightHeld())
                {
                    // This is the reverse step. Leaving level 1 lands on 0 and releases the
                    // player, and stepping down from 0 wraps to 4 and builds a new player through
                    // playMusic(1).
                    if (GameCanvas.soundLevel > 0)
                    {
                        GameCanvas.soundLevel--;
                        if (GameCanvas.soundLevel > 0)
                        {
                            bgmPlayer.stop();
                            bgmPlayer.setVolume(volumeLevels[GameCanvas.soundLevel]);
                            bgmPlayer.start();
                        }
                        else
                        {
                            bgmPlayer.close();
                            bgmPlayer = null;
                        }
                    }
                    else
                    {
                        GameCanvas.soundLevel = 4;
                        playMusic(1);
                    }
                    updateSoundOptions();
                    refreshSoundLabel();
                }
                break;
            case 34:
                if (mainMenuList != null)
                {
                    mainMenuList.update();
                }
                if (isActionTwoHeld())
                {
                    clearImages();
                    mainMenuList = null;
                    resumeGame();
                }
                break;
            case 35:
                updateSettings();
                break;
            case 37:
                updateBagMenu();
                break;
            case 38:
                itemInfoMenu.update();
                if (isActionTwoHeld())
                {
                    state = 37;
                    itemInfoMenu = null;
                }
                break;
            case 101:
                listMenu.update();
                if (isActionTwoHeld())
                {
                    listMenu = null;
                    state = 18;
                }
                break;
            case 109:
                endingScene.lastPage.update();
                if (isActionTwoHeld())
                {
                    endingScene.lastPage = null;
                    state = 18;
                }
                break;
            case 111:
                endingScene.firstPage.update();
                if (isActionTwoHeld())
                {
                    endingScene.firstPage = null;
                    // The ending runs through pages 111, 112 and 109 in that order. Each page is
                    // nulled when left, and the next one is reset before it is shown.
                    endingScene.middlePage.reset();
                    state = 112;
                }
                break;
            case 112:
                endingScene.middlePage.update();
                if (isActionTwoHeld())
                {
                    endingScene.middlePage = null;
                    nicknameOverlay = null;
                    endingScene.lastPage.reset();
                    state = 109;
                }
                break;
            case 113: // confirm an SMS purchase
                // Each purchase option first sends an SMS. Only when the send succeeds is the
                // matching reward applied. On failure the game returns to the map (state 18) with
                // an error dialog, or to battle (state 15) for options 5 and 6.
                if (isActionOneHeld())
                {
                    switch (payOption)
                    {
                        case 0:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                difficulty = 1;
                                dialog.showDialog("经验已调整为初始设定值的2倍，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            dialog.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 1:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                difficulty = 2;
                                dialog.showDialog("经验已调整为初始设定值的5倍，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            dialog.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 2:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                coinBoostLevel = 1;
                                dialog.showDialog("金钱掉落已调整为初始设定值的6倍，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            dialog.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 3:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                encounterSwitch = true;
                                dialog.showDialog("已购买遇敌开关功能可随时设置是否战斗，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            dialog.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 4:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                state = 18;
                                dialog.addItem(62, 3, false);
                                dialog.showDialog("已获得3份《江湖月报》，请继续游戏", 0, true, false);
                                break;
                            }
                            state = 18;
                            dialog.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 5:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                // This purchase wins the current battle outright. Every enemy up
                                // to enemyCount is marked defeated and enemyTotal drops by one for
                                // each. phase 0 then lets the battle screen process the end.
                                for (int i = 0; i < battleScreen.enemyCount; i++)
                                {
                                    battleScreen.enemyUnits[i].defeated = true;
                                    battleScreen.enemyUnits[i].setAction(7);
                                    battleScreen.enemyTotal--;
                                }
                                battleScreen.battleWon = true;
                                battleScreen.battleEnded = true;
                                state = 15;
                                BattleScene.phase = 0;
                                break;
                            }
                            state = 15;
                            dialog.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        case 6:
                            if (SmsSender.send(serviceCode, channelCode, payload))
                            {
                                // restore every unit to its full values
                                for( int i=0, iend=allUnits.size(); i<iend; i++ )
                                {
                                    Actor actor = (Actor)allUnits.elementAt(i);

                                    unitStats[actor.colorRed][0] = unitStats[actor.colorRed][6];
                                    unitStats[actor.colorRed][1] = unitStats[actor.colorRed][7];
                                }

                                dialog.addItem(52, 2, false);
                                dialog.addItem(54, 2, false);

                                battleScreen.resetBattleState();
                                // This success path leaves state unchanged, and resetBattleState()
                                // takes over from here.
                                break;
                            }
                            state = 15;
                            dialog.showDialog("发送失败,请重试！", 0, true, false);
                            break;
                        default:
                            break;
                    }
                }
                if (isActionTwoHeld())
                {
                    // The switch below assigns the same states again, so the switch decides the
                    // result. Options 0 to 4 go back to the SMS menu (115), 5 goes to battle (15)
                    // and 6 goes to screen 116.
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
                // listMax stays within 0 to listTimer, inclusive.
                if (isLeftHeld())
                {
                    if (listMax > 0)
                    {
                        listMax--;
                    }
                }
                if (isRightHeld())
                {
                    if (listMax < listTimer)
                    {
                        listMax++;
                    }
                }
                break;
            case 114:
                if (isConfirmHeld())
                {
                    // The selected choice is stored in dragStartX, narrowed to a byte, and screen
                    // 115 reads it later to decide which purchase is open.
                    dragStartX = (byte) choiceMenu.selectedIndex();
                    // items already bought cannot be chosen again
                    if (dragStartX == 0 && difficulty == 2
                            || dragStartX == 1 && coinBoostLevel == 1
                            || dragStartX == 3 && allUnitsMastered())
                    {
                        break;
                    }
                    // Once the encounter switch has been bought, choice 2 opens the toggle menu
                    // instead of the purchase menu.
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
                if (isActionTwoHeld())
                {
                    choiceMenu = null;
                    state = 18;
                }
                break;
            case 115:
                if (isConfirmHeld())
                {
                    // In every submenu, choice 0 opens the purchase detail, 1 shows a description
                    // and 2 goes back to screen 114.
                    int choice = smsMenu.selectedIndex();
                    switch (dragStartX)
                    {
                        case 0:
                            switch (choice)
                            {
                                case 0:
                                    // Difficulty goes from 0 to 1 to 2. Only levels 0 and 1 can
                                    // still be upgraded, and screen 114 blocks this choice at
                                    // level 2.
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
                                        dialog.showDialog("发送一条短信将战斗获得的经验值调整为初始设定值的2倍！", 0, true, false);
                                    }
                                    else if (difficulty == 1)
                                    {
                                        dialog.showDialog("发送一条短信将战斗获得的经验值调整为初始设定值的5倍！", 0, true, false);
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
                                        dialog.showDialog("发送一条短信将战斗获得的金钱调整为初始设定值的6倍！", 0, true, false);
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
                                        // This toggles encounterEnabledFlag and updates the label
                                        // of choice 2 on screen 114 to show the new setting.
                                        if (encounterEnabledFlag)
                                        {
                                            encounterEnabledFlag = false;
                                            choiceMenu.musicState[2] = "遇敌开关(已关闭)";
                                        }
                                        else
                                        {
                                            encounterEnabledFlag = true;
                                            choiceMenu.musicState[2] = "遇敌开关(已开启)";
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
                                        dialog.showDialog("开启遇敌开关遇到敌人将不会进入战斗，关闭回复正常", 0, true, false);
                                    }
                                    else
                                    {
                                        dialog.showDialog("发送一条短信购买遇敌开关功能", 0, true, false);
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
                                    dialog.showDialog("发送一条短信将得到3份《江湖月报》", 0, true, false);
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

                // smsMenu may already have been nulled above when going back, so it is checked
                // before the update.
                if (smsMenu != null)
                {
                    smsMenu.update();
                }

                if (isActionTwoHeld())
                {
                    smsMenu = null;
                    choiceMenu.reset();
                    state = 114;
                }
                break;

            case 116:
                if (isConfirmHeld())
                {
                    switch (confirmMenu.selectedIndex())
                    {
                        case 0:
                            showItemDetail(6);
                            break;
                        case 1:
                        {
                            // Choosing 1 loads the end script, cleans up the battle and returns to
                            // the map. confirmMenu is nulled, so the check below skips its update.
                            dialog.loadScript("/end.s");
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

}
