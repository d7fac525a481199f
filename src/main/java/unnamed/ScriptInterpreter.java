package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * 剧情脚本解释器
 */
public class ScriptInterpreter {
	/** 运行状态(3=运行中 4=等待 5=结束) */
	static int state;

	/** 指令行缓存 */
	static Vector lines;
	Vector texts = new Vector();
	static String scriptName;
	/** 当前执行到的行索引 */
	int lineIndex;
	/** 第一条结束指令(0x07)所在的行号(从1开始) */
	int endSceneLine;

	static String[] varNames;
	static int varCount;
	/** 变量值数组 */
	static int[] varValues;
	boolean syncPending;

	String pendingName = null;
	String currentText = "";
	GameCanvas game;

	public ScriptInterpreter(GameCanvas game) {
		this.game = game;
		loadVariableNames();
	}

	/**
	 * 从资源文件里把变量名读入内存。
	 */
	void loadVariableNames() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(GameCanvas.loadResource(this.getClass(), "/script.tbd"));
			varCount = dis.readInt();
			varNames = new String[varCount];
			varValues = new int[varCount];
			for (int i = 0; i < varCount; i++)
				varNames[i] = dis.readUTF();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void run() {
		lines = new Vector(150);
		int i;
		for (i = 0; i < varValues.length; i++)
			varValues[i] = 0;
		state = 3;
		while (state != 5)
			step();
	}

