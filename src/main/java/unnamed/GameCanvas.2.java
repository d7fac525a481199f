package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: loads skill and image data, draws the cover, credits and text panels,
// runs the title and intro flow, and drives the per-frame update and main loop.
public class GameCanvas extends FullCanvas implements Runnable {
	boolean paused;
	static byte coverPending;
	public static byte state;
	private String label;
	byte bgPhase;
	private int coverFrame;
	byte animFrame;
	static int cameraX;
	static int cameraY;
	int cursorX;
	int cursorY;
	int panStep;
	int itemCount;
	int[][] grid;
	int timer;
	static boolean sharedFlag;
	byte dir;
	int vIndex;
	int hIndex;
	int animFrame2;
	int bonusTarget;
	int bonusCounter;
	static int originX;
	static int originY;
	static int cellHeight;
	static int frameDelay;
	int mapX;
	int ease;
	static short[] armorSlotIndex;
	static int[][] itemBaseStats;
	int itemIndex;
	static byte skillCols;
	static int frameTick;
	int blinkTick;
	int flashMode;
	int mapWidth2;
	static int menuState;
	byte cursorIndex2;
	byte currentAnimFrame;
	static int[][] unitStats;
	static long[][] cooldowns;
	int[] actorOrder;
	int gold;
	static byte[][] arrowMask;
	static byte[] bagItems;
	static int[] itemCounts;
	static int[] itemCounts2;
	static byte[] armorItems;
	static int[] keyCodes;
	private boolean itemUsed;
	boolean autoBattle;
	boolean fromBattle;
	boolean[][] unlockFlags;
	boolean exitRequested;
	boolean listReady;
	boolean selectionActive;
	static boolean bossPhase;
	boolean battleActive;
	boolean blinkEnabled;
	static final String[] resourceNames;
	static String currentMidi;
	String playerName;
	String[] menuItems;
	Image logoImage2;
	Image backImage;
	Image optionImage;
	static Image bossFrameImage;
	static Image bossBarImage;
	static Image arrowImage;
	static Image backImage2;
	static Image tileImage;
	static Image bgFrameImage;
	boolean encounterSwitch;
	boolean encounterEnabledFlag;
	public static int gold2;
	public static int bumpCount;
	int dragStartX;
	byte difficulty;
	int coinBoostLevel;
	int dragDeltaY;
	int cursorIndex;
	int listMax;
	String[] lines;
	Vector effects;
	static Vector actors;
	static Vector bullets;
	ScriptInterpreter dialog;
	BattleScene battleScreen;
	TileMap tileMap;
	static Actor player;
	AnimationTimer effectManager;
	public static final Font font;
	static final int fontHeight;
	static boolean continueAvailable;
	Menu armList;
	static Image[] frameImages;
	private int bufferSize;
	private long endTime;
	private static long checkOffset;
	private byte headerMagic = 2;
	private int rc4I;
	private int counter;
	private int hashD;
	private static int sessionLevel;

