package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
        implements Runnable {

    private int decodeIndex = 0;

    private Image logoImage;

    private long decodeKey;

    private static int sessionLevel;

    boolean paused;

    static byte previousState;

    public static byte state;
    private String gameTitle;

    byte bgPhase;

    byte animFrame;
    static int cameraX;

    static int cameraY;
    int itemCount;
    int[][] grid;

    int timer;
    static boolean paused2;

    int animTick;
    int cursorCol;

    int bonusTarget;

    int bonusCounter;

    static byte musicVolume;

    static int originX;

    static int originY;

    static int areaWidth;

    static int anchorX;

    static int colorMain;

    static int colorShadow;

    static int colorAccent;

    int gridX;

    int gridY;
    int itemIndex;

    static int frameTick;

    int blinkTick;

    int flashMode;

    int mapWidth2;

    int mapHeight2;

    byte markerFrame;
    byte markerFrameCount;

    static long[][] cooldowns;
    int[] actorOrder;
    int gold;

    static int[] itemCounts;

    static int[] itemCounts2;
    boolean autoBattle;

    boolean fromBattle;

    boolean fullscreenFlash;

    boolean blinkEnabled;

    static String currentMidi;

    String hudMessage;

    String[] listItems;

    static String[] enemyNames;

    static final byte[] fadeTable;

    static String[] mainMenuItems;

    static final String[] smsItems;

    Image logoImage2;
    Image backImage;

    static Image bossFrameImage;

    static Image bossBarImage;

    static Image tileImage;

    static Image bgFrameImage;
    Image[] effectFrames;

    boolean encounterSwitch;

    boolean encounterEnabledFlag;
    int smsPrice;
    byte payOption;
    byte expBoostLevel;
    int coinBoostLevel;
    int listMax;
    int pageCount;
    String priceText;
    String[] itemNames2;
    String[] itemDescs;
    String[] lines;
    Vector effects;
    static Vector actors;
    static Vector allUnits;
    static Vector bullets;
    public static Hashtable cache;
    Menu listMenu;
    Menu bagMenu;
    Menu battleMenu;
    Menu optionMenuList;
    Menu mainMenu;
    Menu choiceMenu;
    Menu smsMenu;
    Menu confirmMenu;
    Menu equipSelect;
    ScriptInterpreter dialog;
    BattleScene battleScreen;
    EndingScene endingScene;
    TileMap tileMap;
    static Actor player;
    InfoIcon effectManager;
    public static MusicPlayer audio;
    public static final Font font;
    static final int fontHeight;

    String leftSoftKey;

    String rightSoftKey;
    public static String debugText;

    Menu armList;

    Menu equipChoiceList;

    Menu hintMenu;
    private static String[] decodedStrings;

    void showDoubleExpMenu() {
        String[] menuEntries = null;
        menuEntries = new String[4];
        // Each slot is filled only for the levels handled here; an unexpected expBoostLevel or
        // coinBoostLevel leaves that entry null.
        if (expBoostLevel == 0) {
            menuEntries[0] = "购买2倍经验奖励";
        } else if (expBoostLevel == 1) {
            menuEntries[0] = "购买5倍经验奖励";
        } else if (expBoostLevel == 2) {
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
        choiceMenu.init();
        state = 114;
    }

    void showSmsMenu() {
        smsMenu = new Menu(null, smsItems, 95, 40, 3, 1, 50);
        smsMenu.framed = true;
        smsMenu.init();
        state = 115;
        priceText = "每条短信资费" + smsPrice + "元";
    }

    void showEncounterMenu() {
        String[] menuEntries = null;
        if (encounterEnabledFlag) {
            menuEntries = new String[]{"关闭遇敌开关", "说明", "返回"};
            smsMenu = new Menu(null, menuEntries, 95, 40, 3, 1, 50);
        } else {
            menuEntries = new String[]{"开启遇敌开关", "说明", "返回"};
            smsMenu = new Menu(null, menuEntries, 95, 40, 3, 1, 50);
        }

        smsMenu.framed = true;
        smsMenu.init();
        state = 115;
        priceText = "每条短信资费" + smsPrice + "元";
    }

    void showItemDetail(int index) {
        state = 113;
        payOption = (byte) index;
        lines = wrapText(itemNames2[payOption] + "\n\n点击“确定”，短信点播游戏秘籍，" + itemDescs[payOption] + "信息费2元/条（此处共需发1条，合计2元），不含通信费。客服：010-55501234", 200);
        // Lines per page on a 320-pixel-high screen after reserving one font line and 23 pixels;
        // with a 16-pixel font that is (320-16-23)/16 = 17 lines.
        listMax = (320 - fontHeight - 23) / fontHeight;
        if (lines.length > listMax) {
            // pageCount uses integer division, so it stays 0 for up to listMax*2-1 lines beyond a
            // single page; for 40 lines at 17 per page it is 2.
            pageCount = lines.length / listMax;
        } else {
            pageCount = 0;
        }
    }

    void showMainMenu() {
        for (int i = 0; i < 3; ++i) {
            loadSlotSummary(i);
        }

        mainMenu = new Menu(null, mainMenuItems, 0, 0, 3, 1, 180);
        mainMenu.centered = true;
        mainMenu.looping = true;
        mainMenu.alignCenter();
        mainMenu.init();
        mainMenu.reset();
        previousState = state;
        state = 5;
    }

    void showListMenu() {
        this.listMenu = new Menu(null, this.listItems, 0, 40, this.listItems.length, 1, 130);
        this.listMenu.init();
        this.listMenu.framed = true;
        this.state = 101;
    }

    byte[] findItemIds(int type, int subtype) {
        recountStock();
        int count = 0;
        byte[] result = null;
        byte[] matched = null;
        // At most 8 matches fit; a ninth matching item would overflow this buffer.
        matched = new byte[8];

        for (int index = 0; index < itemCounts.length; ++index) {
            // Items with stat 1 equal to 99 match any requested type.
            if (
                    getItemStat(index, 2) <= 4
                            && itemCounts2[index] > 0
                            && (getItemStat(index, 1) == type || getItemStat(index, 1) == 99)
                            && getItemStat(index, 2) == subtype
            ) {
                matched[count] = (byte) index;
                ++count;
            }
        }

        // Returns null, not an empty array, when nothing matches.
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
        // The history buffer is shifted from the tail so each slot takes its predecessor's old
        // value before that slot is overwritten; iterating forward would copy slot 0 into every
        // slot.
        for (int i = this.grid.length - 1; i > 0; i--) {
            this.grid[i][0] = this.grid[i - 1][0];
            this.grid[i][1] = this.grid[i - 1][1];
            this.grid[i][2] = this.grid[i - 1][2];
        }

        this.grid[0][0] = player.x;
        this.grid[0][1] = player.y;
        this.grid[0][2] = player.direction;

        // Starts at 1 because unit 0 in allUnits is taken to be the player, whose position was
        // just written into slot 0.
        for (int i = 1; i < allUnits.size(); ++i) {
            Actor follower = (Actor) allUnits.elementAt(i);
            // Follower i reads history slot i*4, so grid must hold at least
            // 4*(allUnits.size()-1)+1 rows or this indexes past the end.
            follower.x = this.grid[i * 4][0];
            follower.y = this.grid[i * 4][1];
            follower.direction = (byte) this.grid[i * 4][2];
            follower.positionChanged = true;
        }

    }

    void updateActor(Actor a) {
        if (canMoveTo(a)) {
            a.move(a.direction);
        } else if (a.wanders && this.autoBattle) {
            chooseRandomDirection(a, 1);
        }

    }

    public static void drawClippedImage(Graphics g, Image img, int x, int y, int clipW, int clipH,
            int clipOffsetX, int clipOffsetY) {
        g.setClip(x, y, clipW, clipH);
        g.drawImage(img, x - clipOffsetX, y - clipOffsetY, 20);
    }

    void flushScreen() {
        this.repaint();
        this.serviceRepaints();
    }

    void playMusic(int kind) {
        // With musicVolume at 0 no player is created and any current one keeps playing.
        if (musicVolume > 0) {
            if (audio != null) {
                audio.stop();
                audio = null;
            }

            String midi = null;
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

            // Any kind other than 1 or 2 leaves midi null and still builds a player with it.
            audio = new MusicPlayer(midi, -1);
            // musicVolume indexes fadeTable, so it must stay within that table's length.
            audio.setVolume(fadeTable[musicVolume]);
            audio.play();
        }

    }

    public static Image loadImage(String name, int type) {
        Image image = null;
        image = null;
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

            // A key that is present but maps to null is reloaded here; only type 3 (action) images
            // are stored back into the cache.
            if (cache.containsKey(path)) {
                image = (Image) cache.get(path);
                if (image == null) {
                    image = ImageUtil.loadImage(path);
                    if (type == 3) {
                        cache.put(path, image);
                    }
                }
            } else if (type == 4) {
                image = Image.createImage(path);
            } else {
                image = ImageUtil.loadImage(path);
                if (type == 3) {
                    cache.put(path, image);
                }
            }
        } catch (Exception ex) {
            image = null;
            ex.printStackTrace();
            image = Image.createImage(2, 2);
        }

        return image;
    }

    static Animation loadAction(String name, String[] imageNames) {
        Animation result = null;
        String path = "/action/" + name + ".a";
        if (cache.containsKey(path)) {
            Animation cached = (Animation) cache.get(path);
            // A cached animation whose images were dropped gets them reloaded from imageNames, so
            // imageNames must match the frames the animation expects.
            if (cached.images == null) {
                cached.images = new Image[imageNames.length];

                for (int i = 0; i < imageNames.length; ++i) {
                    cached.images[i] = loadImage(imageNames[i], 3);
                }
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
        // Actors are released before the lists and cache are cleared, so their resources go while
        // they are still reachable.
        for (int i = 0; i < actors.size(); ++i) {
            ((Actor) actors.elementAt(i)).release();
        }

        actors.removeAllElements();
        allUnits.removeAllElements();
        bullets.removeAllElements();
        cache.clear();
        ImageUtil.clear();
    }

    void drawSoftKeys(Graphics g) {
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

        // Soft key labels sit one font line above the bottom, raised 28 more pixels over the
        // battle screen except in state 113.
        int y = 320 - fontHeight;
        if (this.fromBattle && this.state != 113) {
            y -= 28;
        }

        // Each label is drawn twice, shadow one pixel up-left, then the main colour, for an
        // outlined look.
        g.setColor(colorShadow);
        if (this.leftSoftKey != null) {
            g.drawString(this.leftSoftKey, 2, y - 2, 20);
        }

        if (this.rightSoftKey != null) {
            g.drawString(this.rightSoftKey, 240 - font.stringWidth(this.rightSoftKey) - 2, y - 2,
                    20);
        }

        g.setColor(colorMain);
        if (this.leftSoftKey != null) {
            g.drawString(this.leftSoftKey, 3, y - 1, 20);
        }

        if (this.rightSoftKey != null) {
            g.drawString(this.rightSoftKey, 240 - font.stringWidth(this.rightSoftKey) - 1, y - 1,
                    20);
        }

    }

    void drawActors(Graphics g) {
        int[] sortKeys = new int[actors.size()];
        int[] order = new int[actors.size()];

        for (int i = 0; i < sortKeys.length; ++i) {
            // Sort key is the actor's bottom edge (y plus sprite height); state 7 actors get -50
            // so they sort first and are drawn beneath everyone else.
            sortKeys[i] = ((Actor) actors.elementAt(i)).y + ((Actor) actors.elementAt(i)).sprite.height;
            if (((Actor) actors.elementAt(i)).state == 7) {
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
            // Actors in state 4 are skipped entirely, and off-screen actors are not drawn.
            if (actor.state != 4) {
                if (this.isVisibleOnScreen(actor)) {
                    actor.draw(g, actor.x + cameraX, actor.y + cameraY);
                    if (actor.showMarker) {
                        String[] markerImages = new String[]{"biao"};
                        Animation marker = loadAction("biao", markerImages);
                        int markerX = cameraX + actor.x + (actor.sprite.width >> 1) - (marker.width >> 1);
                        int markerY = cameraY + actor.y - actor.sprite.frames[0].bounds.height - marker.height;
                        int action = actor.markerAction;
                        // markerFrameCount is overwritten by every marked actor, so it ends up
                        // holding the frame count of the last marked actor drawn; markerFrame must
                        // stay below it for each action used.
                        this.markerFrameCount = (byte) marker.actions[action].frameCount;
                        marker.drawFrame(g, marker.actions[action].frameIds[this.markerFrame], markerX, markerY);
                    }
                }
            }
        }

    }

    public void paint(Graphics g) {
        // Until sessionLevel reaches 1 the canvas draws only the black logo screen; the normal
        // render path and the debug overlay are skipped.
        if (sessionLevel < 1) {
            // decode one string table entry per frame while the logo is shown
            if (this.decodeIndex < 20) {
                // Only the first 20 entries of decodedStrings are processed, one per paint call,
                // so decoding is spread across frames while the logo stays on screen.
                decodedStrings[this.decodeIndex] = decodeString(decodedStrings[this.decodeIndex]);
                ++this.decodeIndex;
            }

            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xFFFFFF);
            if (this.logoImage != null) {
                g.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }

        } else {
            this.render(g);
            if (debugText != null) {
                g.setColor(0xFF0000);
                g.setClip(120, 190, 240, 50);
                g.drawString(debugText, 120, 190, 0);
            }

        }
    }

    public void render(Graphics g) {
        g.setFont(font);
        if (this.tileMap != null) {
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
                // The map scene is skipped during battle, and for state 33 when it was entered
                // from state 1.
                if (!this.fromBattle && (this.state != 33 || previousState != 1)) {
                    // A new effect sprite is spawned every 8th frame only while mapWidth2 is
                    // positive.
                    if (this.mapWidth2 > 0 && frameTick % 8 == 0) {
                        SpriteGroup effect = new SpriteGroup(this.effectFrames, this.mapHeight2, 0);
                        this.effects.addElement(effect);
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    if (this.tileMap != null) {
                        this.tileMap.drawBackground(g, 0, 0);
                    }

                    // The full-screen flash shows on even blink ticks, red for flashMode 1 and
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

                    if (this.hudMessage != null) {
                        drawOutlinedText(g, this.hudMessage,
                                240 - font.stringWidth(this.hudMessage) - 3, 2, 0, 0xFFFF00,
                                font);
                    }
                }
        }

        for (int i = 0; i < this.effects.size(); ++i) {
            ((SpriteGroup) this.effects.elementAt(i)).draw(g);
        }

        // Battle drawing comes after the map and effects and fills the whole screen, covering
        // them.
        if (this.fromBattle) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            this.battleScreen.draw(g);
        }

        switch (this.state) {
            case 0:
                g.setColor(colorMain);
                g.fillRect(0, 0, 240, 320);
                if (this.logoImage2 != null) {
                    g.drawImage(this.logoImage2, (240 - this.logoImage2.getWidth()) / 2,
                            (320 - this.logoImage2.getHeight()) / 2, 20);
                }
                break;
            case 2:
                this.drawBossBar(g);
                break;
            case 3:
                this.drawStartScreen(g);
                break;
            case 5:
                this.mainMenu.draw(g);
                this.drawMenuFooter(g);
                break;
            case 6:
                this.optionMenuList.draw(g);
                this.drawMenuFooter(g);
                break;
            case 7:
                this.drawMapScreen(g);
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
                    this.drawArmList(g);
                }

                if (this.equipChoiceList != null) {
                    this.drawEquipChoiceList(g);
                }

                if (this.equipSelect != null) {
                    this.equipSelect.draw(g);
                }

                if (this.hintMenu != null && this.state != 8 && this.state != 11) {
                    this.drawHint(g);
                    if (ScriptInterpreter.state != 5) {
                        this.drawSoftKeys(g);
                    }
                }

                if (this.battleScreen.skillMenu != null && !this.fromBattle) {
                    this.drawSkillMenu(g);
                }

                if (this.battleMenu != null) {
                    if (this.fullscreenFlash) {
                        g.setColor(0);
                        g.setClip(0, 0, 240, 320);
                        g.fillRect(0, 0, 240, 320);
                    }

                    if (enemyNames.length > 0) {
                        this.battleMenu.draw(g);
                        if (this.bonusTarget <= 0) {
                            this.drawSoftKeys(g);
                        }
                    }
                }
                break;
            case 10:
                drawTextPanel(g, 245, 75);
                break;
            case 20:
                this.drawInfoScreen(g);
                break;
            case 33:
                this.bagMenu.draw(g);
                this.drawMenuFooter(g);
                break;
            case 34:
                this.drawTradeScreen(g);
                break;
            case 101:
                if (this.listMenu != null) {
                    this.listMenu.draw(g);
                }
                break;
            case 109:
                this.endingScene.infoMenu.draw(g);
                this.drawSoftKeys(g);
                break;
            case 111:
            case 112:
                this.endingScene.itemMenu.draw(g);
                if (this.endingScene.subMenu != null) {
                    this.endingScene.subMenu.draw(g);
                }

                drawPanel(g, bgFrameImage, originX, 320 - fontHeight - 95, areaWidth, 70, 3, false);
                if (this.effectManager != null) {
                    this.effectManager.draw(g, originX + 5, 320 - fontHeight - 90, 65535, -1);
                }

                g.setColor(colorAccent);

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
                // The price line is hidden when smsMenu is the encounter menu, recognised by its
                // first entry; smsMenu is read here before its null check below.
                if (!this.smsMenu.items[0].equals("关闭遇敌开关")
                        && !this.smsMenu.items[0].equals("开启遇敌开关")) {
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

        // Soft keys are drawn again whenever the script interpreter is in state 0 or 5, regardless
        // of screen state.
        if (ScriptInterpreter.state == 5 || ScriptInterpreter.state == 0) {
            this.drawSoftKeys(g);
        }

    }

    void drawBossBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // With no labels the bar is not drawn, which also avoids dividing by zero below.
        if (this.dialog.labelCount <= 0) {
            return;
        }

        // Fill width grows with labelIndex+1; with 3 labels at index 0 it is a third of the bar
        // image, and it is capped at the full width.
        int width = (this.dialog.labelIndex + 1) * bossBarImage.getWidth() / this.dialog.labelCount;
        if (width > bossBarImage.getWidth()) {
            width = bossBarImage.getWidth();
        }

        // Shift binds looser than subtraction, so this is (240 - width) / 2, centring the frame.
        int frameX = 240 - bossFrameImage.getWidth() >> 1;
        int frameY = 320 - bossFrameImage.getHeight() >> 1;
        int offsetX = (bossFrameImage.getWidth() - bossBarImage.getWidth()) / 2;
        int offsetY = bossFrameImage.getHeight() - bossBarImage.getHeight();

        ImageUtil.drawRegion(g, bossBarImage, 0, 0, width, bossBarImage.getHeight(), 0,
                frameX + offsetX, frameY + offsetY);

        // The second draw uses transform 1 one frame-height lower, mirroring bar and frame into a
        // lower half.
        ImageUtil.drawRegion(g, bossBarImage, 0, 0, width, bossBarImage.getHeight(), 1, frameX + offsetX,
                frameY + bossFrameImage.getHeight());

        ImageUtil.drawRegion(g, bossFrameImage, 0, 0, bossFrameImage.getWidth(), bossFrameImage.getHeight(), 0,
                frameX, frameY);

        ImageUtil.drawRegion(g, bossFrameImage, 0, 0, bossFrameImage.getWidth(), bossFrameImage.getHeight(), 1,
                frameX, frameY + bossFrameImage.getHeight());

    }

    static void drawPanel(Graphics g, Image border, int x, int y, int w, int h, int col,
            boolean flag) {
        // With a border, the fill is inset 3 pixels on each side; without one it covers the whole
        // rectangle.
        int px = x + 3;
        int py = y + 3;
        int pw = w - 6;
        int ph = h - 6;
        if (border != null) {
            drawTiledBorder(g, border, x, y, w, h, flag);
        } else {
            px = x;
            py = y;
            pw = w;
            ph = h;
        }

        int tileW = 16;
        int tileH = 16;
        int cols = pw / tileW;
        int rows = ph / tileH;

        // Columns and rows are rounded up so the last tile, clipped to the remaining width or
        // height, covers any leftover.
        if (cols * tileW < pw) {
            ++cols;
        }

        if (rows * tileH < ph) {
            ++rows;
        }

        for (int tile = 0; tile < cols * rows; ++tile) {
            int col2 = tile % cols;
            int row = tile / cols;
            int drawW;
            if (col2 == cols - 1) {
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

            // The source x comes from the col parameter, so col selects which 16-pixel tile of
            // tileImage fills the panel.
            ImageUtil.drawRegion(g, tileImage, col * tileW, 0, drawW, drawH, 0, px + col2 * tileW,
                    py + row * tileH);
        }

    }

}
