/*
 * Runs one turn-based battle screen from start to result. startBattle loads shared images, turns
 * every party member in GameCanvas.allUnits into a StageScreen and creates up to three enemies.
 * After that, updateBattle advances a phase state machine on each tick, drawBattle paints the
 * current phase and handleInput sends keys to the menus of the active phase. Party hp, mp and
 * stats live in GameCanvas.unitStats, indexed by unit id, while enemy stats live in each
 * StageScreen's stats array. Each unit's turn gauge fills toward fullGauge at a rate set by its
 * speed column, and the first full gauge takes a turn. A battle ends through battleEnded, then
 * settleBattle, then updateResultMenu counting down, then exitBattle, then cleanupBattle, which
 * returns the members to the map.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BattleScene {


    /**
     * fullGauge is the value at which a turn gauge counts as full; drawTurnGauges scales gauges
     * against it. statBuffer and lastSkillSlot are sized for three entries, matching the three
     * party rows in partyPositions.
     */
    public BattleScene(GameCanvas game) {
        fullGauge = 300;
        lastSkillSlot = new byte[3];
        statBuffer = new int[5];
        pendingFlee = false;
        skipLevelUp = false;
        // Maps status panel n to party index partyOrder[2 - n]. Panel 0 (left) gets member 1,
        // panel 1 (middle) gets member 0 and panel 2 (right) gets member 2.
        partyOrder = new byte[]{
            2, 0, 1
        };
        this.game = game;
        baseReward = 100;
    }

    /**
     * bossId 0 starts a random battle; any other value puts that enemy id in slot 0. Before
     * calling, set backgroundName and, for a boss battle, enemyCount, since this method reads
     * both. The random path also needs enemyPool to be filled.
     */
    void startBattle(int bossId) {
        int memberCount = 0;
        // Makes getSkillNames and openSkillList use the battle's partyUnits instead of the map
        // party.
        game.battleInProgress = true;
        // Each image loads only while its field is null, so images stay loaded until cleanupBattle
        // nulls them, and the next battle reloads them.
        if (fightMenuImage == null) {
            fightMenuImage = GameCanvas.loadImage("fightmenu", 1);
        }
        if (backgroundImage == null) {
            backgroundImage = GameCanvas.loadImage(backgroundName, 1);
        }
        if (fightSignImage == null) {
            fightSignImage = GameCanvas.loadImage("fightsign", 1);
        }
        if (scheduleImage == null) {
            scheduleImage = GameCanvas.loadImage("schedule", 1);
        }
        if (faceImage == null) {
            faceImage = GameCanvas.loadImage("fface", 1);
        }
        if (fightBoxImage == null) {
            fightBoxImage = GameCanvas.loadImage("fightbox", 1);
        }
        if (arrowImage == null) {
            arrowImage = GameCanvas.loadImage("fightarrow", 1);
        }
        if (menuBgImage == null) {
            menuBgImage = GameCanvas.loadImage("pmbg", 1);
        }
        // These GameCanvas statics are shared with other screens, and cleanupBattle nulls
        // digitImages and signImage as well.
        if (GameCanvas.digitImages == null) {
            GameCanvas.digitImages = new Image[2];
            GameCanvas.digitImages[0] = GameCanvas.loadImage("num0", 1);
            GameCanvas.digitImages[1] = GameCanvas.loadImage("num1", 1);
        }
        if (GameCanvas.signImage == null) {
            GameCanvas.signImage = GameCanvas.loadImage("sign", 1);
        }
        if (GameCanvas.shadeImage == null) {
            GameCanvas.shadeImage = GameCanvas.loadImage("shade", 1);
        }
        // Clears per-battle flags before the party snapshot. The interpreter state set next is set
        // back to 3 in cleanupBattle and handleResultScreen.
        battleStep = 0;
        pendingFlee = false;
        pauseInput = false;
        game.interpreter.setState(4);
        // Every array below is sized to the current party. Because partyPositions has three rows,
        // the party can have at most three members.
        memberCount = GameCanvas.allUnits.size();
        savedHp = new int[memberCount];
        savedMp = new int[memberCount];
        partyGauges = new int[memberCount];
        partyAlive = memberCount;
        partyUnits = new StageScreen[memberCount];
        // Each map Actor's hp and mp are saved so cleanupBattle can restore them. The Actor is
        // then released and replaced by a battle StageScreen of the same id, and cleanupBattle
        // later calls loadFiles on the Actor again.
        for (int k = 0; k < memberCount; k++) {
            Actor member = (Actor) GameCanvas.allUnits.elementAt(k);
            savedHp[k] = member.hp;
            savedMp[k] = member.mp;
            member.release();
            partyUnits[k] = new StageScreen(member.id);
            partyUnits[k].x = partyPositions[k][0];
            partyUnits[k].y = partyPositions[k][1];
            partyGauges[k] = 0;
        }

        // In a random battle, rewardIndex -1 means no fixed reward item, so settleBattle rolls for
        // a drop instead.
        if (bossId == 0) {
            rewardIndex = -1;
            this.bossId = 0;
            randomBattle = true;
            // Gives 1 to 3 enemies, reading DrawUtil.random's upper bound as exclusive, as its use
            // as the enemyPool index below requires.
            enemyCount = DrawUtil.random(0, 3) + 1;
        } else {
            randomBattle = false;
            this.bossId = bossId;
            lowHpThreshold = 25;
        }
        enemiesAlive = enemyCount;
        // Always three slots, of which only the first enemyCount are filled. Every loop over
        // enemies is bounded by enemyCount, not by the array length.
        enemyUnits = new StageScreen[3];
        for (int l = 0; l < enemyCount; l++) {
            // Slot 0 holds the boss in a boss battle; every other slot draws a random id from
            // enemyPool.
            if (l == 0 && !randomBattle) {
                enemyUnits[0] = new StageScreen(this.bossId);
            } else {
                int poolIndex = DrawUtil.random(0, enemyPool.length);
                enemyUnits[l] = new StageScreen(enemyPool[poolIndex]);
            }
            enemyUnits[l].x = enemyPositions[l][0];
            enemyUnits[l].y = enemyPositions[l][1];
        }

        // Enemy gauges always have three entries, while party gauges match the party size.
        enemyGauges = new int[3];
        // Phase 0 is the gauge-filling phase that updateBattle uses to pick the next unit to act.
        GameCanvas.state = 15;
        phase = 0;
        game.playMusic(2);
    }

    /**
     * Turns off the screen flash so the next drawBattle paints the normal background again.
     */
    void clearScreenFlash() {
        flashColorA = false;
        flashColorC = false;
        flashColorB = false;
        fillScreen = false;
    }

    /**
     * Creates a fresh command menu from the five menuLabels each time a party member's turn
     * begins. It is opened and made modal so that handleInput in phase 1 updates it.
     */
    public void initActionMenu() {
        actionMenu = new Menu(null, menuLabels, 10, 90, 1, 1, 20);
        actionMenu.width = 36;
        actionMenu.height = 19;
        actionMenu.centered = false;
        actionMenu.reset();
        actionMenu.lineSpacing = 8;
        actionMenu.isOpen = true;
        actionMenu.isModal = true;
    }

    /**
     * Paints one frame in this order: background or flash fill, status panels, enemies back to
     * front, party back to front, turn gauges, then phase-specific overlays. Flash flags set by
     * drawActionEffect during this call affect the next frame, because the background has already
     * been drawn by then.
     */
    void drawBattle(Graphics g) {
        int l = 0;
        int slot = 0;
        // The clip starts at the background's height. Each drawing step below sets its own clip as
        // needed.
        g.setClip(0, 0, 240, backgroundImage.getHeight());
        // Only one flash color is used, with priority B, then C, then A. If fillScreen is set
        // while none of them is set, the fill uses whatever color was set last.
        if (flashColorB) {
            g.setColor(GameCanvas.colorShadow);
        } else if (flashColorC) {
            g.setColor(GameCanvas.titleWidth);
        } else if (flashColorA) {
            g.setColor(GameCanvas.colorBlack);
        }
        if (!fillScreen) {
            g.drawImage(backgroundImage, 0, 0, 0);
        } else {
            g.fillRect(0, 0, 240, 320);
        }
        g.setFont(GameCanvas.font);
        // Panel -1 is the outer frame. Three panels are always drawn, and a panel whose mapped
        // party index does not exist shows an empty slot.
        drawStatusPanel(g, -1);
        for (int k = 0; k < 3; k++) {
            drawStatusPanel(g, k);
        }

        // With three enemies the drawing order is slot 2 (y 90), slot 0 (y 110), then slot 1 (y
        // 130). Lower sprites are drawn later and so overlap the ones above them. With fewer
        // enemies, slots are drawn in index order.
        for (l = 0; l < enemyCount; l++) {
            slot = 0;
            if (enemyCount == 3) {
                if (l == 0) {
                    slot = 2;
                } else if (l == 2) {
                    slot = 1;
                } else if (l == 1) {
                    slot = 0;
                }
            } else {
                slot = l;
            }
            // In phase 11 the striking enemy is skipped here and painted after the party, so it
            // appears on top of its target.
            if (phase == 11 && slot == activeUnit) {
                continue;
            }
            // A defeated enemy stays visible until its defeat animation finishes, and is hidden
            // for good on the result screen.
            if (enemyUnits[slot].defeated && (enemyUnits[slot].actionFinished || phase == 15)) {
                continue;
            }
            // A black filled ellipse, clipped to the unit's base box, is drawn as a ground shadow
            // before the sprite.
            g.setColor(0);
            g.setClip(enemyUnits[slot].x - (enemyUnits[slot].baseW >> 1), enemyUnits[slot].y - enemyUnits[slot].baseH, enemyUnits[slot].baseW + 5, enemyUnits[slot].baseH + 2);
            g.fillArc(enemyUnits[slot].x - (enemyUnits[slot].baseW >> 1), enemyUnits[slot].y - enemyUnits[slot].baseH, enemyUnits[slot].baseW + 5, enemyUnits[slot].baseH + 2, 0, 360);
            enemyUnits[slot].paint(g);
        }

        // Party members use the same order as the enemies: slot 2 (y 200), slot 0 (y 220), then
        // slot 1 (y 240).
        for (l = 0; l < partyUnits.length; l++) {
            slot = 0;
            if (partyUnits.length == 3) {
                if (l == 0) {
                    slot = 2;
                } else if (l == 2) {
                    slot = 1;
                } else if (l == 1) {
                    slot = 0;
                }
            } else {
                slot = l;
            }
            // The target of a phase-11 enemy strike is held back here and painted after the
            // striker.
            if (phase != 11 || slot != targetUnit) {
                partyUnits[slot].paint(g);
            }
        }

        // Redraws the enemy striker with its shadow and then its target, so the pair sits above
        // every other sprite.
        if (phase == 11) {
            g.setColor(0);
            g.setClip(enemyUnits[activeUnit].x - (enemyUnits[activeUnit].baseW >> 1), enemyUnits[activeUnit].y - enemyUnits[activeUnit].baseH, enemyUnits[activeUnit].baseW + 5, enemyUnits[activeUnit].baseH + 2);
            g.fillArc(enemyUnits[activeUnit].x - (enemyUnits[activeUnit].baseW >> 1), enemyUnits[activeUnit].y - enemyUnits[activeUnit].baseH, enemyUnits[activeUnit].baseW + 5, enemyUnits[activeUnit].baseH + 2, 0, 360);
            enemyUnits[activeUnit].paint(g);
            partyUnits[targetUnit].paint(g);
        }
        drawTurnGauges(g);
        // Phases 7 and 13 draw skill effects, 6 the skill menu and help box, 1 the command menu
        // with an arrow over the acting member, 2 the target arrow, 8 and 9 the damage or heal
        // popups, 4 the critical flash, and 15 the result menu.
        switch (phase) {
            case 7:
            case 13:
                drawActionEffect(g, phase);
                break;
            case 6:
                skillMenu.draw(g);
                GameCanvas.drawPanel(g, GameCanvas.bgFrameImage, 65, 220, 110, 60, 3, false);
                if (game.infoBox != null) {
                    game.infoBox.paintText(g, 70, 225, 65535, -1);
                }
                break;

            case 1:
                actionMenu.draw(g);
                // arrowBobTimer wraps at 1000. Taking it modulo 2 shifts the arrow up by 0 or 2
                // pixels on alternate frames.
                arrowBobTimer++;
                if (arrowBobTimer > 1000) {
                    arrowBobTimer = 0;
                }

                // The arrow is centered on the member's home position and placed above the height
                // of the sprite's first frame, so it stays still while the member animates.
                GameCanvas.drawClippedImage(g, arrowImage, partyPositions[activeUnit][0] - (arrowImage.getWidth() >> 1), partyPositions[activeUnit][1] - partyUnits[activeUnit].anim.frames[0].bounds.height - arrowImage.getHeight() - 2 * (arrowBobTimer % 2), 0, 0, arrowImage.getWidth(), arrowImage.getHeight());
                break;

            case 10:
            case 12:
            default:
                break;

            case 2:
                arrowBobTimer++;
                if (arrowBobTimer > 1000) {
                    arrowBobTimer = 0;
                }
                // When the selection is on the acting side, the arrow uses party rows; otherwise
                // it uses enemy rows. moveCursor keeps targetUnit on a living unit.
                if (targetsOwnSide) {
                    GameCanvas.drawClippedImage(g, arrowImage, partyPositions[targetUnit][0] - (arrowImage.getWidth() >> 1), partyPositions[targetUnit][1] - partyUnits[targetUnit].anim.frames[0].bounds.height - arrowImage.getHeight() - 2 * (arrowBobTimer % 2), 0, 0, arrowImage.getWidth(), arrowImage.getHeight());
                } else {
                    GameCanvas.drawClippedImage(g, arrowImage, enemyPositions[targetUnit][0] - (arrowImage.getWidth() >> 1), enemyPositions[targetUnit][1] - enemyUnits[targetUnit].anim.frames[0].bounds.height - arrowImage.getHeight() - 2 * (arrowBobTimer % 2), 0, 0, arrowImage.getWidth(), arrowImage.getHeight());
                }
                break;

            case 8:
                drawEnemyPopups(g);
                break;

            case 9:
                drawPartyPopups(g);
                break;

            case 4:
                // On a critical hit the screen fills with black on the frames where phaseTimer is
                // 1 and 4, which are the values below 5 with remainder 1 after division by 3.
                if (criticalHit && phaseTimer < 5
                        && phaseTimer % 3 == 1) {
                    g.setColor(GameCanvas.colorBlack);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);
                }
                break;

            case 15:
                if (resultMenu != null) {
                    resultMenu.centered = true;
                    resultMenu.draw(g);
                }
                break;
        }
        int hintX = 0;
        // The auto-attack hint blinks, shown while phaseTimer % 10 is below 5, so five frames on
        // and five off.
        if (autoAttackOn && phaseTimer % 10 < 5) {
            String s = "\u53F3\u8F6F\u952E\u53D6\u6D88\u81EA\u52A8\u653B\u51FB";
            // Shift has lower precedence than subtraction, so this is (240 - width) / 2. For
            // example, a width of 120 gives x = 60.
            hintX = 240 - GameCanvas.font.stringWidth(s) >> 1;
            GameCanvas.drawOutlinedText(g,
                    s,
                    hintX,
                    320 - GameCanvas.fontHeight - 32,
                    -1,
                    GameCanvas.titleWidth,
                    GameCanvas.font);
        }
    }

    /**
     * Draws either the outer battle frame (panel -1) or one of three 80-pixel status slots along
     * the bottom 32 rows. The slot x is 0, 80 or 160; for example, panel 2 gives 80 + 80 = 160.
     */
    public void drawStatusPanel(Graphics g, int panel) {
        int panelHeight = 32;
        int panelY = 320 - panelHeight;

        int panelWidths[] = {
            80, 80, 80
        };
        int gaugeXs[] = {
            6, 86, 166
        };
        int gaugeWidths[] = {
            67, 67, 67
        };
        int faceOffsetX = 17;
        // During dialog paging (phase 14) the frame covers the whole screen. At other times it
        // stops above the status slots.
        if (panel < 0) {
            if (phase == 14) {
                drawPanelFrame(g, fightBoxImage, 0, 0, 240, 319);
            } else {
                drawPanelFrame(g, fightBoxImage, 0, 0, 240, 320 - panelHeight);
            }
            return;
        }

        if (phase != 14) {
            // Status slots are drawn only outside phase 14, so the dialog box replaces them.
            drawTiledPanel(g, menuBgImage, (panel == 1 ? panelWidths[0] : 0) + (panel == 2 ? panelWidths[0] + panelWidths[1] : 0), panelY, panelWidths[panel], panelHeight);
        }

        if (phase != 14) {

            int gaugeY = 305;
            int gaugeHeight = 4;

            // With fewer than three members, a slot mapped past the end shows the fourth face row
            // (the bottom quarter of faceImage), empty gauges and a shade.
            if (partyOrder[2 - panel] > partyUnits.length - 1) {
                DrawUtil.drawRegion(g,
                        faceImage,
                        0,
                        faceImage.getHeight() / 4 * 3,
                        faceImage.getWidth(),
                        faceImage.getHeight() / 4,
                        Sprite.TRANS_NONE,
                        (panel == 1 ? panelWidths[0] : 0) + (panel == 2 ? panelWidths[0] + panelWidths[1] : 0) + faceOffsetX,
                        panelY + 6);
                g.setClip(0, 0, 240, 320);
                drawGauge(g, gaugeXs[panel], gaugeY, gaugeWidths[panel], gaugeHeight - 1, 0, 0);
                drawGauge(g, gaugeXs[panel], gaugeY + gaugeHeight + 1, gaugeWidths[panel], gaugeHeight - 1, 1, 0);
                DrawUtil.drawShade(g,
                        GameCanvas.shadeImage,
                        (panel == 1 ? panelWidths[0] : 0) + (panel == 2 ? panelWidths[0] + panelWidths[1] : 0) + 4,
                        panelY + 4,
                        panelWidths[panel] - 8,
                        panelHeight - 8);
            } else {

                // The face row equals the unit id, so faceImage holds four rows and unit ids used
                // here run from 0 to 2.
                int unitId = ((Actor) GameCanvas.allUnits.elementAt(partyOrder[2 - panel])).id;

                // Gauge fill is current value × (width - 1) / maximum, using columns 0 and 6 for
                // hp and 1 and 7 for mp. For example, hp 50 of 200 with width 67 gives 50 × 66 /
                // 200 = 16 pixels. Both maximum columns must be nonzero.
                int hpFill = GameCanvas.unitStats[unitId][0] * (gaugeWidths[panel] - 1) / GameCanvas.unitStats[unitId][6];

                int mpFill = GameCanvas.unitStats[unitId][1] * (gaugeWidths[panel] - 1) / GameCanvas.unitStats[unitId][7];

                DrawUtil.drawRegion(g,
                        faceImage,
                        0,
                        faceImage.getHeight() / 4 * unitId,
                        faceImage.getWidth(),
                        faceImage.getHeight() / 4,
                        Sprite.TRANS_NONE,
                        (panel == 1 ? panelWidths[0] : 0) + (panel == 2 ? panelWidths[0] + panelWidths[1] : 0) + faceOffsetX,
                        panelY + 6);
                g.setClip(0, 0, 240, 320);
                drawGauge(g,
                        gaugeXs[panel],
                        gaugeY,
                        gaugeWidths[panel],
                        gaugeHeight - 1,
                        0,
                        hpFill);
                drawGauge(g,
                        gaugeXs[panel],
                        gaugeY + gaugeHeight + 1,
                        gaugeWidths[panel],
                        gaugeHeight - 1,
                        1,
                        mpFill);
                // the acting unit's slot stays undimmed while its command menu is open
                if (activeUnit != partyOrder[2 - panel] || phase != 1) {
                    DrawUtil.drawShade(g,
                            GameCanvas.shadeImage,
                            (panel == 1 ? panelWidths[0] : 0) + (panel == 2 ? panelWidths[0] + panelWidths[1] : 0) + 4,
                            panelY + 4,
                            panelWidths[panel] - 8,
                            panelHeight - 8);
                }
            }
        }
    }

    /**
     * Draws a frame from an image split into two halves: the left half is the corner cell and the
     * right half is the edge cell. Edges are tiled first, with rotations for the bottom and sides,
     * and corners are drawn last over the edge ends.
     */
    public void drawPanelFrame(Graphics g, Image image, int x, int y, int width, int height) {
        // Tiles cover width / cellWidth whole cells. Any remainder is left uncovered except where
        // the right-hand corners land.
        int cellWidth = image.getWidth() / 2;
        int cellHeight = image.getHeight();
        for (int l1 = 0; l1 < width / cellWidth; l1++) {
            DrawUtil.drawRegion(g, image, cellWidth, 0, cellWidth, cellHeight, Sprite.TRANS_NONE, x + cellWidth * l1, y);
            DrawUtil.drawRegion(g, image, cellWidth, 0, cellWidth, cellHeight, Sprite.TRANS_ROT180, x + cellWidth * l1, (y + height) - cellHeight);
        }

        // The side edges are clipped 3 pixels in from the top and bottom so they do not poke past
        // the corners.
        if (width > cellWidth && height > cellHeight) {
            g.setClip(x, y + 3, width, height - 6);
            for (int k1 = 0; k1 < height / cellHeight; k1++) {
                DrawUtil.drawRegion(g, image, cellWidth, 0, cellWidth, cellHeight, Sprite.TRANS_ROT270, x, y + cellHeight * k1);
                DrawUtil.drawRegion(g, image, cellWidth, 0, cellWidth, cellHeight, Sprite.TRANS_ROT90, (x + width) - cellWidth, y + cellHeight * k1);
            }

        }
        // The clip is reset to the full 240×320 screen before the corners are drawn, so they are
        // not cut by the side-edge clip.
        if (width > cellWidth && height > cellHeight) {
            g.setClip(0, 0, 240, 320);
            DrawUtil.drawRegion(g, image, 0, 0, cellWidth, cellHeight, Sprite.TRANS_NONE, x, y);
            DrawUtil.drawRegion(g, image, 0, 0, cellWidth, cellHeight, Sprite.TRANS_MIRROR, (x + width) - cellWidth, y);
            DrawUtil.drawRegion(g, image, 0, 0, cellWidth, cellHeight, Sprite.TRANS_MIRROR_ROT180, x, (y + height) - cellHeight);
            DrawUtil.drawRegion(g, image, 0, 0, cellWidth, cellHeight, Sprite.TRANS_ROT180, (x + width) - cellWidth, (y + height) - cellHeight);
        }
    }

    /**
     * Fills a box from an image holding a 2×2 grid of square cells: corner at top-left, top edge
     * at top-right, left edge at bottom-left and fill at bottom-right. Mirrors and rotations
     * supply the other sides. The order fill, then edges, then corners lets each later layer cover
     * the overlap of the one before.
     */
    public static void drawTiledPanel(
            Graphics g,
            Image image,
            int x, int y, int width, int height) {
        // Inner tiles start at index 1, and there are (size - 2 × cell) / cell + 1 of them. For a
        // width of 80 and a cell of 8 this gives 9 columns, x + 8 to x + 72. The last column lies
        // under the right edge, which is drawn over it later.
        int cellSize = image.getWidth() / 2;
        for (int k1 = 1; k1 <= (width - (cellSize << 1)) / cellSize + 1; k1++) {
            for (int i2 = 1; i2 <= (height - (cellSize << 1)) / cellSize + 1; i2++) {
                DrawUtil.drawRegion(g, image, cellSize, cellSize, cellSize, cellSize, Sprite.TRANS_NONE, x + cellSize * k1, y + cellSize * i2);
            }

        }

        for (int j1 = 1; j1 <= (width - (cellSize << 1)) / cellSize + 1; j1++) {
            DrawUtil.drawRegion(g, image, cellSize, 0, cellSize, cellSize, Sprite.TRANS_NONE, x + cellSize * j1, y);
            DrawUtil.drawRegion(g, image, cellSize, 0, cellSize, cellSize, Sprite.TRANS_MIRROR_ROT180, x + cellSize * j1, (y + height) - cellSize);
        }

        for (int l1 = 1; l1 <= (height - (cellSize << 1)) / cellSize + 1; l1++) {
            DrawUtil.drawRegion(g, image, 0, cellSize, cellSize, cellSize, Sprite.TRANS_NONE, x, y + cellSize * l1);
            DrawUtil.drawRegion(g, image, 0, cellSize, cellSize, cellSize, Sprite.TRANS_MIRROR, (x + width) - cellSize, y + cellSize * l1);
        }

        // The corners are drawn last so they cover the ends of the edge runs.
        DrawUtil.drawRegion(g, image, 0, 0, cellSize, cellSize, Sprite.TRANS_NONE, x, y);
        DrawUtil.drawRegion(g, image, 0, 0, cellSize, cellSize, Sprite.TRANS_MIRROR_ROT180, x, (y + height) - cellSize);
        DrawUtil.drawRegion(g, image, 0, 0, cellSize, cellSize, Sprite.TRANS_MIRROR, (x + width) - cellSize, y);
        DrawUtil.drawRegion(g, image, 0, 0, cellSize, cellSize, Sprite.TRANS_ROT180, (x + width) - cellSize, (y + height) - cellSize);
    }

    /**
     * Draws a bar with a black outline, colored corner pixels and a dark interior, then a fill of
     * fill pixels in the color for kind. Kind 0 is red, 1 blue and 2 yellow; any other kind keeps
     * the interior color. A fill of 0 draws no bar, and fills above width - 1 run past the
     * interior. Nothing is drawn while GameCanvas.hash15Mismatch() is true.
     */
    public void drawGauge(Graphics g, int x, int y, int width, int height, int kind, int fill) {
        if (GameCanvas.hash15Mismatch()) {
            return;
        }

        // Color values are 0xRRGGBB integers given in decimal.
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setColor(6771753);
        g.fillRect(x, y, 1, 1);
        g.fillRect(x + width, y, 1, 1);
        g.fillRect(x, y + height, 1, 1);
        g.fillRect(x + width, y + height, 1, 1);
        g.setColor(3090196);
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
        if (kind == 0) {
            g.setColor(0xff0000);
        } else if (kind == 1) {
            g.setColor(0x77ff);
        } else if (kind == 2) {
            g.setColor(0xfff000);
        }
        // The fill starts one pixel inside the outline and matches the interior height.
        g.fillRect(x + 1, y + 1, fill, height - 1);
    }

    /**
     * Paints the popup number over enemy targets in phase 8 and applies the hp change in steps as
     * the popup rises. Because hp changes here, this method must run during phase 8 for the damage
     * or heal to take effect at all.
     */
    void drawEnemyPopups(Graphics g) {
        int halfTextWidth = 0;
        int slice = 0;
        String s = "";
        int textColor = 0;

        // When both flags are set, damageMode wins the text and color, since it is checked second.
        // When neither is set, an empty string is drawn.
        if (healMode) {
            s = "+" + healAmount;
            textColor = GameCanvas.colorLime;
        }

        if (damageMode) {
            s = "-" + damageValue;
            textColor = GameCanvas.titleWidth;
        }

        halfTextWidth = GameCanvas.font.stringWidth(s) >> 1;

        // The value is applied in quarters while phaseTimer is below 5, and the remainder value -
        // 4 × slice is applied from 5 on. For example, 23 gives a slice of 5 and a remainder of 3,
        // so four quarters plus the remainder make 23.
        slice = damageValue / 4;

        if (healMode) {
            slice = healAmount / 4;
        }

        // With targetsAll, targetUnit moves to each living enemy in turn. Otherwise the first
        // living index only triggers one pass, which works on the chosen targetUnit and then
        // returns.
        for (int i1 = 0; i1 < enemyCount; i1++) {
            if (!enemyUnits[i1].defeated) {
                if (targetsAll) {
                    targetUnit = i1;
                }

                int textX = 0;
                int targetTop = 0;

                // Text is centered on the target's home x and rises one pixel per phaseTimer step
                // from the top of its first frame.
                textX = enemyPositions[targetUnit][0] - halfTextWidth;
                targetTop = enemyPositions[targetUnit][1]
                        - enemyUnits[targetUnit].anim.frames[0].bounds.height;
                GameCanvas.drawOutlinedText(g,
                        s,
                        textX,
                        targetTop - phaseTimer,
                        -1,
                        textColor,
                        GameCanvas.font);

                // Enemy healing is clamped to the maximum hp in column 6.
                if (healMode) {
                    if (phaseTimer < 5) {
                        enemyUnits[targetUnit].stats[0] += slice;
                    } else {
                        enemyUnits[targetUnit].stats[0] += healAmount - slice * 4;
                    }

                    if (enemyUnits[targetUnit].stats[0] > enemyUnits[targetUnit].stats[6]) {
                        enemyUnits[targetUnit].stats[0] = enemyUnits[targetUnit].stats[6];
                    }
                }

                // Damage lowers column 0 directly. Enemy hp is not clamped at zero.
                if (damageMode) {
                    if (phaseTimer < 5) {
                        enemyUnits[targetUnit].stats[0] -= slice;
                    } else {
                        enemyUnits[targetUnit].stats[0] -= damageValue - slice * 4;
                        // skipLevelUp is a one-shot flag, consumed by the next remainder step.
                        // Without it, the acting member's column 5 is capped at 100.
                        if (skipLevelUp) {
                            skipLevelUp = false;
                        } else if (GameCanvas.unitStats[partyUnits[activeUnit].id][5] > 100) {
                            GameCanvas.unitStats[partyUnits[activeUnit].id][5] = 100;
                        }

                    }

                    // The first time hp falls to 0 or below, the enemy is flagged as defeated,
                    // switched to animation 7 and removed from enemiesAlive. A surviving enemy
                    // switches to animation 5 once, on the first step where it is not already in
                    // it.
                    if (!enemyUnits[targetUnit].defeated) {
                        if (enemyUnits[targetUnit].stats[0] <= 0) {
                            enemyUnits[targetUnit].defeated = true;
                            enemyUnits[targetUnit].reset(7);
                            enemiesAlive--;
                        } else if (enemyUnits[targetUnit].action != 5) {
                            enemyUnits[targetUnit].reset(5);
                        }
                    }

                }

                // The hp bar is (boxWidth + 10) × hp / max hp wide. For example, boxWidth 40 with
                // hp 30 of 120 gives 50 × 30 / 120 = 12 pixels.
                int hpBarWidth = (enemyUnits[targetUnit].anim.boxWidth + 10)
                        * enemyUnits[targetUnit].stats[0]
                        / enemyUnits[targetUnit].stats[6];
                g.setColor(0xffff00);
                g.setClip(enemyPositions[targetUnit][0]
                        - (enemyUnits[targetUnit].anim.boxWidth >> 1) - 6,
                        targetTop - 8, enemyUnits[targetUnit].anim.boxWidth + 12, 8);
                g.drawRoundRect(enemyPositions[targetUnit][0]
                        - (enemyUnits[targetUnit].anim.boxWidth >> 1) - 6,
                        targetTop - 8, enemyUnits[targetUnit].anim.boxWidth + 11, 7, 3, 3);
                g.setColor(0xff0000);
                g.fillRoundRect(enemyPositions[targetUnit][0]
                        - (enemyUnits[targetUnit].anim.boxWidth >> 1) - 5, targetTop - 7, hpBarWidth, 6, 2, 2);

                // The last enemy's defeat sets battleWon and battleEnded; the next phase 0 tick
                // then calls settleBattle. Returning at once leaves any further all-target sweep
                // undrawn.
                if (enemiesAlive <= 0) {
                    battleWon = true;
                    battleEnded = true;
                    return;
                }

                // A single-target popup ends after its one pass.
                if (!targetsAll) {
                    return;
                }

            }
        }
    }

    /**
     * Party counterpart of drawEnemyPopups for phase 9. Both heal and damage use damageValue, and
     * hp changes go into GameCanvas.unitStats by the target's unit id.
     */
    void drawPartyPopups(Graphics g) {
        // GameCanvas.titleWidth is used here as the text color for damage.
        int textColor = GameCanvas.titleWidth;
        String s = "";
        if (healMode) {
            s = "+" + damageValue;
            textColor = GameCanvas.colorLime;
        }
        if (damageMode) {
            s = "-" + damageValue;
        }
        // Uses the same quarter-and-remainder split as drawEnemyPopups. For example, 10 gives
        // slices of 2 and a remainder of 2.
        int slice = damageValue / 4;

        int halfTextWidth = GameCanvas.font.stringWidth(s) >> 1;

        for (int k1 = 0; k1 < partyUnits.length; k1++) {
            if (!partyUnits[k1].defeated) {
                if (targetsAll) {
                    targetUnit = k1;
                }

                GameCanvas.drawOutlinedText(g,
                        s,
                        partyPositions[targetUnit][0] - halfTextWidth,
                        partyPositions[targetUnit][1]
                                - partyUnits[targetUnit].anim.frames[0].bounds.height
                                - phaseTimer,
                        -1,
                        textColor,
                        GameCanvas.font);

                if (damageMode) {
                    if (phaseTimer < 5) {
                        // Party hp lives in GameCanvas.unitStats, not in the StageScreen, so losses
                        // persist after the battle. The final slice also raises stat 5 by 3, 6 or
                        // 15 depending on menuState, capped at 100.
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] -= slice;
                    } else {
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] -= damageValue - slice * 4;
                        if (GameCanvas.menuState == 0) {
                            GameCanvas.unitStats[partyUnits[targetUnit].id][5] += 3;
                        } else if (GameCanvas.menuState == 1) {
                            GameCanvas.unitStats[partyUnits[targetUnit].id][5] += 6;
                        } else if (GameCanvas.menuState == 2) {
                            GameCanvas.unitStats[partyUnits[targetUnit].id][5] += 15;
                        }
                        if (GameCanvas.unitStats[partyUnits[targetUnit].id][5] > 100) {
                            GameCanvas.unitStats[partyUnits[targetUnit].id][5] = 100;
                        }

                    }

                    if (!partyUnits[targetUnit].defeated) {
                        // A party member at or below zero hp is clamped to 0 and flagged.
                        // partyAlive counts the survivors; when it reaches 0, battleEnded is raised
                        // without setting battleWon.
                        if (GameCanvas.unitStats[partyUnits[targetUnit].id][0] <= 0) {
                            GameCanvas.unitStats[partyUnits[targetUnit].id][0] = 0;
                            partyUnits[targetUnit].defeated = true;
                            partyUnits[targetUnit].reset(7);
                            partyAlive--;
                        } else if (partyUnits[targetUnit].action != 5) {
                            partyUnits[targetUnit].reset(5);
                        }
                    }

                }

                // Healing is clamped to the maximum hp in column 6.
                if (healMode) {
                    if (phaseTimer < 5) {
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] += slice;
                    } else {
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] += damageValue - slice * 4;
                    }
                    if (GameCanvas.unitStats[partyUnits[targetUnit].id][0] > GameCanvas.unitStats[partyUnits[targetUnit].id][6]) {
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] = GameCanvas.unitStats[partyUnits[targetUnit].id][6];
                    }
                }

                // Returning here stops an all-target sweep at the last member to fall.
                if (partyAlive <= 0) {
                    partyAlive = 0;
                    battleEnded = true;
                    return;
                }

                // A single-target popup handles only the chosen targetUnit.
                if (!targetsAll) {
                    return;
                }

            }
        }

    }

    /**
     * Sets the effect's value and then rebuilds its sprites for action. Callers must set phase,
     * activeUnit, targetUnit and the action flags first, because the target side and sprite rows
     * depend on them. phaseDuration, which ends the effect phase, comes from the animation's frame
     * count, except for action 4.
     */
    void prepareAction(int action) {
        // A damage effect uses the enemy formula when an enemy is acting (phase 13) and the party
        // formula otherwise. A heal effect is skill power scaled by 100 to 104 percent; for
        // example, power 200 with a roll of 3 gives 206.
        if (damageMode) {
            computeDamage(phase == 13 ? 1 : 0);
        } else if (healMode) {
            damageValue = getSkillPower(action,
                    partyUnits[activeUnit].id)
                    * (100 + DrawUtil.random(0, 5))
                    / 100;
        }
        // Removes every skill's cached image list and animation and then empties the whole cache,
        // so no earlier effect's files stay in GameCanvas.cache.
        for (int j = 0; j < SkillEffect.skillAnimNames.length; j++) {
            GameCanvas.cache.remove("/action/" + SkillEffect.skillImageLists[j] + ".p");
            GameCanvas.cache.remove("/action/" + SkillEffect.skillAnimNames[j] + ".a");

        }

        GameCanvas.cache.clear();

        // The previous effect is released before the new one is built. Because mainEffect is
        // nulled here, each null check below always creates a new SkillEffect.
        if (mainEffect != null) {
            mainEffect.release();
            mainEffect = null;
        }

        if (effectSprites != null) {
            for (int k = 0; k < effectSprites.length; k++) {
                effectSprites[k].release();
            }

            effectSprites = null;
        }

        // An all-target skill positions its effect on index 0.
        if (targetsAll) {
            targetUnit = 0;
        }

        StageScreen target = null;
        int targetX = 0;
        int targetY = 0;

        // When an enemy acts (phase 13), its own side is the enemy row; when a party member acts,
        // its own side is the party row. A skill aimed at the other side uses the other row.
        if (phase == 13) {
            if (targetsOwnSide) {
                target = enemyUnits[targetUnit];
                if (target == null) {
                    System.out.println("defendIndex=" + targetUnit);
                }
                targetX = enemyPositions[targetUnit][0];
                targetY = enemyPositions[targetUnit][1];
            } else {
                target = partyUnits[targetUnit];
                targetX = partyPositions[targetUnit][0];
                targetY = partyPositions[targetUnit][1];
            }
        } else if (targetsOwnSide) {
            target = partyUnits[targetUnit];
            targetX = partyPositions[targetUnit][0];
            targetY = partyPositions[targetUnit][1];
        } else {
            target = enemyUnits[targetUnit];
            targetX = enemyPositions[targetUnit][0];
            targetY = enemyPositions[targetUnit][1];
        }

        // Actions 0, 1, 2, 5, 6, 10, 11 and 15 use one mainEffect at the target. Actions 3, 7, 8,
        // 9, 12, 13 and 14 create three sprites, one per row slot, even when fewer units exist.
        // drawActionEffect paints only the sprites over living units.
        switch (action) {
            case 5:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(5, 0);
                }

                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.x = targetX;
                mainEffect.y = targetY;
                break;

            case 2:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(2, 0);
                }

                // Action 2 starts 25 pixels to the right of the target. updatePhaseTimer moves it
                // onto the enemy after frame 8.
                mainEffect.x = targetX + 25;
                mainEffect.y = targetY;
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                break;

            case 6:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(6, 0);
                }

                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.frameOffset = 0;
                mainEffect.x = targetX;
                mainEffect.y = targetY;
                break;

            // Action 4 plays a central effect at screen center (120, 160) and then three sprites
            // on the enemy rows. Its duration is fixed at 55 because the sprites loop.
            case 4:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(4, 0);
                }
                mainEffect.x = 120;
                mainEffect.y = 160;
                // The sprites are created on enemy rows regardless of who acts.
                effectSprites = new SkillEffect[3];
                for (int i2 = 0; i2 < 3; i2++) {
                    effectSprites[i2] = new SkillEffect(4, 1);
                    effectSprites[i2].x = enemyPositions[i2][0];
                    effectSprites[i2].y = enemyPositions[i2][1];
                }

                phaseDuration = 55;
                break;

            // For actions 8, 12, 13 and 3, a party skill (phase 7) puts sprites on enemy rows;
            // otherwise they go on party rows. Action 7 instead tests phase 13, so an enemy's
            // action 7 lands on enemy rows.
            case 8:
                effectSprites = new SkillEffect[3];
                for (int j2 = 0; j2 < 3; j2++) {
                    effectSprites[j2] = new SkillEffect(8, 0);
                    effectSprites[j2].frameOffset = 0;
                    if (phase == 7) {
                        effectSprites[j2].x = enemyPositions[j2][0];
                        effectSprites[j2].y = enemyPositions[j2][1];
                    } else {
                        effectSprites[j2].x = partyPositions[j2][0];
                        effectSprites[j2].y = partyPositions[j2][1];
                    }
                }

                phaseDuration = effectSprites[0].anim.shapes[0].frameCount - 1;
                break;

            case 9:
                effectSprites = new SkillEffect[3];
                int k1 = 0;
                for (; k1 < 3; k1++) {
                    effectSprites[k1] = new SkillEffect(9, 0);
                    effectSprites[k1].frameOffset = 0;
                    effectSprites[k1].x = enemyPositions[k1][0];
                    // Action 9 lifts each sprite by half of the chosen target's first-frame
                    // height, so target must be set even though sprites go to every enemy row.
                    effectSprites[k1].y = enemyPositions[k1][1]
                            - target.anim.frames[0].bounds.height / 2;
                }

                phaseDuration = effectSprites[0].anim.shapes[0].frameCount - 1;
                break;

            case 7:
                effectSprites = new SkillEffect[3];
                int l1 = 0;
                for (; l1 < 3; l1++) {
                    effectSprites[l1] = new SkillEffect(7, 0);
                    effectSprites[l1].frameOffset = 0;
                    if (phase == 13) {
                        effectSprites[l1].x = enemyPositions[l1][0];
                        effectSprites[l1].y = enemyPositions[l1][1];
                    } else {
                        effectSprites[l1].x = partyPositions[l1][0];
                        effectSprites[l1].y = partyPositions[l1][1];
                    }
                }

                phaseDuration = effectSprites[0].anim.shapes[0].frameCount - 1;
                break;

            case 12:
                effectSprites = new SkillEffect[3];
                int i3 = 0;
                for (; i3 < 3; i3++) {
                    effectSprites[i3] = new SkillEffect(12, 0);
                    effectSprites[i3].frameOffset = 0;
                    if (phase == 7) {
                        effectSprites[i3].x = enemyPositions[i3][0];
                        effectSprites[i3].y = enemyPositions[i3][1];
                    } else {
                        effectSprites[i3].x = partyPositions[i3][0];
                        effectSprites[i3].y = partyPositions[i3][1];
                    }
                }

                phaseDuration = effectSprites[0].anim.shapes[0].frameCount - 1;
                break;

            case 0:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(0, 0);
                }
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.x = targetX;
                mainEffect.y = targetY;
                break;

            case 1:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(1, 0);
                }
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.frameOffset = 0;
                mainEffect.x = targetX + 2;
                mainEffect.y = targetY;
                break;

            case 13:
                effectSprites = new SkillEffect[3];
                int j3 = 0;

                for (; j3 < 3; j3++) {
                    effectSprites[j3] = new SkillEffect(13, 0);
                    effectSprites[j3].frameOffset = 0;
                    if (phase == 7) {
                        effectSprites[j3].x = enemyPositions[j3][0];
                        effectSprites[j3].y = enemyPositions[j3][1];
                    } else {
                        effectSprites[j3].x = partyPositions[j3][0];
                        effectSprites[j3].y = partyPositions[j3][1];
                    }
                }

                phaseDuration = effectSprites[0].anim.shapes[0].frameCount - 1;
                break;

            case 3:
                effectSprites = new SkillEffect[3];
                int k3 = 0;

                for (; k3 < 3; k3++) {
                    effectSprites[k3] = new SkillEffect(3, 0);
                    effectSprites[k3].frameOffset = 0;
                    if (phase == 7) {
                        effectSprites[k3].x = enemyPositions[k3][0];
                        effectSprites[k3].y = enemyPositions[k3][1];
                    } else {
                        effectSprites[k3].x = partyPositions[k3][0];
                        effectSprites[k3].y = partyPositions[k3][1];
                    }
                }

                phaseDuration = effectSprites[0].anim.shapes[0].frameCount - 1;
                break;

            case 10:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(10, 0);
                }
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.frameOffset = 0;
                mainEffect.x = targetX;
                mainEffect.y = targetY;
                break;

            case 11:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(11, 0);
                }
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.frameOffset = 0;
                mainEffect.x = targetX;
                mainEffect.y = targetY;
                break;

            case 15:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(15, 0);
                }

                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.frameOffset = 0;
                mainEffect.x = targetX;
                mainEffect.y = targetY;
                break;

            case 14:
                effectSprites = new SkillEffect[3];
                int l3 = 0;

                for (; l3 < 3; l3++) {
                    effectSprites[l3] = new SkillEffect(14, 0);
                    effectSprites[l3].frameOffset = 0;
                    effectSprites[l3].x = partyPositions[l3][0];
                    effectSprites[l3].y = partyPositions[l3][1];
                }

                phaseDuration = effectSprites[0].anim.shapes[0].frameCount - 1;
                break;
        }
    }

    /**
     * Advances the effect one frame per tick until phaseDuration and copies the frame into
     * phaseTimer. updateBattle then adds 1. For example, with duration 5 the frame stops at 5, the
     * tick's increment makes phaseTimer 6, and the next tick calls finishPhase.
     */
    private void updatePhaseTimer() {
        // For three-sprite actions all sprites advance together, and phaseTimer takes the frame of
        // the last one advanced.
        switch (currentAction) {
            case 5:
                if (mainEffect.frame < phaseDuration) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                }
                break;
            case 2:
                if (mainEffect.frame < phaseDuration) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                    // After frame 8, action 2 jumps to the enemy target at half its sprite's
                    // height.
                    if (phaseTimer > 8) {
                        mainEffect.x = enemyPositions[targetUnit][0];
                        mainEffect.y = enemyPositions[targetUnit][1]
                                - enemyUnits[targetUnit].anim.frames[0].bounds.height / 2;
                    }
                }
                break;

            case 8:
                for (int i = 0; i < 3; i++) {
                    if (effectSprites[i].frame < phaseDuration) {
                        effectSprites[i].frame++;
                        phaseTimer = effectSprites[i].frame;
                    }
                }
                break;

            case 6:
                if (mainEffect.frame < phaseDuration) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                }
                break;

            case 0:
                if (mainEffect.frame < phaseDuration) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                }
                break;

            case 1:
                if (mainEffect.frame < phaseDuration) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                }
                break;

            case 12:
                for (int j = 0; j < 3; j++) {
                    if (effectSprites[j].frame < phaseDuration) {
                        effectSprites[j].frame++;
                        phaseTimer = effectSprites[j].frame;
                    }
                }
                break;

            case 13:
                for (int k = 0; k < 3; k++) {
                    if (effectSprites[k].frame < phaseDuration) {
                        effectSprites[k].frame++;
                        phaseTimer = effectSprites[k].frame;
                    }
                }
                break;

            case 14:
                for (int l = 0; l < 3; l++) {
                    if (effectSprites[l].frame < phaseDuration) {
                        effectSprites[l].frame++;
                        phaseTimer = effectSprites[l].frame;
                    }
                }
                break;

            case 3:
                for (int i1 = 0; i1 < 3; i1++) {
                    if (effectSprites[i1].frame < phaseDuration) {
                        effectSprites[i1].frame++;
                        phaseTimer = effectSprites[i1].frame;
                        // After frame 3, action 3 raises each sprite 20 pixels above its row: the
                        // enemy row for a party skill, the party row otherwise.
                        if (phaseTimer > 3) {
                            if (phase == 7) {
                                effectSprites[i1].y = enemyPositions[i1][1] - 20;
                            } else {
                                effectSprites[i1].y = partyPositions[i1][1] - 20;
                            }
                        }
                    }
                }

                break;

            case 15:
                if (mainEffect.frame < phaseDuration) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                }
                break;

            // The central effect runs to frame 47. Once the tick-end increment carries phaseTimer
            // past 47, the enemy-row sprites loop frames 0 to 7 until phaseTimer passes 55.
            case 4:
                if (mainEffect.frame < 47) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                }
                // This test can pass only because updateBattle keeps raising phaseTimer after the
                // main frame stops at 47.
                if (phaseTimer > 47) {
                    for (int j1 = 0; j1 < 3; j1++) {
                        if (effectSprites[j1].frame < phaseDuration) {
                            effectSprites[j1].frame++;
                            if (effectSprites[j1].frame > 7) {
                                effectSprites[j1].frame = 0;
                            }
                        }
                    }

                }
                break;

            case 7:
                for (int k1 = 0; k1 < 3; k1++) {
                    if (effectSprites[k1].frame < phaseDuration) {
                        effectSprites[k1].frame++;
                        phaseTimer = effectSprites[k1].frame;
                    }
                }

                break;

            case 9:
                for (int l1 = 0; l1 < 3; l1++) {
                    if (effectSprites[l1].frame < phaseDuration) {
                        effectSprites[l1].frame++;
                        phaseTimer = effectSprites[l1].frame;
                    }
                }
                break;

            case 11:
                if (mainEffect.frame < phaseDuration) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                }
                break;

            case 10:
                if (mainEffect.frame < phaseDuration) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                }

                break;
        }
    }

    /**
     * Ends a skill effect phase and chooses the next phase. Nothing happens while
     * GameCanvas.hash10Mismatch() is true. Actions that flash the screen (5, 6, 15, 4 and 8) clear
     * their flash here so the background comes back.
     */
    void finishPhase(int effectPhase) {
        if (GameCanvas.hash10Mismatch()) {
            return;
        }

        // Resetting phaseTimer before setPhase keeps the flash logic from reading a stale frame.
        phaseTimer = 0;
        switch (currentAction) {
            case 5:
                clearScreenFlash();
                break;

            case 6:
                clearScreenFlash();
                break;

            case 15:
                clearScreenFlash();
                break;

            case 4:
                clearScreenFlash();
                break;

            case 8:
                clearScreenFlash();
                break;
        }
        // After a party skill (7), a heal goes to party popups (9) and damage goes to enemy popups
        // (8). Any other kind ends the member's turn at once by zeroing its gauge and returning to
        // phase 0.
        switch (effectPhase) {
            case 7:
                if (healMode) {
                    setPhase(9);
                } else if (damageMode) {
                    setPhase(8);
                } else {
                    partyGauges[activeUnit] = 0;
                    setPhase(0);
                }
                break;

            // An enemy skill (13) is the mirror case. A heal lands on enemies (8), damage lands on
            // the party (9), and other kinds end the enemy's turn.
            case 13:
                if (healMode) {
                    setPhase(8);
                } else if (damageMode) {
                    setPhase(9);
                } else {
                    enemyGauges[activeUnit] = 0;
                    setPhase(0);
                }
                break;
        }
    }

    /**
     * Paints the effect for currentAction and sets the flash flags that the next drawBattle reads.
     * The parameter is unused; the phase field chooses the target rows.
     */
    private void drawActionEffect(Graphics g, int i) {
        switch (currentAction) {
            case 5:
                mainEffect.paint(g);
                if (phaseTimer > 2) {
                    fillScreen = true;
                    if (phaseTimer % 2 == 0) {
                        flashColorB = true;
                        flashColorA = false;
                    } else {
                        flashColorA = true;
                        flashColorB = false;
                    }
                }
                break;

            case 2:
                mainEffect.paint(g);
                break;

            // Action 8 flashes on every frame, alternating B on even frames and A on odd ones. The
            // phase-7 branch paints over living enemies and returns, while other phases paint over
            // living party members.
            case 8:

                fillScreen = true;
                if (phaseTimer % 2 == 0) {
                    flashColorB = true;
                    flashColorA = false;
                } else {
                    flashColorA = true;
                    flashColorB = false;
                }

                if (phase == 7) {
                    for (int i1 = 0; i1 < enemyCount; i1++) {
                        if (!enemyUnits[i1].defeated) {
                            effectSprites[i1].paint(g);
                        }
                    }

                    return;
                }

                for (int l = 0; l < partyUnits.length; l++) {
                    if (!partyUnits[l].defeated) {
                        effectSprites[l].paint(g);
                    }
                }

                break;

            case 6:
                mainEffect.paint(g);
                if (phaseTimer > 2) {
                    fillScreen = true;
                    if (phaseTimer % 2 == 0) {
                        flashColorB = true;
                        flashColorA = false;
                    } else {
                        flashColorA = true;
                        flashColorB = false;
                    }
                }
                break;

            case 0:
                mainEffect.paint(g);
                break;

            case 1:
                mainEffect.paint(g);
                break;

            case 12:
                if (phase == 7) {
                    for (int j1 = 0; j1 < enemyCount; j1++) {
                        if (!enemyUnits[j1].defeated) {
                            effectSprites[j1].paint(g);
                        }
                    }

                    return;
                }

                for (int i2 = 0; i2 < partyUnits.length; i2++) {
                    if (!partyUnits[i2].defeated) {
                        effectSprites[i2].paint(g);
                    }
                }

                break;

            case 13:
                if (phase == 7) {
                    for (int k1 = 0; k1 < enemyCount; k1++) {
                        if (!enemyUnits[k1].defeated) {
                            effectSprites[k1].paint(g);
                        }
                    }

                    return;
                }

                for (int j2 = 0; j2 < partyUnits.length; j2++) {
                    if (!partyUnits[j2].defeated) {
                        effectSprites[j2].paint(g);
                    }
                }

                break;

            case 9:
                for (int l1 = 0; l1 < enemyCount; l1++) {
                    if (!enemyUnits[l1].defeated) {
                        effectSprites[l1].paint(g);
                    }
                }

                break;

            case 3:
                if (phase == 7) {
                    for (int i2 = 0; i2 < enemyCount; i2++) {
                        if (!enemyUnits[i2].defeated) {
                            effectSprites[i2].paint(g);
                        }
                    }

                    return;
                }

                for (int k2 = 0; k2 < partyUnits.length; k2++) {
                    if (!partyUnits[k2].defeated) {
                        effectSprites[k2].paint(g);
                    }
                }

                break;

            // Action 4 flashes while the central effect runs (phaseTimer below 48) and then paints
            // the looping sprites over living enemies.
            case 4:
                if (phaseTimer < 48) {
                    fillScreen = true;
                    if (phaseTimer % 2 == 0) {
                        flashColorB = true;
                        flashColorA = false;
                    } else {
                        flashColorA = true;
                        flashColorB = false;
                    }
                }
                mainEffect.paint(g);

                if (phaseTimer > 47) {
                    for (int l2 = 0; l2 < enemyCount; l2++) {
                        if (!enemyUnits[l2].defeated) {
                            effectSprites[l2].paint(g);
                        }
                    }

                }
                break;

            case 10:
                mainEffect.paint(g);
                break;

            case 11:
                mainEffect.paint(g);
                break;

            case 14:
                for (int i3 = 0; i3 < partyUnits.length; i3++) {
                    if (!partyUnits[i3].defeated) {
                        effectSprites[i3].paint(g);
                    }
                }

                break;

            case 7:
                if (phase == 13) {
                    for (int j3 = 0; j3 < enemyCount; j3++) {
                        if (!enemyUnits[j3].defeated) {
                            effectSprites[j3].paint(g);
                        }
                    }

                    return;
                }

                for (int k3 = 0; k3 < partyUnits.length; k3++) {
                    if (!partyUnits[k3].defeated) {
                        effectSprites[k3].paint(g);
                    }
                }

                break;

            // Action 15 runs a four-frame cycle. Remainder 0 shows the plain background, and
            // remainders 1, 2 and 3 fill with colors B, C and A. Only one flag is set at a time.
            case 15:
                mainEffect.paint(g);

                if (phaseTimer % 4 == 0) {
                    fillScreen = false;
                } else {
                    fillScreen = true;
                }

                if (phaseTimer % 4 == 1) {
                    flashColorB = true;
                } else {
                    flashColorB = false;
                }

                if (phaseTimer % 4 == 2) {
                    flashColorC = true;
                } else {
                    flashColorC = false;
                }

                if (phaseTimer % 4 == 3) {
                    flashColorA = true;
                } else {
                    flashColorA = false;
                }
                break;
        }
    }

    /**
     * Draws a horizontal bar from scheduleImage: a left cap, repeated 8-pixel middle tiles, and a
     * mirrored right cap. Nothing is drawn while GameCanvas.hash15Mismatch() is true.
     */
    void drawScheduleBar(Graphics g, int x, int y, int width) {
        if (GameCanvas.hash15Mismatch()) {
            return;
        }

        int tileWidth = 8;
        // The image's last 8 columns are the middle tile and the rest is the cap. For example, an
        // image 26 pixels wide gives a cap of 18.
        int capWidth = scheduleImage.getWidth() - tileWidth;
        int barHeight = scheduleImage.getHeight();
        // The tile count is rounded up. For width 146 with cap 18 the middle is 110, and 110 / 8 =
        // 13 with 6 left over, so 14 tiles are drawn. The right cap, drawn last, covers the
        // 2-pixel overrun.
        int tileCount = (width - (capWidth << 1)) / tileWidth;
        if (tileCount * tileWidth < width - (capWidth << 1)) {
            tileCount++;
        }
        DrawUtil.drawRegion(g, scheduleImage, 0, 0, capWidth, barHeight, Sprite.TRANS_NONE, x, y);
        if (width >= capWidth << 1) {
            for (int l1 = 0; l1 < tileCount; l1++) {
                DrawUtil.drawRegion(g, scheduleImage, capWidth, 0, tileWidth, barHeight, Sprite.TRANS_NONE, (x + l1 * tileWidth) + capWidth, y);
            }

        }
        DrawUtil.drawRegion(g, scheduleImage, 0, 0, capWidth, barHeight, Sprite.TRANS_MIRROR, (x + width) - capWidth, y);
    }

    /**
     * Places one marker per living unit along the 146-pixel schedule bar. Party markers sit above
     * it and enemy markers below.
     */
    void drawTurnGauges(Graphics g) {
        // fightSignImage holds four marker columns. A party member uses the column equal to its
        // unit id, and every enemy uses column 3.
        int markerWidth = fightSignImage.getWidth() >> 2;
        int markerHeight = fightSignImage.getHeight();

        int barWidth = 146;
        int barY = 15;
        int barX = 5;
        drawScheduleBar(g, barX, barY, barWidth);

        // Marker x moves 100 pixels over a full gauge: barX + 18 - half the marker width + 100 ×
        // gauge / fullGauge. For example, gauge 150 of 300 is 50 pixels along.
        for (int k1 = 0; k1 < partyUnits.length; k1++) {
            if (!partyUnits[k1].defeated) {
                DrawUtil.drawRegion(g,
                        fightSignImage,
                        partyUnits[k1].id * markerWidth,
                        0,
                        markerWidth,
                        markerHeight,
                        Sprite.TRANS_NONE,
                        ((barX + 18) - (markerWidth >> 1))
                        + 100 * partyGauges[k1] / fullGauge,
                        (barY + 2) - markerHeight);
            }
        }

        // Enemy markers share the scale of the party markers but are placed 4 pixels below the bar
        // line.
        for (int l1 = 0; l1 < enemyCount; l1++) {
            if (!enemyUnits[l1].defeated) {
                DrawUtil.drawRegion(g,
                        fightSignImage,
                        markerWidth * 3,
                        0,
                        markerWidth,
                        markerHeight,
                        Sprite.TRANS_NONE,
                        (barX + 18) - (markerWidth >> 1)
                        + 100 * enemyGauges[l1] / fullGauge,
                        (barY + 2) + 4);
            }
        }

    }

    /**
     * Sets damageValue for the current attack. An argument of 1 is an enemy hitting a party
     * member, and 0 is a party member hitting an enemy. Ranges below read DrawUtil.random's upper
     * bound as exclusive. Nothing changes while GameCanvas.hash10Mismatch() is true.
     */
    void computeDamage(int enemySide) {
        if (GameCanvas.hash10Mismatch()) {
            return;
        }
        // The target's defence stat is scaled to 95 to 100 percent.
        if (enemySide == 1) {
            // Defence is read from unitStats by the target's unit id.
            int defence = GameCanvas.unitStats[partyUnits[targetUnit].id][3]
                    * (95 + DrawUtil.random(0, 6))
                    / 100;
            // Adds a quarter when activeUnit and targetUnit hold the same index.
            if (activeUnit == targetUnit) {
                defence += defence / 4;
            }
            // An enemy skill ignores defence: a heal uses healAmount, and damage is
            // getEnemySkillPower scaled to 100 to 104 percent.
            if (phase == 13) {
                if (healMode) {
                    damageValue = healAmount;
                } else if (damageMode) {
                    damageValue = getEnemySkillPower() * (100 + DrawUtil.random(0, 5)) / 100;
                }
            } else {
                // A plain enemy attack is attack column 2 scaled to 100 to 109 percent, minus
                // defence. For example, attack 50 with a roll of 5 gives 52; defence 30 with a
                // roll of 97 gives 29; damage is 23.
                damageValue = enemyUnits[activeUnit].stats[2]
                        * (100 + DrawUtil.random(0, 10))
                        / 100
                        - defence;
            }
            // Any result of zero or below becomes a random 10 to 19, so a hit always does some
            // damage.
            if (damageValue <= 0) {
                damageValue = DrawUtil.random(0, 10) + 10;
            }
        } else if (phase == 7) {
            damageValue = getSkillPower(currentAction, partyUnits[activeUnit].id)
                    * (100 + DrawUtil.random(0, 5))
                    / 100;
        } else {
            // The critical roll happens before the damage is worked out, so criticalHit always
            // applies to this attack.
            rollCritical();
            damageValue = GameCanvas.unitStats[partyUnits[activeUnit].id][2]
                    * (100 + DrawUtil.random(0, 10))
                    / 100
                    - enemyUnits[targetUnit].stats[3]
                    * (95 + DrawUtil.random(0, 6))
                    / 100;
            if (damageValue <= 0) {
                damageValue = DrawUtil.random(0, 10) + 10;
            }
            // A critical hit adds four fifths after the floor. For example, 40 becomes 40 + 32 =
            // 72.
            if (criticalHit) {
                damageValue += damageValue * 4 / 5;
            }
        }
    }

    /**
     * Reads currentAction's type (skillData column 1) and target mode (column 2) into the action
     * flags. Nothing changes while GameCanvas.hash10Mismatch() is true.
     */
    void setActionFlags() {
        if (GameCanvas.hash10Mismatch()) {
            return;
        }
        targetsOwnSide = false;
        healMode = false;
        damageMode = false;
        actionType = (byte) getSkillValue(currentAction, 1);
        // Type 0 sets no flag and type 1 is damage, both aimed at the other side. Type 2 heals the
        // acting side. Type 3 or above targets the acting side with neither flag set, so
        // finishPhase ends the turn without popups.
        if (actionType < 2) {
            if (actionType == 1) {
                damageMode = true;
            }
        } else {
            targetsOwnSide = true;
            if (actionType == 2) {
                healMode = true;
            }
        }

        // Target mode 2 means the skill hits every living unit of its side.
        targetsAll = getSkillValue(currentAction, 2) == 2;
    }

    /**
     * Returns enemy skill damage according to the id in enemy slot 0, which is the boss in a boss
     * battle, rather than the id of the enemy acting. The listed ids give 400, 29 and 43 give 500,
     * and all others give 100.
     */
    int getEnemySkillPower() {
        int i = 0;

        switch (enemyUnits[0].id) {
            case 20:
            case 22:
            case 24:
            case 26:
            case 33:
            case 36:
            case 39:
            case 40:
                i = 400;
                break;

            case 29:
            case 43:
                i = 500;
                break;

            default:
                i = 100;
                break;
        }
        return i;
    }

    /**
     * skillData is filled outside this class and must be set before any skill lookup. By their use
     * here, columns are 1 type, 2 target mode, 3 base cost, 4 base power, 5 growth percent and 6
     * per-level addition.
     */
    static int getSkillValue(int skill, int column) {
        return skillData[skill][column];
    }

    /**
     * Returns the mp cost of skill for the unit's level (unitStats column 8). It returns 0 while
     * GameCanvas.hash10Mismatch() is true.
     */
    int getSkillCost(int skill, int unitId) {
        int cost = 0;
        if (GameCanvas.hash10Mismatch()) {
            return 0;
        }
        // A skill with no growth costs its base cost. Otherwise the cost adds half of column 6 ×
        // level. For example, base 10, column 6 of 4 and level 5 give 10 + 20 / 2 = 20.
        if (getSkillValue(skill, 5) == 0) {
            cost = getSkillValue(skill, 3);
        } else {
            cost = getSkillValue(skill, 3)
                    + (getSkillValue(skill, 6) * GameCanvas.unitStats[unitId][8] >> 1);
        }
        return cost;
    }

    /**
     * Returns skill power for the unit's level. Without growth, or below level 2, it is the base
     * power in column 4.
     */
    int getSkillPower(int skill, int unitId) {
        int level = GameCanvas.unitStats[unitId][8];
        // Growth compounds column 5 percent over level - 2 steps, dividing as integers at each
        // step, then adds column 6 × (level - 1). For example, base 100, growth 10, addition 5 at
        // level 4 give 100, 110, 121 and then 121 + 15 = 136. A long holds the product during each
        // step.
        if (getSkillValue(skill, 5) != 0 && level >= 2) {
            long power = getSkillValue(skill, 4);
            if (level > 2) {
                for (int j1 = 0; j1 < level - 2; j1++) {
                    power = power * (100 + getSkillValue(skill, 5)) / 100L;

                }

            }
            return (int) (power + getSkillValue(skill, 6) * (level - 1));
        }
        return getSkillValue(skill, 4);
    }

    /**
     * Drops both battle menus and runs DrawUtil.collectGarbage. updateResultMenu calls this on
     * every result tick.
     */
    void releaseResources() {

        skillMenu = null;
        actionMenu = null;
        DrawUtil.collectGarbage();
    }

    /**
     * Sets targetUnit to the lowest-index unit on the chosen side that is not defeated. It needs
     * at least one such unit in range to leave the loop.
     */
    void selectFirstTarget(boolean enemySide) {
        boolean searching = true;
        int i = 0;
        StageScreen units[] = null;

        if (enemySide) {
            units = enemyUnits;
        } else {
            units = partyUnits;
        }

        // Defeated entries are skipped. For enemies the index wraps after enemyCount - 1, and for
        // the party after the last member.
        while (searching) {
            if (!units[i].defeated) {
                targetUnit = i;

                searching = false;
            } else {
                if (++i > (enemySide ? enemyCount - 1 : partyUnits.length - 1)) {
                    i = 0;
                }
            }
        }
    }

    /**
     * Sends key input to the current phase. Phases not listed here ignore keys.
     */
    void handleInput() {
        // In any phase the right soft key turns auto-attack off, which also stops the blinking
        // hint.
        if (autoAttackOn && GameCanvas.isRightSoftKeyHeld()) {
            autoAttackOn = false;
        }

        switch (phase) {
            case 1:
                if (actionMenu != null && actionMenu.isOpen) {
                    actionMenu.update();
                }
                break;

            case 2:
                if (!targetsOwnSide) {
                    moveCursor(enemyUnits);
                    break;
                }
                moveCursor(partyUnits);
                break;

            case 6:
                handleSkillMenu();
                break;

            case 14:
                handleResultScreen();
                break;

            // Each call drops phaseTimer to the next threshold that updateResultMenu acts on.
            // Above 40 it becomes 40, from 21 to 40 it becomes 20, and from 1 to 20 it becomes 0.
            // For example, 37 becomes 20, which shows the level-up page on the next update.
            case 15:
                if (phaseTimer > 40) {
                    phaseTimer = 40;
                } else if (phaseTimer > 20) {
                    phaseTimer = 20;
                } else if (phaseTimer > 0) {
                    phaseTimer = 0;
                }
                break;
        }
    }

    /**
     * A critical hit happens when a roll of 0 to 99 is at or below unitStats column 4, which is
     * also the unit's gauge speed. For example, a value of 12 succeeds on 13 of 100 rolls.
     */
    void rollCritical() {
        criticalHit = false;
        if (DrawUtil.random(0, 100) <= GameCanvas.unitStats[partyUnits[activeUnit].id][4]) {
            criticalHit = true;
        }
    }

    /**
     * Takes an auto-attack turn. It sets up the same single-enemy plain attack as the attack
     * command but skips the menus.
     */
    void startAutoAttack() {
        // pick a random enemy that is still alive
        for (targetUnit = DrawUtil.random(0, enemyCount); enemyUnits[targetUnit].defeated; targetUnit = DrawUtil.random(0, enemyCount)) {
        }
        // Flags for a single plain attack on the enemy side. computeDamage then fills damageValue
        // before the strike begins.
        damageMode = true;
        targetsOwnSide = false;
        targetsAll = false;
        computeDamage(0);
        // A unit with attacksInPlace strikes from home (phase 4, animation 3); any other unit
        // first runs to the target (phase 3, animation 1).
        if (partyUnits[activeUnit].attacksInPlace) {
            setPhase(4);
            partyUnits[activeUnit].reset(3);
        } else {
            setPhase(3);
            partyUnits[activeUnit].reset(1);
        }
    }

    /**
     * Carries out the command chosen in the phase-1 menu: 0 attack, 1 skills, 2 defend, 3 items, 4
     * flee.
     */
    void runCommand(int command) {
        switch (command) {
            // With more than one enemy alive, the player picks a target in phase 2. Setting phase
            // 2 from phase 1 makes prevPhase 1, which tells moveCursor's confirm to start a plain
            // attack.
            case 0:
                actionMenu.isOpen = false;
                actionMenu.reset();
                targetsOwnSide = false;
                damageMode = true;
                targetsAll = false;
                selectFirstTarget(true);
                if (enemiesAlive > 1) {
                    setPhase(2);
                } else {
                    actionMenu = null;
                    computeDamage(0);
                    if (partyUnits[activeUnit].attacksInPlace) {
                        setPhase(4);
                        partyUnits[activeUnit].reset(3);
                    } else {
                        setPhase(3);
                        partyUnits[activeUnit].reset(1);
                    }
                }
                break;

            // Defending adds 10 percent of defence (column 3) straight into unitStats and
            // remembers it in defenceBonus. The bonus is taken back when the member's next turn
            // comes up in updateBattle, or in settleBattle. For example, defence 45 gains 4.
            case 2:
                partyUnits[activeUnit].defending = true;
                partyUnits[activeUnit].defenceBonus = GameCanvas.unitStats[partyUnits[activeUnit].id][3] * 10 / 100;
                GameCanvas.unitStats[partyUnits[activeUnit].id][3] += partyUnits[activeUnit].defenceBonus;
                partyGauges[activeUnit] = 0;
                setPhase(0);
                break;

            case 3:
                openItemMenu();
                break;

            case 1:
                openSkillList(activeUnit);
                break;

            // The flee roll takes a value from 0 to 99.
            case 4:
                int roll = DrawUtil.random(0, 100);

                // In a boss battle, fleeing only shows a message and the member keeps the command
                // menu.
                if (!randomBattle) {
                    game.interpreter.showDialog(GameCanvas.retreatMessages[1], 1000, true, false);
                } else if (roll < 50) {
                    game.interpreter.showDialog(GameCanvas.retreatMessages[0], 1000, true, false);
                    partyGauges[activeUnit] = 0;
                    releaseResources();
                    setPhase(0);
                } else {
                    releaseResources();
                    GameCanvas.state = 18;
                    revivePartyUnits();
                    cleanupBattle();
                }
                break;
        }
    }

    /**
     * Moves the target cursor over units in phase 2 and handles confirm and cancel.
     */
    void moveCursor(StageScreen units[]) {
        // Up cycles 0, 2, 1; down cycles 0, 1, 2. Both skip indices past the unit count and
        // defeated units. On the enemy rows (y 110, 130, 90) down moves the cursor lower on screen
        // and wraps to the top. The search loops until it finds a living unit.
        if (GameCanvas.isUpHeld()) {
            boolean searching = true;

            while (searching) {
                if (targetUnit == 0) {
                    targetUnit = 2;
                } else if (targetUnit == 2) {
                    targetUnit = 1;
                } else if (targetUnit == 1) {
                    targetUnit = 0;
                }
                if (units == enemyUnits) {
                    if (targetUnit > enemyCount - 1) {
                        targetUnit = 1;
                    }
                } else if (targetUnit > units.length - 1) {
                    targetUnit = 1;
                }
                if (!units[targetUnit].defeated) {

                    searching = false;
                }
            }
        }

        // An index past the count wraps to 0. For example, with two enemies, down from 1 gives 2,
        // which then becomes 0.
        if (GameCanvas.isDownHeld()) {
            boolean searching = true;

            while (searching) {
                if (targetUnit == 0) {
                    targetUnit = 1;
                } else if (targetUnit == 1) {
                    targetUnit = 2;
                } else if (targetUnit == 2) {
                    targetUnit = 0;
                }
                if (units == enemyUnits) {
                    if (targetUnit > enemyCount - 1) {
                        targetUnit = 0;
                    }
                } else if (targetUnit > units.length - 1) {
                    targetUnit = 0;
                }
                if (!units[targetUnit].defeated) {

                    searching = false;
                }
            }
        }

        // Cancel returns to whichever menu led to target selection, or to GameCanvas state 35 when
        // returnState is 35.
        if (GameCanvas.isRightSoftKeyHeld()) {
            if (prevPhase == 6) {

                skillMenu.isOpen = true;
                skillMenu.reset();
                setPhase(6);
            } else if (prevPhase == 1) {
                actionMenu.reset();
                actionMenu.isOpen = true;
                setPhase(1);

            } else if (GameCanvas.returnState == 35) {
                GameCanvas.state = 35;
            }
        }

        // Confirm from the command menu starts a plain attack, from the skill menu starts the
        // skill effect, and from the item screen uses the item on the chosen member, which ends
        // the turn.
        if (GameCanvas.isConfirmHeld()) {
            if (prevPhase == 1) {
                actionMenu = null;
                computeDamage(0);
                if (partyUnits[activeUnit].attacksInPlace) {
                    setPhase(4);
                    partyUnits[activeUnit].reset(3);
                } else {
                    setPhase(3);
                    partyUnits[activeUnit].reset(1);
                }
            } else if (prevPhase == 6) {
                setPhase(7);
                partyUnits[activeUnit].reset(4);
                finishSkill();
            } else if (GameCanvas.returnState == 35) {
                // The item path frees the bag menu and its images before returning to phase 0.
                game.useItem(partyUnits[targetUnit].id);
                partyGauges[activeUnit] = 0;
                game.bagItemMenu.content = null;
                game.bagItemMenu = null;
                game.clearImages();
                setPhase(0);
            }
        }
    }

    /**
     * Runs the skill menu in phase 6: confirm, moving the highlight, and cancel.
     */
    void handleSkillMenu() {
        int selected = 0;
        // The chosen slot's skill id comes from skillSlots for the acting unit's id.
        if (GameCanvas.isConfirmHeld()) {
            currentAction = skillSlots[partyUnits[activeUnit].id][skillMenu.getSelected()];

            // Skill 16 opens an item detail view instead of being cast.
            if (currentAction == 16) {
                game.showItemDetail(5);

            } else {
                // A skill can be cast only if the unit's current mp (column 1) covers getSkillCost
                // at its level. The cost itself is taken later, in finishSkill.
                if (GameCanvas.unitStats[partyUnits[activeUnit].id][1] >= getSkillCost(currentAction, partyUnits[activeUnit].id)) {
                    setActionFlags();

                    skillMenu.isOpen = false;
                    skillMenu.reset();
                    // An all-target skill is cast at once. A single-target skill asks for a target
                    // only when there is a choice; otherwise selectFirstTarget's pick is used
                    // right away.
                    if (targetsAll) {
                        setPhase(7);
                        partyUnits[activeUnit].reset(4);
                        finishSkill();
                    } else if (!targetsOwnSide) {
                        selectFirstTarget(true);
                        if (enemiesAlive > 1) {
                            setPhase(2);
                        } else {
                            setPhase(7);
                            partyUnits[activeUnit].reset(4);
                            finishSkill();
                        }

                    } else {
                        selectFirstTarget(false);
                        if (partyUnits.length > 1) {
                            setPhase(2);
                        } else {
                            setPhase(7);
                            partyUnits[activeUnit].reset(4);
                            finishSkill();
                        }
                    }

                    return;
                }

                // Not enough mp closes the menu and shows a fixed message, and the phase stays 6.
                skillMenu.isOpen = false;
                game.interpreter.showDialog("\u771F\u6C14\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u65BD\u5C55\u8BE5\u62DB\u5F0F\uFF01", 1000, true, false);

            }
        }
        skillMenu.update();

        // When the highlighted slot changes, currentAction and the help box are updated so that
        // phase 6 drawing shows the help for that skill.
        selected = skillMenu.getSelected();
        if (lastSkillIndex != selected) {
            lastSkillIndex = selected;
            currentAction = skillSlots[partyUnits[activeUnit].id][lastSkillIndex];
            game.infoBox = new InfoIcon(SkillEffect.skillHelp[currentAction], 100, 50, GameCanvas.font.getHeight(), 1, GameCanvas.font);

        }

        // Cancel discards the skill menu and goes back to the command menu (phase 1).
        if (GameCanvas.isRightSoftKeyHeld()) {
            game.messageMenu = null;
            skillMenu = null;
            lastSkillIndex = 0;
            actionMenu.reset();

            setPhase(1);
            return;
        }
    }

    /**
     * Pages through GameCanvas.dialogLines two lines at a time in phase 14. The first confirm
     * shows the page and the second moves to the next one.
     */
    void handleResultScreen() {
        if (GameCanvas.isConfirmHeld()) {
            // A page shows 2 lines, or 1 when only one remains. For example, five lines make pages
            // starting at 0, 2 and 4, and the last page shows one line.
            if (!game.pageRevealed) {
                game.pageRevealed = true;
                if (GameCanvas.dialogLines.length - game.pageStart >= 2) {
                    game.linesRevealed = 2;
                } else {
                    game.linesRevealed = 1;
                }
            } else {
                game.pageRevealed = false;
                game.pageStart += 2;
                game.linesRevealed = 0;
                game.charsRevealed = 0;
                // After the last page the battle goes back to the command phase. With pendingFlee
                // set it goes straight to an enemy skill effect (13), leaving prevPhase at 1.
                if (game.pageStart >= GameCanvas.dialogLines.length) {
                    GameCanvas.returnState = 15;
                    game.interpreter.setState(3);
                    setPhase(1);
                    if (pendingFlee) {
                        setPhase(13);
                    } else {
                        initActionMenu();
                    }
                }
            }
        }
    }

    /**
     * A null list from getUsableItems means the party has nothing usable, so a fixed message is
     * shown instead of the item screen.
     */
    void openItemMenu() {
        GameCanvas.bagItems = game.getUsableItems();
        if (GameCanvas.bagItems == null) {
            game.interpreter.showDialog("\u65E0\u53EF\u7528\u7269\u54C1", 0, true, false);
        } else {
            game.enterItemScreen();
        }
    }

    /**
     * prepareAction runs first, so the value and sprites come from the current target and flags.
     * The mp cost is then taken at the unit's current level, and the menus are dropped.
     */
    void finishSkill() {
        prepareAction(currentAction);
        GameCanvas.unitStats[partyUnits[activeUnit].id][1] -= getSkillCost(currentAction, partyUnits[activeUnit].id);
        skillMenu = null;
        actionMenu = null;
        lastSkillIndex = 0;
    }

    /**
     * Chooses the acting enemy's move for this turn. Only the enemy whose id equals bossId may use
     * skills; every other enemy makes a plain attack.
     */
    private void enemyChooseAction() {
        // pick a random party member that is still alive
        for (targetUnit = DrawUtil.random(0, partyUnits.length); partyUnits[targetUnit].defeated; targetUnit = DrawUtil.random(0, partyUnits.length)) {
        }
        boolean skillChosen = false;
        healMode = false;

        // bossTurns counts turns taken by the boss; setPhase compares it with turnLimit.
        if (enemyUnits[activeUnit].id == bossId) {
            bossTurns++;

            // Triggers run only while healAmount is above zero and fewer than maxTriggers have
            // fired.
            if ((healAmount > 0) && (triggerCount < maxTriggers)) {
                if (triggerKind == 1) {
                    // Kind 1 fires when the boss itself is below lowHpThreshold percent of its
                    // maximum. For example, max 800 at 25 percent fires below 200, and it uses
                    // skill 0.
                    if (enemyUnits[activeUnit].stats[0] < enemyUnits[activeUnit].stats[6] * lowHpThreshold / 100) {
                        currentAction = 0;
                        skillChosen = true;
                        triggerCount++;
                    }
                } else if (triggerKind == 2) {
                    for (int i = 0; i < enemyCount; i++) {
                        if (!enemyUnits[i].defeated && enemyUnits[i].stats[0] < enemyUnits[i].stats[6] * lowHpThreshold / 100) {
                            currentAction = 7;
                            skillChosen = true;
                            triggerCount++;
                            break;
                        }
                    }
                }
            }

            // The random skill roll runs only when no trigger chose a skill.
            if (!skillChosen) {
                // rand100 runs from 1 to 100, so randomSkillChance works as a percentage; 30 means
                // 30 in 100.
                int rand100 = DrawUtil.random(0, 100) + 1;

                if (randomSkillChance > 0 && rand100 <= randomSkillChance) {

                    chosenAction = DrawUtil.random(0, enemyActions.length);

                    // A type-4 skill is kept only while two or fewer enemies are alive. With more,
                    // the roll repeats until another type comes up, so enemyActions must then
                    // contain a skill of another type.
                    if (getSkillValue(enemyActions[chosenAction], 1) != 4) {
                        currentAction = enemyActions[chosenAction];
                    } else {
                        // The reroll runs only above two living enemies; at two or fewer the
                        // type-4 pick stands.
                        if (enemiesAlive > 2) {
                            while (getSkillValue(enemyActions[chosenAction], 1) == 4) {
                                chosenAction = DrawUtil.random(0, enemyActions.length);
                            }
                        }

                        currentAction = enemyActions[chosenAction];
                    }

                    skillChosen = true;
                }
            }
        }

        if (skillChosen) {
            // Phase 13 must be set before setActionFlags and prepareAction, because computeDamage
            // and the target rows test for phase 13.
            setPhase(13);
            setActionFlags();
            // A skill aimed at the enemy's own side picks a random living enemy instead of the
            // party target chosen above.
            if (targetsOwnSide) {
                for (targetUnit = DrawUtil.random(0, enemyCount); enemyUnits[targetUnit].defeated; targetUnit = DrawUtil.random(0, enemyCount)) {
                }
            }
            prepareAction(currentAction);
            enemyUnits[activeUnit].reset(4);
        } else {

            // With no skill chosen, the enemy does a plain attack. It moves in (phase 10), or
            // strikes in place (phase 11) when attacksInPlace is set.
            damageMode = true;
            targetsAll = false;
            computeDamage(1);
            if (enemyUnits[activeUnit].attacksInPlace) {
                setPhase(11);
                enemyUnits[activeUnit].reset(3);
            } else {
                setPhase(10);
                enemyUnits[activeUnit].reset(1);
            }

        }
    }

    /**
     * Changes phase, records the old phase in prevPhase and zeroes phaseTimer. Every phase change
     * should go through here so that moveCursor and the popup phases can read prevPhase.
     */
    void setPhase(int newPhase) {

        // This switch sees prevPhase from before the call, meaning the phase before the current
        // one.
        switch (prevPhase) {
            case 6:
                game.infoBox = null;
                break;
            case 13:
            case 12:
                // Fires on the first change out of phase 0 when the enemy turn before it went to 0
                // straight from 12 or 13. Once bossTurns reaches a positive turnLimit, this ends
                // the battle without a win.
                if (phase == 0 && turnLimit > 0 && bossTurns >= turnLimit) {
                    battleEnded = true;
                }
                break;
        }
        // Entering phase 6 needs skillMenu to exist already, because the help box is built from
        // its current selection.
        switch (newPhase) {
            case 6:
                currentAction = skillSlots[partyUnits[activeUnit].id][skillMenu.getSelected()];
                game.infoBox = new InfoIcon(SkillEffect.skillHelp[currentAction], 100, 50, GameCanvas.font.getHeight(), 1, GameCanvas.font);
                break;
        }

        // The phase is stored as a byte, so only small phase numbers keep their value.
        prevPhase = phase;
        phase = (byte) newPhase;
        phaseTimer = 0;
    }

    void onReset() {
    }

    /**
     * Picks a random drop item weighted by item stat 12. Returns -1 when the roll lands on no
     * range, and 0 while GameCanvas.hash10Mismatch() is true; settleBattle treats both as no drop.
     */
    private int pickRewardItem() {
        int i = 0;
        if (GameCanvas.hash10Mismatch()) {
            return 0;
        }

        int itemId = -1;
        int rangeCount = 0;
        int totalWeight = 0;
        // The first pass only counts weighted items so the range table can be allocated.
        for (i = 0; i < game.itemTotal; i++) {
            if (GameCanvas.getItemStat(i, 12) != 0) {
                rangeCount++;
            }
        }

        // Each row holds the item id and a half-open range from the running total to total +
        // weight. For example, weights 5 and 15 give ranges from 0 to 5 and from 5 to 20.
        int ranges[][] = new int[rangeCount][3];
        rangeCount = 0;
        for (i = 0; i < game.itemTotal; i++) {
            if (GameCanvas.getItemStat(i, 12) != 0) {
                ranges[rangeCount][0] = i;
                ranges[rangeCount][1] = totalWeight;
                ranges[rangeCount][2] = totalWeight + GameCanvas.getItemStat(i, 12);
                rangeCount++;
                totalWeight += GameCanvas.getItemStat(i, 12);
            }
        }

        // The roll can equal totalWeight, which falls in no range and gives -1. With those
        // weights, 0 to 4 picks the first item, 5 to 19 the second, and 20 none.
        int roll = DrawUtil.random(0, totalWeight + 1);

        for (i = 0; i < rangeCount; i++) {
            if (roll >= ranges[i][1] && roll < ranges[i][2]) {
                itemId = ranges[i][0];
                break;
            }
        }

        return itemId;
    }

    /**
     * Clears every defeated flag. Any member at 0 hp or below comes back with a fifth of maximum
     * hp; for example, 250 gives 50. Party slot j is matched to allUnits entry j, as in
     * startBattle.
     */
    void revivePartyUnits() {
        int unitId = 0;
        for (int j = 0; j < partyUnits.length; j++) {
            partyUnits[j].defeated = false;
            unitId = ((Actor) GameCanvas.allUnits.elementAt(j)).id;
            // Members who still have hp are left as they are.
            if (GameCanvas.unitStats[unitId][0] <= 0) {
                GameCanvas.unitStats[unitId][0] = GameCanvas.unitStats[unitId][6] / 5;
            }
        }

    }

    /**
     * Puts the battle back into phase 0 with every member alive and idle, ends auto-attack, and
     * clears the result menu.
     */
    void resetBattleState() {

        GameCanvas.state = 15;
        phase = 0;
        battleEnded = false;

        autoAttackOn = false;

        resultMenu = null;
        partyAlive = partyUnits.length;
        for (int i = 0; i < partyUnits.length; i++) {
            partyUnits[i].defeated = false;
            partyUnits[i].reset(0);
            for (int j = 0; j < 3; j++) {
                // The first three stat columns lose both buffer amounts, indexed by party
                // position, and all four per-unit buff arrays are zeroed.
                GameCanvas.unitStats[i][j] -= partyUnits[i].statBuf2[j];
                GameCanvas.unitStats[i][j] -= partyUnits[i].statBuf1[j];
                partyUnits[i].statBuf2[j] = 0;
                partyUnits[i].statBuf1[j] = 0;
                partyUnits[i].buffE[j] = 0;
                partyUnits[i].buffC[j] = 0;
            }

        }

        game.skillUseMenu = null;
    }

    void addSkill(int unitId, byte skillIndex) {
        if (!game.unlockFlags[unitId][skillIndex]) {
            // lastSkillSlot holds the index of the last filled slot, not the number of skills;
            // getSkillNames reads count + 1 entries. A skill is added only if the next slot fits,
            // but the unlock flag is set either way.
            int nextSlot = lastSkillSlot[unitId] + 1;
            if (nextSlot < skillSlots[unitId].length) {
                skillSlots[unitId][nextSlot] = skillIndex;
                lastSkillSlot[unitId]++;
            }

            game.unlockFlags[unitId][skillIndex] = true;
        }

    }

    /**
     * Removes skillIndex from the unit's slot list if the unit has it unlocked. The first matching
     * slot is closed up.
     */
    void removeSkill(int unitId, byte skillIndex) {
        int slot = -1;
        if (game.unlockFlags[unitId][skillIndex]) {
            // Only the first slot holding skillIndex is removed.
            for (int j = 0; j < skillSlots[unitId].length; j++) {
                if (skillIndex == skillSlots[unitId][j]) {
                    slot = j;
                    break;
                }
            }

            if (slot > -1) {
                // Later entries shift down one place to close the gap. The last slot keeps its old
                // value, so lastSkillSlot is what bounds the valid entries.
                for (int k = slot; k < skillSlots[unitId].length; k++) {
                    if ((k + 1 < skillSlots[unitId].length) && (skillSlots[unitId][k] >= 0)) {
                        skillSlots[unitId][k] = skillSlots[unitId][k + 1];

                    }

                }

                lastSkillSlot[unitId]--;
            }
            // The unlock flag is cleared even when no slot held the skill.
            game.unlockFlags[unitId][skillIndex] = false;
        }
    }

    /**
     * Moves to the result phase and works out the rewards. On a loss it only sets the 20-tick
     * countdown. Nothing changes while GameCanvas.hash15Mismatch() is true.
     */
    void settleBattle() {

        if (GameCanvas.hash15Mismatch()) {
            return;
        }

        setPhase(15);


        if (battleWon) {

            // Defend bonuses still active when the battle ends are taken back out of unitStats.
            for (int j = 0; j < partyUnits.length; j++) {

                if (partyUnits[j].defending) {
                    GameCanvas.unitStats[partyUnits[j].id][3] -= partyUnits[j].defenceBonus;
                    partyUnits[j].defenceBonus = 0;
                    partyUnits[j].defending = false;
                }
            }
            int exp = 0;
            // A positive expOverride replaces the sum of each enemy's expReward.
            if (expOverride > 0) {
                exp = expOverride;
            } else {
                for (int k1 = 0; k1 < enemyCount; k1++) {
                    exp += enemyUnits[k1].expReward;
                }

            }
            // Difficulty 1 doubles experience and 2 multiplies it by five. For example, enemies
            // worth 30 and 40 give 70, or 140 at difficulty 1.
            switch (game.difficulty) {
                case 1:
                    exp *= 2;
                    break;

                case 2:
                    exp *= 5;
                    break;

                default:
                    break;
            }
            // Experience is halved only once, however many members are defeated. For example, 140
            // becomes 70.
            for (int j1 = 0; j1 < partyUnits.length; j1++) {

                if (partyUnits[j1].defeated) {
                    exp /= 2;
                    break;
                }
            }


            // An expBonus of 1 multiplies the final experience by 10.
            if (expBonus == 1) {
                exp *= 10;
            }

            int gold = 0;
            // Each boss win raises the boss's gold by 20 percent and stores it back in baseReward,
            // so consecutive boss wins pay 120, 144, 172 from a start of 100.
            if (bossId == enemyUnits[0].id) {
                enemyUnits[0].goldReward = baseReward * 120 / 100;
                baseReward = enemyUnits[0].goldReward;
            }
            for (int m1 = 0; m1 < enemyCount; m1++) {
                gold += enemyUnits[m1].goldReward;
            }
            // A coinBoostLevel of 1 multiplies gold by 6 and a goldBonus of 1 by 10, and the two
            // multiply together.
            if (game.coinBoostLevel == 1) {
                gold *= 6;
            }
            if (goldBonus == 1) {
                gold *= 10;
            }

            game.interpreter.addMoney(gold, false);

            int lineCount = 0;
            // A fixed reward item adds one to its count, up to 20, and takes two result lines. The
            // array has room for those two plus one line per member.
            if (rewardIndex >= 0) {
                resultLines = new String[GameCanvas.allUnits.size() + 2];
                if (GameCanvas.itemCounts[rewardIndex] < 20) {
                    GameCanvas.itemCounts[rewardIndex]++;
                }
                resultLines[lineCount++] = "\u5F97\u5230\u91D1\u94B1\uFF1A" + gold;
                resultLines[lineCount++] = "\u5F97\u5230\uFF1A" + GameCanvas.itemTypeNames[rewardIndex];
            } else {
                // A random battle drops an item when the roll is below 20. A boss battle forces
                // the roll to 1, so it always rolls for a drop.
                int dropRoll = DrawUtil.random(1, 100);
                // Boss battles always take the drop branch.
                if (!randomBattle) {
                    dropRoll = 1;
                }
                if (dropRoll < 20) {
                    resultLines = new String[GameCanvas.allUnits.size() + 2];
                    resultLines[lineCount++] = "\u5F97\u5230\u91D1\u94B1\uFF1A" + gold;
                    int itemId = pickRewardItem();
                    // Item ids 0 and -1 add no line, which leaves a null slot that filterLines
                    // removes later. A held count of 99 shows a fixed message instead of adding
                    // the item.
                    if (itemId > 0) {
                        if (GameCanvas.itemCounts[itemId] < 99) {
                            GameCanvas.itemCounts[itemId]++;
                            resultLines[lineCount++] = "\u5F97\u5230\uFF1A" + GameCanvas.itemTypeNames[itemId];
                        } else {
                            resultLines[lineCount++] = "\u6240\u7684\u7269\u54C1\u6570\u91CF\u5DF2\u6EE1\uFF01";
                        }
                    }
                } else {
                    resultLines = new String[GameCanvas.allUnits.size() + 1];
                    resultLines[lineCount++] = "\u5F97\u5230\u91D1\u94B1\uFF1A" + gold;
                }
            }

            // A single member gets one experience line. Otherwise there is one line per member,
            // with different text at level 50 or above.
            if (partyUnits.length == 1) {
                resultLines[lineCount++] = "\u7ECF\u9A8C\uFF1A+" + exp;
            } else {
                for (int k3 = 0; k3 < partyUnits.length; k3++) {
                    if (GameCanvas.unitStats[partyUnits[k3].id][8] < 50) {
                        resultLines[k3 + lineCount] = partyUnits[k3].name + " \u7ECF\u9A8C\uFF1A+" + exp;
                    } else {
                        resultLines[k3 + lineCount] = partyUnits[k3].name + " \u5DF2\u8FBE\u6700\u9AD8\u7B49\u7EA7";
                    }
                }

            }

            // Collects one line for each member whose level rose, to show on a second page.
            Vector levelUps = new Vector(4);
            for (int l3 = 0; l3 < partyUnits.length; l3++) {
                int unitId = partyUnits[l3].id;

                if (GameCanvas.unitStats[unitId][8] < 50) {
                    int oldLevel = GameCanvas.unitStats[unitId][8];
                    // experience is granted in chunks of 500 so several level-ups can happen
                    for (int i5 = 0; i5 <= exp / 500; i5++) {
                        // Experience is added in 500-point chunks with the remainder last, and a
                        // level-up check follows each chunk. For example, 1234 adds 500, 500 and
                        // 234.
                        if (i5 == exp / 500) {
                            GameCanvas.unitExp[unitId][0] += exp % 500;
                        } else {
                            GameCanvas.unitExp[unitId][0] += 500L;
                        }

                        if (GameCanvas.unitExp[unitId][0] >= GameCanvas.unitExp[unitId][1]) {
                            game.levelUp(unitId);
                        } else if (GameCanvas.unitStats[unitId][0] > 1) {
                            if (GameCanvas.unitStats[unitId][0] < GameCanvas.unitStats[unitId][6] / 2) {
                                GameCanvas.unitStats[unitId][0] += (GameCanvas.unitStats[unitId][6] * 3) / 20;
                                if (GameCanvas.unitStats[unitId][0] >= GameCanvas.unitStats[unitId][6] / 2) {
                                    GameCanvas.unitStats[unitId][0] = GameCanvas.unitStats[unitId][6] / 2;
                                }
                            }
                            // The mp cap is two fifths of maximum mp, column 7.
                            if (GameCanvas.unitStats[unitId][1] < (GameCanvas.unitStats[unitId][7] * 2) / 5) {
                                GameCanvas.unitStats[unitId][1] += (GameCanvas.unitStats[unitId][7] * 16) / 100;
                                if (GameCanvas.unitStats[unitId][1] >= (GameCanvas.unitStats[unitId][7] * 2) / 5) {
                                    GameCanvas.unitStats[unitId][1] = (GameCanvas.unitStats[unitId][7] * 2) / 5;
                                }
                            }
                        } else {
                            // A member at 1 hp or below gets both hp and mp set to 10.
                            GameCanvas.unitStats[unitId][1] = GameCanvas.unitStats[unitId][0] = 10;
                        }
                    }

                    String namePrefix = "";
                    if (oldLevel < GameCanvas.unitStats[unitId][8]) {
                        if (partyUnits.length > 1) {
                            namePrefix = partyUnits[l3].name + " ";
                        }
                        levelUps.addElement(namePrefix + "\u5347\u7EA7\u81F3\uFF1A" + GameCanvas.unitStats[unitId][8]);
                    }
                }
            }

            // The result countdown starts at 40 when there are level-up lines, giving two pages,
            // and at 20 otherwise.
            phaseTimer = 20;
            if (levelUps.size() > 0) {
                levelUpLines = new String[levelUps.size()];
                for (int j3 = 0; j3 < levelUps.size(); j3++) {
                    levelUpLines[j3] = (String) levelUps.elementAt(j3);
                }

                phaseTimer = 40;
            }
        } else {
            phaseTimer = 20;
        }
    }

    /**
     * Runs each tick in phase 15, where updateBattle does not raise phaseTimer. It builds the page
     * that matches the current tick, counts down, and at zero calls exitBattle.
     */
    void updateResultMenu() {


        // Runs on every tick, so the battle menus stay released throughout the result screen.
        releaseResources();
        if (battleWon) {
            if (levelUpLines != null) {
                if (phaseTimer == 40) {
                    resultMenu = showResultMenu(resultLines);
                } else if (phaseTimer == 20) {
                    resultMenu = showResultMenu(levelUpLines);
                }
            } else if (resultLines != null) {
                if (phaseTimer == 20) {
                    resultMenu = showResultMenu(resultLines);
                }
            } else if (phaseTimer == 20) {
                resultMenu = showResultMenu(new String[] {"\u6218\u6597\u80DC\u5229"});
            }
        } else if (phaseTimer == 20) {
            resultMenu = showResultMenu(new String[] {"\u6218\u6597\u5931\u8D25"});
        }
        // Each tick lowers phaseTimer by one. Once it reaches 0, the battle exits on the following
        // tick.
        if (phaseTimer > 0) {
            phaseTimer--;
        } else {
            phaseTimer = 0;
            exitBattle();
        }
    }

    /**
     * Leaves the battle after the result screen. A win runs winScript and returns to the map. A
     * loss opens the death menu when GameCanvas.canRetreat is set, and otherwise loads /end.s.
     */
    void exitBattle() {
        if (battleWon) {
            if (winScript != null) {
                game.interpreter.loadScript(winScript);
            }

            GameCanvas.state = 18;
            // While script variable ST is 4 and the counter dog is below 10, each win adds
            // enemyCount to dog and refreshes taskText. Reaching 10 shows a fixed dialog and sets
            // a new fixed task text.
            if (ScriptInterpreter.getVarValue("ST") == 4
                    && ScriptInterpreter.getVarValue("dog") < 10) {
                ScriptInterpreter.setVar("dog", ScriptInterpreter.getVarValue("dog") + enemyCount);
                GameCanvas.taskText = "\u4ECE\u5357\u95E8\u51FA\u57CE\u53BB\u6D88\u706D10\u6761\u91CE\u72D7\n\u5DF2\u7ECF\u6D88\u706D" + ScriptInterpreter.getVarValue("dog") + "\u53EA";
                if (ScriptInterpreter.getVarValue("dog") >= 10) {
                    game.interpreter.showDialog("\u5DF2\u7ECF\u6D88\u706D\u4E86\u8DB3\u591F\u591A\u7684\u91CE\u72D7\uFF0C\u56DE\u5BA2\u6808\u5411\u8001\u677F\u4EA4\u5DEE\u5427\u3002", 0, true, false);
                    GameCanvas.taskText = "\u56DE\u5BA2\u6808\u4EA4\u5DEE";
                }
            }

            revivePartyUnits();
            cleanupBattle();
        } else if (GameCanvas.canRetreat) {

            game.enterDeathMenu();
        } else {

            game.interpreter.loadScript("/end.s");
            GameCanvas.state = 18;

            cleanupBattle();
        }
    }

    /**
     * Frees everything the battle created, clears the per-battle settings, and puts the map party
     * back. Boss settings such as triggers, turn limit and expOverride are reset here, so each
     * battle must set them again before startBattle.
     */
    void cleanupBattle() {
        if (mainEffect != null) {
            mainEffect.release();
            mainEffect = null;
        }
        if (effectSprites != null) {
            for (int i = 0; i < effectSprites.length; i++) {
                effectSprites[i].release();
            }

            effectSprites = null;
        }

        battleLog = null;
        pendingHint = null;

        // Nulling the images makes the next startBattle load them again.
        GameCanvas.digitImages = null;
        GameCanvas.signImage = null;
        game.armImage = null;

        fightMenuImage = null;
        fightSignImage = null;
        scheduleImage = null;
        backgroundImage = null;
        faceImage = null;
        fightBoxImage = null;
        arrowImage = null;
        menuBgImage = null;

        resultMenu = null;
        actionMenu = null;
        skillMenu = null;

        levelUpLines = null;
        resultLines = null;


        // Resetting battleEnded and battleWon here keeps a finished battle from reaching
        // settleBattle again.
        winScript = null;
        battleWon = false;
        autoAttackOn = false;

        battleEnded = false;

        partyGauges = null;
        enemyGauges = null;
        enemyActions = null;
        randomSkillChance = 0;
        triggerCount = 0;
        expOverride = 0;


        bossTurns = 0;
        healAmount = 0;
        maxTriggers = 0;
        lowHpThreshold = 0;
        triggerKind = 0;
        turnLimit = 0;

        partyAlive = 0;
        enemiesAlive = 0;

        lastSkillIndex = 0;

        game.battleInProgress = false;
        System.gc();

        DrawUtil.collectGarbage();
        // Stat buffs are undone before the units are released and dropped; the reverse order
        // would leave the buffs in the stats.
        for (int j = 0; j < partyUnits.length; j++) {
            for (int l = 0; l < 3; l++) {
                GameCanvas.unitStats[j][l] -= partyUnits[j].statBuf1[l];
                GameCanvas.unitStats[j][l] -= partyUnits[j].statBuf2[l];
            }

        }

        for (int k = 0; k < partyUnits.length; k++) {
            partyUnits[k].release();
        }

        partyUnits = null;

        for (int i1 = 0; i1 < enemyCount; i1++) {
            enemyUnits[i1].release();
        }

        enemyUnits = null;

        // After an encounter started by a map NPC, an NPC of type 1 becomes type 4, is made
        // inactive with a fresh move time, and is added to defeatedEnemies. findNpcByName must
        // find the NPC by the saved name.
        if (game.encounterTriggered) {
            game.encounterTriggered = false;

            Actor npc = game.interpreter.findNpcByName(game.encounterNpcName);
            game.encounterNpcName = null;

            if (npc.type == 1) {
                npc.type = 4;
                npc.triggered = false;
                npc.lastMoveTime = GameCanvas.nowMillis();
                GameCanvas.defeatedEnemies.addElement(npc);

            }
        }

        GameCanvas.cache.clear();

        // Runs after the cache is cleared: each Actor reloads its files, gets back the hp and mp
        // saved in startBattle, and reapplies its facing.
        for (int i = 0; i < GameCanvas.allUnits.size(); i++) {
            Actor member = (Actor) GameCanvas.allUnits.elementAt(i);
            member.loadFiles();
            member.hp = savedHp[i];
            member.mp = savedMp[i];
            member.setDirection(member.currentDir);
        }

        game.tileMap.needsRedraw = true;
        game.interpreter.setState(3);
        game.playMusic(1);
        // A one-millisecond sleep between the state change and the final garbage collection; an
        // interrupt is only printed.
        try {
            Thread.sleep(1L);
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
        DrawUtil.collectGarbage();
    }

    /**
     * Ends a battle from outside the normal result path, then turns the NPC named by savedMapName
     * relative to the player and stops the script. Nothing happens while
     * GameCanvas.hash10Mismatch() is true.
     */
    void endBattleAndStopScript() {
        if (GameCanvas.hash10Mismatch()) {
            return;
        }

        cleanupBattle();
        // A visible NPC facing the same way as the player keeps that direction; otherwise it is
        // turned by faceOpposite against the player's direction.
        if (game.interpreter.findNpcByName(game.savedMapName).visible) {
            if (game.interpreter.findNpcByName(game.savedMapName).currentDir == GameCanvas.player.currentDir) {
                game.interpreter.findNpcByName(game.savedMapName).setDirection(GameCanvas.player.currentDir);
            } else {
                game.interpreter.findNpcByName(game.savedMapName).faceOpposite(GameCanvas.player.currentDir);
            }
        }

        ScriptInterpreter.state = 5;
        GameCanvas.state = 18;
    }

    /**
     * Builds the small menu of choices for a skill outside battle. Skill 0 lists every member plus
     * two fixed entries, skill 7 has three fixed entries, and all others have two. It then
     * switches to GameCanvas state 13 with returnState 12.
     */
    void openUnitMenu(int skillId) {
        if (skillId == 0) {
            String labels[] = new String[GameCanvas.allUnits.size() + 2];
            for (int j = 0; j < GameCanvas.allUnits.size(); j++) {
                labels[j] = ((Actor) GameCanvas.allUnits.elementAt(j)).name;
            }
            labels[labels.length - 1] = "\u8fd4\u56de";
            labels[labels.length - 2] = "\u63cf\u8ff0";
            game.skillUseMenu = new Menu(null, labels, 0, 0, labels.length, 1, 63);
        } else if (skillId == 7) {
            String labels[] = new String[3];
            labels[0] = "\u4f7f\u7528";
            labels[1] = "\u63cf\u8ff0";
            labels[2] = "\u8fd4\u56de";
            game.skillUseMenu = new Menu(null, labels, 0, 0, labels.length, 1, 63);
        } else {
            String labels[] = new String[2];
            labels[0] = "\u63cf\u8ff0";
            labels[1] = "\u8fd4\u56de";
            game.skillUseMenu = new Menu(null, labels, 0, 0, labels.length, 1, 63);
        }
        game.skillUseMenu.reset();
        game.skillUseMenu.centerY();
        game.skillUseMenu.centerX();
        game.skillUseMenu.centered = true;
        GameCanvas.returnState = 12;
        GameCanvas.state = 13;
    }

    /**
     * Opens the skill list for a party member, or shows a fixed message when the member has no
     * skills.
     */
    void openSkillList(int memberIndex) {
        String names[] = getSkillNames(memberIndex);

        if (names != null) {
            if (!game.battleInProgress) {
                // Outside battle the list sits above the bottom menu area and GameCanvas state 12
                // takes over.
                skillMenu = new Menu(null, names, 20, 320 - (92 + GameCanvas.menuOffset), 3, 1, 100);
                game.currentUnit = (byte) memberIndex;
                skillMenu.centerX();
                GameCanvas.state = 12;

            } else {
                // In battle skillMenu must be assigned before setPhase(6), which reads its
                // selection to build the help box.
                skillMenu = new Menu(null, names, 10, 0, 3, 1, 100);


                skillMenu.centerY();
                skillMenu.centerX();
                GameCanvas.state = 15;
                setPhase(6);
                skillMenu.centered = true;
            }
            skillMenu.reset();
            skillMenu.isOpen = true;
        } else {
            game.interpreter.showDialog("\u65E0\u53EF\u7528\u6280\u80FD", 0, true, false);
        }
    }

    /**
     * Returns the non-null lines, wrapping any line wider than 200 pixels into several with
     * GameCanvas.wrapText. The null slots that settleBattle can leave are dropped here.
     */
    String[] filterLines(String str[]) {

        Vector vector = new Vector();
        for (int i = 0; i < str.length; i++) {
            if (str[i] != null) {
                if (GameCanvas.font.stringWidth(str[i]) > 200) {
                    String s[] = GameCanvas.wrapText(str[i], 200);

                    for (int j = 0; j < s.length; j++) {
                        vector.addElement(s[j]);
                    }
                } else {
                    vector.addElement(str[i]);
                }
            }
        }

        String str1[] = new String[vector.size()];
        vector.copyInto(str1);
        vector.removeAllElements();
        return str1;
    }

    /**
     * Prints each line to the console, then builds a centered, cancelable menu holding every
     * wrapped line. The menu starts closed.
     */
    Menu showResultMenu(String str[]) {
        for (int i = 0; i < str.length; i++) {
            System.out.println("str[" + i + "]==" + str[i]);
        }

        str = filterLines(str);
        Menu menu = new Menu(null, str, 20, 20, str.length, 1, 140);
        menu.centerY();
        menu.centerX();

        menu.centered = true;
        menu.isCancelable = true;
        menu.isOpen = false;


        return menu;
    }

    /**
     * Advances the battle one tick according to phase. Except in phase 15, it then steps every
     * unit's animation and raises phaseTimer by one.
     */
    void updateBattle() {

        switch (phase) {
            case 0:
                // An ended battle is settled from phase 0, so any popup or return movement in
                // progress finishes first.
                if (battleEnded) {
                    settleBattle();
                    break;
                }
                for (int i = 0; i < partyUnits.length; i++) {
                    StageScreen unit = partyUnits[i];
                    if (!unit.defeated) {

                        if (unit.action != 0) {
                            unit.reset(0);
                        }
                        // A gauge above fullGauge - speed becomes full and the unit acts.
                        // Otherwise it grows by speed (column 4). For example, at speed 12 the
                        // gauge reaches 300 after 25 ticks and the unit acts on the 26th. Party
                        // members are checked before enemies, and the first ready unit ends the
                        // scan.
                        if (partyGauges[i] > fullGauge
                                - GameCanvas.unitStats[unit.id][4]) {
                            partyGauges[i] = fullGauge;
                            if (unit.defending) {
                                GameCanvas.unitStats[unit.id][3] -= unit.defenceBonus;
                                unit.defenceBonus = 0;
                                unit.defending = false;
                            }
                            activeUnit = i;
                            if (!autoAttackOn) {
                                initActionMenu();
                                setPhase(1);
                            } else {
                                startAutoAttack();
                            }
                            return;
                        }
                        partyGauges[i] += GameCanvas.unitStats[unit.id][4];
                    }
                }

                // Enemies fill by their own stats[4]. Only the first full enemy acts this tick.
                for (int j = 0; j < enemyCount; j++) {
                    StageScreen enemy = enemyUnits[j];

                    if (!enemy.defeated) {

                        if (enemy.action != 0) {
                            enemy.reset(0);
                        }
                        if (enemyGauges[j] > fullGauge
                                - enemy.stats[4]) {
                            enemyGauges[j] = fullGauge;
                            activeUnit = j;
                            enemyChooseAction();
                            break;
                        }
                        enemyGauges[j] += enemy.stats[4];
                    }
                }
                break;

            // The party member runs to 12 pixels right of the enemy and 6 below, moving 40 pixels
            // in x per tick. The y step is scaled so both axes arrive together. On arrival it
            // strikes (phase 4).
            case 3: {
                boolean movingX = true;
                boolean movingY = true;
                int step = 40;

                if (partyUnits[activeUnit].x > (enemyUnits[targetUnit].x + 12) + step) {
                    partyUnits[activeUnit].x -= step;
                } else if (partyUnits[activeUnit].x < (enemyUnits[targetUnit].x + 12) - step) {
                    partyUnits[activeUnit].x += step;
                } else {
                    partyUnits[activeUnit].x = enemyUnits[targetUnit].x + 12;
                    movingX = false;
                }

                // For member 0 at (176, 220) and enemy 0 at (64, 110): x distance 112 + 12 = 124,
                // y distance |-110 - 6| = 116, y step 116 × 40 / 124 = 37.
                int xDistance = Math.abs(enemyPositions[targetUnit][0] - partyPositions[activeUnit][0]) + 12;
                int yDistance = Math.abs((enemyPositions[targetUnit][1] - partyPositions[activeUnit][1]) - 6);
                // A zero x distance is replaced by 2 so the division always has a nonzero divisor.
                int yStep = yDistance * step / (xDistance != 0 ? xDistance : 2);
                if (partyUnits[activeUnit].y > (enemyUnits[targetUnit].y + 6) + yStep) {
                    partyUnits[activeUnit].y -= yStep;
                } else if (partyUnits[activeUnit].y < (enemyUnits[targetUnit].y + 6) - yStep) {
                    partyUnits[activeUnit].y += yStep;
                } else {
                    partyUnits[activeUnit].y = enemyUnits[targetUnit].y + 6;
                    movingY = false;
                }
                if (!movingX && !movingY) {
                    setPhase(4);
                    partyUnits[activeUnit].reset(3);
                }
                break;
            }

            // Phase 4 waits for the strike animation to finish, then shows enemy popups, which
            // apply the damage.
            case 4:
                if (partyUnits[activeUnit].actionFinished) {
                    setPhase(8);
                }
                break;

            // The member walks home, 40 pixels per tick, and snaps to its home position once
            // closer than one step. On arrival its gauge resets and the turn ends.
            case 5: {
                int step = 40;
                int yStep = 0;
                if (partyUnits[activeUnit].x <= partyPositions[activeUnit][0] - step) {
                    partyUnits[activeUnit].x += step;
                } else if (partyUnits[activeUnit].x >= partyPositions[activeUnit][0] + step) {
                    partyUnits[activeUnit].x -= step;
                } else {
                    partyUnits[activeUnit].x = partyPositions[activeUnit][0];
                }
                // The y step uses the home-to-enemy offsets. For member 0 and enemy 0 it is 110 ×
                // 40 / 112 = 39.
                yStep = (Math.abs(partyPositions[activeUnit][1] - enemyPositions[targetUnit][1])
                        * step) / (partyPositions[activeUnit][0] - enemyPositions[targetUnit][0]);
                if (partyUnits[activeUnit].y >= partyPositions[activeUnit][1] + yStep) {
                    partyUnits[activeUnit].y -= yStep;
                } else if (partyUnits[activeUnit].y <= partyPositions[activeUnit][1] - yStep) {
                    partyUnits[activeUnit].y += yStep;
                } else {
                    partyUnits[activeUnit].y = partyPositions[activeUnit][1];
                }
                if (partyUnits[activeUnit].x == partyPositions[activeUnit][0]
                        && partyUnits[activeUnit].y == partyPositions[activeUnit][1]) {
                    setPhase(0);
                    partyGauges[activeUnit] = 0;
                    partyUnits[activeUnit].reset(0);
                }
                break;
            }

            case 2:
            case 6:
            default:
                break;

            // pageArrowBob cycles from 0 to 4 while dialog pages are shown.
            case 14:
                if (game.pageArrowBob++ > 3) {
                    game.pageArrowBob = 0;
                }
                break;

            case 15:
                updateResultMenu();
                break;

            // A skill effect plays until phaseTimer passes phaseDuration, and finishPhase then
            // chooses the next phase.
            case 7:
            case 13:
                if (phaseTimer <= phaseDuration) {
                    updatePhaseTimer();
                } else {
                    finishPhase(phase);
                }
                break;

            // Popups last until phaseTimer reaches 5. By then drawEnemyPopups or drawPartyPopups
            // has applied the value, and prevPhase tells whose turn is ending.
            case 8:
            case 9:

                // The popup ends on tick 5, the same tick on which the popup methods apply their
                // remainder step.
                if (phaseTimer == 5) {
                    switch (prevPhase) {
                        // After a party skill, the caster and, unless it was a heal, every living
                        // enemy go back to idle, and the caster's gauge resets.
                        case 7:
                            partyUnits[activeUnit].reset(0);
                            if (!healMode) {
                                for (int j4 = 0; j4 < enemyCount; j4++) {
                                    if (!enemyUnits[j4].defeated) {
                                        enemyUnits[j4].reset(0);
                                    }
                                }

                            }

                            setPhase(0);
                            partyGauges[activeUnit] = 0;
                            break;

                        // After an enemy skill, the caster and, unless it was a heal, every living
                        // party member go back to idle, and the enemy's gauge resets.
                        case 13:
                            enemyUnits[activeUnit].reset(0);
                            if (!healMode) {
                                for (int k4 = 0; k4 < partyUnits.length; k4++) {
                                    if (!partyUnits[k4].defeated) {
                                        partyUnits[k4].reset(0);
                                    }
                                }

                            }

                            setPhase(0);
                            enemyGauges[activeUnit] = 0;
                            break;

                        // After a plain attack's popup, a striker that attacked in place
                        // (attacksInPlace) ends its turn at once; otherwise it walks back home first.
                        case 4:
                            if (partyUnits[activeUnit].attacksInPlace) {
                                setPhase(0);
                                partyGauges[activeUnit] = 0;
                                partyUnits[activeUnit].reset(0);
                            } else {
                                setPhase(5);
                                partyUnits[activeUnit].reset(2);
                            }
                            if (!enemyUnits[targetUnit].defeated) {
                                enemyUnits[targetUnit].reset(0);
                            } else {
                                enemyUnits[targetUnit].reset(7);
                            }
                            break;

                        case 11:
                            if (enemyUnits[activeUnit].attacksInPlace) {
                                setPhase(0);
                                enemyGauges[activeUnit] = 0;
                                enemyUnits[activeUnit].reset(0);
                            } else {
                                setPhase(12);
                                enemyUnits[activeUnit].reset(2);
                            }
                            if (!partyUnits[targetUnit].defeated) {
                                partyUnits[targetUnit].reset(0);
                            } else {
                                partyUnits[targetUnit].reset(7);
                            }
                            break;
                    }
                }
                break;

            // The enemy runs to 12 pixels left of the party target and 6 above, at 40 pixels per
            // tick, then strikes (phase 11).
            case 10: {
                int step = 40;
                int movingX = 1;
                int movingY = 1;
                if (enemyUnits[activeUnit].x > (partyUnits[targetUnit].x - 12) + step) {
                    enemyUnits[activeUnit].x -= step;
                } else if (enemyUnits[activeUnit].x < (partyUnits[targetUnit].x - 12) - step) {
                    enemyUnits[activeUnit].x += step;
                } else {
                    enemyUnits[activeUnit].x = partyUnits[targetUnit].x - 12;
                    movingX = 0;
                }
                // The y step is scaled by the home offsets, with 12 subtracted from the x
                // distance, so it does not exactly mirror the party run.
                int xDistance = Math.abs(enemyPositions[activeUnit][0] - partyPositions[targetUnit][0]) - 12;
                int yDistance = Math.abs(enemyPositions[activeUnit][1] - partyPositions[targetUnit][1] - 6);
                int yStep = yDistance * step / (xDistance != 0 ? xDistance : 2);
                if (enemyUnits[activeUnit].y > (partyUnits[targetUnit].y - 6) + yStep) {
                    enemyUnits[activeUnit].y -= yStep;
                } else if (enemyUnits[activeUnit].y < (partyUnits[targetUnit].y - 6) - yStep) {
                    enemyUnits[activeUnit].y += yStep;
                } else {
                    enemyUnits[activeUnit].y = partyUnits[targetUnit].y - 6;
                    movingY = 0;
                }
                if (movingX == 0 && movingY == 0) {
                    setPhase(11);
                    enemyUnits[activeUnit].reset(3);
                }
                break;
            }

            // Phase 11 waits for the enemy's strike animation to finish, then shows party popups,
            // which apply the damage.
            case 11:
                if (enemyUnits[activeUnit].actionFinished) {
                    setPhase(9);
                }
                break;

            // The enemy walks back. Its x only decreases, because party rows lie to its right, and
            // it snaps home once within 40 pixels.
            case 12: {
                int step = 40;
                // An x left of home snaps straight back to home.
                if (enemyUnits[activeUnit].x >= enemyPositions[activeUnit][0] + step) {
                    enemyUnits[activeUnit].x -= step;
                } else {
                    enemyUnits[activeUnit].x = enemyPositions[activeUnit][0];
                }
                // The y step divides by the x gap minus the enemy's box width, so that difference
                // must not be zero.
                int xDistance = partyPositions[targetUnit][0] - enemyPositions[activeUnit][0] - enemyUnits[activeUnit].anim.boxWidth;
                int yDistance = Math.abs(enemyPositions[activeUnit][1] - partyPositions[targetUnit][1]);
                int yStep = (yDistance * step) / xDistance;
                if (enemyUnits[activeUnit].y >= enemyPositions[activeUnit][1] + yStep) {
                    enemyUnits[activeUnit].y -= yStep;
                } else if (enemyUnits[activeUnit].y <= enemyPositions[activeUnit][1] - yStep) {
                    enemyUnits[activeUnit].y += yStep;
                } else {
                    enemyUnits[activeUnit].y = enemyPositions[activeUnit][1];
                }
                if (enemyUnits[activeUnit].x == enemyPositions[activeUnit][0]
                        && enemyUnits[activeUnit].y == enemyPositions[activeUnit][1]) {
                    setPhase(0);
                    enemyGauges[activeUnit] = 0;
                    enemyUnits[activeUnit].reset(0);
                }
                break;
            }

        }
        // Units do not animate on the result screen, and phaseTimer there changes only through
        // updateResultMenu and handleInput.
        if (phase != 15) {
            for (int l4 = 0; l4 < partyUnits.length; l4++) {
                partyUnits[l4].advanceAnimation();
            }

            for (int i5 = 0; i5 < enemyCount; i5++) {
                enemyUnits[i5].advanceAnimation();
            }
            phaseTimer++;
        }
    }

    /**
     * Returns the names of a unit's skills, slots 0 through lastSkillSlot, or null when that value
     * is below zero. Outside battle memberIndex indexes allUnits; in battle it indexes partyUnits.
     */
    String[] getSkillNames(int memberIndex) {
        String names[] = null;
        int unitId = 0;
        if (!game.battleInProgress) {
            unitId = ((Actor) GameCanvas.allUnits.elementAt(memberIndex)).id;
        } else {
            unitId = partyUnits[memberIndex].id;
        }
        byte lastSlot = lastSkillSlot[unitId];
        // The array holds lastSlot + 1 entries because lastSkillSlot is an index, not a count.
        if (lastSlot >= 0) {
            names = new String[lastSlot + 1];
            for (int k = 0; k < lastSlot + 1; k++) {
                names[k] = SkillEffect.skillNames[skillSlots[unitId][k]];
            }

        }
        return names;
    }

    GameCanvas game;
    Menu actionMenu;
    SkillEffect mainEffect;

    int currentAction;
    /**
     * Index of the unit taking the current turn, into partyUnits on a party turn and into
     * enemyUnits on an enemy turn.
     */
    int activeUnit;
    /**
     * Index of the chosen target, on whichever side the action flags select. Popups move it
     * through each living unit for all-target actions.
     */
    int targetUnit;
    int partyAlive;

    int rewardIndex;
    private int triggerCount;
    boolean battleWon;
    boolean fillScreen;
    private boolean criticalHit;
    static boolean pauseInput;

    private boolean healMode;
    private boolean damageMode;

    private boolean targetsAll;
    boolean battleEnded;
    boolean autoAttackOn;
    private String resultLines[];
    /**
     * The five command labels, in the order of runCommand's cases 0 to 4.
     */
    static final String menuLabels[] = {
            "\u653B\u51FB", "\u6280\u80FD", "\u9632\u5FA1", "\u7269\u54C1", "\u9003\u8dD1"
    };
    static final String playerImageNames[] = {
            "player0"
    };
    /**
     * Home positions of the three enemy slots (x, y). Drawing and cursor order both follow these y
     * values.
     */
    static int enemyPositions[][] = {
            {
                    64, 110
            }, {
                    34, 130
            }, {
                    94, 90
            }
    };
    /**
     * Home positions of the three party slots, lower right of the enemies.
     */
    static int partyPositions[][] = {
            {
                    176, 220
            }, {
                    146, 240
            }, {
                    206, 200
            }
    };
    /**
     * Battle phase, shared statically: 0 gauges, 1 command menu, 2 target select, 3 party run-in,
     * 4 party strike, 5 party return, 6 skill menu, 7 party skill effect, 8 enemy popups, 9 party
     * popups, 10 enemy run-in, 11 enemy strike, 12 enemy return, 13 enemy skill effect, 14 dialog
     * paging, 15 results.
     */
    static byte phase;
    static byte prevPhase;
    /**
     * Ticks spent in the current phase. setPhase zeroes it, but effect phases and the result
     * screen give it their own meaning.
     */
    private int phaseTimer;
    static int skillTotal;
    private int phaseDuration;
    int randomSkillChance;
    static Image fightMenuImage;
    boolean flashColorA;
    boolean flashColorB;
    boolean flashColorC;
    int damageValue;
    byte actionType;
    /**
     * Full turn-gauge value, set to 300 in the constructor.
     */
    final int fullGauge;
    private int bossTurns;
    boolean targetsOwnSide;
    StageScreen enemyUnits[];
    int enemyCount;
    int enemiesAlive;
    /**
     * Skill ids the boss picks from at random. Must be set before a boss battle whenever
     * randomSkillChance is positive.
     */
    int enemyActions[];
    int chosenAction;
    /**
     * For each unit id, the index of its last filled skill slot; -1 means no skills.
     */
    byte lastSkillSlot[];
    /**
     * For each unit id, skill ids in slot order. Only entries up to lastSkillSlot are in use.
     */
    byte skillSlots[][];
    /**
     * Static, so the current party units can be reached through the class.
     */
    static StageScreen partyUnits[];
    SkillEffect effectSprites[];
    int turnLimit;
    /**
     * Skill table shared by every battle; getSkillValue reads columns from it.
     */
    static short skillData[][];
    int bossId;
    int expBonus = 0;
    int goldBonus = 0;
    /**
     * Boss gold, raised 20 percent after each boss win by settleBattle.
     */
    int baseReward;
    boolean victory;
    int comboCount, comboLimit, lastHitIndex, missCount;
    int battleStep;
    int statBuffer[];
    boolean pendingFlee;
    /**
     * Map hp and mp of each Actor as saved by startBattle, restored by cleanupBattle in the same
     * order.
     */
    int savedHp[];
    int savedMp[];
    int expOverride;
    String winScript;
    boolean skipLevelUp;
    /**
     * Boss trigger switch, used by enemyChooseAction, and the amount an enemy heal skill restores,
     * used by computeDamage.
     */
    int healAmount;
    int maxTriggers;
    int triggerKind;
    int lowHpThreshold;
    Image scheduleImage;
    Image fightSignImage;
    Image backgroundImage;
    Image faceImage;
    Image fightBoxImage;
    Image arrowImage;
    Image menuBgImage;
    String backgroundName;
    Menu resultMenu;
    private String levelUpLines[];
    /**
     * Enemy ids that a random battle draws from, with one draw per slot.
     */
    int[] enemyPool;
    String battleLog;
    String pendingHint;
    int bonusProb;
    int bonusCount;
    int bonusTier;
    byte partyOrder[];
    /**
     * Turn gauges, one per party member or per enemy slot, from 0 to fullGauge.
     */
    int partyGauges[];
    int enemyGauges[];
    int arrowBobTimer;
    boolean randomBattle;
    Menu skillMenu;
    boolean isPending;
    int lastSkillIndex;
}