	/**
	 * Reads skill.tbd in a fixed field order: a count, then per skill one short, its name, the
	 * remaining skillCols-1 shorts, then tag, info and help strings. Any read failure is only
	 * printed, so arrays sized from the count stay partly filled with zeros and nulls.
	 */
	void loadSkills() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(loadResource(this.getClass(), "/skill.tbd"));
			BattleScene.tickCount = dis.readInt();
			// skillCols must be set before this call; a value of 0 or 1 leaves only column 0 to be
			// read.
			BattleScene.skillData = new short[BattleScene.tickCount][skillCols];
			// Three rows, one per party member, matching the three unit rows set up in enterGame.
			battleScreen.skillSlots = new byte[3][BattleScene.tickCount];
			unlockFlags = new boolean[3][BattleScene.tickCount];
			SkillEffect.skillNames = new String[BattleScene.tickCount];
			SkillEffect.skillTags = new String[BattleScene.tickCount];
			SkillEffect.skillInfo = new String[BattleScene.tickCount];
			SkillEffect.skillHelp = new String[BattleScene.tickCount];
			for (int i = 0; i < BattleScene.tickCount; i++) {
				BattleScene.skillData[i][0] = dis.readShort();
				SkillEffect.skillNames[i] = dis.readUTF();
				for (int j = 1; j < skillCols; j++) {
					BattleScene.skillData[i][j] = dis.readShort();
				}
				SkillEffect.skillTags[i] = dis.readUTF();
				SkillEffect.skillInfo[i] = dis.readUTF();
				SkillEffect.skillHelp[i] = dis.readUTF();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// The stream is closed on both the success and failure paths.
			try { if (dis != null) dis.close(); } catch (IOException ex) { ex.printStackTrace(); }
		}
	}

	void loadImages() {
		logoImage2 = loadImage("logo", 0);
		backImage2 = loadImage("back", 0);
		tileImage = loadImage("tile", 1);
		bgFrameImage = loadImage("bgframe", 1);
		for (int i = 0; i < frameImages.length; i++) {
			frameImages[i] = loadImage("reel" + (i + 1), 1);
		}
		frameTick = 0;
		currentMidi = "/tree.mid";
		state = 0;
	}

	/**
	 * Loads only the images that are still null, so returning to the cover reuses anything already
	 * in memory.
	 */
	void prepareCover() {
		logoImage2 = null;
		currentMidi = "/tree.mid";
		if (backImage == null)
			backImage = loadImage("cover", 0);
		if (optionImage == null)
			optionImage = loadImage("option", 0);
		if (bgFrameImage == null)
			bgFrameImage = loadImage("bgframe", 1);
		if (arrowImage == null)
			arrowImage = loadImage("arrow_d", 1);
		if (tileImage == null)
			tileImage = loadImage("tile", 1);
		if (backImage2 == null)
			backImage2 = loadImage("back", 0);
		// Music starts only when a cover is pending; otherwise the cover is silent.
		if (coverPending != 0)
			playMusic(1);
		frameTick = 0;
		selectionActive = false;
		coverFrame = 0;
		state = 1;
	}

	/**
	 * A new game resets the script lines and the credits scroll before entering; a continued game
	 * goes straight to enterGame, which loads the slot.
	 */
	void startGame(boolean continued, int slot) {
		selectionActive = false;
		state = -1;
		backImage = null;
		optionImage = null;
		DrawUtil.reset();
		if (!continued) {
			ScriptInterpreter.lines = new Vector(90);
			dialog.setState(3);
			mapX = 0;
			listReady = false;
			enterGame(false, 0);
			frameTick = 0;
		} else {
			enterGame(continued, slot);
		}
	}

	/**
	 * Each bonus is paid once, when the count hits its threshold exactly. At 50 bumps the total
	 * paid is 1+2+10+100 = 113.
	 */
	public static void bumpScore() {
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

	/**
	 * The first image shows for 20 ticks and the second for 10 more. After that the intro hands
	 * over to the settings menu.
	 */
	public void updateIntro() {
		frameTick++;
		if (frameTick >= 20 && bgPhase == 0) {
			logoImage2 = null;
			logoImage2 = loadImage("5sg", 0);
			bgPhase = 1;
		} else if (frameTick >= 30) {
			logoImage2 = null;
			releaseCover();
			enterSettingsMenu();
		}
	}

	/**
	 * sessionLevel picks the mode. Below 1, a fixed-rate loop runs until checkOffset reaches
	 * endTime and then calls initGame. Otherwise the main game loop runs until exitRequested.
	 */
	public void run() {
		int sleep;
		if (sessionLevel < 1) {
			// Fixed-interval loop until endTime is reached, then hands over to initGame
			while (checkOffset < endTime) {
				// Time only advances while the canvas is shown, so a hidden canvas stretches this
				// phase indefinitely.
				if (isShown()) {
					long start = System.currentTimeMillis();
					clearState();
					repaint();
					serviceRepaints();
					sleep = (int) (System.currentTimeMillis() - start);
					// Each shown frame adds exactly bufferSize to checkOffset, whether it ran
					// short or long. The phase therefore lasts (endTime - checkOffset) /
					// bufferSize shown frames.
					if (sleep < bufferSize) {
						try {
							Thread.sleep((long) (bufferSize - sleep));
						} catch (Exception _ex) {
						}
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
			update();
			long time = System.currentTimeMillis();
			updateGame();
			flushScreen();
			long elapsed = System.currentTimeMillis() - time;
			// Frames that take longer than frameDelay are not made up; the loop just runs slower.
			if (elapsed < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception _ex) {
				}
			}
		}
		GameMidlet.exitApp();
	}

	/**
	 * Runs once per frame. It does the script step, actor movement and AI in map states, per-state
	 * timers, then effects, shake and blink countdowns.
	 */
	void updateGame() {
		if (effectManager != null) {
			effectManager.tick();
		}
		switch (state) {
		case 0:
		case 2:
		case 15:
		case 18:
			dialog.step();
		}
		// Actor logic is skipped while fromBattle is set and outside states 10 to 112.
		if (!fromBattle) {
			if (state > 9 && state < 113) {
				if (state == 18) {
					for (int i = 0; i < bullets.size(); i++) {
						Actor a = (Actor) bullets.elementAt(i);
						// In state 18, bullets older than 20 scaled ticks are reset to state 1 and
						// dropped from the list.
						if (elapsedScale(a.ageTicks) > 20L) {
							a.state = 1;
							a.expireAt = 0L;
							bullets.removeElementAt(i);
							a = null;
						}
					}
				}
				// This wraps frameTick through 0..3.
				frameTick = frameTick < 3 ? ++frameTick : 0;
				cursorIndex2 = cursorIndex2 < currentAnimFrame - 1 ? (byte) (cursorIndex2 + 1) : 0;
				for (int i = 0; i < actors.size(); i++) {
					((Actor) actors.elementAt(i)).usesAltDraw = false;
				}
				if ((state == 18) && (ScriptInterpreter.state == 5) && (player.state != 4) && !bossPhase) {
					applyHeldDirection();
				}
				for (int i = 0; i < actors.size(); i++) {
					Actor a = (Actor) actors.elementAt(i);
					if (a.countingDown) {
						// A frameDelay of 1 is counted as 100 per frame; any other value is
						// subtracted as is. The countdown clamps at 0 instead of going negative.
						if (a.cooldownLeft >= (frameDelay == 1 ? frameDelay * 100 : frameDelay)) {
							a.cooldownLeft -= frameDelay == 1 ? frameDelay * 100 : frameDelay;
						} else {
							a.cooldownLeft = 0;
							a.countingDown = false;
						}
					}
					if (a.isMoving) {
						// Scripted moves stop after stepLimit+1 frames. If the mover is the
						// player, the script goes back to state 3.
						if (a.stepCount++ > a.stepLimit) {
							a.isMoving = false;
							if (a.actorName.equals(playerName)) {
								dialog.setState(3);
							}
						} else if (a.state == 0) {
							moveActor(a.direction);
						} else {
							a.turnTo(a.direction);
							if (canMoveTo(a)) {
								a.playAnim(a.variant);
							}
						}
					} else {
						// In state 18, state-1 actors chase the player only while the script is in
						// state 5, encounters are off, and the player is reachable and near. The
						// target is re-aimed at the player's centre once every chaseMax frames.
						if (a.state == 1 && !a.isFrozen && state == 18) {
							boolean changed = false;
							if ((ScriptInterpreter.state == 5) && !encounterEnabledFlag) {
								if (a.canReach(player)) {
									if (a.isNear(player)) {
										if (a.chaseTicks >= a.chaseMax) {
											a.chaseTicks = 0;
											a.moveTo(player.posX + (player.bounds.width >> 1), player.posY + (player.bounds.height >> 1));
										} else {
											a.chaseTicks++;
										}
										updateActor(a);
									} else {
										changed = true;
									}
								} else {
									changed = true;
								}
							} else {
								changed = true;
							}
							// When not chasing, an actor with a path heads home. Otherwise it has
							// roughly a 1-in-10 chance per frame to turn to a random direction,
							// assuming randomRange excludes its upper bound.
							if (changed) {
								if (a.hasPath()) {
									a.moveTo(a.homeX, a.homeY);
									updateActor(a);
								} else {
									if (DrawUtil.randomRange(0, 10) == 0) {
										a.turnTo(DrawUtil.randomRange(0, 4));
									}
									else {
										updateActor(a);
									}
								}
							}
						}
						if (a.state == 6 && a.animLength > 0) {
							if (canMoveTo(a)) {
								updateActor(a);
								a.animPos++;
								if (a.animPos >= a.animLength) {
									a.animPos = 0;
									chooseRandomDirection(a, 4);
								}
							}
						}
						// At the end of each walk cycle, state-9 actors turn 0→2, 1→3, 2→1, 3→0.
						if (a.state == 9 && a.animLength > 0) {
							if (canMoveTo(a)) {
								updateActor(a);
								a.animPos++;
								if (a.animPos >= a.animLength) {
									a.animPos = 0;
									switch (a.variant) {
									case 0:
										a.turnTo(2);
										break;
									case 1:
										a.turnTo(3);
										break;
									case 2:
										a.turnTo(1);
										break;
									case 3:
										a.turnTo(0);
									}
								}
							}
						}
					}
					if (a.usesAltDraw && a.state != 4) {
						a.applyPose(a.variant);
					} else {
						a.applyIdle(a.variant);
					}
					// Starting a battle stops processing the remaining actors for this frame.
					if (autoBattle && (a.ownerTag == null || ScriptInterpreter.state == 5)) {
						battleScreen.startBattle(0);
						break;
					}
				}
			}
		}
		switch (state) {
		case 0:
			updateIntro();
			break;
		case 1:
			if (frameTick < 8) {
				frameTick++;
			} else {
				frameTick = 0;
			}
			break;
		case 2:
			frameTick = frameTick < 13 ? ++frameTick : 0;
			break;
		case 7:
			updateWheel();
			break;
		case 8:
			if (itemUsed) {
				frameTick++;
				if (frameTick >= 6) {
					frameTick = 0;
					itemUsed = false;
					armList = null;
					enterShop();
				}
			} else if (frameTick < 8) {
				frameTick++;
			} else {
				frameTick = 0;
			}
			break;
		case 10:
			if (state == 0xa) {
				if (animFrame2++ > 3) {
					animFrame2 = 0;
				}
			}
			break;
		case 11:
			// Uses the same frameDelay scaling as the cooldowns; the scene changes once
			// bonusTarget is positive and reached.
			bonusCounter += frameDelay == 1 ? frameDelay * 100 : frameDelay;
			if ((bonusTarget > 0) && (bonusCounter >= bonusTarget)) {
				changeScene();
			}
			break;
		case 15:
			battleScreen.updateBattle();
			break;
		// Pans the camera by up to panStep per frame until cursorX and cursorY, the remaining
		// offsets, reach 0. The camera is clamped to the 240x320 view, between 240 - pixelWidth
		// and 0 horizontally. The script then resumes in state 18.
		case 23:
			if (cursorX == 0 && cursorY == 0) {
				dialog.setState(3);
				state = 18;
			} else {
				if (cursorX > 0) {
					if (cursorX >= panStep) {
						cursorX -= panStep;
						cameraX -= panStep;
						if (cameraX < 240 - tileMap.pixelWidth) {
							cameraX = 240 - tileMap.pixelWidth;
							cursorX = 0;
						}
					} else {
						cameraX -= cursorX;
						cursorX = 0;
					}
				}
				if (cursorX < 0) {
					if (cursorX <= -panStep) {
						cursorX += panStep;
						cameraX += panStep;
						if (cameraX > 0) {
							cameraX = 0;
							cursorX = 0;
						}
					} else {
						cameraX += cursorX;
						cursorX = 0;
					}
				}
				if (cursorY > 0) {
					if (cursorY >= panStep) {
						cursorY -= panStep;
						cameraY -= panStep;
						if (cameraY < 320 - tileMap.pixelHeight) {
							cameraY = 320 - tileMap.pixelHeight;
							cursorY = 0;
						}
					} else {
						cameraY -= cursorY;
						cursorY = 0;
					}
				}
				if (cursorY < 0) {
					if (cursorY <= -panStep) {
						cursorY += panStep;
						cameraY += panStep;
						if (cameraY > 0) {
							cameraY = 0;
							cursorY = 0;
						}
					} else {
						cameraY += cursorY;
						cursorY = 0;
					}
					break;
				}
			}
		}
		// Finished effects are removed; the others are advanced.
		for (int i = 0; i < effects.size(); i++) {
			if (((SpriteGroup) effects.elementAt(i)).finished) {
				effects.removeElementAt(i);
			} else {
				((SpriteGroup) effects.elementAt(i)).update();
			}
		}
		if (battleActive) {
			if (tileMap.shakeTicks > 0) {
				tileMap.shakeTicks--;
			} else {
				battleActive = false;
			}
		}
		if (blinkEnabled) {
			if (blinkTick > 0) {
				blinkTick--;
			} else {
				blinkEnabled = false;
				flashMode = 0;
			}
		}
	}

	private static int measureWidth(String str, Font f) {
		return f.stringWidth(str);
	}

	private static int getLineHeight(String str, Font f) {
		return f.getHeight();
	}

	/**
	 * Four 1-pixel offset copies in outlineColor form the outline behind the fill. Anchor 20 is
	 * TOP|LEFT.
	 */
	static void drawOutlinedText(Graphics g, String str, int x, int y, int outlineColor, int fillColor, Font font) {
		// The clip starts one pixel up and left and spans one string width and line height. It can
		// trim the right and bottom outline pixels.
		g.setClip(x - 1, y - 1, measureWidth(str, font), getLineHeight(str, font));
		g.setColor(outlineColor);
		g.drawString(str, x - 1, y, 20);
		g.drawString(str, x + 1, y, 20);
		g.drawString(str, x, y - 1, 20);
		g.drawString(str, x, y + 1, 20);
		g.setColor(fillColor);
		g.drawString(str, x, y, DrawUtil.textAnchor);
	}

	/**
	 * optionImage holds 6 equal-height rows, and coverFrame picks the one shown. The arrows move 2
	 * px apart during ticks 0-4 of every 10 and 2 px together during ticks 5-9.
	 */
	void drawCover(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(backImage, 0, 0, 20);
		int selWidth = optionImage.getWidth();
		int selHeight = optionImage.getHeight() / 6;
		int selX = (240 - selWidth) >> 1;
		int selY = 320 - selHeight - 25;
		int arrowLeftDrawRight = selX - 18;
		int arrowRightX = selX + selWidth + 5;
		DrawUtil.drawRegion(g, optionImage, (selWidth - selWidth) >> 1, coverFrame * selHeight, selWidth, selHeight, 0, (240 - selWidth) >> 1, selY);
		if ((frameTick % 10) < 5) {
			arrowLeftDrawRight -= 2;
			arrowRightX += 2;
		} else {
			arrowLeftDrawRight += 2;
			arrowRightX -= 2;
		}
		DrawUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, arrowLeftDrawRight, selY + ((selHeight - arrowImage.getWidth()) >> 1));
		DrawUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, arrowRightX, selY + ((selHeight - arrowImage.getWidth()) >> 1));
	}

	void drawSending(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(-1);
		g.setClip(0, 0, 240, 320);
		g.drawString("\u53D1\u9001\u4E2D...", (240 - measureWidth("\u53D1\u9001\u4E2D...", font)) >> 1, 320 - fontHeight >> 1, 20);
	}

	void drawTextLines(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(-1);
		for (int i = 0; i < lines.length; i++) {
			// Lines scroll by dragDeltaY*cursorIndex rows. With fontHeight 16, dragDeltaY 1 and
			// cursorIndex 2, line 4 lands at y = 20+64-32 = 52.
			int lineY = 20 + i * fontHeight - dragDeltaY * fontHeight * cursorIndex;
			// Lines above y=20 or below the arrow area are not drawn.
			if ((lineY >= 20) && (lineY <= 320 - (fontHeight << 1) - 4)) {
				g.drawString(lines[i], 20, lineY, 20);
			}
		}
		if (cursorIndex < listMax) {
			DrawUtil.drawRegion(g, arrowImage, 0, 0, 13, 13, 0, (240 >> 1) + 1, 320 - fontHeight);
		}
		if (cursorIndex > 0) {
			DrawUtil.drawRegion(g, arrowImage, 0, 0, 13, 13, 1, (240 >> 1) - 14, 320 - fontHeight);
		}
	}

	private void drawCredits(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int insetX = 28;
		int insetY = 30;
		int tmpFontHeight = 63;
		drawFrame(g, 0, 0, 240, 320, false);
		int credStep1 = 3;
		if (!listReady) {
			if (!selectionActive) {
				// Auto-scrolls up 3 px per frame until the list bottom (30 + count*(fontHeight+4)
				// + mapX) rises above 287. After that, keys scroll within the same bounds.
				if (mapX + menuItems.length * (fontHeight + 4) >= 257) {
					mapX -= credStep1;
				} else {
					listReady = true;
				}
			}
		} else if (KeyState.consumeKey(0, false) || KeyState.consumeKey(13, false)) {
			if (mapX < 0) {
				mapX += credStep1;
			}
		} else if (KeyState.consumeKey(1, false) || KeyState.consumeKey(19, false)) {
			if (mapX + menuItems.length * (fontHeight + 4) >= 257) {
				mapX -= credStep1;
			}
		}
		g.setColor(0);
		g.setClip(0, insetY, 240, 320 - tmpFontHeight);
		for (int i = 0; i < menuItems.length; i++) {
			int lineY = i * (fontHeight + 4) + 30;
			g.drawString(menuItems[i], insetX, lineY + mapX, 20);
		}
		drawBackButton(g);
		if (listReady) {
			if (mapX < 0) {
				DrawUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 1, (240 - arrowImage.getWidth()) / 2, 10);
			}
			if (mapX + menuItems.length * (fontHeight + 4) >= 257) {
				DrawUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, (240 - arrowImage.getWidth()) / 2, 300);
			}
		}
	}

	void drawBackButton(Graphics g) {
		int btnBarHeight = 25;
		g.setClip(0, 320 - btnBarHeight, 240, backImage2.getHeight());
		g.drawImage(backImage2, 240 - backImage2.getWidth() - 10, 320 - btnBarHeight, 20);
	}

	private void checkStartInput() {
		if (KeyState.consumeKey(10, true)) {
			DrawUtil.reset();
			state = 1;
		}
	}

	/**
	 * Starts a new line when the width reaches maxWidth or at '\n'. The breaking character begins
	 * the next line, and a leading '\n' is trimmed from every line except the last. For example,
	 * "ab\ncd" with a wide limit gives "ab" and "cd".
	 */
	static String[] wrapText(String text, int maxWidth) {
		int s = 0;
		int len = 0;
		int w = 0;
		int line = 0;
		Vector v = new Vector(90);
		for (int i = 0; i < text.length(); i++) {
			w += font.charWidth(text.charAt(i));
			if (w >= maxWidth || text.charAt(i) == '\n') {
				len = i;
				v.addElement(new String(text.substring(s, len)));
				s = i;
				line++;
				w = 0;
			}
		}
		if (len < text.length()) {
			if (text.charAt(len) == '\n') {
				len++;
			}
			v.addElement(new String(text.substring(len, text.length())));
		}
		String[] res = new String[v.size()];
		for (int i = 0; i < v.size(); i++) {
			res[i] = (String) v.elementAt(i);
			if (i != v.size() - 1 && res[i].charAt(0) == '\n')
				res[i] = res[i].substring(1, res[i].length());
		}
		return res;
	}

	void initInstruments(boolean noInsFlag) {
		// A restored game already holds its skills, so the starter set is added only for a new
		// game.
		if (noInsFlag) return;
		battleScreen.addSkill(0, (byte) 0);
		battleScreen.addSkill(1, (byte) 5);
		battleScreen.addSkill(2, (byte) 0);
		battleScreen.addSkill(2, (byte) 10);
		for (int i = 0; i < 3; i++) {
			battleScreen.addSkill(i, (byte) 16);
		}
	}

	void loadLoadingImages() {
		if (bossFrameImage == null) {
			bossFrameImage = loadImage("loading", 0);
		}
		if (bossBarImage == null) {
			bossBarImage = loadImage("loading1", 0);
		}
	}

	void enterGame(boolean restore, int slot) {
		loadLoadingImages();
		state = 2;
		frameTick = 0;
		dialog.syncPending = restore;
		player = new Actor(0);
		player.state = 0;
		cameraY = 0;
		cameraX = 0;
		int c = 0;
		// Collects items 33..47 whose stat 4 is 0. keyCodes is replaced only if at least one
		// matches; otherwise its previous contents stay.
		for (int i = 33; i <= 47; i++) {
			if (getItemStat(i, 4) == 0) {
				armorItems[c] = (byte) i;
				c++;
			}
		}
		if (c > 0) {
			keyCodes = new int[c];
			for (int i = 0; i < c; i++) {
				keyCodes[i] = armorItems[i];
			}
		}
		dialog.run();
		encounterEnabledFlag = false;
		if (!restore) {
			difficulty = 0;
			encounterSwitch = false;
			continueAvailable = false;
			coinBoostLevel = 0;
			menuState = 0;
			gold = 500;
			for (int i = 0; i < 3; i++) {
				// Columns 6 and 7 start equal to columns 0 and 1 and keep the base values beside
				// them. Level (column 8) starts at 1.
				unitStats[i][6] = unitStats[i][0] = getItemBaseStat(i, 2);
				unitStats[i][7] = unitStats[i][1] = getItemBaseStat(i, 3);
				unitStats[i][2] = getItemBaseStat(i, 4);
				unitStats[i][3] = getItemBaseStat(i, 5);
				unitStats[i][4] = getItemBaseStat(i, 6);
				unitStats[i][8] = 1;
				cooldowns[i][0] = 0L;
				cooldowns[i][1] = expForLevel(i);
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < BattleScene.tickCount; j++) {
					battleScreen.skillSlots[i][j] = -1;
					unlockFlags[i][j] = false;
				}
				// -1 marks empty skill slots and an empty skill count.
				battleScreen.skillCounts[i] = -1;
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					arrowMask[i][j] = -1;
				}
			}
			itemCounts = (int[]) null;
			itemCounts2 = (int[]) null;
			// Item counters are sized by itemIndex, so that must be set before a new game starts.
			itemCounts = new int[itemIndex];
			itemCounts2 = new int[itemIndex];
			dialog.loadScript("/start.s");
		} else {
			loadGame(slot);
		}
		// Must run after the skill slots are cleared above, or the starter skills would be wiped.
		initInstruments(restore);
		dialog.initVariables();
	}
}