	/**
	 * 读取剧情脚本文件。
	 * 
	 * 返回：是否成功读取是文件。
	 */
	boolean loadScript(String scriptName) {
		state = 4;
		endSceneLine = 0;
		lineIndex = 0;
		if (scriptName == null)
			return false;
		if (scriptName.trim().length() <= 0)
			return false;
		ScriptInterpreter.scriptName = scriptName;

		DataInputStream dis = new DataInputStream(
				GameCanvas.loadResource(this.getClass(), "/script" + scriptName));
		lines.removeAllElements();
		try {
			while (true) {
				String temp = dis.readUTF();
				lines.addElement(temp);
				if (temp.charAt(0) == '\u0007' && endSceneLine == 0)
					endSceneLine = lines.size();
			}
		} catch (EOFException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			dis.close();
			dis = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		state = 3;
		return true;
	}

	/** 执行脚本里的单独一行 */
	final void step() {
		if (state == 3) {
			if (lineIndex < lines.size()) {
				executeLine((String) lines.elementAt(lineIndex));
				lineIndex++;
			} else {
				state = 5;
				lines.removeAllElements();
				endSceneLine = 0;
				DrawUtil.collectGarbage();
			}
		}
	}

	/**
	 * 解析并执行脚本语言的一行指令
	 * 
	 * @param code 单行指令
	 */
	final void executeLine(String code) {
		if (code.charAt(code.length() - 1) == ':')
			return;
		System.out.println(
				"ST：" + (int) code.charAt(0) + "[" + code.substring(1) + "]");
		switch (code.charAt(0)) {
		case '\0': {
			int label = getIntArg(code, 2);
			if (!evalExpression(getArg(code, 1))) {
				// 条件不成立时跳到对应的标记行
				for (int j = lineIndex; j < lines.size(); j++) {
					String compare = (String) lines.elementAt(j);
					if (label == 0 && compare.compareTo(String.valueOf('\u0001')) == 0
							|| label > 0 && compare.compareTo(String.valueOf('\u0001') + label) == 0)
						break;
					lineIndex++;
				}
			}
			break;
		}
		case '\u0002':
			lineIndex = lines.size();
			break;
		case '\u0003': {
			String opers[] = new String[] { "+", "-", "*", "/", "%" };
			String expr = code.substring(1, code.length()).trim();
			int varIndex = findVarIndex(splitArg(expr, 1, "="));
			int k = expr.indexOf('=');
			int opPos = 0;
			int opKind = -1;
			for (int i4 = 0; i4 < opers.length; i4++) {
				int index = expr.indexOf(opers[i4]);
				if (index < 0)
					continue;
				opKind = i4;
				opPos = index;
				break;
			}
			if (opKind >= 0) {
				String leftText = expr.substring(k + 1, opPos).trim();
				String rightText = expr.substring(opPos + 1, expr.length()).trim();
				int left = getVarValue(leftText);
				if (left == 0)
					left = parseIntOrZero(leftText);
				int right = getVarValue(rightText);
				if (right == 0)
					right = parseIntOrZero(rightText);
				k = 0;
				switch (opKind) {
				case 0:
					k = left + right;
					break;

				case 1:
					k = left - right;
					break;

				case 2:
					k = left * right;
					break;

				case 3:
					if (right != 0)
						k = left / right;
					else
						System.out.println("cmd error!");
					break;

				case 4:
					if (right != 0)
						k = left % right;
					else
						System.out.println("cmd error!");
					break;
				}

				setVar(varNames[varIndex], k);
			} else {
				String valueText = expr.substring(k + 1, expr.length()).trim();
				if (findVarIndex(valueText) >= 0)
					setVar(varNames[varIndex], getVarValue(valueText));
				else
					setVar(varNames[varIndex], parseIntOrZero(valueText));
			}
			break;
		}
		case '\u0004': {
			String[] names = new String[10];
			String[] dirs = new String[10];
			int[] tiles = new int[10];
			boolean[] loops = new boolean[10];
			int maxTiles = 0;
			for (int i1 = 0; i1 < 10; i1++) {
				names[i1] = getArg(code, 1 + i1 * 4);
				dirs[i1] = getArg(code, 2 + i1 * 4);
				tiles[i1] = getIntArg(code, 3 + i1 * 4);
				loops[i1] = getBoolArg(code, 4 + i1 * 4);
				if (names[i1] == null)
					break;
				if (tiles[i1] > maxTiles) {
					maxTiles = tiles[i1];
				}
				this.setMoveAction(this.findNpcByName(names[i1]), parseDirection(dirs[i1].toLowerCase()), tiles[i1], loops[i1]);
			}
			for (int i2 = 0; i2 < 10; i2++) {
				if (tiles[i2] != maxTiles)
					continue;
				game.playerName = names[i2];
				return;
			}
			return;
		}
		case '\u0005': {
			loadScript(getArg(code, 1));
			lineIndex = -1;
			break;
		}
		case '\u0006':
			enterMap(getArg(code, 1));
			break;
		case '\u0007':
			endScene();
			break;
		case '\b':
			game.loadMap(getArg(code, 1));
			break;
		case '\t':
			placeParty(getIntArg(code, 1), getIntArg(code, 2), getArg(code, 3).toLowerCase(), getIntArg(code, 4), getIntArg(code, 5));
			break;
		case '\n': {
			GameCanvas.player.setDirection(parseDirection(getArg(code, 1).toLowerCase()));
			int i5 = 1;
			for (; i5 < GameCanvas.allUnits.size(); i5++) {
				Actor actor = (Actor) GameCanvas.allUnits.elementAt(i5);
				actor.currentDir = GameCanvas.player.currentDir;
			}
			break;
		}
		case '\u000b':
			createNpc(getArg(code, 1), getIntArg(code, 2), parseDirection(getArg(code, 3).toLowerCase()), getIntArg(code, 4),
					getIntArg(code, 5), getArg(code, 6), getIntArg(code, 7), getIntArg(code, 8), getIntArg(code, 9));
			break;
		case '\f': {
			removeNpc(getArg(code, 1));
			break;
		}
		case '\r': {
			findNpcByName(getArg(code, 1)).setDirection(parseDirection(getArg(code, 2).toLowerCase()));
			break;
		}
		case '\u000e':
			game.playerName = GameCanvas.player.name;
			setMoveAction(GameCanvas.player, parseDirection(getArg(code, 1).toLowerCase()), getIntArg(code, 2), getBoolArg(code, 3));
			break;
		case '\u000f':
			game.playerName = getArg(code, 1);
			setMoveAction(this.findNpcByName(game.playerName), parseDirection(getArg(code, 2).toLowerCase()), getIntArg(code, 3), getBoolArg(code, 4));
			break;
		case '\u0010': {
			game.battleScreen.randomBattle = false;
			int bgIndex = getIntArg(code, 1);
			game.battleScreen.rewardIndex = getIntArg(code, 2);
			game.battleScreen.battleLog = getArg(code, 3);
			game.battleScreen.pendingHint = getArg(code, 4);
			game.battleScreen.winScript = getArg(code, 5);
			game.battleScreen.enemyCount = getIntArg(code, 6);
			game.battleScreen.expOverride = getIntArg(code, 7);
			game.battleScreen.triggerKind = getIntArg(code, 8);
			game.battleScreen.healAmount = getIntArg(code, 9);
			game.battleScreen.maxTriggers = getIntArg(code, 10);
			game.battleScreen.turnLimit = getIntArg(code, 11);
			game.battleScreen.randomSkillChance = getIntArg(code, 12);
			if (game.battleScreen.randomSkillChance > 0) {
				int count = 0;
				boolean moreSkills = true;
				while (moreSkills) {
					if (getIntArg(code, count + 13) > 0)
						count++;
					else
						moreSkills = false;
				}
				game.battleScreen.enemyActions = new int[count];
				for (int j2 = 0; j2 < count; j2++)
					game.battleScreen.enemyActions[j2] = getIntArg(code, j2 + 13) - 1;
			}
			game.battleScreen.startBattle(bgIndex);
			break;
		}
		case '\u0011': {
			showTalk(getArg(code, 1), getArg(code, 2), getArg(code, 3), getIntArg(code, 4), getBoolArg(code, 5));
			break;
		}
		case '\u0012':
			showDialog(getArg(code, 1), getIntArg(code, 2), getBoolArg(code, 3), getBoolArg(code, 4));
			break;
		case '\u0013':
			setText(getIntArg(code, 1), getIntArg(code, 2), getArg(code, 3));
			break;
		case '\u0014': {
			findNpcByName(getArg(code, 1)).type = (byte) getIntArg(code, 2);
			break;
		}
		case '\u0015': {
			Actor npc = findNpcByName(getArg(code, 1));
			npc.wanderRange = getIntArg(code, 2);
			npc.hasHome = true;
			npc.homeRange = getIntArg(code, 3);
			break;
		}
		case '\u0017': {
			findNpcByName(getArg(code, 1)).loop = getBoolArg(code, 2);
			break;
		}
		case '\u0018': {
			String[] npcNames = new String[10];
			String[] npcDirs = new String[10];
			for (int i5 = 0; i5 < 10; i5++) {
				npcNames[i5] = getArg(code, 1 + i5 * 2);
				npcDirs[i5] = getArg(code, 2 + i5 * 2);
				if (npcNames[i5] == null)
					break;
				findNpcByName(npcNames[i5]).setDirection(parseDirection(npcDirs[i5].toLowerCase()));
			}
			break;
		}
		case '\u0019':
			game.battleScreen.backgroundName = getArg(code, 1);
			break;
		case '\u001a':
			GameCanvas.altPlayerSprite = getBoolArg(code, 1);
			game.reloadPlayerSprite();
			break;
		case '\u001b': {
			game.choiceScript = getArg(code, 1);
			int count = 0;
			boolean moreListItems = true;
			while (moreListItems) {
				if (getArg(code, count + 2) != null && !getArg(code, count + 2).equals(""))
					count++;
				else
					moreListItems = false;
			}
			game.listItems = new String[count];
			for (int i6 = 0; i6 < count; i6++)
				game.listItems[i6] = getArg(code, i6 + 2);
			game.showListMenu();
			break;
		}
		case '\u001c':
			learnSkill((byte) getIntArg(code, 1), (byte) getIntArg(code, 2), getBoolArg(code, 3));
			break;
		case '\u001d': {
			int index = getIntArg(code, 1);
			int count = getIntArg(code, 2);
			boolean showMsg = getBoolArg(code, 3);
			if (index > 0)
				addItem(index, count, showMsg);
			else
				addStat(index, showMsg);
			break;
		}
		case '\u001f':
			addMoney(getIntArg(code, 1), getBoolArg(code, 2));
			break;
		case ' ':
			game.endingScene.mode = getIntArg(code, 1);
			game.endingScene.unused = getIntArg(code, 2);
			game.endingScene.openShopMenu();
			break;
		case '!': {
			String midi = getArg(code, 1);
			if (!midi.equals(GameCanvas.currentMidi)) {
				GameCanvas.currentMidi = midi;
				if (GameCanvas.soundLevel > 0)
					game.playMusic(1);
			}
			break;
		}
		case '"': {
			int ms = getIntArg(code, 1);
			if (ms <= 0)
				ms = 1000;
			showDialog("", ms, false, false);
			break;
		}
		case '#':
			setNpcFollowing(getArg(code, 1), getBoolArg(code, 2), getBoolArg(code, 3));
			break;
		case '$': {
			int count = 0;
			boolean enemyPoolMore = true;
			while (enemyPoolMore) {
				if (getIntArg(code, count + 1) > 0)
					count++;
				else
					enemyPoolMore = false;
			}
			game.battleScreen.enemyPool = new int[count];
			for (int j2 = 0; j2 < count; j2++)
				game.battleScreen.enemyPool[j2] = getIntArg(code, j2 + 1);
			break;
		}
		case '%': {
			boolean hidePlayer = getBoolArg(code, 1);
			if (hidePlayer)
				GameCanvas.player.type = 4;
			else
				GameCanvas.player.type = 0;
			break;
		}
		case '&':
			game.tileMap.shakeTicks = getIntArg(code, 1);
			game.shakeActive = true;
			break;
		case '\'':
			game.particleMode = getIntArg(code, 1);
			game.effectParticleCount = getIntArg(code, 2);
			break;
		case '(': {
			String actorName = getArg(code, 1);
			if (actorName != null) {
				GameCanvas.taskText = actorName;
			}
			break;
		}
		case ')': {
			String tempFileName = getArg(code, 1);
			if (tempFileName != null) {
			}
			break;
		}
		case '*':
			GameCanvas.controlsLocked = getBoolArg(code, 1);
			break;
		case '+':
			game.resetScene(getIntArg(code, 1));
			break;
		case ',':
			levelUpFrom(getIntArg(code, 1), getIntArg(code, 2));
			break;
		case '-':
			reorderParty(getIntArg(code, 1));
			break;
		case '.':
			scrollBy(getIntArg(code, 1), getIntArg(code, 2), getIntArg(code, 3));
			break;
		case '/': {
			int i11 = 0;
			for (; i11 < GameCanvas.allUnits.size(); i11++) {
				GameCanvas.unitStats[i11][0] = GameCanvas.unitStats[i11][6];
				GameCanvas.unitStats[i11][1] = GameCanvas.unitStats[i11][7];
			}
			break;
		}
		case '0': {
			ErrorLog.record(getIntArg(code, 1), getIntArg(code, 2));
			break;
		}
		case '1': {
			int x = getIntArg(code, 1);
			int y = getIntArg(code, 2);
			boolean walkable = getBoolArg(code, 3);
			game.tileMap.setTile(x, y, walkable);
			break;
		}
		case '3':
			game.enterSaveMenu();
			GameCanvas.returnState = 18;
			break;
		case '5':
			if (GameCanvas.audio != null) {
				GameCanvas.audio.release();
				GameCanvas.audio = null;
			}
			break;
		case '6':
			game.openGameMenu();
			break;
		case '7':
			game.blinkTick = getIntArg(code, 1);
			game.flashMode = getIntArg(code, 2);
			game.blinkEnabled = true;
			break;
		case '8':
			GameCanvas.controlsReversed = getBoolArg(code, 1);
			break;
		case '9': {
			int i10 = 0;
			for (; i10 < GameCanvas.allUnits.size(); i10++) {
				GameCanvas.unitStats[i10][0] -= GameCanvas.unitStats[i10][0] / 10;
			}
			break;
		}
		case ':': {
			scrollToCenter(getIntArg(code, 1), getIntArg(code, 2), getIntArg(code, 3));
			break;
		}
		default:
			break;
		}
	}

	/** 解析方向：u/0=0, r/1=3, l/2=2, d/3=1, 4~8原样, 其它为1 */
	int parseDirection(String dirString) {
		int direction = 1;
		if (dirString.compareTo("u") == 0 || dirString.compareTo("0") == 0)
			direction = 0;
		else if (dirString.compareTo("r") == 0 || dirString.compareTo("1") == 0)
			direction = 3;
		else if (dirString.compareTo("l") == 0 || dirString.compareTo("2") == 0)
			direction = 2;
		else if (dirString.compareTo("d") == 0 || dirString.compareTo("3") == 0)
			direction = 1;
		else if (dirString.compareTo("4") == 0)
			direction = 4;
		else if (dirString.compareTo("5") == 0)
			direction = 5;
		else if (dirString.compareTo("6") == 0)
			direction = 6;
		else if (dirString.compareTo("7") == 0)
			direction = 7;
		else if (dirString.compareTo("8") == 0)
			direction = 8;
		return direction;
	}

	/** 判断表达式 */
	final boolean evalCondition(String condition) {
		String rightExpr;
		int opIndex = 0;
		String ops[] = new String[] { "<", "=", ">", "!", "]", "[" };
		int opPos = 0;
		for (int l = 0; l < ops.length; l++) {
			opPos = condition.indexOf(ops[l]);
			if (opPos < 0)
				continue;
			opIndex = l;
			break;
		}
		if (opPos < 0)
			return false;
		int left = getVarValue(condition.substring(0, opPos));
		rightExpr = condition.substring(opPos + 1, condition.length());
		int right = getVarValue(rightExpr);
		if (getVarValue(rightExpr) == 0)
			right = parseIntOrZero(condition.substring(opPos + 1, condition.length()));
		switch (opIndex) {
		case 0:
			return left < right;

		case 1:
			return left == right;

		case 2:
			return left > right;

		case 3:
			return left != right;

		case 4:
			return left >= right;

		case 5:
			return left <= right;
		}
		return true;
	}

	/** 判断获取整型值表达式判断 */
	final boolean evalExpression(String condition) {
		int andIndex = condition.indexOf("&&");
		int orIndex = condition.indexOf("||");
		String leftCond = "";
		String rightCond = "";
		if (andIndex > 0) {
			leftCond = condition.substring(0, andIndex).trim();
			rightCond = condition.substring(andIndex + 2, condition.length()).trim();
		}
		if (orIndex > 0) {
			leftCond = condition.substring(0, orIndex).trim();
			rightCond = condition.substring(orIndex + 2, condition.length()).trim();
		}
		if (andIndex > 0)
			return evalCondition(leftCond) && evalCondition(rightCond);
		if (orIndex > 0)
			return evalCondition(leftCond) || evalCondition(rightCond);
		return evalCondition(condition);
	}

	/** 获取变量索引 */
	static final int findVarIndex(String varName) {
		for (int k = 0; k < varCount; k++)
			try {
				if (varNames[k].toLowerCase().compareTo(varName.toLowerCase()) != 0) {
					continue;
				}
				return k;
			} catch (Exception exception) {
				System.out.println("vName");
			}
		return -1;
	}

	/** 按变量名获取变量值 */
	static int getVarValue(String varName) {
		for (int j = 0; j < varCount; j++)
			if (varNames[j].toLowerCase().compareTo(varName.toLowerCase()) == 0)
				return varValues[j];
		return 0;
	}

	/**
	 * 获取指令的参数。
	 * 
	 * 返回字符串。
	 */
	final String getArg(String code, int index) {
		try {
			code = code.substring(1, code.length()).trim();
			if (code.length() <= 0)
				return null;
			code = code + ",";
			return splitArg(code, index, ",");
		} catch (Exception exception) {
		}
		return null;
	}

	/**
	 * 获取指令的布尔参数。
	 * 
	 * 返回布尔值。
	 */
	final boolean getBoolArg(String code, int index) {
		try {
			if (getArg(code, index).toLowerCase().compareTo("true") != 0)
				return false;
			return true;
		} catch (Exception exception) {
		}
		return false;
	}

	/**
	 * 获取指令的数字参数。
	 * 
	 * 返回整型数字。
	 */
	final int getIntArg(String code, int index) {
		try {
			String arg = getArg(code, index).trim();
			if (findVarIndex(arg) >= 0)
				return getVarValue(arg);
			return parseIntOrZero(getArg(code, index));
		} catch (Exception exception) {
			return 0;
		}
	}

	/** 设置变量值 */
	static void setVar(String varName, int value) {
		varValues[findVarIndex(varName)] = value;
	}

	/**
	 * 初始化默认变量。
	 */
	void initVariables() {
		setVar("money", game.gold);
		setVar("height", 1);
		setVar("LR", 1);
	}

	/**
	 * 设置脚本解释器的运行状态。
	 * 
	 * @param state
	 */
	void setState(int state) {
		ScriptInterpreter.state = state;
	}

	static String splitArg(String text, int index, String separator) {
		if (index <= 0)
			return null;
		int offsetStart = 0;
		int offsetEnd = 0;
		for (int i = 0; i < index; i++) {
			if (i == 0)
				offsetStart = offsetEnd;
			else
				offsetStart = offsetEnd + separator.length();
			if (offsetStart >= text.length())
				return null;
			offsetEnd = text.indexOf(separator, offsetStart);
		}

		if (offsetEnd == -1)
			return text.substring(offsetStart).trim();
		else
			return text.substring(offsetStart, offsetEnd).trim();
	}

	/**
	 * 解析数字。
	 * 
	 * 返回数字或0.
	 */
	static int parseIntOrZero(String arg) {
		int result = 0;
		try {
			result = Integer.valueOf(arg).intValue();
		} catch (Exception exception) {
		}
		return result;
	}

	/**
	 * 脚本控制场景切换。
	 */
	void enterMap(String mapName) {
		if (GameCanvas.loadingFrameImage == null)
			GameCanvas.loadingFrameImage = GameCanvas.loadImage("loading", 0);
		if (GameCanvas.loadingBarImage == null)
			GameCanvas.loadingBarImage = GameCanvas.loadImage("loading1", 0);
		GameCanvas.state = 2;
		game.flushScreen();
		GameCanvas.controlsLocked = false;
		if (GameCanvas.player != null)
			GameCanvas.player.fadeTicks = 1;
		game.mapTitle = mapName;
		GameCanvas.frameTick = 0;
	}

	/**
	 * 脚本标记一个幕的结束。
	 */
	void endScene() {
		if (syncPending) {
			syncPending = false;
			for (int i = 1; i < GameCanvas.allUnits.size(); i++) {
				Actor actor = (Actor) GameCanvas.allUnits.elementAt(i);
				actor.x = GameCanvas.player.x;
				actor.y = GameCanvas.player.y;
				actor.currentDir = GameCanvas.player.currentDir;
			}
			for (int i = 0; i < game.playerTrail.length; i++) {
				game.playerTrail[i][0] = GameCanvas.player.x;
				game.playerTrail[i][1] = GameCanvas.player.y;
				game.playerTrail[i][2] = GameCanvas.player.currentDir;
			}
		}
		game.centerCamera();
		GameCanvas.frameTick = 0;
		GameCanvas.loadingFrameImage = null;
		GameCanvas.loadingBarImage = null;
		GameCanvas.state = 18;
	}

	/**
	 * 把主角放置到一个指定位置。
	 * 
	 * 参数：tx=横坐标(以tile为单位), ty=纵坐标, dir=朝向, offsetX=横向偏移(以像素为单位,负数表示向左移动),
	 * offsetY=纵向偏移(以像素为单位,负数表示向上移动)。
	 */
	void placeParty(int tx, int ty, String dir, int offsetX, int offsetY) {
		for (int i = 0; i < GameCanvas.allUnits.size(); i++) {
			Actor actor = (Actor) GameCanvas.allUnits.elementAt(i);
			actor.x = (tx * game.tileMap.tileWidth + offsetX);
			actor.y = (ty * game.tileMap.tileHeight + offsetY);
			actor.currentDir = (byte) parseDirection(dir);
		}
		for (int i = 0; i < game.playerTrail.length; i++) {
			game.playerTrail[i][0] = GameCanvas.player.x;
			game.playerTrail[i][1] = GameCanvas.player.y;
			game.playerTrail[i][2] = GameCanvas.player.currentDir;
		}
		game.centerCamera();
		game.tileMap.needsRedraw = true;
	}

	/**
	 * 放置提示对话框。
	 * 
	 * @param x
	 * @param y
	 * @param text
	 */
	public void setText(int x, int y, String text) {
		int idx = -1;
		int i = 0;
		if (text == null)
			text = "";
		for (; i < texts.size(); i++) {
			ColorRed txt = (ColorRed) texts.elementAt(i);
			if (txt.tileX != x || txt.tileY != y)
				continue;
			idx = i;
			if (text.length() == 0)
				texts.removeElementAt(idx);
			else
				txt.text = text;
			break;
		}

		if (idx == -1 && text.length() > 0)
			texts.addElement(new ColorRed(x, y, text));
	}

	/**
	 * 获取tileMap的指定位置的提示文本以显示。
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public String getText(int x, int y) {
		String result = null;
		for (int i = 0; i < texts.size(); i++) {
			ColorRed txt = (ColorRed) texts.elementAt(i);
			if (txt.tileX == x && txt.tileY == y) {
				result = txt.text;
				break;
			}
		}

		return result;
	}

	/**
	 * 显示带人物头像的对话。
	 * 
	 * @param name0 说话人名字
	 * @param text  对话内容
	 * @param bg    背景图片名,为null时按名字显示头像
	 * @param enemy 未使用
	 * @param isBoss 为true时进入状态15
	 */
	void showTalk(String speaker, String text, String bg, int enemy, boolean isBoss) {
		game.pageStart = 0;
		game.linesRevealed = 0;
		game.charsRevealed = 0;
		game.pageRevealed = false;
		game.titleText = speaker;
		GameCanvas.dialogLines = GameCanvas.wrapText(text, 180);
		if (bg != null) {
			game.bgImage = GameCanvas.loadImage(bg, 1);
			game.mapWidth = 3;
		} else {
			if (speaker.equals("剑英"))
				game.portraitImage = GameCanvas.loadImage("head0", 1);
			else if (speaker.equals("毕妍"))
				game.portraitImage = GameCanvas.loadImage("head1", 1);
			else if (speaker.equals("秦璐"))
				game.portraitImage = GameCanvas.loadImage("head2", 1);
			else if (speaker.equals("杨雪"))
				game.portraitImage = GameCanvas.loadImage("head3", 1);
			else
				game.portraitImage = null;
		}

		if (!isBoss) {
			GameCanvas.state = 10;
		} else {
			GameCanvas.state = 15;
			BattleScene.phase = 14;
		}
		game.inBattle = false;
		setState(4);
	}

	/**
	 * 弹出一个对话框。
	 * 
	 * @param text
	 * @param duration
	 * @param isEnding
	 * @param isSplash
	 */
	void showDialog(String text, int duration, boolean isEnding, boolean isSplash) {
		if (GameCanvas.hash15Mismatch())
			return;
		GameCanvas.returnState = GameCanvas.state;
		game.messageDuration = duration;
		game.messageElapsed = 0;
		game.fullscreenFlash = isSplash;
		GameCanvas.messageLines = GameCanvas.wrapText(text, 180);
		game.messageMenu = new Menu(null, GameCanvas.messageLines, 8, (320 - GameCanvas.messageLines.length * 17) / 2, GameCanvas.messageLines.length, 1,
				GameCanvas.areaWidth - 50);
		if (duration == 0)
			game.messageMenu.cancelOnly = true;
		game.messageMenu.allowCancel = isEnding;
		game.messageMenu.centered = false;
		game.messageMenu.isOpen = true;
		game.messageMenu.reset();
		game.messageMenu.centerY();
		game.messageMenu.centerX();
		GameCanvas.state = 11;
		setState(4);
	}

	/**
	 * 设置角色移动动作。
	 * 
	 * @param actor
	 * @param moveType       角色移动方向
	 * @param tiles          移动格数
	 * @param loop           是否循环移动
	 */
	void setMoveAction(Actor actor, int moveType, int tiles, boolean loop) {
		actor.moveType = (byte) moveType;
		actor.moveStep = 0;
		actor.moveLength = tiles * game.tileMap.tileWidth / actor.speed;
		actor.moving = true;
		actor.loop = loop;
		setState(4);
	}

	/**
	 * 在脚本控制下增加游戏变量值：游戏币。
	 */
	void addMoney(int amount, boolean showMsg) {
		game.gold += amount;
		setVar("money", game.gold);
		if (showMsg)
			showDialog("得到：" + amount + "文", 1000, true, false);
	}

	/**
	 * 在脚本控制下创建一个NPC。
	 * 
	 * 参数：name=名字, id=序号, dirOrAction=小于4时为朝向,否则为图像,
	 * tileX=横坐标(以tile为单位), tileY=纵坐标, talkScript=图片资源名, type=NPC种类, offsetX=横向偏移(以像素为单位,负数表示向左移动),
	 * offsetY=纵向偏移(以像素为单位,负数表示向上移动)。
	 */
	Actor createNpc(String name, int id, int dirOrAction, int tileX, int tileY, String talkScript, int type, int offsetX, int offsetY) {
		setState(4);
		Actor actor = new Actor(id);
		if (dirOrAction < 4) {
			actor.currentDir = (byte) dirOrAction;
		} else {
			actor.setDirection(dirOrAction);
			actor.currentDir = -1;
		}
		actor.name = name;
		if (talkScript != null && !talkScript.equals("")) {
			actor.talkScript = talkScript;
		}
		actor.x = (tileX * game.tileMap.tileWidth + offsetX);
		actor.y = (tileY * game.tileMap.tileHeight + offsetY);
		actor.type = (byte) type;
		if (actor.type == 1 || actor.type == 6 || actor.type == 9) {
			actor.homeX = actor.x;
			actor.homeY = actor.y;
		}
		if (actor.type == 6) {
			actor.patrolLength = 20;
			actor.speed = 2;
		}
		if (actor.type == 9) {
			actor.patrolLength = 136;
			actor.speed = 2;
		}
		if (syncPending && actor.overlaps(GameCanvas.player.x, GameCanvas.player.y, GameCanvas.player.anim.boxWidth, GameCanvas.player.anim.boxHeight)) {
			actor.y += game.tileMap.tileHeight;
			if (!game.canMoveTo(actor)) {
				actor.y -= game.tileMap.tileHeight * 2;
			}
			if (!game.canMoveTo(actor)) {
				actor.x += game.tileMap.tileWidth;
			}
			if (!game.canMoveTo(actor)) {
				actor.x -= game.tileMap.tileWidth * 2;
			}
		}
		GameCanvas.actors.addElement(actor);
		actor.index = GameCanvas.actors.size() - 1;
		if (type == 0)
			GameCanvas.allUnits.addElement(actor);
		setState(3);
		return actor;
	}

	/**
	 * 在脚本控制下移除一个NPC。
	 */
	void removeNpc(String name) {
		game.blocked = false;
		remove: for (int i = 1; i < GameCanvas.actors.size(); i++) {
			Actor actor = (Actor) GameCanvas.actors.elementAt(i);
			if (actor.name.equals(name)) {
				GameCanvas.actors.removeElementAt(i--);
				// the animation stays cached while another actor still uses it
				for (int j = 1; j < GameCanvas.actors.size(); j++) {
					Actor other = (Actor) GameCanvas.actors.elementAt(j);
					if (actor.id == other.id) {
						continue remove;
					}
				}
				GameCanvas.cache.remove("/action/" + Actor.nameTable[actor.id] + ".a");
				actor.release();
			}
		}
	}

	/** 主角学习技能 */
	void learnSkill(byte actorId, byte skillIndex, boolean showMsg) {
		game.battleScreen.addSkill(actorId, skillIndex);
		if (showMsg)
			showDialog(findNpcById(actorId).name + "领悟了新技能——" + SkillEffect.skillNames[skillIndex], 1000, true, false);
	}

	/** 主角获得道具 */
	void addItem(int itemIndex, int itemCount, boolean showMsg) {
		if (itemIndex >= 0 && itemIndex < GameCanvas.itemCounts.length) {
			GameCanvas.itemCounts[itemIndex] += itemCount;
			if (showMsg)
				showDialog("得到：" + GameCanvas.itemTypeNames[itemIndex] + "X" + itemCount, 1000, true, false);
		}
	}

	void scrollBy(int x, int y, int speed) {
		game.panRemainingX = x;
		game.panRemainingY = y;
		game.panStep = speed;
		GameCanvas.state = 23;
		setState(4);
	}

	/** 快速定位：以屏幕中心为基准 */
	void scrollToCenter(int x, int y, int speed) {
		game.panRemainingX = x - 120 + GameCanvas.cameraX;
		game.panRemainingY = y - 160 + GameCanvas.cameraY;
		game.panStep = speed;
		GameCanvas.state = 23;
		setState(4);
	}

	/**
	 * 增加第0种道具的数量(上限20)。
	 */
	void addStat(int statId, boolean showMsg) {
		int index = 0;
		switch (statId) {
		default:
			break;

		case -3:
			index = 0;
			break;

		case -2:
			index = 0;
			break;

		case -1:
			index = 0;
			break;
		}
		if (index >= 0 && index < GameCanvas.itemCounts.length) {
			if (GameCanvas.itemCounts[index] < 20)
				GameCanvas.itemCounts[index]++;
			if (showMsg)
				showDialog("得到：" + GameCanvas.itemTypeNames[index], 1000, true, false);
		}
	}

	/**
	 * 查找Actor在列表中的索引。
	 * 
	 * @param name
	 * @param listType 列表的种类(0=allUnits参战角色 其它=actors所有角色)
	 * @return
	 */
	int findNpcIndex(String name, int listType) {
		Vector list = GameCanvas.actors;
		if (listType == 0)
			list = GameCanvas.allUnits;
		for (int i = 0; i < list.size(); i++) {
			if (name.equals(((Actor) list.elementAt(i)).name)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * 根据ID查找游戏中的自定义NPC角色。
	 */
	Actor findNpcById(int id) {
		Actor actor;
		try {
			if (id < 0)
				return null;
			for (int i = 0; i < GameCanvas.actors.size(); i++) {
				actor = (Actor) GameCanvas.actors.elementAt(i);
				if (actor.id == id) {
					return actor;
				}
			}

		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * 根据名字在actors列表里查找该Actor。
	 * 
	 * @param name
	 * @return
	 */
	Actor findNpcByName(String name) {
		if (GameCanvas.hash10Mismatch())
			return null;
		if (name == null)
			return null;
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			Actor actor = (Actor) GameCanvas.actors.elementAt(i);
			if (actor.name.equals(name)) {
				return actor;
			}
		}

		return null;
	}

	/**
	 * 刷新GameCanvas里的NPC顺序索引数组。
	 */
	void rebuildNpcIndex() {
		game.partyIds = new int[GameCanvas.allUnits.size()];
		game.partyNames = new String[GameCanvas.allUnits.size()];
		for (int i = 0; i < GameCanvas.allUnits.size(); i++) {
			Actor actor = (Actor) GameCanvas.allUnits.elementAt(i);
			game.partyIds[i] = actor.id;
			game.partyNames[i] = actor.name;
		}
	}

	/**
	 * 让角色加入或离开队伍
	 */
	void setNpcFollowing(String name, boolean following, boolean posFix) {
		int index = -1;
		if (following) {
			index = findNpcIndex(name, 1);
			if (index < 0) {
				System.out.println("该npc不存在");
				return;
			}
			Actor actor = (Actor) GameCanvas.actors.elementAt(index);
			actor.type = 0;
			GameCanvas.allUnits.addElement(actor);
		} else {
			int idx = findNpcIndex(name, 0);
			if (idx < 0)
				return;
			GameCanvas.allUnits.removeElementAt(idx);
			idx = findNpcIndex(name, 1);
			((Actor) GameCanvas.actors.elementAt(idx)).type = 2;
			((Actor) GameCanvas.actors.elementAt(idx)).solid = false;
		}
		rebuildNpcIndex();
		if (!posFix) {
			for (int i = 1; i < GameCanvas.allUnits.size(); i++) {
				Actor actor = (Actor) GameCanvas.allUnits.elementAt(i);
				actor.x = game.playerTrail[i * 4][0];
				actor.y = game.playerTrail[i * 4][1];
				actor.currentDir = (byte) game.playerTrail[i * 4][2];
			}
		}
	}

	void levelUpFrom(int actorId, int level) {
		for (int i = 0; i < GameCanvas.allUnits.size(); i++) {
			if (((Actor) GameCanvas.allUnits.elementAt(i)).id == actorId) {
				GameCanvas.unitStats[actorId][8] = level;
				game.levelUp(actorId);
				break;
			}
		}
	}

	void reorderParty(int leaderID) {
		int partySize = GameCanvas.allUnits.size();
		int[] newParty = new int[partySize];
		int oldLeaderID = 0;
		for (int i = 0; i < partySize; i++) {
			Actor actor = (Actor) GameCanvas.allUnits.elementAt(i);
			if (i == 0) {
				oldLeaderID = actor.id;
				newParty[0] = actor.id;
			} else if (actor.id == leaderID) {
				newParty[0] = actor.id;
				newParty[i] = oldLeaderID;
			} else {
				newParty[i] = actor.id;
			}
		}
		GameCanvas.allUnits.removeAllElements();
		for (int i = 0; i < partySize; i++) {
			for (int j = 0; j < GameCanvas.actors.size(); j++) {
				Actor actor = (Actor) GameCanvas.actors.elementAt(j);
				if (newParty[i] == actor.id) {
					GameCanvas.allUnits.addElement(actor);
				}
			}
		}
		rebuildNpcIndex();
	}
}
