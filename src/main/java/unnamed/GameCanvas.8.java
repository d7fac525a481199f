package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
   public static byte state;
   byte bgPhase;
   byte animFrame;
   static int cameraX;
   static int cameraY;
   int cursorX;
   int cursorY;
   int timer;
   static boolean paused2;
   byte dir;
   int animTick;
   int bonusCounter;
   byte actionCode;
   static byte bannerStyle;
   static int originX;
   static int originY;
   static int areaWidth;
   static int areaHeight;
   static int titleWidth;
   static int frameDelay;
   static short[] armorSlotIndex;
   static int[][] itemBaseStats;
   static short[][] itemBonusStats;
   static byte downKeyState;
   int mapHeight2;
   static int[][] unitStats;
   static long[][] cooldowns;
   String[] itemNames;
   byte currentArmorIndex;
   int[][] arrowOffsets;
   static byte[][] arrowMask;
   byte[] equipAvailable;
   static byte[] bagItems;
   static int[] itemCounts;
   static int[] itemCounts2;
   static byte[] armorItems;
   boolean fromBattle;
   boolean[][] unlockFlags;
   static String[] itemTypeNames;
   static String[] itemDescriptions;
   String currentMap;
   String hudMessage;
   Image logoImage2;
   static Image panelBackground;
   static Image[] armorImages;
   static Image armorIcon;
   Image armImage;
   public static int gold2;
   public static int bonusGold;
   int dragStartX;
   int dragStartY;
   int coinBoostLevel;
   int dragDeltaY;
   int cursorIndex;
   int listMax;
   static Vector allUnits;
   public static Hashtable cache;
   Menu listMenu;
   Menu helpMenu;
   Menu equipPanel;
   ScriptInterpreter dialog;
   BattleScene battleScreen;
   EndingScene endingScene;
   TileMap tileMap;
   static Actor player;
   InfoIcon effectManager;
   public static MusicPlayer audio;
   public static final Font font;
   Image backgroundImage;
   Image gmtImage;
   Image backImage3;
   private int[] wheelBaseAngles;
   private int[] wheelAngles;
   private int wheelTicks;
   private int wheelDirection;
   private int wheelSlot;
   private int wheelSpeed;
   private int wheelScale;
   private int[] sinTable;
   byte introStep;
   byte[] armSpriteData;
   int[] anchorPos;
   Menu armList;
   Menu equipChoiceList;
   Menu hintMenu;
   Menu mainMenuList;
   Image mountainImage;
   Image mountainWallImage;
   Image fgImage;
   static Image armorPreview;
   static Image[] frameImages;


   /**
    * Actor coordinates are world pixels and the camera values are zero or negative, so the
    * absolute value gives the left and top edges of a 240 by 320 view.
    */
   boolean isVisibleOnScreen(Actor actor) {
      this.updateBounds(actor);
      return actor.x + actor.width >= Math.abs(cameraX)
              && actor.y + actor.height >= Math.abs(cameraY)
              && actor.x < 240 + Math.abs(cameraX)
              && actor.y < 320 + Math.abs(cameraY);
   }



   //CAMERA
   void centerCamera() {
      int offsetX = 0;
      int offsetY = 0;
      int targetX = player.posX + player.sprite.frameWidth / 2 - 120;
      int targetY = player.posY + player.sprite.frameHeight / 2 - 160;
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

      // The camera is stored negated, as the draw offset to apply to world coordinates.
      cameraX = -targetX;
      cameraY = -targetY;
   }

   void focusCamera(int index) {
      player.moveTo(index);
      this.centerCamera();
   }



   //显示物品信息
   void showItemTooltip(int kind, int index) {
      switch (kind) {
         case 1:
            this.effectManager = new InfoIcon(itemTypeNames[equipAvailable[index]] + "X" + itemCounts2[equipAvailable[index]] + "; " + itemDescriptions[equipAvailable[index]], 88, 50, font.getHeight(), 1, font);
            break;
         case 2:
            if (bagItems != null) {
               this.effectManager = new InfoIcon(itemTypeNames[bagItems[index]] + " X " + itemCounts[bagItems[index]] + "\n" + itemDescriptions[bagItems[index]], areaWidth - 60, 60, font.getHeight(), 1, font);
            } else {
               this.effectManager = new InfoIcon("没有物品", areaWidth - 50, 65, font.getHeight(), 1, font);
            }
            break;
         case 3:
            this.effectManager = new InfoIcon(itemDescriptions[armorItems[index]], areaWidth - 10, 60, font.getHeight(), 1, font);
      }

   }

   /**
    * Modes 0, 1 and 9 tear down the map scene and shared caches, with 0 and 9 also stopping audio
    * and preparing the cover. Any other mode only ends the battle and saves.
    */
   void resetScene(int mode) {
      if (mode == 0 || mode == 1 || mode == 9) {
         this.listMenu = null;
         this.helpMenu = null;
         this.endingScene.layerBack = null;
         this.endingScene.layerMid = null;
         this.endingScene.layerFront = null;
         if (this.equipChoiceList != null) {
            this.equipChoiceList = null;
         }

         if (this.mainMenuList != null) {
            this.mainMenuList = null;
         }

         this.armImage = null;
         this.hudMessage = null;
         panelBackground = null;
         this.tileMap = null;
         DrawUtil.releaseMemory();
         if (mode == 0 || mode == 9) {
            if (audio != null) {
               audio.stop();
            }

            this.prepareCover();
         }

         this.clearImages();
         this.itemNames = null;
         clearCaches();
         ScriptInterpreter.lines.removeAllElements();
         // The dialog is reset after its line list is emptied, so it never points past the cleared
         // lines.
         this.dialog.lineIndex = 0;
         this.dialog.currentText = " ";
         cache.clear();
      } else {
         this.battleScreen.endBattleAndSave();
      }

   }

   /**
    * A multiplier of 1 adds an item's bonuses and -1 takes them away, which is how unequipping
    * reverses equipping. Only positive bonus fields are applied, and an out-of-range id changes
    * nothing.
    */
   void addEquipBonus(int unit, int itemId, int multiplier) {
      if (itemId >= 0 && itemId < itemCounts.length) {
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

   static int getItemBaseStat(int itemId, int statIndex) {
      return itemBaseStats[itemId][statIndex];
   }

   /**
    * Collects the ids of owned items whose stat 2 is above 4; it returns null rather than an empty
    * array when none qualify, so callers have to check for null.
    */
   byte[] getEquippableSlots() {
      int count = 0;
      // Ids are stored as bytes, so this relies on item ids staying below 128.
      byte[] slots = new byte[itemCounts.length];

      for(int itemId = 0; itemId < itemCounts.length; ++itemId) {
         if (getItemStat(itemId, 2) > 4 && itemCounts[itemId] > 0) {
            slots[count] = (byte)itemId;
            ++count;
         }
      }

      byte[] result;
      if (count > 0) {
         result = new byte[count];

         for(int itemId = 0; itemId < count; ++itemId) {
            result[itemId] = slots[itemId];
         }
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Returns sine scaled by 100000, folding any angle, negative included, into 0..90 through
    * quadrant symmetry; e.g. -30 becomes 330, which reads -lookupSin(30).
    */
   public int sinDeg(int angle) {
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

   /**
    * Cosine is sine shifted by 90 degrees, so it shares the same table and the same 3-degree
    * steps.
    */
   public int cosDeg(int angle) {
      return this.sinDeg(angle + 90);
   }

   //正弦表每3度一项，放大100000倍
   private int lookupSin(int angle) {
      return this.sinTable[angle / 3];
   }

   public void resetWheel() {
      System.arraycopy(this.wheelBaseAngles, 0, this.wheelAngles, 0, this.wheelBaseAngles.length);
      this.wheelTicks = 0;
      this.wheelDirection = 0;
      this.wheelSlot = 0;
   }

   /**
    * Rotation runs only while wheelDirection is -1 or 1; a step ends once wheelTicks reaches 72,
    * which is one fifth of a turn, matching the five wheel entries.
    */
   public void updateWheel() {
      if (this.wheelDirection == -1 || this.wheelDirection == 1) {
         this.wheelTicks += this.wheelSpeed;

         int index;
         for(index = 0; index < this.wheelAngles.length; ++index) {
            this.wheelAngles[index] += this.wheelDirection * this.wheelSpeed;
         }

         // When wheelSpeed does not divide 72, the last tick overshoots; e.g. speed 5 reaches 75
         // ticks, so each angle is pulled back by 5 - 72 % 5 = 3 and the step stays exactly 72
         // degrees.
         if (this.wheelTicks >= 72) {
            if (72 % this.wheelSpeed != 0) {
               for(index = 0; index < this.wheelAngles.length; ++index) {
                  this.wheelAngles[index] -= this.wheelDirection * (this.wheelSpeed - 72 % this.wheelSpeed);
               }
            }

            // The slot moves against the rotation and wraps at both ends of wheelAngles.
            this.wheelSlot -= this.wheelDirection;
            if (this.wheelSlot < 0) {
               this.wheelSlot = this.wheelAngles.length - 1;
            } else if (this.wheelSlot >= this.wheelAngles.length) {
               this.wheelSlot = 0;
            }

            // Clearing the direction is what lets handleMoveInput start the next step; input is
            // ignored until then.
            this.wheelTicks = 0;
            this.wheelDirection = 0;
         }

         // Angles are reduced mod 360 only after they pass plus or minus 10000, which keeps them
         // from growing without bound; sinDeg accepts any value, so the reduction does not change
         // the drawing.
         if (this.wheelAngles[0] > 10000 || this.wheelAngles[0] < -10000) {
            for(index = 0; index < this.wheelAngles.length; ++index) {
               this.wheelAngles[index] %= 360;
            }
         }

      }
   }

   public int getHalfHeight() {
      return this.backgroundImage.getHeight() / 2;
   }

   public void paintMenu(Graphics graphics) {
      // The backdrop is centred horizontally and around y = 106; gmtImage is a vertical strip of
      // five frames, and animFrame picks one of them.
      drawClipped(graphics, this.backImage3, 240 - this.backImage3.getWidth() >> 1, 106 - (this.backImage3.getHeight() >> 1), 0, 0, this.backImage3.getWidth(), this.backImage3.getHeight());
      DrawUtil.drawRegion(graphics, this.gmtImage, 0, this.animFrame * this.gmtImage.getHeight() / 5, this.gmtImage.getWidth(), this.gmtImage.getHeight() / 5, 0, 240 - this.gmtImage.getWidth() >> 1, 106 - (this.gmtImage.getHeight() / 5 >> 1));

      for(int index = 0; index < this.wheelAngles.length; ++index) {
         graphics.setColor(16777215);
         // Each entry sits on a circle around (120, 106) whose radius is the image height plus
         // wheelScale; the trig result is divided by 100000 to undo the table scale, and half the
         // image height is subtracted so the image is centred on the point.
         int x = 120 + (this.getHalfHeight() * 2 + this.wheelScale) * this.cosDeg(this.wheelAngles[index]) / 100000 - this.getHalfHeight();
         int y = 106 - (this.getHalfHeight() * 2 + this.wheelScale) * this.sinDeg(this.wheelAngles[index]) / 100000 - this.getHalfHeight();
         DrawUtil.drawRegion(graphics, this.backgroundImage, index * this.backgroundImage.getWidth() / 5, 0, this.backgroundImage.getWidth() / 5, this.backgroundImage.getHeight(), 0, x, y);
      }

   }

   void loadArmorImage() {
      int unitType = ((Actor)allUnits.elementAt(this.currentArmorIndex)).roleId;
      armorPreview = null;
      armorPreview = loadImage("armrole" + unitType, 1);
   }

   /**
    * Left or up and down or right start a wheel step only when none is running, and animFrame
    * wraps within 0..4 to follow the selected entry.
    */
   void handleMoveInput() {
      if (isLeftHeld() || isUpHeld()) {
         if (this.wheelDirection == 0) {
            --this.animFrame;
            if (this.animFrame < 0) {
               this.animFrame = 4;
            }

            this.wheelDirection = 1;
         }
      } else if (isDownHeld() || isRightHeld()) {
         if (this.wheelDirection == 0) {
            ++this.animFrame;
            if (this.animFrame > 4) {
               this.animFrame = 0;
            }

            this.wheelDirection = -1;
         }
      } else if (isConfirmHeld()) {
         this.backgroundImage = null;
         this.gmtImage = null;
         this.backImage3 = null;
         if (this.fgImage == null) {
            this.fgImage = loadImage("fg", 1);
         }

         if (this.mountainImage == null) {
            this.mountainImage = loadImage("mt" + (this.animFrame + 1), 1);
         }

         if (this.mountainWallImage == null) {
            this.mountainWallImage = loadImage("mtw", 1);
         }

         updateScene();
      } else if (isActionTwoHeld()) {
         this.backgroundImage = null;
         this.gmtImage = null;
         this.backImage3 = null;
         armorImages = null;
         armorIcon = null;
         state = 18;
      }

   }

   void handleConfirm() {
      if (this.hintMenu != null) {
         this.hintMenu.update();
      }

      // Leaving returns to the battle menu at phase 1 when opened from battle, and otherwise
      // resumes the map.
      if (isActionTwoHeld()) {
         clearImages();
         if (this.hintMenu != null) {
            this.hintMenu.content = null;
            this.hintMenu = null;
            this.effectManager = null;
         }

         DrawUtil.releaseMemory();
         if (this.fromBattle) {
            state = 15;
            this.battleScreen.actionMenu.reset();
            this.battleScreen.setPhase(1);
         } else {
            this.resumeGame();
         }

      }
   }

   /**
    * Up and down cycle through every unit with wraparound and reload that unit's slots and
    * preview.
    */
   void handleSelect() {
      if (isUpHeld()) {
         --this.currentArmorIndex;
         if (this.currentArmorIndex < 0) {
            this.currentArmorIndex = (byte)(allUnits.size() - 1);
         }

         this.refreshArmorList();
      } else if (isDownHeld()) {
         ++this.currentArmorIndex;
         if (this.currentArmorIndex >= allUnits.size()) {
            this.currentArmorIndex = 0;
         }

         this.refreshArmorList();
      }

      if (isConfirmHeld()) {
         int unitType = getUnit(this.currentArmorIndex).roleId;
         int slotIndex = this.armList.getSelectedIndex();
         this.equipAvailable = this.findItemIds(unitType, slotIndex);
         // A slot with -1 has nothing equipped, so it opens the item list only when items exist; a
         // filled slot opens the equip menu instead.
         if (arrowMask[unitType][slotIndex] == -1) {
            if (this.equipAvailable != null) {
               this.enterEquipScreen();
            } else {
               this.dialog.showMessage("无可装备的武器或防具", 0, true, false);
            }
         } else {
            this.createEquipMenu();
         }
      }

      this.armList.update();
      if (isActionTwoHeld()) {
         clearImages();
         this.equipPanel = null;
         this.armList.content = null;
         this.armList = null;
         DrawUtil.releaseMemory();
         this.resumeGame();
      }

   }

   void refreshArmorList() {
      if (this.equipPanel != null) {
         this.equipPanel = null;
      }

      this.loadEquipSlots(this.currentArmorIndex);
      this.armList.setPositions(this.arrowOffsets, this.anchorPos);
      this.loadArmorImage();
   }

   /**
    * Each of the five slots copies the item id from arrowMask only when it is a valid index into
    * itemCounts, and otherwise both copies are set to -1.
    */
   private void loadEquipSlots(int index) {
      int unitType = getUnit(index).roleId;

      for(int slot = 0; slot < 5; ++slot) {
         if (arrowMask[unitType][slot] >= 0 && arrowMask[unitType][slot] < itemCounts.length) {
            this.armList.itemIds[slot] = this.armSpriteData[slot] = arrowMask[unitType][slot];
         } else {
            byte[] slotItems = this.armList.itemIds;
            this.armSpriteData[slot] = -1;
            slotItems[slot] = -1;
         }
      }

   }

   /**
    * Draws a tiled border of corner, edge and fill pieces. The last tile in each row is cut to the
    * leftover length; e.g. a width of 100 with 8-pixel corners and 20-pixel tiles draws four full
    * tiles and one 4-pixel tile.
    */
   public static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean filled) {
      if (filled) {
         int edge = 8;
         graphics.setColor(16768427);
         graphics.setClip(x + frameImages[3].getWidth(), y + frameImages[3].getHeight(), width - 2 * frameImages[3].getWidth(), height - 2 * frameImages[3].getHeight());
         graphics.fillRect(x + frameImages[3].getWidth(), y + frameImages[3].getHeight(), width - 2 * frameImages[3].getWidth(), height - 2 * frameImages[3].getHeight());

         for(int tile = 0; tile < (width - frameImages[3].getWidth() * 2) / frameImages[2].getHeight() + 1; ++tile) {
            if (tile == (width - frameImages[3].getWidth() * 2) / frameImages[2].getHeight()) {
               int length = width - frameImages[3].getWidth() * 2 - tile * frameImages[2].getHeight();
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), length, 5, x + frameImages[3].getWidth() + tile * frameImages[2].getHeight(), y + edge);
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), length, 6, x + frameImages[3].getWidth() + tile * frameImages[2].getHeight(), y + height - frameImages[2].getWidth() - edge);
            } else {
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), 5, x + frameImages[3].getWidth() + tile * frameImages[2].getHeight(), y + edge);
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), 6, x + frameImages[3].getWidth() + tile * frameImages[2].getHeight(), y + height - frameImages[2].getWidth() - edge);
            }
         }

         for(int tile = 0; tile < (height - frameImages[3].getHeight() * 2) / frameImages[1].getWidth() + 1; ++tile) {
            if (tile == (height - frameImages[3].getHeight() * 2) / frameImages[1].getWidth()) {
               int length = height - frameImages[3].getHeight() * 2 - tile * frameImages[1].getWidth();
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, length, frameImages[1].getHeight(), 6, x, y + frameImages[3].getHeight() + tile * frameImages[1].getWidth());
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, length, frameImages[1].getHeight(), 5, x + width - frameImages[3].getWidth(), y + frameImages[3].getHeight() + tile * frameImages[1].getWidth());
            } else {
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), 6, x, y + frameImages[3].getHeight() + tile * frameImages[1].getWidth());
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), 5, x + width - frameImages[3].getWidth(), y + frameImages[3].getHeight() + tile * frameImages[1].getWidth());
            }
         }

         DrawUtil.drawRegion(graphics, frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 2, x, y);
         DrawUtil.drawRegion(graphics, frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 3, x, y + height - frameImages[3].getHeight());
         DrawUtil.drawRegion(graphics, frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 0, x + width - frameImages[3].getWidth(), y);
         DrawUtil.drawRegion(graphics, frameImages[3], 0, 0, frameImages[3].getWidth(), frameImages[3].getHeight(), 1, x + width - frameImages[3].getWidth(), y + height - frameImages[3].getHeight());
      } else {
         int edge = 8;
         graphics.setColor(16768427);
         graphics.setClip(x + frameImages[0].getWidth(), y + frameImages[0].getHeight(), width - 2 * frameImages[0].getWidth(), height - 2 * frameImages[0].getHeight());
         graphics.fillRect(x + frameImages[0].getWidth(), y + frameImages[0].getHeight(), width - 2 * frameImages[0].getWidth(), height - 2 * frameImages[0].getHeight());

         for(int tile = 0; tile < (width - frameImages[0].getWidth() * 2) / frameImages[1].getWidth() + 1; ++tile) {
            if (tile == (width - frameImages[0].getWidth() * 2) / frameImages[1].getWidth()) {
               int length = width - frameImages[0].getWidth() * 2 - tile * frameImages[1].getWidth();
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, length, frameImages[1].getHeight(), 0, x + frameImages[0].getWidth() + tile * frameImages[1].getWidth(), y);
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, length, frameImages[1].getHeight(), 3, x + frameImages[0].getWidth() + tile * frameImages[1].getWidth(), y + height - frameImages[0].getHeight());
            } else {
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), 0, x + frameImages[0].getWidth() + tile * frameImages[1].getWidth(), y);
               DrawUtil.drawRegion(graphics, frameImages[1], 0, 0, frameImages[1].getWidth(), frameImages[1].getHeight(), 3, x + frameImages[0].getWidth() + tile * frameImages[1].getWidth(), y + height - frameImages[0].getHeight());
            }
         }

         for(int tile = 0; tile < (height - frameImages[0].getHeight() * 2) / frameImages[2].getHeight() + 1; ++tile) {
            if (tile == (height - frameImages[0].getHeight() * 2) / frameImages[2].getHeight()) {
               int length = height - frameImages[0].getHeight() * 2 - tile * frameImages[2].getHeight();
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), length, 0, x + edge, y + frameImages[0].getHeight() + tile * frameImages[2].getHeight());
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), length, 2, x + width - edge - frameImages[2].getWidth(), y + frameImages[0].getHeight() + tile * frameImages[2].getHeight());
            } else {
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), 0, x + edge, y + frameImages[0].getHeight() + tile * frameImages[2].getHeight());
               DrawUtil.drawRegion(graphics, frameImages[2], 0, 0, frameImages[2].getWidth(), frameImages[2].getHeight(), 2, x + width - edge - frameImages[2].getWidth(), y + frameImages[0].getHeight() + tile * frameImages[2].getHeight());
            }
         }

         DrawUtil.drawRegion(graphics, frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 0, x, y);
         DrawUtil.drawRegion(graphics, frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 1, x, y + height - frameImages[0].getHeight());
         DrawUtil.drawRegion(graphics, frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 2, x + width - frameImages[0].getWidth(), y);
         DrawUtil.drawRegion(graphics, frameImages[0], 0, 0, frameImages[0].getWidth(), frameImages[0].getHeight(), 3, x + width - frameImages[0].getWidth(), y + height - frameImages[0].getHeight());
      }

   }

   void paintPanel(Graphics graphics) {
      int px = originX;
      int py = originY;
      int pw = areaWidth;
      int ph = areaHeight;
      // For its first five paints the panel opens from the centre, one fifth of its height more on
      // each frame, before the contents are drawn.
      if (this.introStep < 5) {
         drawFrame(graphics, px, py + (ph - ph * this.introStep / 5) / 2, pw, ph * this.introStep / 5, false);
         ++this.introStep;
      } else {
         drawFrame(graphics, px, py, pw, ph, false);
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
               graphics.drawImage(this.mountainImage, x, y, 20);
            }

            graphics.drawImage(this.mountainWallImage, x - this.mountainWallImage.getWidth(), y + yShift, 20);
            graphics.drawImage(this.fgImage, px + 16, py + armorY, 20);
            if (this.mainMenuList != null) {
               this.mainMenuList.draw(graphics);
            }
         }
      }

   }
}
