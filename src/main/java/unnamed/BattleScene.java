package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {


    public BattleScene(GameCanvas object) {
        fullGauge = 300;
        skillCounts = new byte[3];
        statBuffer = new int[5];
        pendingFlee = false;
        skipLevelUp = false;
        partyOrder = (new byte[]{
            2, 0, 1
        });
        game = object;
        baseReward = 100;
    }

    void startBattle(int bossId) {
        int i1 = 0;
        game.fromBattle = true;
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
        if (GameCanvas.armorImages == null) {
            GameCanvas.armorImages = new Image[2];
            GameCanvas.armorImages[0] = GameCanvas.loadImage("num0", 1);
            GameCanvas.armorImages[1] = GameCanvas.loadImage("num1", 1);
        }
        if (GameCanvas.armorIcon == null) {
            GameCanvas.armorIcon = GameCanvas.loadImage("sign", 1);
        }
        if (GameCanvas.shadeImage == null) {
            GameCanvas.shadeImage = GameCanvas.loadImage("shade", 1);
        }
        battleStep = 0;
        pendingFlee = false;
        pauseInput = false;
        game.dialog.setState(4);
        // Hp and mp are saved per party member here and written back in cleanupBattle after the
        // actors reload, so the field values survive the battle.
        i1 = GameCanvas.allUnits.size();
        savedStatT = new int[i1];
        savedStatU = new int[i1];
        partyGauges = (new int[i1]);
        partySize = i1;
        partyUnits = new StageScreen[i1];
        for (int k = 0; k < i1; k++) {
            Actor member = (Actor) GameCanvas.allUnits.elementAt(k);
            savedStatT[k] = member.hp;
            savedStatU[k] = member.mp;
            member.release();
            partyUnits[k] = new StageScreen(member.id);
            partyUnits[k].x = attackPositions[k][0];
            partyUnits[k].y = attackPositions[k][1];
            partyGauges[k] = 0;
        }

        if (bossId == 0) {
            rewardIndex = -1;
            this.bossId = 0;
            randomBattle = true;
            // A random battle has one to three enemies, which must stay within the three enemy
            // slots and position entries.
            enemyCount = DrawUtil.random(0, 3) + 1;
        } else {
            randomBattle = false;
            this.bossId = bossId;
            lowHpThreshold = 25;
        }
        enemiesAlive = enemyCount;
        enemyUnits = new StageScreen[3];
        for (int l = 0; l < enemyCount; l++) {
            // In a boss battle, slot 0 always holds the boss and any other slots draw from
            // enemyPool.
            if (l == 0 && !randomBattle) {
                enemyUnits[0] = new StageScreen(this.bossId);
            } else {
                int j2 = DrawUtil.random(0, enemyPool.length);
                enemyUnits[l] = new StageScreen(enemyPool[j2]);
            }
            enemyUnits[l].x = defendPositions[l][0];
            enemyUnits[l].y = defendPositions[l][1];
        }

        enemyGauges = new int[3];
        GameCanvas.state = 15;
        phase = 0;
        game.playMusic(2);
    }

    void resetFlags() {
        flashColorA = false;
        flashColorC = false;
        flashColorB = false;
        fillScreen = false;
    }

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

    void drawBattle(Graphics g) {
        int l = 0;
        int i1 = 0;
        g.setClip(0, 0, 240, backgroundImage.getHeight());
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
        drawSidePanel(g, -1);
        for (int k = 0; k < 3; k++) {
            drawSidePanel(g, k);
        }

        for (l = 0; l < enemyCount; l++) {
            i1 = 0;
            // With three units, the draw order is 2, 0, 1. Slot y values go 90, 110, 130 for
            // enemies and 200, 220, 240 for the party, so units further back are painted first.
            if (enemyCount == 3) {
                if (l == 0) {
                    i1 = 2;
                } else if (l == 2) {
                    i1 = 1;
                } else if (l == 1) {
                    i1 = 0;
                }
            } else {
                i1 = l;
            }
            // During an enemy strike, the attacker is skipped here and redrawn after the party, so
            // it appears in front of its target.
            if (phase == 11 && i1 == activeUnit) {
                continue;
            }
            // Downed units stay visible until their death animation finishes; in phase 15 they are
            // hidden at once.
            if (enemyUnits[i1].hasSkill && (enemyUnits[i1].paused || phase == 15)) {
                continue;
            }
            g.setColor(0);
            // The clip is set before the shadow ellipse so the fill cannot spill outside the
            // unit's box.
            g.setClip(enemyUnits[i1].x - (enemyUnits[i1].baseW >> 1), enemyUnits[i1].y - enemyUnits[i1].baseH, enemyUnits[i1].baseW + 5, enemyUnits[i1].baseH + 2);
            g.fillArc(enemyUnits[i1].x - (enemyUnits[i1].baseW >> 1), enemyUnits[i1].y - enemyUnits[i1].baseH, enemyUnits[i1].baseW + 5, enemyUnits[i1].baseH + 2, 0, 360);
            enemyUnits[i1].paint(g);
        }

        for (l = 0; l < partyUnits.length; l++) {
            i1 = 0;
            if (partyUnits.length == 3) {
                if (l == 0) {
                    i1 = 2;
                } else if (l == 2) {
                    i1 = 1;
                } else if (l == 1) {
                    i1 = 0;
                }
            } else {
                i1 = l;
            }
            if (phase != 11 || i1 != targetUnit) {
                partyUnits[i1].paint(g);
            }
        }

        if (phase == 11) {
            g.setColor(0);
            g.setClip(enemyUnits[activeUnit].x - (enemyUnits[activeUnit].baseW >> 1), enemyUnits[activeUnit].y - enemyUnits[activeUnit].baseH, enemyUnits[activeUnit].baseW + 5, enemyUnits[activeUnit].baseH + 2);
            g.fillArc(enemyUnits[activeUnit].x - (enemyUnits[activeUnit].baseW >> 1), enemyUnits[activeUnit].y - enemyUnits[activeUnit].baseH, enemyUnits[activeUnit].baseW + 5, enemyUnits[activeUnit].baseH + 2, 0, 360);
            enemyUnits[activeUnit].paint(g);
            partyUnits[targetUnit].paint(g);
        }
        drawPartyGauges(g);
        switch (phase) {
            case 7:
            case 13:
                drawActionEffect(g, phase);
                break;
            case 6:
                skillMenu.draw(g);
                GameCanvas.drawPanel(g, GameCanvas.bgFrameImage, 65, 220, 110, 60, 3, false);
                if (game.effectManager != null) {
                    game.effectManager.paintText(g, 70, 225, 65535, -1);
                }
                break;

            case 1:
                actionMenu.draw(g);
                // The bob counter wraps at 1000 to stay bounded; only its parity is used, moving
                // the arrow 2 pixels on alternate frames.
                arrowBobTimer++;
                if (arrowBobTimer > 1000) {
                    arrowBobTimer = 0;
                }

                GameCanvas.drawClippedImage(g, arrowImage, attackPositions[activeUnit][0] - (arrowImage.getWidth() >> 1), attackPositions[activeUnit][1] - partyUnits[activeUnit].anim.frames[0].bounds.height - arrowImage.getHeight() - 2 * (arrowBobTimer % 2), 0, 0, arrowImage.getWidth(), arrowImage.getHeight());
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
                if (enemyPhase) {
                    GameCanvas.drawClippedImage(g, arrowImage, attackPositions[targetUnit][0] - (arrowImage.getWidth() >> 1), attackPositions[targetUnit][1] - partyUnits[targetUnit].anim.frames[0].bounds.height - arrowImage.getHeight() - 2 * (arrowBobTimer % 2), 0, 0, arrowImage.getWidth(), arrowImage.getHeight());
                } else {
                    GameCanvas.drawClippedImage(g, arrowImage, defendPositions[targetUnit][0] - (arrowImage.getWidth() >> 1), defendPositions[targetUnit][1] - enemyUnits[targetUnit].anim.frames[0].bounds.height - arrowImage.getHeight() - 2 * (arrowBobTimer % 2), 0, 0, arrowImage.getWidth(), arrowImage.getHeight());
                }
                break;

            case 8:
                drawDamagePopups(g);
                break;

            case 9:
                drawHealPopups(g);
                break;

            case 4:
                // A critical strike flashes the whole screen during its first few frames, on timer
                // values 1 and 4.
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
        int i = 0;
        // The auto-attack hint blinks, showing for 5 ticks out of every 10.
        if (autoAttackOn && phaseTimer % 10 < 5) {
            String s = "\u53F3\u8F6F\u952E\u53D6\u6D88\u81EA\u52A8\u653B\u51FB";
            // The shift binds after the subtraction, so this centres the text: (240 - width) / 2.
            i = 240 - GameCanvas.font.stringWidth(s) >> 1;
            GameCanvas.drawOutlinedText(g,
                    s,
                    i,
                    320 - GameCanvas.fontHeight - 32,
                    -1,
                    GameCanvas.titleWidth,
                    GameCanvas.font);
        }
    }

    public void drawSidePanel(Graphics g, int k) {
        int l = 32;
        int i1 = 320 - l;

        int ai[] = {
            80, 80, 80
        };
        int ai1[] = {
            6, 86, 166
        };
        int ai2[] = {
            67, 67, 67
        };
        int j1 = 17;
        if (k < 0) {
            if (phase == 14) {
                drawPanelFrame(g, fightBoxImage, 0, 0, 240, 319);
            } else {
                drawPanelFrame(g, fightBoxImage, 0, 0, 240, 320 - l);
            }
            return;
        }

        if (phase != 14) {
            // The panel x offset works out to 0, 80 or 160, because all three panels are 80 wide.
            drawTiledPanel(g, menuBgImage, (k == 1 ? ai[0] : 0) + (k == 2 ? ai[0] + ai[1] : 0), i1, ai[k], l);
        }

        if (phase != 14) {

            int i2 = 305;
            int k2 = 4;

            // Panel k shows party slot partyOrder[2 - k]. With {2, 0, 1}, panels 0, 1 and 2 show
            // slots 1, 0 and 2.
            if (partyOrder[2 - k] > partyUnits.length - 1) {
                // A panel whose ordered slot has no party member shows the fourth face row, empty
                // gauges and a shade.
                DrawUtil.drawRegion(g,
                        faceImage,
                        0,
                        faceImage.getHeight() / 4 * 3,
                        faceImage.getWidth(),
                        faceImage.getHeight() / 4,
                        0,
                        (k == 1 ? ai[0] : 0) + (k == 2 ? ai[0] + ai[1] : 0) + j1,
                        i1 + 6);
                g.setClip(0, 0, 240, 320);
                drawGauge(g, ai1[k], i2, ai2[k], k2 - 1, 0, 0);
                drawGauge(g, ai1[k], i2 + k2 + 1, ai2[k], k2 - 1, 1, 0);
                DrawUtil.drawShade(g,
                        GameCanvas.shadeImage,
                        (k == 1 ? ai[0] : 0) + (k == 2 ? ai[0] + ai[1] : 0) + 4,
                        i1 + 4,
                        ai[k] - 8,
                        l - 8);
            } else {

                int k1 = ((Actor) GameCanvas.allUnits.elementAt(partyOrder[2 - k])).id;

                // The gauge fill is hp scaled to the inner width (67 - 1 = 66). Hp 50 of 100 fills
                // 33 pixels. A max hp or max mp of zero would divide by zero.
                int j2 = GameCanvas.unitStats[k1][0] * (ai2[k] - 1) / GameCanvas.unitStats[k1][6];

                int l2 = GameCanvas.unitStats[k1][1] * (ai2[k] - 1) / GameCanvas.unitStats[k1][7];

                DrawUtil.drawRegion(g,
                        faceImage,
                        0,
                        faceImage.getHeight() / 4 * k1,
                        faceImage.getWidth(),
                        faceImage.getHeight() / 4,
                        0,
                        (k == 1 ? ai[0] : 0) + (k == 2 ? ai[0] + ai[1] : 0) + j1,
                        i1 + 6);
                g.setClip(0, 0, 240, 320);
                drawGauge(g,
                        ai1[k],
                        i2,
                        ai2[k],
                        k2 - 1,
                        0,
                        j2);
                drawGauge(g,
                        ai1[k],
                        i2 + k2 + 1,
                        ai2[k],
                        k2 - 1,
                        1,
                        l2);
                // the acting unit's slot stays undimmed while its command menu is open
                if (activeUnit != partyOrder[2 - k] || phase != 1) {
                    DrawUtil.drawShade(g,
                            GameCanvas.shadeImage,
                            (k == 1 ? ai[0] : 0) + (k == 2 ? ai[0] + ai[1] : 0) + 4,
                            i1 + 4,
                            ai[k] - 8,
                            l - 8);
                }
            }
        }
    }

    public void drawPanelFrame(Graphics g, Image image, int i, int j, int k, int l) {
        // The frame image holds two half-width cells. The right cell is used for edges and the
        // left cell for corners, with the transform values flipping each one into place.
        int i1 = image.getWidth() / 2;
        int j1 = image.getHeight();
        for (int l1 = 0; l1 < k / i1; l1++) {
            DrawUtil.drawRegion(g, image, i1, 0, i1, j1, 0, i + i1 * l1, j);
            DrawUtil.drawRegion(g, image, i1, 0, i1, j1, 3, i + i1 * l1, (j + l) - j1);
        }

        if (k > i1 && l > j1) {
            // The side edges are clipped three pixels inside the top and bottom, so they do not
            // overwrite the corner cells drawn afterwards.
            g.setClip(i, j + 3, k, l - 6);
            for (int k1 = 0; k1 < l / j1; k1++) {
                DrawUtil.drawRegion(g, image, i1, 0, i1, j1, 6, i, j + j1 * k1);
                DrawUtil.drawRegion(g, image, i1, 0, i1, j1, 5, (i + k) - i1, j + j1 * k1);
            }

        }
        if (k > i1 && l > j1) {
            g.setClip(0, 0, 240, 320);
            DrawUtil.drawRegion(g, image, 0, 0, i1, j1, 0, i, j);
            DrawUtil.drawRegion(g, image, 0, 0, i1, j1, 2, (i + k) - i1, j);
            DrawUtil.drawRegion(g, image, 0, 0, i1, j1, 1, i, (j + l) - j1);
            DrawUtil.drawRegion(g, image, 0, 0, i1, j1, 3, (i + k) - i1, (j + l) - j1);
        }
    }

    public static void drawTiledPanel(
            Graphics g,
            Image image,
            int i, int j, int k, int l) {
        // The image is treated as a 2×2 grid of half-size cells: top-left is a corner, top-right a
        // horizontal edge, bottom-left a vertical edge, bottom-right the fill. Corners are drawn
        // last so they cover edge overlap.
        int i1 = image.getWidth() / 2;
        for (int k1 = 1; k1 <= (k - (i1 << 1)) / i1 + 1; k1++) {
            for (int i2 = 1; i2 <= (l - (i1 << 1)) / i1 + 1; i2++) {
                DrawUtil.drawRegion(g, image, i1, i1, i1, i1, 0, i + i1 * k1, j + i1 * i2);
            }

        }

        for (int j1 = 1; j1 <= (k - (i1 << 1)) / i1 + 1; j1++) {
            DrawUtil.drawRegion(g, image, i1, 0, i1, i1, 0, i + i1 * j1, j);
            DrawUtil.drawRegion(g, image, i1, 0, i1, i1, 1, i + i1 * j1, (j + l) - i1);
        }

        for (int l1 = 1; l1 <= (l - (i1 << 1)) / i1 + 1; l1++) {
            DrawUtil.drawRegion(g, image, 0, i1, i1, i1, 0, i, j + i1 * l1);
            DrawUtil.drawRegion(g, image, 0, i1, i1, i1, 2, (i + k) - i1, j + i1 * l1);
        }

        DrawUtil.drawRegion(g, image, 0, 0, i1, i1, 0, i, j);
        DrawUtil.drawRegion(g, image, 0, 0, i1, i1, 1, i, (j + l) - i1);
        DrawUtil.drawRegion(g, image, 0, 0, i1, i1, 2, (i + k) - i1, j);
        DrawUtil.drawRegion(g, image, 0, 0, i1, i1, 3, (i + k) - i1, (j + l) - i1);
    }

    public void drawGauge(Graphics g, int i, int j, int k, int l, int i1, int j1) {
        if (GameCanvas.hash15Mismatch()) {
            return;
        }

        g.setColor(0);
        g.drawRect(i, j, k, l);
        g.setColor(6771753);
        g.fillRect(i, j, 1, 1);
        g.fillRect(i + k, j, 1, 1);
        g.fillRect(i, j + l, 1, 1);
        g.fillRect(i + k, j + l, 1, 1);
        g.setColor(3090196);
        g.fillRect(i + 1, j + 1, k - 1, l - 1);
        if (i1 == 0) {
            g.setColor(0xff0000);
        } else if (i1 == 1) {
            g.setColor(0x77ff);
        } else if (i1 == 2) {
            g.setColor(0xfff000);
        }
        g.fillRect(i + 1, j + 1, j1, l - 1);
    }

    void drawDamagePopups(Graphics g) {
        int i = 0;
        int j = 0;
        String s = "";
        int k = 0;

        if (healMode) {
            s = (new StringBuffer()).append("+").append(healAmount).toString();
            k = GameCanvas.colorLime;
        }

        if (damageMode) {
            s = (new StringBuffer()).append("-").append(damageValue).toString();
            k = GameCanvas.titleWidth;
        }

        i = GameCanvas.font.stringWidth(s) >> 1;

        j = damageValue / 4;

        if (healMode) {
            j = healAmount / 4;
        }

        for (int i1 = 0; i1 < enemyCount; i1++) {
            if (!enemyUnits[i1].hasSkill) {
                if (autoTarget) {
                    targetUnit = i1;
                }

                int j1 = 0;
                int k1 = 0;

                j1 = defendPositions[targetUnit][0] - i;
                k1 = defendPositions[targetUnit][1]
                        - enemyUnits[targetUnit].anim.frames[0].bounds.height;
                GameCanvas.drawOutlinedText(g,
                        s,
                        j1,
                        k1 - phaseTimer,
                        -1,
                        k,
                        GameCanvas.font);

                if (healMode) {
                    if (phaseTimer < 5) {
                        // A heal is applied in slices. While phaseTimer is below 5, each draw adds
                        // a quarter of the amount. After that, the draw adds the remainder left
                        // over from the rounded quarters, and the result is capped at max hp.
                        enemyUnits[targetUnit].stats[0] += j;
                    } else {
                        enemyUnits[targetUnit].stats[0] += healAmount - j * 4;
                    }

                    if (enemyUnits[targetUnit].stats[0] > enemyUnits[targetUnit].stats[6]) {
                        enemyUnits[targetUnit].stats[0] = enemyUnits[targetUnit].stats[6];
                    }
                }

                if (damageMode) {
                    if (phaseTimer < 5) {
                        // Damage also lands in slices of damageValue / 4. The later branch
                        // subtracts damageValue - 4 * slice, which is the rounding remainder. For
                        // 37 damage the slices are 9 each and the remainder is 1. That sums to 37
                        // only if exactly four quarter slices were applied before it.
                        enemyUnits[targetUnit].stats[0] -= j;
                    } else {
                        enemyUnits[targetUnit].stats[0] -= damageValue - j * 4;
                        if (skipLevelUp) {
                            skipLevelUp = false;
                        } else if (GameCanvas.unitStats[partyUnits[activeUnit].id][5] > 100) {
                            GameCanvas.unitStats[partyUnits[activeUnit].id][5] = 100;
                        }

                    }

                    // A unit whose hp reaches zero or less is flagged exactly once. The flag
                    // starts its animation 7 and decrements enemiesAlive, so it must not be set
                    // anywhere else without also adjusting that counter.
                    if (!enemyUnits[targetUnit].hasSkill) {
                        if (enemyUnits[targetUnit].stats[0] <= 0) {
                            enemyUnits[targetUnit].hasSkill = true;
                            enemyUnits[targetUnit].reset(7);
                            enemiesAlive--;
                        } else if (enemyUnits[targetUnit].action != 5) {
                            enemyUnits[targetUnit].reset(5);
                        }
                    }

                }

                // The health bar width scales with the hp ratio. With an actor width of 40, hp 30
                // and max hp 60, the bar is (40 + 10) * 30 / 60 = 25 pixels. A max hp of zero
                // would divide by zero.
                int l1 = (enemyUnits[targetUnit].anim.gridCols + 10)
                        * enemyUnits[targetUnit].stats[0]
                        / enemyUnits[targetUnit].stats[6];
                g.setColor(0xffff00);
                g.setClip(defendPositions[targetUnit][0]
                        - (enemyUnits[targetUnit].anim.gridCols >> 1) - 6,
                        k1 - 8, enemyUnits[targetUnit].anim.gridCols + 12, 8);
                g.drawRoundRect(defendPositions[targetUnit][0]
                        - (enemyUnits[targetUnit].anim.gridCols >> 1) - 6,
                        k1 - 8, enemyUnits[targetUnit].anim.gridCols + 11, 7, 3, 3);
                g.setColor(0xff0000);
                g.fillRoundRect(defendPositions[targetUnit][0]
                        - (enemyUnits[targetUnit].anim.gridCols >> 1) - 5, k1 - 7, l1, 6, 2, 2);

                // Winning is detected here, during the popup draw, rather than in the update step.
                // The settlement then happens once phase 0 sees battleEnded.
                if (enemiesAlive <= 0) {
                    battleWon = true;
                    battleEnded = true;
                    return;
                }

                // A single-target action stops after the first living enemy has been processed. An
                // auto-target action walks every living enemy, re-pointing targetUnit to each one
                // in turn.
                if (!autoTarget) {
                    return;
                }

            }
        }
    }

    void drawHealPopups(Graphics g) {
        int k = GameCanvas.titleWidth;
        String s = "";
        if (healMode) {
            s = (new StringBuffer()).append("+").append(damageValue).toString();
            k = GameCanvas.colorLime;
        }
        if (damageMode) {
            s = (new StringBuffer()).append("-").append(damageValue).toString();
        }
        int i1 = damageValue / 4;

        int j1 = GameCanvas.font.stringWidth(s) >> 1;

        for (int k1 = 0; k1 < partyUnits.length; k1++) {
            if (!partyUnits[k1].hasSkill) {
                if (autoTarget) {
                    targetUnit = k1;
                }

                GameCanvas.drawOutlinedText(g,
                        s,
                        attackPositions[targetUnit][0] - j1,
                        attackPositions[targetUnit][1]
                                - partyUnits[targetUnit].anim.frames[0].bounds.height
                                - phaseTimer,
                        -1,
                        k,
                        GameCanvas.font);

                if (damageMode) {
                    if (phaseTimer < 5) {
                        // Party hp lives in GameCanvas.unitStats, not in the StageScreen, so losses
                        // persist after the battle. The final slice also raises stat 5 by 3, 6 or
                        // 15 depending on menuState, capped at 100.
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] -= i1;
                    } else {
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] -= damageValue - i1 * 4;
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

                    if (!partyUnits[targetUnit].hasSkill) {
                        // A party member at or below zero hp is clamped to 0 and flagged.
                        // partySize counts the survivors; when it reaches 0, battleEnded is raised
                        // without setting battleWon.
                        if (GameCanvas.unitStats[partyUnits[targetUnit].id][0] <= 0) {
                            GameCanvas.unitStats[partyUnits[targetUnit].id][0] = 0;
                            partyUnits[targetUnit].hasSkill = true;
                            partyUnits[targetUnit].reset(7);
                            partySize--;
                        } else if (partyUnits[targetUnit].action != 5) {
                            partyUnits[targetUnit].reset(5);
                        }
                    }

                }

                if (healMode) {
                    if (phaseTimer < 5) {
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] += i1;
                    } else {
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] += damageValue - i1 * 4;
                    }
                    if (GameCanvas.unitStats[partyUnits[targetUnit].id][0] > GameCanvas.unitStats[partyUnits[targetUnit].id][6]) {
                        GameCanvas.unitStats[partyUnits[targetUnit].id][0] = GameCanvas.unitStats[partyUnits[targetUnit].id][6];
                    }
                }

                if (partySize <= 0) {
                    partySize = 0;
                    battleEnded = true;
                    return;
                }

                if (!autoTarget) {
                    return;
                }

            }
        }

    }

    void prepareAction(int action) {
        if (damageMode) {
            int i = 0;
            if (phase == 13) {
                i = 1;
            }
            computeDamage(i);
        } else if (healMode) {
            damageValue = getSkillPower(action,
                    partyUnits[activeUnit].id)
                    * (100 + DrawUtil.random(0, 5))
                    / 100;
        }
        // The effect files are evicted by name and then the whole cache is cleared, so new effect
        // data is loaded without keeping the previous action's data in memory.
        for (int j = 0; j < SkillEffect.skillTags.length; j++) {
            GameCanvas.cache.remove((new StringBuffer()).append("/action/").append(SkillEffect.skillInfo[j]).append(".p").toString());
            GameCanvas.cache.remove((new StringBuffer()).append("/action/").append(SkillEffect.skillTags[j]).append(".a").toString());

        }

        GameCanvas.cache.clear();

        // Previous effect sprites are released before new ones are built for this action. Each
        // case below either reuses mainEffect or replaces effectSprites.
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

        if (autoTarget) {
            targetUnit = 0;
        }

        StageScreen target = null;
        int l = 0;
        int i1 = 0;

        if (phase == 13) {
            if (enemyPhase) {
                target = enemyUnits[targetUnit];
                if (target == null) {
                    System.out.println((new StringBuffer()).append("defendIndex=").append(targetUnit).toString());
                }
                l = defendPositions[targetUnit][0];
                i1 = defendPositions[targetUnit][1];
            } else {
                target = partyUnits[targetUnit];
                l = attackPositions[targetUnit][0];
                i1 = attackPositions[targetUnit][1];
            }
        } else if (enemyPhase) {
            target = partyUnits[targetUnit];
            l = attackPositions[targetUnit][0];
            i1 = attackPositions[targetUnit][1];
        } else {
            target = enemyUnits[targetUnit];
            l = defendPositions[targetUnit][0];
            i1 = defendPositions[targetUnit][1];
        }

        switch (action) {
            case 5:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(5, 0);
                }

                // An effect phase lasts one frame less than the first animation frame's duration;
                // phases 7 and 13 end when phaseTimer passes this value.
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.x = l;
                mainEffect.y = i1;
                break;

            case 2:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(2, 0);
                }

                mainEffect.x = l + 25;
                mainEffect.y = i1;
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                break;

            case 6:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(6, 0);
                }

                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.frameOffset = 0;
                mainEffect.x = l;
                mainEffect.y = i1;
                break;

            case 4:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(4, 0);
                }
                mainEffect.x = 120;
                mainEffect.y = 160;
                // This action uses a full-screen main effect and a sprite on each enemy slot with
                // a fixed 55-frame length. updatePhaseTimer plays the main effect to frame 47 and
                // then loops the sprites through frames 0–7.
                effectSprites = new SkillEffect[3];
                // The group effects always build three sprites. Only those on living units are
                // drawn, so slots beyond enemyCount still get a sprite.
                for (int i2 = 0; i2 < 3; i2++) {
                    effectSprites[i2] = new SkillEffect(4, 1);
                    effectSprites[i2].x = defendPositions[i2][0];
                    effectSprites[i2].y = defendPositions[i2][1];
                }

                phaseDuration = 55;
                break;

            case 8:
                effectSprites = new SkillEffect[3];
                for (int j2 = 0; j2 < 3; j2++) {
                    effectSprites[j2] = new SkillEffect(8, 0);
                    effectSprites[j2].frameOffset = 0;
                    if (phase == 7) {
                        effectSprites[j2].x = defendPositions[j2][0];
                        effectSprites[j2].y = defendPositions[j2][1];
                    } else {
                        effectSprites[j2].x = attackPositions[j2][0];
                        effectSprites[j2].y = attackPositions[j2][1];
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
                    effectSprites[k1].x = defendPositions[k1][0];
                    effectSprites[k1].y = defendPositions[k1][1]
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
                        effectSprites[l1].x = defendPositions[l1][0];
                        effectSprites[l1].y = defendPositions[l1][1];
                    } else {
                        effectSprites[l1].x = attackPositions[l1][0];
                        effectSprites[l1].y = attackPositions[l1][1];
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
                        effectSprites[i3].x = defendPositions[i3][0];
                        effectSprites[i3].y = defendPositions[i3][1];
                    } else {
                        effectSprites[i3].x = attackPositions[i3][0];
                        effectSprites[i3].y = attackPositions[i3][1];
                    }
                }

                phaseDuration = effectSprites[0].anim.shapes[0].frameCount - 1;
                break;

            case 0:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(0, 0);
                }
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.x = l;
                mainEffect.y = i1;
                break;

            case 1:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(1, 0);
                }
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.frameOffset = 0;
                mainEffect.x = l + 2;
                mainEffect.y = i1;
                break;

            case 13:
                effectSprites = new SkillEffect[3];
                int j3 = 0;

                for (; j3 < 3; j3++) {
                    effectSprites[j3] = new SkillEffect(13, 0);
                    effectSprites[j3].frameOffset = 0;
                    if (phase == 7) {
                        effectSprites[j3].x = defendPositions[j3][0];
                        effectSprites[j3].y = defendPositions[j3][1];
                    } else {
                        effectSprites[j3].x = attackPositions[j3][0];
                        effectSprites[j3].y = attackPositions[j3][1];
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
                        effectSprites[k3].x = defendPositions[k3][0];
                        effectSprites[k3].y = defendPositions[k3][1];
                    } else {
                        effectSprites[k3].x = attackPositions[k3][0];
                        effectSprites[k3].y = attackPositions[k3][1];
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
                mainEffect.x = l;
                mainEffect.y = i1;
                break;

            case 11:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(11, 0);
                }
                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.frameOffset = 0;
                mainEffect.x = l;
                mainEffect.y = i1;
                break;

            case 15:
                if (mainEffect == null) {
                    mainEffect = new SkillEffect(15, 0);
                }

                phaseDuration = mainEffect.anim.shapes[0].frameCount - 1;
                mainEffect.frameOffset = 0;
                mainEffect.x = l;
                mainEffect.y = i1;
                break;

            case 14:
                effectSprites = new SkillEffect[3];
                int l3 = 0;

                for (; l3 < 3; l3++) {
                    effectSprites[l3] = new SkillEffect(14, 0);
                    effectSprites[l3].frameOffset = 0;
                    effectSprites[l3].x = attackPositions[l3][0];
                    effectSprites[l3].y = attackPositions[l3][1];
                }

                phaseDuration = effectSprites[0].anim.shapes[0].frameCount - 1;
                break;
        }
    }

    private void updatePhaseTimer() {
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
                    // After frame 8, the projectile jumps onto the target's body, half its height
                    // above the slot position.
                    if (phaseTimer > 8) {
                        mainEffect.x = defendPositions[targetUnit][0];
                        mainEffect.y = defendPositions[targetUnit][1]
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
                        // After frame 3, the sprites are raised 20 pixels above their slots.
                        if (phaseTimer > 3) {
                            if (phase == 7) {
                                effectSprites[i1].y = defendPositions[i1][1] - 20;
                            } else {
                                effectSprites[i1].y = attackPositions[i1][1] - 20;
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

            case 4:
                if (mainEffect.frame < 47) {
                    mainEffect.frame++;
                    phaseTimer = mainEffect.frame;
                }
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

    void finishPhase(int i) {
        if (GameCanvas.hash10Mismatch()) {
            return;
        }

        phaseTimer = 0;
        // Actions that flash the screen must clear the flash flags here, or the next frame would
        // still be drawn as a solid colour.
        switch (currentAction) {
            case 5:
                resetFlags();
                break;

            case 6:
                resetFlags();
                break;

            case 15:
                resetFlags();
                break;

            case 4:
                resetFlags();
                break;

            case 8:
                resetFlags();
                break;
        }
        switch (i) {
            case 7:
                // A party skill moves to the enemy-side popup (8) for damage, or to the party-side
                // popup (9) for a heal. An enemy skill uses the opposite mapping. A skill with
                // neither mode just ends the turn.
                if (healMode) {
                    setPhase(9);
                } else if (damageMode) {
                    setPhase(8);
                } else {
                    partyGauges[activeUnit] = 0;
                    setPhase(0);
                }
                break;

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

    private void drawActionEffect(Graphics g, int i) {
        switch (currentAction) {
            case 5:
                mainEffect.paint(g);
                if (phaseTimer > 2) {
                    // The flash alternates two colours every frame and replaces the background
                    // with a solid fill while it runs.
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
                        if (!enemyUnits[i1].hasSkill) {
                            effectSprites[i1].paint(g);
                        }
                    }

                    return;
                }

                for (int l = 0; l < partyUnits.length; l++) {
                    if (!partyUnits[l].hasSkill) {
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
                        if (!enemyUnits[j1].hasSkill) {
                            effectSprites[j1].paint(g);
                        }
                    }

                    return;
                }

                for (int i2 = 0; i2 < partyUnits.length; i2++) {
                    if (!partyUnits[i2].hasSkill) {
                        effectSprites[i2].paint(g);
                    }
                }

                break;

            case 13:
                if (phase == 7) {
                    for (int k1 = 0; k1 < enemyCount; k1++) {
                        if (!enemyUnits[k1].hasSkill) {
                            effectSprites[k1].paint(g);
                        }
                    }

                    return;
                }

                for (int j2 = 0; j2 < partyUnits.length; j2++) {
                    if (!partyUnits[j2].hasSkill) {
                        effectSprites[j2].paint(g);
                    }
                }

                break;

            case 9:
                for (int l1 = 0; l1 < enemyCount; l1++) {
                    if (!enemyUnits[l1].hasSkill) {
                        effectSprites[l1].paint(g);
                    }
                }

                break;

            case 3:
                if (phase == 7) {
                    for (int i2 = 0; i2 < enemyCount; i2++) {
                        if (!enemyUnits[i2].hasSkill) {
                            effectSprites[i2].paint(g);
                        }
                    }

                    return;
                }

                for (int k2 = 0; k2 < partyUnits.length; k2++) {
                    if (!partyUnits[k2].hasSkill) {
                        effectSprites[k2].paint(g);
                    }
                }

                break;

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
                        if (!enemyUnits[l2].hasSkill) {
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
                    if (!partyUnits[i3].hasSkill) {
                        effectSprites[i3].paint(g);
                    }
                }

                break;

            case 7:
                if (phase == 13) {
                    for (int j3 = 0; j3 < enemyCount; j3++) {
                        if (!enemyUnits[j3].hasSkill) {
                            effectSprites[j3].paint(g);
                        }
                    }

                    return;
                }

                for (int k3 = 0; k3 < partyUnits.length; k3++) {
                    if (!partyUnits[k3].hasSkill) {
                        effectSprites[k3].paint(g);
                    }
                }

                break;

            case 15:
                mainEffect.paint(g);

                // This cycles through four looks: background, then three flash colours.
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

    void drawMessageBar(Graphics g, int i, int j, int k) {
        if (GameCanvas.hash15Mismatch()) {
            return;
        }

        int l = 8;
        int i1 = scheduleImage.getWidth() - l;
        int j1 = scheduleImage.getHeight();
        // The middle tile count rounds up, so the 8-pixel tiles always cover the gap between the
        // caps. The right cap is then drawn over any overlap.
        int k1 = (k - (i1 << 1)) / l;
        if (k1 * l < k - (i1 << 1)) {
            k1++;
        }
        DrawUtil.drawRegion(g, scheduleImage, 0, 0, i1, j1, 0, i, j);
        if (k >= i1 << 1) {
            for (int l1 = 0; l1 < k1; l1++) {
                DrawUtil.drawRegion(g, scheduleImage, i1, 0, l, j1, 0, (i + l1 * l) + i1, j);
            }

        }
        DrawUtil.drawRegion(g, scheduleImage, 0, 0, i1, j1, 2, (i + k) - i1, j);
    }

    void drawPartyGauges(Graphics g) {
        int i = fightSignImage.getWidth() >> 2;
        int j = fightSignImage.getHeight();

        int l = 146;
        int i1 = 15;
        int j1 = 5;
        drawMessageBar(g, j1, i1, l);

        for (int k1 = 0; k1 < partyUnits.length; k1++) {
            if (!partyUnits[k1].hasSkill) {
                DrawUtil.drawRegion(g,
                        fightSignImage,
                        partyUnits[k1].id * i,
                        0,
                        i,
                        j,
                        0,
                        ((j1 + 18) - (i >> 1))
                        + 100 * partyGauges[k1] / 300,
                        (i1 + 2) - j);
            }
        }

        for (int l1 = 0; l1 < enemyCount; l1++) {
            if (!enemyUnits[l1].hasSkill) {
                DrawUtil.drawRegion(g,
                        fightSignImage,
                        i * 3,
                        0,
                        i,
                        j,
                        0,
                        (j1 + 18) - (i >> 1)
                        + 100 * enemyGauges[l1] / 300,
                        (i1 + 2) + 4);
            }
        }

    }

    void computeDamage(int i) {
        if (GameCanvas.hash10Mismatch()) {
            return;
        }
        if (i == 1) {
            // Defence is read from unitStats by the target's unit id.
            int i1 = GameCanvas.unitStats[partyUnits[targetUnit].id][3]
                    * (95 + DrawUtil.random(0, 6))
                    / 100;
            if (activeUnit == targetUnit) {
                // The target gets a quarter more defence when activeUnit equals targetUnit. For
                // example, a defence roll of 40 becomes 50.
                i1 += i1 / 4;
            }
            if (phase == 13) {
                if (healMode) {
                    damageValue = healAmount;
                } else if (damageMode) {
                    damageValue = getLeaderBonus() * (100 + DrawUtil.random(0, 5)) / 100;
                }
            } else {
                damageValue = enemyUnits[activeUnit].stats[2]
                        * (100 + DrawUtil.random(0, 10))
                        / 100
                        - i1;
            }
            // A zero or negative result is replaced with a small random hit, so every attack deals
            // some damage.
            if (damageValue <= 0) {
                damageValue = DrawUtil.random(0, 10) + 10;
            }
        } else if (phase == 7) {
            damageValue = getSkillPower(currentAction, partyUnits[activeUnit].id)
                    * (100 + DrawUtil.random(0, 5))
                    / 100;
        } else {
            // The critical roll must come before the damage formula; both the damage bonus and the
            // screen flash in drawBattle read criticalHit.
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
            // A critical hit adds four fifths of the damage, so 50 becomes 90. This happens after
            // the minimum-damage rule, so even the fallback hit can be boosted.
            if (criticalHit) {
                damageValue += damageValue * 4 / 5;
            }
        }
    }

    void setActionFlags() {
        if (GameCanvas.hash10Mismatch()) {
            return;
        }
        enemyPhase = false;
        healMode = false;
        damageMode = false;
        actionType = (byte) getSkillValue(currentAction, 1);
        // Skill column 1 decides the side and the effect. Values 0–1 hit enemies (1 deals damage).
        // Values of 2 and above act on the caster's own side (2 heals). Column 2 equal to 2 means
        // the skill hits every unit automatically.
        if (actionType < 2) {
            if (actionType == 1) {
                damageMode = true;
            }
        } else {
            enemyPhase = true;
            if (actionType == 2) {
                healMode = true;
            }
        }

        autoTarget = getSkillValue(currentAction, 2) == 2;
    }

    int getLeaderBonus() {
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

    static int getSkillValue(int i, int j) {
        return skillData[i][j];
    }

    int getSkillCost(int i, int j) {
        int k = 0;
        if (GameCanvas.hash10Mismatch()) {
            return 0;
        }
        // A skill whose column 5 is zero has a fixed cost and, in getSkillPower, a fixed power.
        if (getSkillValue(i, 5) == 0) {
            k = getSkillValue(i, 3);
        } else {
            // A scaling skill costs its base plus half of (value6 * level). With base 10, value6 =
            // 3 and level 5, the cost is 10 + (15 >> 1) = 17.
            k = getSkillValue(i, 3)
                    + (getSkillValue(i, 6) * GameCanvas.unitStats[j][8] >> 1);
        }
        return k;
    }

    int getSkillPower(int i, int j) {
        int i1 = GameCanvas.unitStats[j][8];
        if (getSkillValue(i, 5) != 0 && i1 >= 2) {
            // A long is used so the repeated percentage growth does not overflow int before the
            // final cast.
            long l = getSkillValue(i, 4);
            // Skill power compounds by the skill's percentage for every level above 2, then adds a
            // flat amount per level above 1. With base 100, 10% and level 4, the compounding gives
            // 100 → 110 → 121, and then adds value6 * 3.
            if (i1 > 2) {
                for (int j1 = 0; j1 < i1 - 2; j1++) {
                    l = l * (100 + getSkillValue(i, 5)) / 100L;

                }

            }
            return (int) (l + getSkillValue(i, 6) * (i1 - 1));
        }
        return getSkillValue(i, 4);
    }

    void releaseResources() {

        skillMenu = null;
        actionMenu = null;
        DrawUtil.flush();
    }

    void selectNextTarget(boolean flag) {
        boolean flag1 = true;
        int i = 0;
        StageScreen units[] = null;

        if (flag) {
            units = enemyUnits;
        } else {
            units = partyUnits;
        }

        // The search starts at slot 0 and wraps within the living count. Like the cursor loops, it
        // never ends if every unit in the array is down.
        while (flag1) {
            if (!units[i].hasSkill) {
                targetUnit = i;

                flag1 = false;
            } else {
                if (++i > (flag ? enemyCount - 1 : partyUnits.length - 1)) {
                    i = 0;
                }
            }
        }
    }

    void handleInput() {
        if (autoAttackOn && GameCanvas.isActionTwoHeld()) {
            autoAttackOn = false;
        }

        switch (phase) {
            case 1:
                if (actionMenu != null && actionMenu.isOpen) {
                    actionMenu.update();
                }
                break;

            case 2:
                if (!enemyPhase) {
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

    void rollCritical() {
        criticalHit = false;
        // The crit chance is compared with stat 4, which is also the gauge speed, so faster units
        // crit more often.
        if (DrawUtil.random(0, 100) <= GameCanvas.unitStats[partyUnits[activeUnit].id][4]) {
            criticalHit = true;
        }
    }

    void enterTargetSelect() {
        // pick a random enemy that is still alive
        for (targetUnit = DrawUtil.random(0, enemyCount); enemyUnits[targetUnit].hasSkill; targetUnit = DrawUtil.random(0, enemyCount)) {
        }
        damageMode = true;
        enemyPhase = false;
        autoTarget = false;
        computeDamage(0);
        if (partyUnits[activeUnit].hasBonus) {
            setPhase(4);
            partyUnits[activeUnit].reset(3);
        } else {
            setPhase(3);
            partyUnits[activeUnit].reset(1);
        }
    }

    void openCommandMenu(int i) {
        switch (i) {
            case 0:
                actionMenu.isOpen = false;
                actionMenu.reset();
                enemyPhase = false;
                damageMode = true;
                autoTarget = false;
                selectNextTarget(true);
                // With only one enemy left, target selection is skipped and the attack begins
                // immediately.
                if (enemiesAlive > 1) {
                    setPhase(2);
                } else {
                    actionMenu = null;
                    computeDamage(0);
                    if (partyUnits[activeUnit].hasBonus) {
                        setPhase(4);
                        partyUnits[activeUnit].reset(3);
                    } else {
                        setPhase(3);
                        partyUnits[activeUnit].reset(1);
                    }
                }
                break;

            case 2:
                partyUnits[activeUnit].hasBonusFlag = true;
                // Defending adds 10% of defence for the unit's next turn. Phase 0 or settlement
                // removes the bonus again.
                partyUnits[activeUnit].bonusValue = GameCanvas.unitStats[partyUnits[activeUnit].id][3] * 10 / 100;
                GameCanvas.unitStats[partyUnits[activeUnit].id][3] += partyUnits[activeUnit].bonusValue;
                partyGauges[activeUnit] = 0;
                setPhase(0);
                break;

            case 3:
                openItemMenu();
                break;

            case 1:
                openSkillList(activeUnit);
                break;

            case 4:
                int roll = DrawUtil.random(0, 100);

                // Boss fights cannot be fled. In a random battle a roll below 50 fails and costs
                // the turn; otherwise the party leaves and fallen members revive.
                if (!randomBattle) {
                    game.dialog.showDialog(GameCanvas.retreatMessages[1], 1000, true, false);
                } else if (roll < 50) {
                    game.dialog.showDialog(GameCanvas.retreatMessages[0], 1000, true, false);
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

    void moveCursor(StageScreen units[]) {
        if (GameCanvas.isLeftHeld()) {
            boolean flag = true;

            // Left cycles through slots 0 → 2 → 1 → 0, which matches the on-screen order. A slot
            // beyond the living count falls back to 1. The loop only ends on a unit that is not
            // down, so at least one such unit must exist.
            while (flag) {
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
                if (!units[targetUnit].hasSkill) {

                    flag = false;
                }
            }
        }

        if (GameCanvas.isRightHeld()) {
            boolean flag1 = true;

            // Right cycles 0 → 1 → 2 → 0, and out-of-range slots fall back to 0. The same rule
            // applies: the loop needs a unit that is still standing.
            while (flag1) {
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
                if (!units[targetUnit].hasSkill) {

                    flag1 = false;
                }
            }
        }

        if (GameCanvas.isActionTwoHeld()) {
            if (prevPhase == 6) {

                skillMenu.isOpen = true;
                skillMenu.reset();
                setPhase(6);
            } else if (prevPhase == 1) {
                actionMenu.reset();
                actionMenu.isOpen = true;
                setPhase(1);

            } else if (GameCanvas.coverPending == 35) {
                GameCanvas.state = 35;
            }
        }

        if (GameCanvas.isConfirmHeld()) {
            if (prevPhase == 1) {
                actionMenu = null;
                computeDamage(0);
                if (partyUnits[activeUnit].hasBonus) {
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
            } else if (GameCanvas.coverPending == 35) {
                game.useItem(partyUnits[targetUnit].id);
                partyGauges[activeUnit] = 0;
                game.hintMenu.content = null;
                game.hintMenu = null;
                game.clearImages();
                setPhase(0);
            }
        }
    }

    void handleSkillMenu() {
        int j = 0;
        if (GameCanvas.isConfirmHeld()) {
            currentAction = skillSlots[partyUnits[activeUnit].id][skillMenu.getSelected()];

            if (currentAction == 16) {
                game.showItemDetail(5);

            } else {
                // The cost is checked before any state changes. If mp is short, only the menu
                // closes and a message is shown.
                if (GameCanvas.unitStats[partyUnits[activeUnit].id][1] >= getSkillCost(currentAction, partyUnits[activeUnit].id)) {
                    setActionFlags();

                    skillMenu.isOpen = false;
                    skillMenu.reset();
                    if (autoTarget) {
                        setPhase(7);
                        partyUnits[activeUnit].reset(4);
                        finishSkill();
                    } else if (!enemyPhase) {
                        selectNextTarget(true);
                        if (enemiesAlive > 1) {
                            setPhase(2);
                        } else {
                            setPhase(7);
                            partyUnits[activeUnit].reset(4);
                            finishSkill();
                        }

                    } else {
                        selectNextTarget(false);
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

                skillMenu.isOpen = false;
                game.dialog.showDialog("\u771F\u6C14\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u65BD\u5C55\u8BE5\u62DB\u5F0F\uFF01", 1000, true, false);

            }
        }
        skillMenu.update();

        j = skillMenu.getSelected();
        if (lastSkillIndex != j) {
            lastSkillIndex = j;
            currentAction = skillSlots[partyUnits[activeUnit].id][lastSkillIndex];
            game.effectManager = new InfoIcon(SkillEffect.skillHelp[currentAction], 100, 50, GameCanvas.font.getHeight(), 1, GameCanvas.font);

        }

        if (GameCanvas.isActionTwoHeld()) {
            game.battleMenu = null;
            skillMenu = null;
            lastSkillIndex = 0;
            actionMenu.reset();

            setPhase(1);
            return;
        }
    }

    void handleResultScreen() {
        if (GameCanvas.isConfirmHeld()) {
            if (!game.pageMore) {
                game.pageMore = true;
                // Confirm alternates between showing the next page and advancing the cursor by two
                // lines. Reaching the end of the lines returns to the command menu, or to phase 13
                // when pendingFlee is set.
                if (GameCanvas.dialogLines.length - game.cursorCol >= 2) {
                    game.dir = 2;
                } else {
                    game.dir = 1;
                }
            } else {
                game.pageMore = false;
                game.cursorCol += 2;
                game.dir = 0;
                game.animTick = 0;
                if (game.cursorCol >= GameCanvas.dialogLines.length) {
                    GameCanvas.coverPending = 15;
                    game.dialog.setState(3);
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

    void openItemMenu() {
        GameCanvas.bagItems = game.getEquippableSlots();
        if (GameCanvas.bagItems == null) {
            game.dialog.showDialog("\u65E0\u53EF\u7528\u7269\u54C1", 0, true, false);
        } else {
            game.enterShop();
        }
    }

    void finishSkill() {
        // The effect is prepared before mp is deducted; getSkillCost reads the unit's level, not
        // its mp, so the order does not change the cost.
        prepareAction(currentAction);
        GameCanvas.unitStats[partyUnits[activeUnit].id][1] -= getSkillCost(currentAction, partyUnits[activeUnit].id);
        skillMenu = null;
        actionMenu = null;
        lastSkillIndex = 0;
    }

    private void enemyChooseAction() {
        // pick a random party member that is still alive
        for (targetUnit = DrawUtil.random(0, partyUnits.length); partyUnits[targetUnit].hasSkill; targetUnit = DrawUtil.random(0, partyUnits.length)) {
        }
        boolean skillChosen = false;
        healMode = false;

        if (enemyUnits[activeUnit].id == bossId) {
            bossTurns++;

            // Scripted boss actions fire only while healAmount is positive and the trigger budget
            // remains. Kind 1 fires when the boss itself is below lowHpThreshold percent hp; kind
            // 2 fires when any living enemy is. With 1000 max hp and a threshold of 25, the boss
            // must be under 250.
            if ((healAmount > 0) && (triggerCount < maxTriggers)) {
                if (triggerKind == 1) {
                    if (enemyUnits[activeUnit].stats[0] < enemyUnits[activeUnit].stats[6] * lowHpThreshold / 100) {
                        currentAction = 0;
                        skillChosen = true;
                        triggerCount++;
                    }
                } else if (triggerKind == 2) {
                    for (int i = 0; i < enemyCount; i++) {
                        if (!enemyUnits[i].hasSkill && enemyUnits[i].stats[0] < enemyUnits[i].stats[6] * lowHpThreshold / 100) {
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
                int rand100 = DrawUtil.random(0, 100) + 1;

                if (randomSkillChance > 0 && rand100 <= randomSkillChance) {

                    chosenAction = DrawUtil.random(0, enemyActions.length);

                    if (getSkillValue(enemyActions[chosenAction], 1) != 4) {
                        currentAction = enemyActions[chosenAction];
                    } else {
                        // Skills of type 4 are re-rolled away only when more than two enemies are
                        // alive; with fewer alive they stay allowed. The re-roll loop needs at
                        // least one non-type-4 entry in enemyActions.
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
            setPhase(13);
            setActionFlags();
            if (enemyPhase) {
                // When a boss skill targets its own side, the target is re-drawn from the living
                // enemies, replacing the party target chosen at the top.
                for (targetUnit = DrawUtil.random(0, enemyCount); enemyUnits[targetUnit].hasSkill; targetUnit = DrawUtil.random(0, enemyCount)) {
                }
            }
            prepareAction(currentAction);
            enemyUnits[activeUnit].reset(4);
        } else {

            // With no skill chosen, the enemy does a plain attack. It moves in (phase 10), or
            // strikes in place (phase 11) when hasBonus is set.
            damageMode = true;
            autoTarget = false;
            computeDamage(1);
            if (enemyUnits[activeUnit].hasBonus) {
                setPhase(11);
                enemyUnits[activeUnit].reset(3);
            } else {
                setPhase(10);
                enemyUnits[activeUnit].reset(1);
            }

        }
    }

    void setPhase(int i) {

        switch (prevPhase) {
            // Leaving the skill menu drops its description box; otherwise the box would keep
            // drawing over later phases.
            case 6:
                game.effectManager = null;
                break;
            case 13:
            case 12:
                // The turn-limit check runs only when leaving an enemy return or enemy skill phase
                // while phase is 0. It ends a boss fight once the boss has taken turnLimit turns;
                // a turnLimit of 0 disables it.
                if (phase == 0 && turnLimit > 0 && bossTurns >= turnLimit) {
                    battleEnded = true;
                }
                break;
        }
        switch (i) {
            case 6:
                // Entering phase 6 needs skillMenu to be non-null, because the cursor is read to
                // set the description.
                currentAction = skillSlots[partyUnits[activeUnit].id][skillMenu.getSelected()];
                game.effectManager = new InfoIcon(SkillEffect.skillHelp[currentAction], 100, 50, GameCanvas.font.getHeight(), 1, GameCanvas.font);
                break;
        }

        // prevPhase is recorded before the switch. Input handlers and phases 8 and 9 read it to
        // decide where to return, so callers must not set phase directly.
        prevPhase = phase;
        phase = (byte) i;
        phaseTimer = 0;
    }

    void onReset() {
    }

    private int pickRewardItem() {
        int i = 0;
        if (GameCanvas.hash10Mismatch()) {
            return 0;
        }

        int l = -1;
        int k1 = 0;
        int l1 = 0;
        for (i = 0; i < game.itemTotal; i++) {
            if (GameCanvas.getItemStat(i, 12) != 0) {
                k1++;
            }
        }

        // Items with a nonzero stat 12 get consecutive half-open ranges [start, start + weight).
        // For weights 5 and 3 the ranges are [0,5) and [5,8).
        int ai[][] = new int[k1][3];
        k1 = 0;
        for (i = 0; i < game.itemTotal; i++) {
            if (GameCanvas.getItemStat(i, 12) != 0) {
                ai[k1][0] = i;
                ai[k1][1] = l1;
                ai[k1][2] = l1 + GameCanvas.getItemStat(i, 12);
                k1++;
                l1 += GameCanvas.getItemStat(i, 12);
            }
        }

        // The roll's upper bound is the total weight plus one. A roll equal to the total falls in
        // no range, and the method then returns -1.
        int i2 = DrawUtil.random(0, l1 + 1);

        for (i = 0; i < k1; i++) {
            if (i2 >= ai[i][1] && i2 < ai[i][2]) {
                l = ai[i][0];
                break;
            }
        }

        return l;
    }

    void revivePartyUnits() {
        int i = 0;
        for (int j = 0; j < partyUnits.length; j++) {
            partyUnits[j].hasSkill = false;
            i = ((Actor) GameCanvas.allUnits.elementAt(j)).id;
            if (GameCanvas.unitStats[i][0] <= 0) {
                // Fallen members come back with a fifth of their max hp: 250 max hp gives 50.
                GameCanvas.unitStats[i][0] = GameCanvas.unitStats[i][6] / 5;
            }
        }

    }

    void resetBattleState() {

        GameCanvas.state = 15;
        phase = 0;
        battleEnded = false;

        autoAttackOn = false;

        resultMenu = null;
        partySize = partyUnits.length;
        for (int i = 0; i < partyUnits.length; i++) {
            partyUnits[i].hasSkill = false;
            partyUnits[i].reset(0);
            for (int j = 0; j < 3; j++) {
                // Buff amounts stored on each unit are subtracted from the base stats, and the
                // stores are then zeroed so they cannot be removed twice.
                GameCanvas.unitStats[i][j] -= partyUnits[i].statBuf2[j];
                GameCanvas.unitStats[i][j] -= partyUnits[i].statBuf1[j];
                partyUnits[i].statBuf2[j] = 0;
                partyUnits[i].statBuf1[j] = 0;
                partyUnits[i].buffE[j] = 0;
                partyUnits[i].buffC[j] = 0;
            }

        }

        game.battleMenu2 = null;
    }

    void addSkill(int unitId, byte skillIndex) {
        if (!game.unlockFlags[unitId][skillIndex]) {
            // skillCounts holds the index of the last filled slot, not the number of skills;
            // getSkillNames reads count + 1 entries. A skill is added only if the next slot fits,
            // but the unlock flag is set either way.
            int j = skillCounts[unitId];
            j++;
            if (j < skillSlots[unitId].length) {
                skillSlots[unitId][j] = skillIndex;
                skillCounts[unitId]++;
            }

            game.unlockFlags[unitId][skillIndex] = true;
        }

    }

    void removeSkill(int unitId, byte skillIndex) {
        int i = -1;
        if (game.unlockFlags[unitId][skillIndex]) {
            for (int j = 0; j < skillSlots[unitId].length; j++) {
                if (skillIndex == skillSlots[unitId][j]) {
                    i = j;
                    break;
                }
            }

            if (i > -1) {
                // Later entries shift down one place to close the gap. The last slot keeps its old
                // value, so skillCounts is what bounds the valid entries.
                for (int k = i; k < skillSlots[unitId].length; k++) {
                    if ((k + 1 < skillSlots[unitId].length) && (skillSlots[unitId][k] >= 0)) {
                        skillSlots[unitId][k] = skillSlots[unitId][k + 1];

                    }

                }

                skillCounts[unitId]--;
            }
            game.unlockFlags[unitId][skillIndex] = false;
        }
    }

    void settleBattle() {

        if (GameCanvas.hash15Mismatch()) {
            return;
        }

        setPhase(15);


        if (battleWon) {

            for (int j = 0; j < partyUnits.length; j++) {

                if (partyUnits[j].hasBonusFlag) {
                    GameCanvas.unitStats[partyUnits[j].id][3] -= partyUnits[j].bonusValue;
                    partyUnits[j].bonusValue = 0;
                    partyUnits[j].hasBonusFlag = false;
                }
            }
            int i1 = 0;
            if (rewardOverride > 0) {
                i1 = rewardOverride;
            } else {
                for (int k1 = 0; k1 < enemyCount; k1++) {
                    i1 += enemyUnits[k1].warnLevel;
                }

            }
            // Experience modifiers apply in this order: difficulty (×2 or ×5), then halved once if
            // any party member is down, then ×10 for expBonus. 100 base experience on difficulty 2
            // with a fallen ally gives 250, or 2500 with the bonus.
            switch (game.difficulty) {
                case 1:
                    i1 *= 2;
                    break;

                case 2:
                    i1 *= 5;
                    break;

                default:
                    break;
            }
            for (int j1 = 0; j1 < partyUnits.length; j1++) {

                if (partyUnits[j1].hasSkill) {
                    i1 /= 2;
                    break;
                }
            }


            if (expBonus == 1) {
                i1 *= 10;
            }

            int k2 = 0;
            // Each boss win raises baseReward by 20% and keeps the new value, so the boss gold
            // goes 120, 144, 172…. Only the bossId check guards this; random battles use bossId 0.
            if (bossId == enemyUnits[0].id) {
                enemyUnits[0].dangerLevel = baseReward * 120 / 100;
                baseReward = enemyUnits[0].dangerLevel;
            }
            for (int m1 = 0; m1 < enemyCount; m1++) {
                k2 += enemyUnits[m1].dangerLevel;
            }
            // Gold multipliers stack: coin boost ×6 and goldBonus ×10 together give ×60.
            if (game.coinBoostLevel == 1) {
                k2 *= 6;
            }
            if (goldBonus == 1) {
                k2 *= 10;
            }

            game.dialog.addMoney(k2, false);

            int i2 = 0;
            if (rewardIndex >= 0) {
                // The result array has room for every party member plus up to two reward lines.
                // The experience lines start at i2, which counts the reward lines already written.
                resultLines = (new String[GameCanvas.allUnits.size() + 2]);
                if (GameCanvas.itemCounts[rewardIndex] < 20) {
                    GameCanvas.itemCounts[rewardIndex]++;
                }
                resultLines[i2++] = (new StringBuffer()).append("\u5F97\u5230\u91D1\u94B1\uFF1A").append(k2).toString();
                resultLines[i2++] = (new StringBuffer()).append("\u5F97\u5230\uFF1A").append(GameCanvas.itemTypeNames[rewardIndex]).toString();
            } else {
                int j2 = DrawUtil.random(1, 100);
                if (!randomBattle) {
                    j2 = 1;
                }
                if (j2 < 20) {
                    resultLines = (new String[GameCanvas.allUnits.size() + 2]);
                    resultLines[i2++] = (new StringBuffer()).append("\u5F97\u5230\u91D1\u94B1\uFF1A").append(k2).toString();
                    int i3 = pickRewardItem();
                    // Item index 0 and the -1 "no match" result both skip the award line. The item
                    // count is capped at 99 here, while the boss reward path caps at 20.
                    if (i3 > 0) {
                        if (GameCanvas.itemCounts[i3] < 99) {
                            GameCanvas.itemCounts[i3]++;
                            resultLines[i2++] = (new StringBuffer()).append("\u5F97\u5230\uFF1A").append(GameCanvas.itemTypeNames[i3]).toString();
                        } else {
                            resultLines[i2++] = "\u6240\u7684\u7269\u54C1\u6570\u91CF\u5DF2\u6EE1\uFF01";
                        }
                    }
                } else {
                    resultLines = (new String[GameCanvas.allUnits.size() + 1]);
                    resultLines[i2++] = (new StringBuffer()).append("\u5F97\u5230\u91D1\u94B1\uFF1A").append(k2).toString();
                }
            }

            if (partyUnits.length == 1) {
                resultLines[i2++] = (new StringBuffer()).append("\u7ECF\u9A8C\uFF1A+").append(i1).toString();
            } else {
                for (int k3 = 0; k3 < partyUnits.length; k3++) {
                    if (GameCanvas.unitStats[partyUnits[k3].id][8] < 50) {
                        resultLines[k3 + i2] = (new StringBuffer()).append(partyUnits[k3].name).append(" ").append("\u7ECF\u9A8C\uFF1A").append("+").append(i1).toString();
                    } else {
                        resultLines[k3 + i2] = (new StringBuffer()).append(partyUnits[k3].name).append(" ").append("\u5DF2\u8FBE\u6700\u9AD8\u7B49\u7EA7").toString();
                    }
                }

            }

            Vector vector = new Vector(4);
            for (int l3 = 0; l3 < partyUnits.length; l3++) {
                int k4 = partyUnits[l3].id;

                if (GameCanvas.unitStats[k4][8] < 50) {
                    int i4 = GameCanvas.unitStats[k4][8];
                    // experience is granted in chunks of 500 so several level-ups can happen
                    for (int i5 = 0; i5 <= i1 / 500; i5++) {
                        if (i5 == i1 / 500) {
                            GameCanvas.cooldowns[k4][0] += (long) (i1 % 500);
                        } else {
                            GameCanvas.cooldowns[k4][0] += 500L;
                        }

                        if (GameCanvas.cooldowns[k4][0] >= GameCanvas.cooldowns[k4][1]) {
                            game.levelUp(k4);
                        } else if (GameCanvas.unitStats[k4][0] > 1) {
                            if (GameCanvas.unitStats[k4][0] < GameCanvas.unitStats[k4][6] / 2) {
                                GameCanvas.unitStats[k4][0] += (GameCanvas.unitStats[k4][6] * 3) / 20;
                                if (GameCanvas.unitStats[k4][0] >= GameCanvas.unitStats[k4][6] / 2) {
                                    GameCanvas.unitStats[k4][0] = GameCanvas.unitStats[k4][6] / 2;
                                }
                            }
                            if (GameCanvas.unitStats[k4][1] < (GameCanvas.unitStats[k4][7] * 2) / 5) {
                                GameCanvas.unitStats[k4][1] += (GameCanvas.unitStats[k4][7] * 16) / 100;
                                if (GameCanvas.unitStats[k4][1] >= (GameCanvas.unitStats[k4][7] * 2) / 5) {
                                    GameCanvas.unitStats[k4][1] = (GameCanvas.unitStats[k4][7] * 2) / 5;
                                }
                            }
                        } else {
                            // A unit at 1 hp or less that did not level up on this step has both
                            // hp and mp set to 10.
                            GameCanvas.unitStats[k4][1] = GameCanvas.unitStats[k4][0] = 10;
                        }
                    }

                    String s1 = "";
                    if (i4 < GameCanvas.unitStats[k4][8]) {
                        if (partyUnits.length > 1) {
                            s1 = (new StringBuffer()).append(partyUnits[l3].name).append(" ").toString();
                        }
                        vector.addElement((new StringBuffer()).append(s1).append("\u5347\u7EA7\u81F3\uFF1A").append(GameCanvas.unitStats[k4][8]).toString());
                    }
                }
            }

            // phaseTimer becomes a countdown for the result pages. updateResultMenu shows the
            // rewards at 40 and the level-ups at 20. Without level-ups it starts at 20, so only
            // one page is shown.
            phaseTimer = 20;
            if (vector.size() > 0) {
                levelUpLines = (new String[vector.size()]);
                for (int j3 = 0; j3 < vector.size(); j3++) {
                    levelUpLines[j3] = (String) vector.elementAt(j3);
                }

                phaseTimer = 40;
            }
        } else {
            phaseTimer = 20;
        }
    }

    void updateResultMenu() {


        releaseResources();
        if (battleWon) {
            if (levelUpLines != null) {
                // The two result pages are keyed to exact countdown values. handleInput in phase
                // 15 jumps the timer down to 40, 20 or 0 so a key press skips to the next page.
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
                String as[] = new String[1];
                as[0] = "\u6218\u6597\u80DC\u5229";
                resultMenu = showResultMenu(as);
            }
        } else if (phaseTimer == 20) {
            String as1[] = new String[1];
            as1[0] = "\u6218\u6597\u5931\u8D25";
            resultMenu = showResultMenu(as1);
        }
        // The countdown reaching zero is the only route out of the result screen into exitBattle.
        if (phaseTimer > 0) {
            phaseTimer--;
        } else {
            phaseTimer = 0;
            exitBattle();
        }
    }

    void exitBattle() {
        if (battleWon) {
            if (endMessage != null) {
                game.dialog.loadScript(endMessage);
            }

            GameCanvas.state = 18;
            // Dog kills are counted only while script variable ST is 4. The quest text is rebuilt
            // after each win, and a completion message replaces it once the count reaches 10.
            if (ScriptInterpreter.getVarValue("ST") == 4
                    && ScriptInterpreter.getVarValue("dog") < 10) {
                ScriptInterpreter.setVar("dog", ScriptInterpreter.getVarValue("dog") + enemyCount);
                GameCanvas.playerName2 = null;
                GameCanvas.playerName2 = (new StringBuffer()).append("\u4ECE\u5357\u95E8\u51FA\u57CE\u53BB\u6D88\u706D10\u6761\u91CE\u72D7\n\u5DF2\u7ECF\u6D88\u706D").append(ScriptInterpreter.getVarValue("dog")).append("\u53EA").toString();
                if (ScriptInterpreter.getVarValue("dog") >= 10) {
                    game.dialog.showDialog("\u5DF2\u7ECF\u6D88\u706D\u4E86\u8DB3\u591F\u591A\u7684\u91CE\u72D7\uFF0C\u56DE\u5BA2\u6808\u5411\u8001\u677F\u4EA4\u5DEE\u5427\u3002", 0, true, false);
                    GameCanvas.playerName2 = null;
                    GameCanvas.playerName2 = "\u56DE\u5BA2\u6808\u4EA4\u5DEE";
                }
            }

            revivePartyUnits();
            cleanupBattle();
        } else if (GameCanvas.canRetreat) {

            game.enterDeathMenu();
        } else {

            game.dialog.loadScript("/end.s");
            GameCanvas.state = 18;

            cleanupBattle();
        }
    }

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

        GameCanvas.armorImages = null;
        GameCanvas.armorIcon = null;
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


        battleLog = null;
        pendingHint = null;
        endMessage = null;
        battleWon = false;
        autoAttackOn = false;

        battleEnded = false;

        partyGauges = null;
        enemyGauges = null;
        enemyActions = null;
        randomSkillChance = 0;
        triggerCount = 0;
        rewardOverride = 0;


        bossTurns = 0;
        healAmount = 0;
        maxTriggers = 0;
        triggerCount = 0;
        lowHpThreshold = 0;
        triggerKind = 0;
        turnLimit = 0;

        partySize = 0;
        enemiesAlive = 0;

        lastSkillIndex = 0;

        game.fromBattle = false;
        System.gc();

        DrawUtil.flush();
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

        if (game.autoBattle) {
            game.autoBattle = false;

            Actor npc = game.dialog.findNpcByName(game.triggerLabel);
            game.triggerLabel = null;

            // An npc fought in this battle is moved to life state 4 and taken off the field, with
            // the current time recorded.
            if (npc.type == 1) {
                npc.type = 4;
                npc.triggered = false;
                npc.lastMoveTime = GameCanvas.nowMillis();
                GameCanvas.bullets.addElement(npc);

            }
        }

        GameCanvas.cache.clear();

        // Actors are reloaded after the cache is cleared, and the saved hp and mp are restored
        // afterwards so the reload does not overwrite them.
        for (int i = 0; i < GameCanvas.allUnits.size(); i++) {
            Actor member = (Actor) GameCanvas.allUnits.elementAt(i);
            member.loadFiles();
            member.hp = savedStatT[i];
            member.mp = savedStatU[i];
            member.setDirection(member.currentDir);
        }

        game.tileMap.needsRedraw = true;
        game.dialog.setState(3);
        game.playMusic(1);
        try {
            Thread.sleep(1L);
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
        DrawUtil.flush();
    }

    void endBattleAndSave() {
        if (GameCanvas.hash10Mismatch()) {
            return;
        }

        cleanupBattle();
        // The same named npc is looked up on every call; it must exist, or the first access fails.
        if (game.dialog.findNpcByName(game.savedMapName).visible) {
            if (game.dialog.findNpcByName(game.savedMapName).currentDir == GameCanvas.player.currentDir) {
                game.dialog.findNpcByName(game.savedMapName).setDirection(GameCanvas.player.currentDir);
            } else {
                game.dialog.findNpcByName(game.savedMapName).faceDirection(GameCanvas.player.currentDir);
            }
        }

        ScriptInterpreter.state = 5;
        GameCanvas.state = 18;
    }

    void openUnitMenu(int i) {
        if (i == 0) {
            String labels[] = new String[GameCanvas.allUnits.size() + 2];
            for (int j = 0; j < GameCanvas.allUnits.size(); j++) {
                labels[j] = ((Actor) GameCanvas.allUnits.elementAt(j)).name;
            }
            labels[labels.length - 1] = "\u8fd4\u56de";
            labels[labels.length - 2] = "\u63cf\u8ff0";
            game.battleMenu2 = new Menu(null, labels, 0, 0, labels.length, 1, 63);
        } else if (i == 7) {
            String labels[] = new String[3];
            labels[0] = "\u4f7f\u7528";
            labels[1] = "\u63cf\u8ff0";
            labels[2] = "\u8fd4\u56de";
            game.battleMenu2 = new Menu(null, labels, 0, 0, labels.length, 1, 63);
        } else {
            String labels[] = new String[2];
            labels[0] = "\u63cf\u8ff0";
            labels[1] = "\u8fd4\u56de";
            game.battleMenu2 = new Menu(null, labels, 0, 0, labels.length, 1, 63);
        }
        game.battleMenu2.reset();
        game.battleMenu2.layout();
        game.battleMenu2.centerX();
        game.battleMenu2.centered = true;
        GameCanvas.coverPending = 12;
        GameCanvas.state = 13;
    }

    void openSkillList(int i) {
        String as[] = getSkillNames(i);

        // Outside battle, the list opens as a field menu (state 12); in battle, it switches to
        // skill phase 6.
        if (as != null) {
            if (!game.fromBattle) {
                skillMenu = new Menu(null, as, 20, 320 - (92 + GameCanvas.menuOffset), 3, 1, 100);
                game.currentUnit = (byte) i;
                skillMenu.centerX();
                GameCanvas.state = 12;

            } else {
                skillMenu = new Menu(null, as, 10, 0, 3, 1, 100);


                skillMenu.layout();
                skillMenu.centerX();
                GameCanvas.state = 15;
                setPhase(6);
                skillMenu.centered = true;
            }
            skillMenu.reset();
            skillMenu.isOpen = true;
        } else {
            game.dialog.showDialog("\u65E0\u53EF\u7528\u6280\u80FD", 0, true, false);
        }
    }

    String[] filterLines(String str[]) {

        Vector vector = new Vector();
        for (int i = 0; i < str.length; i++) {
            if (str[i] != null) {
                // Lines wider than 200 pixels are wrapped; null entries, such as unused result
                // slots, are dropped.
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

    Menu showResultMenu(String str[]) {
        for (int i = 0; i < str.length; i++) {
            System.out.println((new StringBuffer()).append("str[").append(i).append("]==").append(str[i]).toString());
        }

        str = filterLines(str);
        Menu menu = new Menu(null, str, 20, 20, str.length, 1, 140);
        menu.layout();
        menu.centerX();

        menu.centered = true;
        menu.isCancelable = true;
        menu.isOpen = false;


        return menu;
    }

    void updateBattle() {

        switch (phase) {
            case 0:
                if (battleEnded) {
                    // This loop has an empty body and changes nothing; settleBattle runs right
                    // after it whether or not the enemies' animations have finished.
                    for (int k = 0; k < enemyCount && enemyUnits[k].paused; k++) {
                    }

                    settleBattle();
                    break;
                }
                for (int i = 0; i < partyUnits.length; i++) {
                    StageScreen unit = partyUnits[i];
                    if (!unit.hasSkill) {

                        if (unit.action != 0) {
                            unit.reset(0);
                        }
                        // This is the turn gauge. Each tick adds the unit's speed (stat 4) until
                        // the gauge would pass 300, and then the unit acts. With speed 40 the
                        // gauge reads 0, 40, …, 280; since 280 > 300 - 40, the turn comes on the
                        // eighth check.
                        if (partyGauges[i] > 300
                                - GameCanvas.unitStats[unit.id][4]) {
                            partyGauges[i] = 300;
                            if (unit.hasBonusFlag) {
                                GameCanvas.unitStats[unit.id][3] -= unit.bonusValue;
                                unit.bonusValue = 0;
                                unit.hasBonusFlag = false;
                            }
                            activeUnit = i;
                            if (!autoAttackOn) {
                                initActionMenu();
                                setPhase(1);
                            } else {
                                enterTargetSelect();
                            }
                            // Only one party unit can start a turn per tick. Returning here means
                            // enemy gauges do not advance on that tick.
                            return;
                        }
                        partyGauges[i] += GameCanvas.unitStats[unit.id][4];
                    }
                }

                // At most one enemy acts per tick; the break stops the remaining enemies' gauges
                // from filling on that tick.
                for (int j = 0; j < enemyCount; j++) {
                    StageScreen enemy = enemyUnits[j];

                    if (!enemy.hasSkill) {

                        if (enemy.action != 0) {
                            enemy.reset(0);
                        }
                        if (enemyGauges[j] > 300
                                - enemy.stats[4]) {
                            enemyGauges[j] = 300;
                            activeUnit = j;
                            enemyChooseAction();
                            break;
                        }
                        enemyGauges[j] += enemy.stats[4];
                    }
                }
                break;

            case 3: {
                boolean flag = true;
                boolean flag1 = true;
                int i1 = 40;

                // The attacker advances 40 pixels per tick toward a point 12 pixels right of the
                // target, then snaps onto it. The y step is scaled to the slope between the two
                // home slots, so both axes arrive together. The divisor falls back to 2 to avoid
                // division by zero.
                if (partyUnits[activeUnit].x > (enemyUnits[targetUnit].x + 12) + i1) {
                    partyUnits[activeUnit].x -= i1;
                } else if (partyUnits[activeUnit].x < (enemyUnits[targetUnit].x + 12) - i1) {
                    partyUnits[activeUnit].x += i1;
                } else {
                    partyUnits[activeUnit].x = enemyUnits[targetUnit].x + 12;
                    flag = false;
                }

                int l = defendPositions[targetUnit][1];
                int j1 = attackPositions[activeUnit][1];
                int k1 = defendPositions[targetUnit][0];
                int l1 = attackPositions[activeUnit][0];
                int j2 = Math.abs(k1 - l1) + 12;
                int i2 = Math.abs((l - j1) - 6);
                int j3 = i2 * i1 / (j2 != 0 ? j2 : 2);
                if (partyUnits[activeUnit].y > (enemyUnits[targetUnit].y + 6) + j3) {
                    partyUnits[activeUnit].y -= j3;
                } else if (partyUnits[activeUnit].y < (enemyUnits[targetUnit].y + 6) - j3) {
                    partyUnits[activeUnit].y += j3;
                } else {
                    partyUnits[activeUnit].y = enemyUnits[targetUnit].y + 6;
                    flag1 = false;
                }
                if (!flag && !flag1) {
                    setPhase(4);
                    partyUnits[activeUnit].reset(3);
                }
                break;
            }

            case 4:
                if (partyUnits[activeUnit].paused) {
                    setPhase(8);
                }
                break;

            case 5: {
                int k2 = 40;
                int l2 = 0;
                if (partyUnits[activeUnit].x <= attackPositions[activeUnit][0] - k2) {
                    partyUnits[activeUnit].x += k2;
                } else if (partyUnits[activeUnit].x >= attackPositions[activeUnit][0] + k2) {
                    partyUnits[activeUnit].x -= k2;
                } else {
                    partyUnits[activeUnit].x = attackPositions[activeUnit][0];
                }
                // The vertical return step is scaled by the horizontal distance between the two
                // home slots. It depends on those x positions never being equal.
                l2 = (Math.abs(attackPositions[activeUnit][1] - defendPositions[targetUnit][1])
                        * k2) / (attackPositions[activeUnit][0] - defendPositions[targetUnit][0]);
                if (partyUnits[activeUnit].y >= attackPositions[activeUnit][1] + l2) {
                    partyUnits[activeUnit].y -= l2;
                } else if (partyUnits[activeUnit].y <= attackPositions[activeUnit][1] - l2) {
                    partyUnits[activeUnit].y += l2;
                } else {
                    partyUnits[activeUnit].y = attackPositions[activeUnit][1];
                }
                if (partyUnits[activeUnit].x == attackPositions[activeUnit][0]
                        && partyUnits[activeUnit].y == attackPositions[activeUnit][1]) {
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

            case 14:
                if (game.animFrame2++ > 3) {
                    game.animFrame2 = 0;
                }
                break;

            case 15:
                updateResultMenu();
                break;

            case 7:
            case 13:
                if (phaseTimer <= phaseDuration) {
                    updatePhaseTimer();
                } else {
                    finishPhase(phase);
                }
                break;

            case 8:
            case 9:

                if (phaseTimer == 5) {
                    switch (prevPhase) {
                        case 7:
                            partyUnits[activeUnit].reset(0);
                            if (!healMode) {
                                for (int j4 = 0; j4 < enemyCount; j4++) {
                                    if (!enemyUnits[j4].hasSkill) {
                                        enemyUnits[j4].reset(0);
                                    }
                                }

                            }

                            setPhase(0);
                            partyGauges[activeUnit] = 0;
                            break;

                        case 13:
                            enemyUnits[activeUnit].reset(0);
                            if (!healMode) {
                                for (int k4 = 0; k4 < partyUnits.length; k4++) {
                                    if (!partyUnits[k4].hasSkill) {
                                        partyUnits[k4].reset(0);
                                    }
                                }

                            }

                            setPhase(0);
                            enemyGauges[activeUnit] = 0;
                            break;

                        // After a plain attack's popup, a striker that attacked in place
                        // (hasBonus) ends its turn at once; otherwise it walks back home first.
                        case 4:
                            if (partyUnits[activeUnit].hasBonus) {
                                setPhase(0);
                                partyGauges[activeUnit] = 0;
                                partyUnits[activeUnit].reset(0);
                            } else {
                                setPhase(5);
                                partyUnits[activeUnit].reset(2);
                            }
                            // A target that fell to this hit keeps its death animation instead of
                            // returning to idle.
                            if (!enemyUnits[targetUnit].hasSkill) {
                                enemyUnits[targetUnit].reset(0);
                            } else {
                                enemyUnits[targetUnit].reset(7);
                            }
                            break;

                        case 11:
                            if (enemyUnits[activeUnit].hasBonus) {
                                setPhase(0);
                                enemyGauges[activeUnit] = 0;
                                enemyUnits[activeUnit].reset(0);
                            } else {
                                setPhase(12);
                                enemyUnits[activeUnit].reset(2);
                            }
                            if (!partyUnits[targetUnit].hasSkill) {
                                partyUnits[targetUnit].reset(0);
                            } else {
                                partyUnits[targetUnit].reset(7);
                            }
                            break;
                    }
                }
                break;

            case 10: {
                int l3 = 40;
                int k = 1;
                int i4 = 1;
                if (enemyUnits[activeUnit].x > (partyUnits[targetUnit].x - 12) + l3) {
                    enemyUnits[activeUnit].x -= l3;
                } else if (enemyUnits[activeUnit].x < (partyUnits[targetUnit].x - 12) - l3) {
                    enemyUnits[activeUnit].x += l3;
                } else {
                    enemyUnits[activeUnit].x = partyUnits[targetUnit].x - 12;
                    k = 0;
                }
                int j5 = defendPositions[activeUnit][0];
                int k5 = attackPositions[targetUnit][0];
                int l5 = Math.abs(j5 - k5) - 12;
                int i6 = Math.abs(defendPositions[activeUnit][1] - attackPositions[targetUnit][1] - 6);
                int j6 = i6 * l3 / (l5 != 0 ? l5 : 2);
                if (enemyUnits[activeUnit].y > (partyUnits[targetUnit].y - 6) + j6) {
                    enemyUnits[activeUnit].y -= j6;
                } else if (enemyUnits[activeUnit].y < (partyUnits[targetUnit].y - 6) - j6) {
                    enemyUnits[activeUnit].y += j6;
                } else {
                    enemyUnits[activeUnit].y = partyUnits[targetUnit].y - 6;
                    i4 = 0;
                }
                if (k == 0 && i4 == 0) {
                    setPhase(11);
                    enemyUnits[activeUnit].reset(3);
                }
                break;
            }

            case 11:
                if (enemyUnits[activeUnit].paused) {
                    setPhase(9);
                }
                break;

            case 12: {
                int k3 = 40;
                if (enemyUnits[activeUnit].x >= defendPositions[activeUnit][0] + k3) {
                    enemyUnits[activeUnit].x -= k3;
                } else {
                    enemyUnits[activeUnit].x = defendPositions[activeUnit][0];
                }
                int l5 = attackPositions[targetUnit][0] - defendPositions[activeUnit][0] - enemyUnits[activeUnit].anim.gridCols;
                int i6 = Math.abs(defendPositions[activeUnit][1] - attackPositions[targetUnit][1]);
                // The enemy's y return step divides by the horizontal gap minus the actor width,
                // so that value must not be zero.
                int j6 = (i6 * k3) / l5;
                if (enemyUnits[activeUnit].y >= defendPositions[activeUnit][1] + j6) {
                    enemyUnits[activeUnit].y -= j6;
                } else if (enemyUnits[activeUnit].y <= defendPositions[activeUnit][1] - j6) {
                    enemyUnits[activeUnit].y += j6;
                } else {
                    enemyUnits[activeUnit].y = defendPositions[activeUnit][1];
                }
                if (enemyUnits[activeUnit].x == defendPositions[activeUnit][0]
                        && enemyUnits[activeUnit].y == defendPositions[activeUnit][1]) {
                    setPhase(0);
                    enemyGauges[activeUnit] = 0;
                    enemyUnits[activeUnit].reset(0);
                }
                break;
            }

        }
        // Animations and phaseTimer are frozen on the result screen, where phaseTimer serves as
        // the page countdown instead.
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

    String[] getSkillNames(int i) {
        String as[] = null;
        int j = 0;
        if (!game.fromBattle) {
            j = ((Actor) GameCanvas.allUnits.elementAt(i)).id;
        } else {
            j = partyUnits[i].id;
        }
        byte byte0 = skillCounts[j];
        // A count of 0 still yields one name, because the count is the last valid index.
        if (byte0 >= 0) {
            as = new String[byte0 + 1];
            for (int k = 0; k < byte0 + 1; k++) {
                as[k] = SkillEffect.skillNames[skillSlots[j][k]];
            }

        }
        return as;
    }

    GameCanvas game;
    Menu actionMenu;
    SkillEffect mainEffect;

    int currentAction;
    int activeUnit;
    int targetUnit;
    int partySize;

    int rewardIndex;
    private int triggerCount;
    boolean battleWon;
    boolean fillScreen;
    private boolean criticalHit;
    static boolean pauseInput;

    private boolean healMode;
    private boolean damageMode;

    private boolean autoTarget;
    boolean battleEnded;
    boolean autoAttackOn;
    private String resultLines[];
    static final String menuLabels[] = {
            "\u653B\u51FB", "\u6280\u80FD", "\u9632\u5FA1", "\u7269\u54C1", "\u9003\u8dD1"
    };
    static final String playerImageNames[] = {
            "player0"
    };
    static int defendPositions[][] = {
            {
                    64, 110
            }, {
                    34, 130
            }, {
                    94, 90
            }
    };
    static int attackPositions[][] = {
            {
                    176, 220
            }, {
                    146, 240
            }, {
                    206, 200
            }
    };
    static byte phase;
    static byte prevPhase;
    private int phaseTimer;
    static int tickCount;
    private int phaseDuration;
    int randomSkillChance;
    static Image fightMenuImage;
    boolean flashColorA;
    boolean flashColorB;
    boolean flashColorC;
    int damageValue;
    byte actionType;
    final int fullGauge;
    private int bossTurns;
    boolean enemyPhase;
    StageScreen enemyUnits[];
    int enemyCount;
    int enemiesAlive;
    int enemyActions[];
    int chosenAction;
    byte skillCounts[];
    byte skillSlots[][];
    static StageScreen partyUnits[];
    SkillEffect effectSprites[];
    int turnLimit;
    static short skillData[][];
    int bossId;
    int expBonus = 0;
    int goldBonus = 0;
    int baseReward;
    boolean victory;
    int comboCount, comboLimit, lastHitIndex, missCount;
    int battleStep;
    int statBuffer[];
    boolean pendingFlee;
    int savedStatT[];
    int savedStatU[];
    int rewardOverride;
    String endMessage;
    boolean skipLevelUp;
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
    int[] enemyPool;
    String battleLog;
    String pendingHint;
    int bonusProb;
    int bonusCount;
    int bonusTier;
    byte partyOrder[];
    int partyGauges[];
    int enemyGauges[];
    int arrowBobTimer;
    boolean randomBattle;
    Menu skillMenu;
    boolean isPending;
    int lastSkillIndex;
}
