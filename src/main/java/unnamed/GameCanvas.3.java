package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{
	static Vector allUnits;// 所有单位
	static Vector actors; // 所有角色
	
	static Actor player;				//玩家
	public static int progressCounter;
	
	static byte coverPending;

	static byte downKeyState;
	boolean leftHeld;
	
	static boolean paused2;
	boolean battleActive;
	
	public static int gold2;

	int gold;
	static int cameraX, cameraY;
	static int originY;
	static int areaHeight;
	static final String[] resourceNames;

	static byte idleState;

	byte bgPhase;
	
	int cursorCol;
	
	int animTick;
	
	Vector effects;
	
	static String playerName2;     //玩家名字
	
	int[][] grid;
	
	TileMap tileMap;	//地图

	String[] itemNames; //同伴名字列表
	int[] actorOrder;
	static String[] mainMenuItems;

	boolean    hasRival;

	static int[] itemCounts;
	static int[][] unitStats;       // [i][6] HP上限、[i][7] SP上限、[i][8] 等级
	static long[][] cooldowns;
	// [i][1] 升级所需经验
	ScriptInterpreter dialog;
	static  byte[][] arrowMask;    //每个角色的5个装备
	BattleScene battleScreen;
	boolean[][] unlockFlags;
	
	String currentMap;  //当前地图名字
	byte difficulty;
	
	boolean encounterSwitch;
	int coinBoostLevel;
	static int menuState;
	static boolean continueAvailable;
	byte   actionCode;
	static boolean flag0;

	static boolean   bossPhase;
	static boolean flag2;
	static boolean downHeld;
	static boolean     fireHeld;

	Image[] effectFrames;
	static String[] slotTitles;

	String hudMessage;
	String   savedMapName;

	public static byte state;
	byte subState;
	int timer;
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
			store = RecordStore.openRecordStore(new StringBuffer().append("ef3").append(slot).toString(), true);
			if (store.getNumRecords() <= 0)
			{
				//沒有存檔
				ScriptInterpreter.state = 3;
				store.closeRecordStore();
				return;
			}

			ScriptInterpreter.state = 5;
			ScriptInterpreter.lines.removeAllElements();
			ErrorLog.flush();
			dialog.currentText = " ";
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
			player.posX = dataStream.readShort();
			player.posY = dataStream.readShort();
			player.facing = dataStream.readByte();
			actionCode = dataStream.readByte();
			
			playerName2 = dataStream.readUTF();
			
			currentMap = dataStream.readUTF();
			gold = dataStream.readInt();

			for (int i = 0; i < itemCounts.length; i ++)
			{
				itemCounts[i] = dataStream.readInt();
			}

			// This loop runs for three party members. Each one reads 5 equipment bytes, then
			// maxSkills pairs of slot byte and unlock flag, a skill count, 9 stats, 2 longs and 9
			// grid shorts.
			for (int i = 0; i < 3; i ++)
			{
				// 物品配置
				for (int n = 0; n < 5; n++)
				{
					arrowMask[i][n] = dataStream.readByte();
				}

				for (int n = 0; n < BattleScene.maxSkills; n ++)
				{
					battleScreen.skillSlots[i][n] = dataStream.readByte();
					unlockFlags[i][n] = dataStream.readBoolean();
				}

				battleScreen.skillCounts[i] = dataStream.readByte();

				for (int n = 0; n < 9; n ++)
				{
					unitStats[i][n] = dataStream.readInt();
				}

				for (int n = 0; n < 2; n ++)
				{
					cooldowns[i][n] = dataStream.readLong();
				}

				for (int n = 0; n < 9; n++)
				{
					grid[n][i] = dataStream.readShort();
				}
			}

			// Index 0 is never stored, so reading starts at 1. The arrays still get unitCount
			// entries, which leaves entry 0 null or 0.
			int unitCount = dataStream.readInt();
			actorOrder = new int[unitCount];
			itemNames = new String[unitCount];
			for (int n = 1; n < unitCount; n ++)
			{
				itemNames[n] = dataStream.readUTF();
				actorOrder[n] = dataStream.readInt();
			}

			savedMapName = dataStream.readUTF();
			hudMessage = savedMapName; 	//地图名称

			difficulty = dataStream.readByte();
			encounterSwitch = dataStream.readBoolean();
			coinBoostLevel = dataStream.readInt();
			menuState = dataStream.readInt();
			continueAvailable = dataStream.readBoolean();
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

			// The script for the saved map is loaded only after every field has been read, so the
			// stream is fully consumed first.
			dialog.loadScript(currentMap);

			dataStream.close();
			byteStream = null;
			dataStream = null;
			store.closeRecordStore();
			store = null;
			
			ErrorLog.flush();
			ScriptInterpreter.state = 3;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The old store is deleted before the new one is written. That way addRecord on the fresh
	 * store yields record id 1, which is the id loadGame and loadSlotSummary read. The "saved"
	 * dialog is shown even if an exception stops the write.
	 */
	void saveGame(int slot)
	{
		RecordStore store;
		ByteArrayOutputStream byteStream;
		DataOutputStream dataStream;
		
		try
		{
			// Deleting a slot that does not exist throws, which skips the whole save. This only
			// happens for a slot never opened before, because hasSave and loadSlotSummary create
			// the store.
			RecordStore.deleteRecordStore(new StringBuffer().append("ef3").append(slot).toString());

			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);

			dataStream.writeShort(ScriptInterpreter.varCount);
			for (int n = 0; n < ScriptInterpreter.varCount; n++)
			{
				dataStream.writeInt(ScriptInterpreter.varValues[n]);
			}
			dataStream.writeShort(cameraX);
			dataStream.writeShort(cameraY);
			dataStream.writeShort(player.posX);
			dataStream.writeShort(player.posY);
			dataStream.writeByte(player.facing);
			dataStream.writeByte(actionCode);
			dataStream.writeUTF(playerName2);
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
					dataStream.writeByte(arrowMask[i][n]);
				}

				for (int n = 0; n < BattleScene.maxSkills; n ++)
				{
					dataStream.writeByte(battleScreen.skillSlots[i][n]);
					dataStream.writeBoolean(unlockFlags[i][n]);
				}

				dataStream.writeByte(battleScreen.skillCounts[i]);

				for (int n = 0; n < unitStats[i].length; n ++)
				{
					dataStream.writeInt(unitStats[i][n]);
				}

				for (int n = 0; n < cooldowns[i].length; n ++)
				{
					dataStream.writeLong(cooldowns[i][n]);
				}

				for (int n = 0; n < 9; n++)
				{
					dataStream.writeShort(grid[n][i]);
				}
			}

			// The count written is allUnits.size(), but entries come from itemNames and actorOrder
			// starting at 1. Both arrays must hold at least that many entries.
			dataStream.writeInt(allUnits.size());
			for (int n = 1; n < allUnits.size(); n++)
			{
				dataStream.writeUTF(itemNames[n]);
				dataStream.writeInt(actorOrder[n]);
			}

			// hudMessage is written where loadGame reads savedMapName, and the slot menu shows
			// this value.
			dataStream.writeUTF(hudMessage);	//地图名字
			
			dataStream.writeByte(difficulty);
			dataStream.writeBoolean(encounterSwitch);
			dataStream.writeInt(coinBoostLevel);
			dataStream.writeInt(menuState);
			dataStream.writeBoolean(continueAvailable);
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

			//開始儲存資訊
			store = RecordStore.openRecordStore(new StringBuffer().append("ef3").append(slot).toString(), true);
			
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
		}
		dialog.showDialog("游戏已保存", 0, true, false);
	}

	/**
	 * Opening with create set to true means checking an unused slot leaves an empty store behind.
	 * That store counts as "no save".
	 */
	boolean hasSave(int slot)
	{
		RecordStore store;
		boolean flag = false;
		try
		{
			store = RecordStore.openRecordStore(new StringBuffer().append("ef3").append(slot).toString(), true);
			if (store.getNumRecords() > 0) flag = true;
			else flag = false;
			store.closeRecordStore();
		}
		catch (Exception e) {}
		return flag;
	}  //檢查是否有存檔

	/**
	 * Builds the slot's menu line from the saved map name. Every field before that name must be
	 * skipped with reads of the same widths and order as saveGame, or the name comes out as
	 * garbage.
	 */
	private void loadSlotSummary(int slot)
	{
		RecordStore store;
		ByteArrayInputStream byteStream;
		DataInputStream dataStream;
		
		try
		{
			store = RecordStore.openRecordStore(new StringBuffer().append("ef3").append(slot).toString(), true);
			if (store.getNumRecords() <= 0)
			{
				//沒有存檔
				mainMenuItems[slot] = new StringBuffer().append(slotTitles[slot]).append(" ").append("没有存档").toString();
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
			dataStream.readUTF();  //playername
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

				for (int n = 0; n < BattleScene.maxSkills; n ++)
				{
					dataStream.readByte();
					dataStream.readBoolean();
				}

				dataStream.readByte();

				for (int n = 0; n < unitStats[i].length; n ++)
				{
					dataStream.readInt();
				}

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

			savedMapName = dataStream.readUTF();
			mainMenuItems[slot] = new StringBuffer().append(slotTitles[slot]).append("  ").append(savedMapName).toString();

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
			ErrorLog.flush();
		}
		catch (Exception e)
		{
		}
	} //加载存档描述

	//配置玩家角色状态
	void startStage()
	{
		player.reset();
		if (continueAvailable)
		{
			player.sprite = loadSprite("r0", resourceNames);
		}
		else
		{
			player.resetSprite();
		}
	}

	//升级所需经验值
	long expForLevel(int unit)
	{
		long result;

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
			result = 400 + 120 * (unitStats[unit][8] + 2) / (10 - unitStats[unit][8]);
		}
		else if (unitStats[unit][8] == 9)
		{
			result = 1300L;
		}
		else if (unitStats[unit][8] < 19)
		{
			result = 700 + 1200 * (unitStats[unit][8] + 3) / (20 - unitStats[unit][8]);
		}
		else if (unitStats[unit][8] == 19)
		{
			result = 15500L;
		}
		else if (unitStats[unit][8] < 29)
		{
			result = 1000 + 4000 * unitStats[unit][8] / (30 - unitStats[unit][8]);
		}
		else if (unitStats[unit][8] == 29)
		{
			result = 60000L;
		}
		else if (unitStats[unit][8] <= 49)
		{
			result = 10000 + 20000 * (unitStats[unit][8] + 10) / (50 - unitStats[unit][8]);
		}
		else
		{
			result = 10000 + 80000 * (unitStats[unit][8] + 10) / (51 - unitStats[unit][8]);
		}

		return result;
	}

	//升级：提升等级和能力，恢复HP SP，学习新技能
	void levelUp(int unit)
	{
		int[] factors;
		
		cooldowns[unit][0] = 0L;
		
		int multi = 100;
		unitStats[unit][8] ++;				//lv
		cooldowns[unit][1] = expForLevel(unit);

		if (unit == 0) {
			ScriptInterpreter.setVar("level", unitStats[0][8]);
		}
		
		factors = new int[5];
		
		// Equipment bonuses are taken off before scaling and put back afterwards, so only base
		// stats are multiplied. Skipping either loop would make bonuses grow or pile up on every
		// level.
		for (int i = 0; i < 5; i++)
		{
			addEquipBonus(unit, arrowMask[unit][i], -1);
		}

		// Below 40 each unit has its own growth. Levels 40 to 49 add 1% to every stat. Levels 50
		// to 59 scale by 108/105, about 2.9%. For example, a max HP of 1000 at level 5 for unit 0
		// becomes 1000*105/100 = 1050. Integer division drops the remainder each level.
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
			for (int j = 0; j < 5; j ++)
			{
				factors[j] = 101;				//一律增加1.01倍
			}
		}
		else if (unitStats[unit][8] < 60)
		{
			for (int j = 0; j < 5; j ++)
			{
				factors[j] = 108;				//一律按108/105增加
			}

			multi = 105;
		}

		// Indexes 6 and 7 are the HP and SP limits. Indexes 2 to 4 use factors 2 to 4.
		unitStats[unit][6] = unitStats[unit][6] * factors[0] / multi;
		unitStats[unit][7] = unitStats[unit][7] * factors[1] / multi;
		unitStats[unit][2] = unitStats[unit][2] * factors[2] / multi;
		unitStats[unit][3] = unitStats[unit][3] * factors[3] / multi;
		unitStats[unit][4] = unitStats[unit][4] * factors[4] / multi;
		
		for (int i = 0; i < 5; i++)
		{
			addEquipBonus(unit, arrowMask[unit][i], 1);
		}

		//HP SP 回满
		unitStats[unit][0] = unitStats[unit][6];
		unitStats[unit][1] = unitStats[unit][7];

		//--------------------------------------
		//study new skill
		battleScreen.removeSkill(unit, (byte) 16);

		// A skill is added once its level is reached and its unlockFlags entry is still false.
		// Unit 1 uses flags 5 to 9 and unit 2 uses flags 10 to 14.
		switch (unit)
		{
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

	/**
	 * True only when all three party members are at level 50 or above.
	 */
	boolean allUnitsMastered()
	{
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
		dialog.setState(4);
		
		currentMap = ScriptInterpreter.scriptName;
		
		battleActive = false;
		paused2 = false;
		cameraX = (cameraY = 0);
		
		clearCaches();
		
		dialog.texts.removeAllElements();
		effects.removeAllElements();

		cameraX = (cameraY = 0);
		mapTimer = 0;
		
		effectFrames = null;						//动画帧数据置空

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
		if (itemNames != null) {
			// Companions start at 1, because entry 0 is never stored. Each one spawns on the tile
			// the player stands on.
			for (int i = 1; i < itemNames.length; i++) {
				dialog.createNpc(itemNames[i], actorOrder[i], 1, player.posX / tileMap.tileWidth, player.posY / tileMap.tileHeight, null, 0, 0, 0);
			}
		}

		//配置玩家角色状态
		startStage();

		dialog.setState(3);
		return true;
	}

	/**
	 * A press sets the current key and clears the release key. A release does the reverse and also
	 * drops all the held flags.
	 */
	public void keyPressed(int keyCode)
	{
		KeyState.setKey(keyCode);
		KeyState.clearSecondKey();
	}

	public void keyReleased(int keyCode)
	{
		KeyState.setSecondKey(keyCode);
		KeyState.clearKey();
		leftHeld = false;
		flag2 = false;
		fireHeld = false;
		downHeld = false;
		flag0 = false;
	}

	public static boolean isActionOneHeld()
	{
		if ((KeyState.consumeKey(9, true)) && !bossPhase)
		{
			return true;
		}
		return false;
	}      //获取Action One状态

	public static boolean isActionTwoHeld()
	{
		if ((KeyState.consumeKey(10, true)) && !bossPhase)
		{
			return true;
		}
		return false;
	}//获取Action Two状态

	public static boolean isConfirmHeld()
	{
		if (isActionOneHeld() || KeyState.consumeKey(4, true) ||KeyState.consumeKey(16, true))
		{
			return true;
		}
		return false;
	}        //将个动作键整合为一个返回

	/**
	 * While paused2 is set and state is 18, the arrow checks swap direction, so left reads the
	 * right keys and up reads the down keys. Every arrow check returns false while bossPhase is
	 * set.
	 */
	public static boolean isLeftHeld()
	{
		if (paused2&&state == 18)
		{
			if ((KeyState.consumeKey(1, true) ||KeyState.consumeKey(19, true)) && (!bossPhase))
			{
				return true;
			}
			return false;
		}

		if ((KeyState.consumeKey(0, true) ||KeyState.consumeKey(13, true)) && (!bossPhase))
		{
			return true;
		}
		return false;
	}//左箭头

	public static boolean isRightHeld()
	{
		if (paused2&&state == 18)
		{
			if ((KeyState.consumeKey(0, true) ||KeyState.consumeKey(13, true)) && (!bossPhase))
			{
				return true;
			}
			return false;
		}

		if ((KeyState.consumeKey(1, true) ||KeyState.consumeKey(19, true)) && (!bossPhase))
		{
			return true;
		}
		return false;
	}//右箭头

	public static boolean isUpHeld()
	{
		if (paused2&&state == 18)
		{
			if ((KeyState.consumeKey(3, true) ||KeyState.consumeKey(17, true)) && (!bossPhase))
			{
				return true;
			}
			return false;
		}

		if ((KeyState.consumeKey(2, true) ||KeyState.consumeKey(15, true)) && (!bossPhase))
		{
			return true;
		}
		return false;
	}//上箭头

	public static boolean isDownHeld()
	{
		if (paused2&&state == 18)
		{
			if ((KeyState.consumeKey(2, true) ||KeyState.consumeKey(15, true)) && (!bossPhase))
			{
				return true;
			}
			return false;
		}

		if ((KeyState.consumeKey(3, true) ||KeyState.consumeKey(17, true)) && (!bossPhase))
		{
			return true;
		}
		return false;
	}//下箭头

	/**
	 * Unlike the other checks, this one ignores bossPhase. It also consumes the confirm keys and
	 * key 1.
	 */
	public static boolean isAnyMoveKeyHeld()
	{
		if ((KeyState.consumeKey(9, true)) || KeyState.consumeKey(10, true) || KeyState.consumeKey(4, true) || KeyState.consumeKey(16, true) || KeyState.consumeKey(1, true))
			return true;
		return false;
	}

}
