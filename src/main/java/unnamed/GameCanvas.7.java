package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    public static byte state;
    int lastTile;
    int itemCount;
    int timer;
    byte dir;
    int animTick;
    int cursorCol;
    int animFrame2;
    int finishIndex;
    static byte bannerStyle;
    static int originX;
    static int originY;
    static int areaWidth;
    static int areaHeight;
    static int anchorX;
    static int cellHeight;
    static int frameTick;
    int battleRound;
    static int menuState;
    static int[][] unitStats;
    String[] itemNames;
    int[] actorOrder;
    int gold;
    byte currentArmorIndex;
    static byte[][] arrowMask;
    boolean turnChecked;
    boolean blocked;
    boolean autoBattle;
    boolean pageMore;
    static boolean isMusicOn;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean isHoriFlip;
    String blockerLabel;
    String triggerLabel;
    String titleText;
    static String[] dialogLines;
    static final String[] settingsMenu;
    static final byte[] fadeTable;
    Image panelImage;
    Image frameImage;
    static Image[] digitImages;
    static Image symbolImage;
    static Image arrowImage;
    Image upHintImage;
    Image bgImage;
    boolean encounterEnabledFlag;
    static Vector actors;
    static Vector allUnits;
    MenuItem helpMenu;
    MenuItem bagMenu;
    MenuItem battleMenu2;
    ScriptInterpreter dialog;
    BattleScene battleScreen;
    TileMap tileMap;
    static Actor player;
    AnimationTimer effectManager;
    public static final Font font;
    static final int fontHeight;
    byte introStep;
    MenuItem hintMenu;
    Image cursorImage;
    Image backgroundImage;
    Image[] slotImages;

    // 用半张图做边，另半张做角，平铺出边框
    static void drawTiledBorder(Graphics g, Image tile, int x, int y, int w, int h, boolean relocate) {
        // Each tile image holds two halves: the left half is the corner piece and the right half
        // is the edge piece. Both halves are tileWidth/2 wide and the full image height tall.
        int originX = tile.getWidth() / 2;
        int originY = tile.getHeight();
        int i;
        // Nothing is drawn unless the box is larger than one piece in both directions. A smaller
        // box would put its corners on top of each other.
        if (w > originX && h > originY) {
            // Edges start at index 1 so the corner cell stays free. Integer division leaves any
            // remainder under the right and bottom corners.
            for (i = 1; i < w / originX; ++i) {
                DrawUtil.drawRegion(g, tile, originX, 0, originX, originY, 0, x + originX * i, y);
                DrawUtil.drawRegion(g, tile, originX, 0, originX, originY, 3, x + originX * i, y + h - originY);
            }

            for (i = 1; i < h / originY; ++i) {
                DrawUtil.drawRegion(g, tile, originX, 0, originX, originY, 6, x, y + originY * i);
                DrawUtil.drawRegion(g, tile, originX, 0, originX, originY, 5, x + w - originX, y + originY * i);
            }

            // Corners are drawn last, so they cover any edge piece that runs under them. The four
            // corners use transforms 0, 2, 1 and 3 to flip the corner half toward each side.
            DrawUtil.drawRegion(g, tile, 0, 0, originX, originY, 0, x, y);
            DrawUtil.drawRegion(g, tile, 0, 0, originX, originY, 2, x + w - originX, y);
            DrawUtil.drawRegion(g, tile, 0, 0, originX, originY, 1, x, y + h - originY);
            DrawUtil.drawRegion(g, tile, 0, 0, originX, originY, 3, x + w - originX, y + h - originY);
        }

    }

    void drawTextPanel(Graphics g, int baseY, int height) {
        int mx = 18;
        int my = 5;

        drawOutlinedText(g, titleText, mx, baseY + my - fontHeight, cellHeight, 0, font);

        if (upHintImage != null) {
            g.setClip(240 - upHintImage.getWidth() - mx, baseY + my - upHintImage.getHeight(), upHintImage.getWidth(), upHintImage.getHeight());
            g.drawImage(upHintImage, 240 - upHintImage.getWidth() - mx, baseY + my - upHintImage.getHeight(), 0);
        } else if (bgImage != null) {
            g.setClip(240 - bgImage.getWidth() - mx, baseY + my - bgImage.getHeight(), bgImage.getWidth(), bgImage.getHeight());
            g.drawImage(bgImage, 240 - bgImage.getWidth() - 15, baseY - bgImage.getHeight(), 0);
        }

        drawFrame(g, 2, 243, 236, 75, true);
        if (pageMore) {
            // The page-more arrow bobs up and down by animFrame2 pixels.
            g.setClip(240 - mx - arrowImage.getWidth(), 300 + animFrame2, arrowImage.getWidth(), arrowImage.getHeight());
            g.drawImage(arrowImage, 240 - mx - arrowImage.getWidth(), 300 + animFrame2, 20);
        }

        int textX = 22;
        // Vertically centres two text lines, each fontHeight+2 tall, inside height. For example,
        // with height 75 and fontHeight 16, textY = baseY + ((75-36)>>1) + 1 = baseY + 20.
        int textY = baseY + ((height - ((fontHeight + 2) << 1)) >> 1) + 1;

        int lineY;
        g.setClip(textX, textY, 240, 50);
        g.setColor(0);
        // dir acts as a typewriter stage here. Stage 0 reveals line cursorCol one character per
        // paint. Stage 1 shows that line in full and reveals the next one. Stage 2 shows both
        // lines complete. animTick counts the characters revealed so far and is reset when the
        // stage advances.
        if (dir == 0) {
            int len = dialogLines[cursorCol].length();
            if (animTick <= len - 1) {
                ++animTick;
                lineY = textY + (cursorCol - cursorCol) * fontHeight;
                g.drawString(dialogLines[cursorCol].substring(0, animTick), textX, lineY, 20);
            } else {
                ++dir;
                animTick = 0;
            }
        }

        if (dir == 1) {
            lineY = textY + (cursorCol - cursorCol) * fontHeight;
            g.drawString(dialogLines[cursorCol], textX, lineY, 20);
            // When cursorCol is the last line there is no second line. The page is then marked
            // complete at once, without reaching stage 2.
            if (dialogLines.length - cursorCol < 2) {
                pageMore = true;
                return;
            }

            int len = dialogLines[cursorCol + 1].length();
            if (animTick <= len - 1) {
                ++animTick;
                lineY = textY + (cursorCol + 1 - cursorCol) * fontHeight;
                g.drawString(dialogLines[cursorCol + 1].substring(0, animTick), textX, lineY, 20);
            } else {
                ++dir;
                animTick = 0;
            }
        }

        if (dir == 2) {
            pageMore = true;

            for (int i = 0; i < 2; ++i) {
                lineY = textY + (cursorCol + i - cursorCol) * fontHeight;
                g.drawString(dialogLines[cursorCol + i], textX, lineY, 20);
            }
        }

    }

    int drawNumber(Graphics g, Image image, long value, int x, int y, int maxDigits, boolean leftAlign) {
        if (value < 0L) {
            value = 0L;
        }

        int pad = 0;
        // The digit strip holds ten equal-width glyphs, 0 to 9, from left to right. The source x
        // is digit*digitWidth.
        int digitWidth = image.getWidth() / 10;
        int digitHeight = image.getHeight();
        int len = 1;
        // digits[0] ends as the leading digit. digits[1] ends as its place value, for example 4071
        // gives {4, 1000}. Each later digit is found by dividing digits[1] by 10 and computing
        // (value/digits[1])%10.
        long[] digits = new long[]{value, 1L};

        while (digits[0] > 9L) {
            ++len;
            digits[0] /= 10L;
            digits[1] *= 10L;
        }

        // Values with more than maxDigits digits are shown as maxDigits copies of symbol 3 instead
        // of being cut short. Negative input has already been clamped to 0.
        if (len > maxDigits) {
            for (pad = 0; pad < maxDigits; ++pad) {
                drawSymbol(g, leftAlign ? x + digitWidth * pad : x - digitWidth * (pad + 1), y, 4, 3, leftAlign);
            }
        } else if (leftAlign) {
            for (pad = 0; pad < len; ++pad) {
                if (pad == 0) {
                    drawClippedImage(g, image, x, y, (int) (digits[0] * digitWidth), 0, digitWidth, digitHeight);
                } else {
                    digits[1] /= 10L;
                    drawClippedImage(g, image, x + digitWidth * pad, y, (int) ((value / digits[1]) % 10L * digitWidth), 0, digitWidth, digitHeight);
                }
            }
        } else {
            // With right alignment, x is the right edge and the digits run leftward from x -
            // len*digitWidth.
            for (pad = 0; pad < len; ++pad) {
                if (pad == 0) {
                    drawClippedImage(g, image, x - digitWidth * len, y, (int) (digits[0] * digitWidth), 0, digitWidth, digitHeight);
                } else {
                    digits[1] /= 10L;
                    drawClippedImage(g, image, x + digitWidth * (pad - len), y, (int) ((value / digits[1]) % 10L * digitWidth), 0, digitWidth, digitHeight);
                }
            }
        }

        // Returns the drawn width, which callers use to place the next piece. When there is
        // overflow the returned width still uses len, not maxDigits.
        return len * digitWidth;
    }

    int drawSymbol(Graphics g, int x, int y, int maxDigits, int index, boolean leftAlign) {
        // maxDigits here is the number of glyphs in the symbol strip. Every caller passes 4, and
        // index picks a cell from 0 to 3.
        int symbolWidth = symbolImage.getWidth() / maxDigits;
        int symbolHeight = symbolImage.getHeight();
        if (leftAlign) {
            drawClippedImage(g, symbolImage, x, y, symbolWidth * index, 0, symbolWidth, symbolHeight);
        } else {
            drawClippedImage(g, symbolImage, x - symbolWidth, y, symbolWidth * index, 0, symbolWidth, symbolHeight);
        }

        return symbolWidth;
    }

    /**
     * Draws value, then symbol 0, then id. When right aligned, the pieces are drawn in reverse
     * order, from x leftward, so the whole group ends at x.
     */
    void drawRatio(Graphics g, long value, long id, int x, int y, int decimals, boolean left) {
        int offsetX;
        if (left) {
            offsetX = drawNumber(g, digitImages[1], value, x, y, decimals, true);
            int l = drawSymbol(g, x + offsetX, y, 4, 0, true);
            drawNumber(g, digitImages[1], id, x + offsetX + l, y, decimals, true);
        } else {
            offsetX = drawNumber(g, digitImages[1], id, x, y, decimals, false);
            int l = drawSymbol(g, x - offsetX, y, 4, 0, false);
            drawNumber(g, digitImages[1], value, x - offsetX - l, y, decimals, false);
        }

    }

    void drawDecimalRatio(Graphics g, long value, long id, int x, int y, int decimals, boolean left) {
        // The value is scaled by 100 so the ratio is drawn as a percentage. For example, value 37,
        // id 50, decimals 2 gives 3700/50 = 74 with remainder 0. No separator is drawn, and the
        // text is "74" followed by symbol 1.
        value *= 100L;
        int power = 1;

        for (int i = decimals; i > 0; --i) {
            power *= 10;
        }

        // A zero id gives 0 instead of dividing by zero.
        int integerPart = id == 0L ? 0 : (int) (value / id);
        // The fraction digits are the remainder scaled by 10^decimals. For example, 100/3 gives
        // 3333 % 3 * 100 / 3 = 33, so the result reads 1111, then symbol 2, then 33, then symbol
        // 1. Symbol 2 and the fraction are both left out when the fraction is 0.
        int decimalPart = id == 0L ? 0 : (int) (value % id * power / id);
        int offset;
        if (left) {
            offset = drawNumber(g, digitImages[1], integerPart, x, y, 3, true);
            int l = decimalPart == 0 ? 0 : drawSymbol(g, x + offset, y, 4, 2, true);
            offset += l + (decimalPart == 0 ? 0 : drawNumber(g, digitImages[1], decimalPart, x + offset + l, y, decimals, true));
            drawSymbol(g, x + offset, y, 4, 1, true);
        } else {
            offset = drawSymbol(g, x, y, 4, 1, false);
            int l = decimalPart == 0 ? 0 : drawNumber(g, digitImages[1], decimalPart, x - offset, y, 3, false);
            offset += l + (decimalPart == 0 ? 0 : drawSymbol(g, x - l - offset, y, 4, 2, false));
            drawNumber(g, digitImages[1], integerPart, x - offset, y, decimals, false);
        }

    }

    void drawBar(Graphics g, int x, int y, int width, int height, long value, long id, int outlineColor, int fillColor, int decimals, int style) {
        g.setClip(x, y, width, height);
        int fillWidth;
        if (style < 2) {
            // id must be nonzero because there is no guard here. If value is greater than id, the
            // fill runs past the bar but the clip set above cuts it off.
            fillWidth = (int) ((width - 1) * value / id);
            g.setColor(0);
            g.drawRect(x, y, width, height);
            g.setColor(outlineColor);
            g.fillRect(x + 1, y + 1, width - 1, height - 1);
            g.setColor(fillColor);
            g.fillRect(x + 1, y + 1, fillWidth, height - 1);
            if (style == 0) {
                drawRatio(g, value, id, x + width, y - digitImages[1].getHeight(), decimals, false);
            } else if (style == 1) {
                drawDecimalRatio(g, value, id, x + width, y - digitImages[1].getHeight(), 2, false);
            }
        } else {
            fillWidth = (int) (width * value / id);
            // The bar in style 2 is never narrower than 5 px, so a small or zero value still
            // shows.
            if (fillWidth < 5) {
                fillWidth = 5;
            }

            g.setColor(0);
            g.drawRect(x, y, fillWidth, height);
            g.setColor(outlineColor);
            g.fillRect(x + 1, y + 1, fillWidth, height - 1);
            drawNumber(g, digitImages[1], value, x + width, y - digitImages[1].getHeight(), 4, false);
        }

    }

    void drawSlots(Graphics g) {
        paintPanel(g);
        // Nothing past the panel is drawn until introStep is above 5.
        if (introStep <= 5) {
            return;
        }
        int slotX = 16 + originX;
        int slotY = 43 + originY;
        int nameY = slotY + 34 + 8;
        int gridWidth = 40;
        int gridHeight = 3;
        int gridSpacing = 48;
        int firstGridX = slotX + 5;
        int firstGridY = nameY + 0;
        int yOffset = 11;
        g.setClip(originX, originY, areaWidth, areaHeight);

        int k;
        for (k = 0; k < slotImages.length; ++k) {
            g.setClip(slotX + k * slotImages[k].getWidth(), slotY, slotImages[k].getWidth(), slotImages[k].getHeight());
            g.drawImage(slotImages[k], slotX + k * slotImages[k].getWidth(), slotY, 20);
            if (k == currentArmorIndex) {
                // The cursor bobs over the selected slot. frameTick*2/5%3 steps through the
                // offsets -5, -4 and -3.
                g.setClip(slotX + k * slotImages[k].getWidth() + 3, slotY + -5 + frameTick * 2 / 5 % 3, cursorImage.getWidth(), cursorImage.getHeight());
                g.drawImage(cursorImage, slotX + k * slotImages[k].getWidth() + 3, slotY + -5 + frameTick * 2 / 5 % 3, 20);
            }
        }

        // 画队伍成员的体力与气力
        for (k = 0; k < allUnits.size(); ++k) {
            int unitType = ((Actor) allUnits.elementAt(k)).unitType;
            // In each unit's unitStats row, index 0 over index 6 fills the first bar and index 1
            // over index 7 fills the second. A zero in index 6 or 7 would divide by zero inside
            // drawBar.
            this.drawBar(g, firstGridX + k * gridSpacing - 0, firstGridY + 6, gridWidth, gridHeight, (long) unitStats[unitType][0], (long) unitStats[unitType][6], 8459846, 16516871, 4, 0);
            this.drawBar(g, firstGridX + k * gridSpacing - 0, firstGridY + yOffset + 6, gridWidth, gridHeight, (long) unitStats[unitType][1], (long) unitStats[unitType][7], 3030177, 232447, 4, 0);
        }

        battleScreen.skillMenu.draw(g);
        if (battleMenu2 != null) {
            battleMenu2.draw(g);
        }

    }

    void drawTopPanel(Graphics g) {
        paintPanel(g);
        if (helpMenu != null) {
            helpMenu.draw(g);
        }

        int iconX = originX + 28;
        int iconY = originY + 90;
        int iconW = 119 - 0; //设置宽度
        int iconH = 90 - 0;//设置高度
        g.setColor(8936755);
        g.setClip(iconX, iconY, iconW, iconH);
        g.fillRect(iconX, iconY, iconW, iconH);
        int rectX = originX + 30;
        int rectY = originY + 90 + 7 - 0;

        if (effectManager != null) {
            effectManager.draw(g, rectX, rectY, 854531, 15257714);
        }

    }

    void drawOptionsPanel(Graphics g) {

        paintPanel(g);
        int startX = 32;
        int startY = 66;
        int gridW = 3 + 13;
        byte gridH = 16;
        int gridSpacing = 3;
        int goldX = originX + 128;
        int goldY = originY + 46;

        DrawUtil.drawRegion(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, goldX, goldY);
        drawNumber(g, digitImages[0], gold, goldX - 2, goldY + 3, 6, false);
        g.setClip(originX, originY, areaWidth, areaHeight);

        // The grid has 18 cells, laid out as 3 rows of 6. Each cell is 16x16 with a gap of 3 px.
        for (int i = 0; i < 18; i++) {

            int gridRow = i / 6;
            int gridCol = i % 6;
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
        int textX = boxX;
        int textY = boxY;

        if (effectManager != null) {
            this.effectManager.draw(g, textX, textY, 854531, 15257714);
        }

        if (hintMenu != null) {
            hintMenu.draw(g);
        }

    }

    // 前方受阻时，检查能否向两侧绕行，返回可走的方向，否则 -1
    int findTurnDirection() {
        int v1pix = 0;
        int v = 0;
        int arStep = 0;
        int arWeight2 = 0;
        int arBlockCount = 0;
        int arResult1 = 0;
        int arResult2 = 0;
        byte arResult = -1;
        v1pix = 32;
        if (player.direction == 0 || player.direction == 1) {
            // Probes are taken 16 px and 32 px to each side of the player's centre. They are
            // checked both on the row half a step ahead and on the player's own row. A side is
            // picked only when all four of its points are walkable, and the left/up side is tried
            // first.
            boolean aheadFar1 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 - v1pix, player.posY + player.sprite.height / 2 - (player.direction == 0 ? v1pix / 2 : -v1pix / 2));
            boolean aheadNear1 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 - v1pix / 2, player.posY + player.sprite.height / 2 - (player.direction == 0 ? v1pix / 2 : -v1pix / 2));
            boolean aheadFar2 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 + v1pix, player.posY + player.sprite.height / 2 - (player.direction == 0 ? v1pix / 2 : -v1pix / 2));
            boolean aheadNear2 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 + v1pix / 2, player.posY + player.sprite.height / 2 - (player.direction == 0 ? v1pix / 2 : -v1pix / 2));
            boolean besideFar1 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 - v1pix, player.posY + player.sprite.height / 2);
            boolean besideNear1 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 - v1pix / 2, player.posY + player.sprite.height / 2);
            boolean besideFar2 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 + v1pix, player.posY + player.sprite.height / 2);
            boolean besideNear2 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 + v1pix / 2, player.posY + player.sprite.height / 2);
            if (aheadFar1 && besideFar1 && aheadNear1 && besideNear1) {
                arResult = 2;
            } else if (aheadFar2 && besideFar2 && aheadNear2 && besideNear2) {
                arResult = 3;
            }
        } else if (player.direction == 2 || player.direction == 3) {
            boolean aheadFar1 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 + (player.direction == 3 ? v1pix / 2 : -v1pix / 2), player.posY + player.sprite.height / 2 - v1pix);
            boolean aheadNear1 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 + (player.direction == 3 ? v1pix / 2 : -v1pix / 2), player.posY + player.sprite.height / 2 - v1pix / 2);
            boolean aheadFar2 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 + (player.direction == 3 ? v1pix / 2 : -v1pix / 2), player.posY + player.sprite.height / 2 + v1pix);
            boolean aheadNear2 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2 + (player.direction == 3 ? v1pix / 2 : -v1pix / 2), player.posY + player.sprite.height / 2 + v1pix / 2);
            boolean besideFar1 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 - v1pix);
            boolean besideNear1 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 - v1pix / 2);
            boolean besideFar2 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 + v1pix);
            boolean besideNear2 = tileMap.isWalkablePixel(player.posX + player.sprite.width / 2, player.posY + player.sprite.height / 2 + v1pix / 2);
            if (aheadFar1 && besideFar1 && aheadNear1 && besideNear1) {
                arResult = 0;
            } else if (aheadFar2 && besideFar2 && aheadNear2 && besideNear2) {
                arResult = 1;
            }
        }

        return arResult;

    }

    void moveActor(int dirto) {
        player.setDirection(dirto);
        int px = player.posX + player.sprite.width / 2;
        int py = player.posY + player.sprite.height / 2;
        String script = dialog.getText(px / tileMap.tileWidth, py / tileMap.tileHeight);
        int tileIndex = tileIndexAt(px, py);
        // The tile script starts only when the player enters a new tile and the interpreter is in
        // state 5. Standing still on a tile does not run it again.
        if (lastTile != tileIndex && ScriptInterpreter.state == 5 && script != null) {
            dialog.loadScript(script);
        }

        lastTile = tileIndex;
        player.savedDir = dirto;
        byte movedDir = -1;
        if (canMoveTo(player)) {
            turnChecked = false;
            movedDir = player.direction;
            player.setDirection(player.savedDir);
        } else {
            if (script == null && !blocked && !autoBattle) {
                // The detour is worked out once per blocked stretch. turnChecked is cleared once a
                // normal move works again.
                if (!turnChecked) {
                    itemCount = findTurnDirection();
                    turnChecked = true;
                }
            } else {
                // There is no sidestep when a script is on the tile, when the player is blocked by
                // an actor, or during autoBattle.
                itemCount = -1;
            }

            if (itemCount == -1) {
                // savedDir is put back after any attempt, so the facing shown keeps the requested
                // direction even when a sidestep was taken.
                player.setDirection(player.savedDir);
            } else {
                player.setDirection(itemCount);
                if (canMoveTo(player)) {
                    movedDir = player.direction;
                }
            }
        }

        if (movedDir != -1) {
            focusCamera(movedDir);
            recordTrail();
        }
    }

    void applyHeldDirection() {
        if (isMusicOn) {
            moveActor(0);
        } else if (isHoriFlip) {
            moveActor(3);
        } else if (leftHeld) {
            moveActor(2);
        } else if (downHeld) {
            moveActor(1);
        }
    }

    boolean canMoveTo(Actor actor) {
        if (autoBattle) {
            return false;
        } else {
            if (actor.equals(this.player)) {
                this.blocked = false;
            }

            int targetX = actor.posX;
            int targetY = actor.posY;
            switch (actor.direction) {
                case 0:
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

            int spriteWidth = actor.sprite.width;
            int spriteHeight = actor.sprite.height;
            // The target box must stay strictly inside the map. The top is checked against targetY
            // - spriteHeight, so the sprite keeps a margin one sprite tall from the top edge.
            if (targetX > 0 && targetY - spriteHeight > 0 && targetX + spriteWidth < this.tileMap.pixelWidth && targetY + spriteHeight < this.tileMap.pixelHeight) {
                int firstCol = targetX / this.tileMap.tileWidth;
                int firstRow = targetY / this.tileMap.tileHeight;
                int lastCol = (targetX + actor.sprite.width) / this.tileMap.tileWidth;
                int lastRow = (targetY + actor.sprite.height) / this.tileMap.tileHeight;

                // The range is inclusive, so a box ending exactly on a tile boundary also tests
                // the next tile.
                for (int i = firstCol; i <= lastCol; ++i) {
                    for (int j = firstRow; j <= lastRow; ++j) {
                        if (!this.tileMap.isWalkable(i, j)) {
                            return false;
                        }
                    }
                }
                for (int index = 0; index < actors.size(); index++) {
                    Actor other = (Actor) actors.elementAt(index);
                    // Actors of kind 4, 5 and 7 never block. Kind 0 blocks only when it is the
                    // player itself.
                    if (!other.equals(actor) && (other.kind != 0 || other.equals(this.player)) && other.kind != 4 && other.kind != 5 && other.kind != 7) {

                        if (other.overlaps(targetX, targetY, actor.sprite.width, actor.sprite.height)) {
                            if (actor.equals(this.player)) {
                                // Walking into a kind 1 actor starts an encounter only once:
                                // autoBattle then makes every later move fail. The encounter also
                                // needs interpreter state 5 and encounterEnabledFlag to be false.
                                if (other.kind == 1 && !this.autoBattle && ScriptInterpreter.state == 5 && !this.encounterEnabledFlag) {
                                    this.autoBattle = true;
                                    other.triggered = true;
                                    this.triggerLabel = other.label;
                                    if (other.triggerScript != null) {
                                        this.dialog.loadScript(other.triggerScript);
                                    }
                                }

                                if (other.kind == 2 || other.kind == 3 || other.kind == 9) {
                                    this.blocked = true;
                                    this.blockerLabel = other.label;
                                }

                                return false;
                            }

                            if (other.equals(this.player)) {
                                // The same encounter can fire when a kind 1 actor walks into the
                                // player. Any other actor that hits the player sets blocked.
                                if (actor.kind == 1 && !this.autoBattle && ScriptInterpreter.state == 5 && !this.encounterEnabledFlag) {
                                    this.autoBattle = true;
                                    actor.triggered = true;
                                    this.triggerLabel = actor.label;
                                    if (actor.triggerScript != null) {
                                        this.dialog.loadScript(actor.triggerScript);
                                    }
                                } else {
                                    this.blocked = true;
                                    this.blockerLabel = actor.label;
                                }

                                return false;
                            }

                            // Kind 9 actors block each other. Any other pair of non-player actors
                            // can overlap.
                            if (actor.kind == 9 && other.kind == 9) {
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
        String label = new StringBuffer().append("").append(fadeTable[bannerStyle]).toString();
        settingsMenu[0] = "音量：";
        bagMenu.labels[0] = new StringBuffer().append(settingsMenu[0]).append(label).toString();
    }

    void chooseRandomDirection(Actor actor, int maxDirection) {
        int dirto = 0;
        // A new direction is picked only about one time in maxDirection. The loop makes sure it
        // differs from the current one. Because dirto starts at 0, an actor facing a direction
        // other than 0 turns to 0.
        if (DrawUtil.randomInt(0, 1000) % maxDirection == 0) {
            while (dirto == actor.direction) {
                dirto = DrawUtil.randomInt(0, 1000) % 4;
            }
        }

        actor.setDirection(dirto);
    }

    int tileIndexAt(int x, int y) {
        // Returns the row-major index of the tile under a pixel. For example, with a column count
        // of 20, pixel (70, 45) on 32 px tiles gives 1*20+2 = 22.
        return y / tileMap.tileHeight * tileMap.columns + x / tileMap.tileWidth;
    }

    void updateBounds(Actor actor) {
        byte frame = 0;
        // Bounds always come from box 0, whatever frame is being shown.
        actor.boundWidth = actor.sprite.boxes[frame].box.width;
        actor.boundHeight = actor.sprite.boxes[frame].box.height;
        actor.boundX = actor.posX + actor.sprite.boxes[frame].box.x;
        actor.boundY = actor.posY + actor.sprite.boxes[frame].box.y;
    }


}
