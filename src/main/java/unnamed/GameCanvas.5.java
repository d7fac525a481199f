package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    static byte coverPending;
    public static byte state;
    private String purchaseCode;
    byte pageIndex;
    byte animFrame;
    static int tickCount;
    int cursorX;
    int cursorY;
    int scrollX;
    int scrollY;
    int rowIndex;
    int columnIndex;
    int bonusCounter;
    byte actionCode;
    static byte pendingState;
    static int anchor_x;
    static int anchor_y;
    static int areaHeight;
    static int mapWidth;
    static int mapHeight;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int layerCount;
    int startX;
    int startY;
    int endX;
    int endY;
    static short[] shortTable;
    static short[][] shortTables;
    static byte soundLevel;
    static int timer;
    int loopCounter;
    static int[][] unitStats;
    static long[][] longTable;
    int money;
    byte currentUnit;
    int[][] arrowOffsets;
    static byte[][] arrowMask;
    byte[] equipIndexes;
    static byte[] bagItems;
    static int[] itemCounts;
    static int[] itemCounts2;
    static byte[] armorItems;
    static int[] itemPrices;
    private boolean itemUsed;
    boolean fromBattle;
    boolean[][] visitedFlags;
    String label;
    static String playerName2;
    static final String[] startMenu;
    static final String[] settingsMenu;
    static String[] mainMenuItems;
    static final String[] equipMenu;
    Image splashImage;
    static Image[] armorImages;
    static Image armorIcon;
    Image armImage;
    public static int gameMode;
    int smsPrice;
    String confirmText;
    static Vector allUnits;
    Menu listMenu;
    Menu helpMenu;
    Menu bagMenu;
    Menu battleMenu;
    Menu optionMenuList;
    Menu mainMenu;
    Menu battleMenu2;
    Menu smsMenu;
    Menu confirmMenu;
    Menu equipSelect;
    ScriptInterpreter dialog;
    BattleScene battleScreen;
    ShopPanel ending;
    InfoIcon effectManager;
    public static final Font font;
    Image gmImage;
    Image gmtImage;
    Image backImage3;
    byte[] armSpriteData;
    int[] anchorPos;
    Menu armList;
    Menu equipChoiceList;
    Menu hintMenu;
    Menu mainMenuList;
    Image cursorImage;
    Image mountainImage;
    Image mountainWallImage;
    Image barImage;
    Image fgImage;
    Image backgroundImage;
    static Image armfImage;
    static Image armorPreview;
    static Image gaugeImage;
    static Image armnullImage;
    Image[] slotImages;

    //菜单指令
    void handleMenuAction(Menu menu, int menuType, int menuEntry) {
        switch (menuType) {
            case 0:
                if (menu == ending.modeMenu) {
                    ending.choice = menuEntry;
                    ending.applyChoice();
                } else if (menu == ending.itemMenu) {
                    ending.itemIndex = ending.itemMenu.getSelected();

                    if (ending.choice == 0) {    //买
                        // Purchase is refused when the price would take money below zero; a price
                        // equal to the current money is allowed and leaves exactly zero.
                        if (money - itemPrices[ending.itemIndex] < 0) {// 钱不够
                            dialog.showDialog(("\u771f\u9057\u61be\uFF0C\u94B1\u4E0D\u591F\uFF01"), 0, true, false);
                        } else {
                            int t = getItemStat(armorItems[ending.itemIndex], 1);
                            // Stock limit per purchase: in buy mode 0 an item whose stat 1 is 99
                            // may be held up to 3, any other item only once; in buy mode 1 the cap
                            // is 99 of a kind.
                            if (ending.buyMode == 0 && t == 99 && itemCounts[armorItems[ending.itemIndex]] > 2 || ending.buyMode == 0 && t != 99 && itemCounts[armorItems[ending.itemIndex]] > 0 || ending.buyMode == 1 && itemCounts[armorItems[ending.itemIndex]] > 98) {
                                dialog.showDialog(("\u6570\u91cF\u5DF2\u6EE1\uFF01"), 0, true, false);
                            } else {
                                dialog.addMoney(-itemPrices[ending.itemIndex], false);
                                dialog.addItem(armorItems[ending.itemIndex], 1, false);
                                dialog.showDialog(("\u8D2D\u4E70\u6210\u529F\uFF01"), 0, true, false);
                            }
                        }
                    } else {// 卖
                        dialog.addMoney(itemPrices[ending.itemIndex], false);
                        // Selling decrements the count directly with no lower-bound check, so the
                        // sell list must only offer items whose count is at least one.
                        itemCounts[armorItems[ending.itemIndex]]--;
                        dialog.showDialog(("\u5356\u51FA\u6210\u529F\uFF01"), 0, true, false);
                    }
                } else if (menu == mainMenuList) {
                    switch (menuEntry) {
                        case 0:
                            state = 18;
                            mainMenuList = null;
                            clearImages();
                            break;
                        case 1:
                            enterOptionMenu();
                            break;
                        case 2:
                            enterHelpMenu();
                            break;
                        case 3:
                            enterSettingsMenu();
                            break;
                        case 4:
                            state = -1;
                            DrawUtil.flush();
                            setState(0);
                            break;
                        default:
                            break;
                    }
                } else if (menu == mainMenu) {
                    if (hasSave(menuEntry)) {
                        clearImages();
                        mainMenu = null;
                        if (mainMenuList != null) {
                            mainMenuList = null;
                        }
                        clearCaches();
                        loadGame(true, menuEntry);
                    }
                } else if (menu == optionMenuList) {
                    if (mainMenuList != null) {
                        mainMenuList = null;
                    }
                    saveGame(menuEntry);
                    clearImages();
                } else if (menu == listMenu) {
                    int index2 = listMenu.getSelected();
                    listMenu = null;
                    state = 18;

                    ScriptInterpreter.setVar("optionIndex", index2);
                    dialog.loadScript(label);
                } else if (menu == battleScreen.actionMenu) {
                    battleScreen.handleMenuChoice(menuEntry);
                } else if(menu == equipSelect){
                    int n = getUnit(currentUnit).unitId;
                    int x = armList.getSelected();

                    if (equipSelect.getSelected() == 0) {
                        equipIndexes = findItemIds(n, x);
                        if (equipIndexes != null) {
                            equipSelect = null;
                            enterEquipScreen();
                        } else {
                            dialog.showDialog("没有可以更换的武器或防具", 0, true, false);
                        }
                    } else {//卸下
                        // Unequipping first removes the bonus of the item in this slot, then marks
                        // the slot empty with -1; the order matters because addEquipBonus reads
                        // the item id still stored in arrowMask.
                        addEquipBonus(n, arrowMask[n][x], -1);
                        arrowMask[n][x] = -1;
                        equipSelect = null;
                        loadEquipSlots(currentUnit);
                        state = 37;
                        armList.show();
                    }
                } else if(menu == equipChoiceList){
                    int n = getUnit(currentUnit).unitId;
                    int chosenIndex = equipChoiceList.getSelected();
                    int equipBasicAttr = armList.getSelected();
                    // Equipping requires the unit's level (stat 8) to be at least the item's
                    // required level (item stat 6); an equal level is enough.
                    if (unitStats[n][8] >= getItemStat(equipIndexes[chosenIndex], 6)) {//如果角色等级>=装备等级，就可以装备
                        // Swap order: strip the old item's bonus, store the new item id, then add
                        // the new bonus, so the unit's stats never carry both bonuses at once.
                        addEquipBonus(n, arrowMask[n][equipBasicAttr], -1);
                        arrowMask[n][equipBasicAttr] = equipIndexes[chosenIndex];
                        addEquipBonus(n, equipIndexes[chosenIndex], 1);
                        equipIndexes = null;
                        equipChoiceList = null;
                        loadEquipSlots(currentUnit);
                        state = 37;
                        armList.show();
                    } else {
                        dialog.showDialog("\u7B49\u7EA7\u4E0D\u8DB3\u65E0\u6CD5\u88C5\u5907", 0, true, false);
                    }
                } else if (menu == hintMenu) {
                    if (!fromBattle) {// 点击非战斗菜单
                        byte[] equipmentSlots = getEquippableSlots();
                        if (equipmentSlots != null) {
                            enterFormation();
                        }
                    } else if (getItemStat(bagItems[hintMenu.getSelected()], 2) == 9) {
                        dialog.showDialog("战斗中无法使用该物品！", 1500, true, false);
                    } else {
                        coverPending = 35;
                        state = 15;
                        // Types 5 and 7 affect the whole party and need no target; any other type
                        // targets a single unit, so with two or more party members a target must
                        // be picked first.
                        if (getItemStat(bagItems[hintMenu.getSelected()], 2) != 5 && getItemStat(bagItems[hintMenu.getSelected()], 2) != 7) {
                            // With fewer than two party members the single target is already
                            // known, so the item is used at once and the acting unit's gauge is
                            // reset to zero.
                            if (battleScreen.partySize < 2) {
                                useItem(BattleScene.partyUnits[battleScreen.targetUnit].unitId);
                                battleScreen.partyGauges[battleScreen.activeUnit]=0;
                                hintMenu.items=null;
                                hintMenu=null;
                                clearImages();
                                battleScreen.setPhase(0);
                            }else{
                                BattleScene.prevPhase = 18;
                                battleScreen.selectNextTarget(false);
                                BattleScene.phase = 2;
                                battleScreen.enemyPhase = true;
                            }
                        } else {
                            battleScreen.selectNextTarget(false);
                            useItem(BattleScene.partyUnits[battleScreen.targetUnit].unitId);
                            battleScreen.partyGauges[battleScreen.activeUnit]=0;
                            hintMenu.items=null;
                            hintMenu=null;
                            clearImages();
                            battleScreen.setPhase(0);
                        }
                    }
                } else if (menu == battleMenu2) {
                    int x = battleMenu2.getSelected();
                    // The last two entries of this list are fixed extras: the final one leaves,
                    // the one before shows the skill description; every earlier entry is a unit
                    // index into allUnits.
                    if (x == battleMenu2.itemTotal - 1) { //如果选中退出
                        battleMenu2 = null;
                        DrawUtil.flush();
                        battleScreen.openSkillList(currentUnit);
                        battleScreen.skillMenu.show();
                        state = 12;
                    } else if (x == battleMenu2.itemTotal - 2) { //如果选中查看详情
                        String text = SkillEffect.skillNames[battleScreen.currentAction];
                        dialog.showDialog(text, 0, true, false);
                    } else {
                        if (battleScreen.currentAction == 0) {// 单体
                            Actor a = (Actor) allUnits.elementAt(x);
                            Actor a2 = (Actor) allUnits.elementAt(currentUnit);
                            int y = battleScreen.getSkillPower(battleScreen.currentAction, a2.unitId);
                            int z = battleScreen.getSkillCost(battleScreen.currentAction, a2.unitId);
                            // The caster's stat 1 must cover the full skill cost; nothing is spent
                            // or healed when it falls short.
                            if (unitStats[a2.unitId][1] < z) {
                                dialog.showDialog("真气不足，无法施展该招式！", 1000, true, false);
                                return;
                            }
                            // Healing adds the skill power to stat 0 and clamps it to the maximum
                            // in stat 6, so an overheal of, say, 80 on 450/500 ends at 500.
                            unitStats[a.unitId][0] += y;
                            if (unitStats[a.unitId][0] > unitStats[a.unitId][6]) {
                                unitStats[a.unitId][0] = unitStats[a.unitId][6];
                            }
                            unitStats[a2.unitId][1] -= z;
                            dialog.showDialog("技能使用成功！", 1000, true, false);

                        } else if (battleScreen.currentAction == 7) {// 全体
                            Actor a2 = (Actor) allUnits.elementAt(currentUnit);
                            int y = battleScreen.getSkillPower(battleScreen.currentAction, a2.unitId);
                            int z = battleScreen.getSkillCost(battleScreen.currentAction, a2.unitId);
                            if (unitStats[a2.unitId][1] < z) {
                                dialog.showDialog("真气不足，无法施展该招式！", 1000, true, false);
                                return;
                            }
                            for(int i=0;i<allUnits.size();i++){
                                Actor a=(Actor)allUnits.elementAt(i);
                                unitStats[a.unitId][0] += y;
                                if (unitStats[a.unitId][0] > unitStats[a.unitId][6]) {
                                    unitStats[a.unitId][0] = unitStats[a.unitId][6];
                                }
                            }
                            unitStats[a2.unitId][1] -= z;
                            dialog.showDialog("技能使用成功！", 1000, true, false);
                        }

                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                if (menu == hintMenu) {
                    showItemTooltip(2, hintMenu.getSelected());
                } else if (menu == equipChoiceList) {
                    showItemTooltip(1, equipChoiceList.getSelected());
                } else if (menu == ending.itemMenu) {
                    showItemTooltip(3, ending.itemMenu.getSelected());
                }
                break;
            default:
                break;
        }
    }

    void changeScene() {
        battleMenu = null;
        bonusCounter = 0;
        if (!fromBattle) {
            dialog.setState(3);
        }
        DrawUtil.flush();
        // coverPending records which screen was covered by the dialog; each known value restores
        // that screen's state and menu, and any other value is used as the next state itself.
        if (coverPending == 112) {
            if (ending.choice == 0) { // 购买
                state = 112;
                ending.itemMenu.show();
            } else { // 出售
                ending.itemMenu = null;
                state = 109;
                ending.applyChoice();
            }
            dialog.setState(5);
        } else if (coverPending == 6) {
            optionMenuList = null;
            state = 18;
        } else if (coverPending == 9) {
            equipSelect = null;
            state = 37;
            dialog.setState(5);
        } else if (coverPending == 38) {
            equipChoiceList = null;
            state = 37;
            dialog.setState(5);
        } else if (coverPending == 13) {
            battleMenu2 = null;
            state = 12;
            battleScreen.skillMenu.show();
            dialog.setState(5);
        } else if (BattleScene.phase == 6) {
            state = 15;
            battleScreen.skillMenu.show();
            battleScreen.skillMenu.active = true;
        } else {
            state = coverPending;
            if (coverPending == 12) {
                battleScreen.skillMenu.show();
                dialog.setState(5);
            }
            if (coverPending == 115) {
                smsMenu.show();
                dialog.setState(5);
            }
            if (coverPending == 111) {
                ending.panelMenu.show();
                dialog.setState(5);
            }
            if (coverPending == 35) {
                hintMenu.show();
                dialog.setState(5);
            }
            if (coverPending == 37) {
                dialog.setState(5);
            }
        }
    }

    Actor getUnit(int currentUnit) {
        return ((Actor)allUnits.elementAt(currentUnit));
    }

    /*
     * 我方单位切换攻击/技能
     */
    void updateMenu() {
        if (isUpHeld()) {
            currentUnit--;
            if (currentUnit < 0) {
                currentUnit = ((byte) (allUnits.size() - 1));
            }
            battleScreen.openSkillList(currentUnit);
        } else if (isDownHeld()) {
            currentUnit++;
            if (currentUnit >= allUnits.size()) {
                currentUnit = 0;
            }
            battleScreen.openSkillList(currentUnit);
        }
        if (battleScreen.skillMenu != null) {
            if (isConfirmHeld()) {
                battleScreen.currentAction = battleScreen.skillSlots[((Actor) allUnits.elementAt(currentUnit)).unitId][battleScreen.skillMenu.getSelected()];
                // Only skills whose value 1 is 2 open a command menu; other skills just show their
                // description.
                if (BattleScene.getSkillValue(battleScreen.currentAction, 1) == 2) {
                    battleScreen.openCommandMenu(battleScreen.currentAction);
                } else {
                    String text = SkillEffect.skillNames[battleScreen.currentAction];
                    dialog.showDialog(text, 0, true, false);
                }
            }
            battleScreen.skillMenu.update();
            if (isActionTwoHeld()) {
                clearImages();
                battleScreen.skillMenu = null;
                DrawUtil.flush();
                resumeGame();
            }
        }
    }

    void handleInput() {
        // While an item's effect is pending, all input here is ignored; useItem sets the flag and
        // resets the timer.
        if (itemUsed == true)
            return;
        if (isUpHeld()) {
            if (currentUnit > 0) {
                currentUnit--;
            }
        } else if (isDownHeld()) {
            // Unlike updateMenu, selection here stops at the ends instead of wrapping.
            if (currentUnit < allUnits.size() - 1) {
                currentUnit++;
            }
        } else if (isConfirmHeld()) {
            useItem(getUnit(currentUnit).unitId);
        } else if (isActionTwoHeld()) {
            armList = null;
            state = 35;
            hintMenu.show();
        }
    }

    void useItem(int unitId) {
        int index = hintMenu.getSelected();
        byte item = bagItems[index];
        if (getItemStat(item, 2) != 5 && getItemStat(item, 2) != 7) {// 单体
            if (getItemStat(item, 2) == 8) {
                unitStats[unitId][0] += getItemStat(item, 7);
                unitStats[unitId][1] += getItemStat(item, 8);
            }
            if (getItemStat(item, 2) == 6) {
                // Types 6 and 7 restore a percentage of the maximum: stat 7 of 30 on a max of 500
                // gives 30*500/100 = 150 points.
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
            if (getItemStat(item, 2) == 9) {
                // Level 50 is the cap for level-up items; the item is not consumed when refused
                // because the return comes before the count is decremented.
                if (unitStats[unitId][8] >= 50) {
                    dialog.showDialog("等级已满无法使用该物品！", 0, true, false);
                    return;
                }
                levelUp(unitId);
            }
        } else {// 全体
            for (int i = 0; i < allUnits.size(); i++) {
                // In battle, dead party members are skipped; outside battle every unit receives
                // the effect.
                if (fromBattle == true && !BattleScene.partyUnits[i].dead || fromBattle == false) {
                    if (getItemStat(item, 2) == 5) {
                        // The whole-party branch indexes unitStats by position in allUnits,
                        // whereas the single-target branch uses the unit id.
                        unitStats[i][0] += getItemStat(item, 7);
                        unitStats[i][1] += getItemStat(item, 8);
                    }
                    if (getItemStat(item, 2) == 7) {
                        unitStats[i][0] += (getItemStat(item, 7) * unitStats[i][6]) / 100;
                        unitStats[i][1] += (getItemStat(item, 8) * unitStats[i][7]) / 100;
                    }
                    // 不超过上限
                    if (unitStats[i][0] > unitStats[i][6]) {
                        unitStats[i][0] = unitStats[i][6];
                    }
                    if (unitStats[i][1] > unitStats[i][7]) {
                        unitStats[i][1] = unitStats[i][7];
                    }
                }
            }
        }
        itemUsed = true;
        timer = 0;
        itemCounts[item]--;
        // When the last of an item is used the bag is rebuilt, and the selected index is pulled
        // back to the new last entry so it stays in range.
        if (itemCounts[item] <= 0) {
            bagItems = getEquippableSlots();
            if (bagItems != null) {
                if (index > bagItems.length - 1) {
                    index = (byte) (bagItems.length - 1);
                }
            }
        }
    }

    /**
     * itemCounts2 holds the owned counts minus everything equipped by the three units across their
     * five slots; slots holding -1 are empty and skipped.
     */
    void recountStock() {
        for (int i = 0; i < itemCounts2.length; i++) {
            itemCounts2[i] = itemCounts[i];
        }
        for (int u = 0; u < 3; u++) {
            for (int i = 0; i < 5; i++) {
                if (arrowMask[u][i] >= 0) {
                    itemCounts2[arrowMask[u][i]]--;
                }
            }
        }
    }

    /**
     * Drops menu images so they can be reloaded later; loaders check for null, so anything cleared
     * here is fetched again on next use.
     */
    void clearImages() {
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
        DrawUtil.flush();
    }

    /**
     * Images shared by the menu screens load only when missing; state 7 with coverPending 18 opens
     * the menu and returns to state 18 afterwards.
     */
    void startGame() {
        if (gmImage == null)
            gmImage = loadImage("gm", 1);
        if (gmtImage == null)
            gmtImage = loadImage("gmt", 1);
        if (backImage3 == null)
            backImage3 = loadImage("gmk", 1);
        if (armorImages == null) {
            armorImages = new Image[2]; 
            armorImages[0] = loadImage(("num0"), 1);
            armorImages[1] = loadImage("num1", 1);
        }
        if (armorIcon == null)
            armorIcon = loadImage("sign", 1);
        animFrame = 0;
        prepareMenus();
        coverPending = 18;
        state = 7;
    }

    void resumeGame() {
        if (gmImage == null)
            gmImage = loadImage("gm", 1);
        if (gmtImage == null)
            gmtImage = loadImage("gmt", 1);
        if (backImage3 == null)
            backImage3 = loadImage("gmk", 1);
        if (armorImages == null) {
            armorImages = new Image[2]; 
            armorImages[0] = loadImage(("num0"), 1);
            armorImages[1] = loadImage("num1", 1);
        } 
        if (armorIcon == null)
            armorIcon = loadImage("sign", 1);
        // Resuming resets the selected unit to 0, so reopening always starts from the first party
        // member.
        currentUnit = 0;
        coverPending = 18;
        state = 7;
    }

    void updateScene() {
        switch (animFrame) {
            case 0:
                enterFormation();
                refreshFormation();
                break;
            case 1:
                enterShop();
                break;
            case 2:
                enterTeamScreen();
                break;
            case 3:
                enterStoryMenu();
                break;
            case 4:
                enterMainMenu();
                break;
            default:
                break;
        }
    }

    void enterFormation() {
        Actor a;
        // Portrait slots beyond the party size get the empty-slot image so every slot has
        // something to draw.
        for (int i = 0; i < slotImages.length; i++) {
            if (i < allUnits.size()) {
                a = (Actor) allUnits.elementAt(i);
                if (slotImages[i] == null) {
                    slotImages[i] = loadImage("t" + a.unitId, 1);//人物头像
                }
            } else {
                if (slotImages[i] == null) {
                    slotImages[i] = loadImage("tnull", 1);
                }
            }
        }
        if (armfImage == null) {
            armfImage = loadImage(("armf"), 1);
        }
        if (armorPreview == null) {
            armorPreview = loadImage(("armrole0"), 1);
        }
        if (gaugeImage == null) {
            gaugeImage = loadImage(("menudata"), 1);
        }
        if (barImage == null) {
            barImage = loadImage(("mdw"), 1);
        }
        if (armImage == null) {
            armImage = loadImage(("arm"), 1);
        }
        if (cursorImage == null) {
            cursorImage = loadImage("pen", 1);
        }
        if (armnullImage == null) {
            armnullImage = loadImage("armnull", 1);
        }
        armList = new Menu(armImage,armSpriteData, 8, 8, 0, 0, 5, 1);
        armList.setOffsets(arrowOffsets, anchorPos);
        armList.show();
        
        loadEquipSlots(0);
        // Entered from state 7 the equipment list takes focus directly in state 37; otherwise it
        // goes to state 8 unfocused.
        if (state == 7) {
            armList.focused = true;
            state = 37;
        } else {
            state = 8;
        }
    }

    void enterShop() {
        if (backgroundImage == null) {
            backgroundImage = loadImage(("km"), 1);
        }
        if (mountainImage == null) {
            mountainImage = loadImage(("mt2"), 1);
        }
        if (mountainWallImage == null) {
            mountainWallImage = loadImage(("mtw"), 1);
        }
        if (armImage == null) {
            armImage = loadImage(("arm"), 1);
        }
        if (fgImage == null) {
            fgImage = loadImage(("fg"), 1);
        }
        bagItems = getEquippableSlots();
        hintMenu = createShopList();
        hintMenu.show();
        showItemTooltip(2, 0);
        state = 35;
    }

    void enterTeamScreen() {
        Actor a;
        for (int i = 0; i < slotImages.length; i++) {
            if (i < allUnits.size()) {
                a = (Actor) allUnits.elementAt(i);
                if (slotImages[i] == null) {
                    slotImages[i] = loadImage("t" + a.unitId, 1);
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
        coverPending = 18;
        battleScreen.openSkillList(currentUnit);
    }

    void enterMainMenu() {
        mainMenuList = new Menu(null, startMenu, 0, 0, 5, 1, 110);
        mainMenuList.show();
        mainMenuList.reset();
        mainMenuList.layout();
        coverPending = 18;
        state = 34;
    }

    Menu createShopList() {
        byte[] slots = getEquippableSlots();
        // The shop list is a 3 by 6 grid of 8x8 icons spaced 19 pixels apart, placed relative to
        // the screen anchor.
        Menu menu = new Menu(armImage, slots, 8, 8, 32 + anchor_x, 66 + anchor_y, 3, 6);
        menu.spacingX = (19);
        menu.spacingY = (19);
        menu.wrap = (false);
        return menu;
    }

    void enterEquipScreen() {
        equipChoiceList = new Menu(armImage, equipIndexes, 8, 8, 41 + anchor_x, 80 + anchor_y, 1, equipIndexes.length);
        equipChoiceList.spacingX = (19);
        equipChoiceList.spacingY = (19);
        equipChoiceList.wrap = (false);
        equipChoiceList.show();
        showItemTooltip(1, 0);
        coverPending = 37;
        state = 38;
    }

    void createEquipMenu() {
        equipSelect = new Menu(null, equipMenu, 0, anchor_y + areaHeight * 2 / 3, 2, 1, measureWidth(equipMenu[0], font) + 10);
        equipSelect.layout();
        equipSelect.wrap = (true);
        equipSelect.show();
        state = 9;
    }

    // 剧情
    void enterStoryMenu() {
        // actionCode sets the entry count and must be at least 1, since entry 0 is always written;
        // any later entries stay null.
        String[] entries = new String[actionCode];
        entries[0] = "剧情及任务";
        // At most four entries are visible at once.
        helpMenu = new Menu(null, entries, 0, anchor_y + 48, entries.length >= 4 ? 4 : entries.length, 1, 115);
        helpMenu.layout();
        helpMenu.show();
        if (playerName2 != null) {
            effectManager = new InfoIcon(playerName2, 115, 80, font.getHeight(), 1, font);
        }
        coverPending = 18;
        state = 20;
    }

    void enterOptionMenu() {
        for(int i=0;i<3;i++){
            loadSlotSummary(i);
        }
        optionMenuList = new Menu(null, mainMenuItems, 0, 0, 3, 1, 180);
        optionMenuList.centered = (true);
        optionMenuList.reset();
        optionMenuList.layout();
        optionMenuList.show();
        optionMenuList.autoClose = (true);
        // The current state is kept in coverPending so closing this menu returns to the screen
        // that opened it.
        coverPending = state;
        state = 6;
    }

    void enterSettingsMenu() {
        bagMenu = new Menu(null, settingsMenu, 0, 0, 1, 1, 110);
        refreshSoundLabel();
        bagMenu.autoClose = (true);
        bagMenu.reset();
        bagMenu.layout();
        bagMenu.show();
        coverPending = state;
        state = 33;
    }

    void enterDeathMenu() {
        String panel[] =null;
        panel = new String[2];
        panel[0] = "即时复活";
        panel[1] = "退出游戏";
        confirmMenu = new Menu(null, panel, 0, 40, 2, 1, 100);
        confirmMenu.wrap = (true);
        confirmMenu.layout();
        state = 116;
        // The confirmation text shows the per-message price from smsPrice in yuan.
        confirmText = "每条短信资费" + smsPrice + "元";
    }

}
