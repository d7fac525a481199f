package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable {

	static int areaWidth;
	static int areaHeight;
	static int originX;
	static int originY;
	byte currentArmorIndex;
	byte introStep;
	private static long checkOffset;
	int bonusCounter;
	AnimationTimer effectManager;
	private int bufferSize;
	private long endTime;
	Image logoImage2;
	private Image logoImage;
	Image cursorImage;
	Image barImage;
	static Image gaugeImage;
	static Image armnullImage;
	Image[] slotImages;
	public static byte state;
	int[][] arrowOffsets;
	static byte[][] arrowMask;
	static int[][] unitStats;
	static long[][] cooldowns;
	static Image arrowImage;
	private static byte data[];
	static Image[] armorImages;
	private static String[] decodedStrings;
	static Vector allUnits;
	static Image armorPreview;
	static int anchorX;
	int animTick;
	private static MIDlet midlet;
	int[] anchorPos;
	private static int expectedHash0 = 183730398;
	MenuItem equipChoiceList;
	static int frameTick;
	private byte headerMagic = 2;
	private final byte rc4State[] = new byte[256];
	private int rc4I;
	private int counter;
	MenuItem armList;
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	private long decodeKey;
	private int bufferPos;
	private static int sessionLevel;
	private byte blockBuf[];
	private int wordBuf[];
	private static int expectedHash10 = -1671684058;
	private static long expectedHash15 = 1181748058L;

	void paintGame(Graphics graphics) {
		paintPanel(graphics);
		if (introStep < 5) {
			return;
		}
		int x = 16 + originX;
		int y = 43 + originY;
		int k1 = x;
		int l1 = y + 44;
		int i1 = 55;
		int j1 = 5;
		int k = 0;
		int l = 3;
		int i = 15;
		// colorRed selects the unit's row in unitStats, cooldowns and arrowMask.
		int j = ((Actor) allUnits.elementAt(currentArmorIndex)).colorRed;
		for (int i2 = 0; i2 < slotImages.length; i2++) {
			graphics.setClip(x + i2 * slotImages[i2].getWidth(), y, slotImages[i2]
					.getWidth(), slotImages[i2].getHeight());
			graphics.drawImage(slotImages[i2],
					x + i2 * slotImages[i2].getWidth(), y, 0);
			if (i2 == currentArmorIndex) {
				// The cursor bobs 0..2 px. For example, frameTick 10 gives 20/5 % 3 = 1.
				graphics.setClip(x + i2 * slotImages[i2].getWidth() + 3, y - 5
						+ frameTick * 2 / 5 % 3, cursorImage.getWidth(),
						cursorImage.getHeight());
				graphics.drawImage(cursorImage, x + i2 * slotImages[i2].getWidth()
						+ 3, y - 5 + frameTick * 2 / 5 % 3, 0);
			}
		}

		for (int i3 = 0; i3 < 7; i3++) {
			drawClippedImage(graphics, barImage, k1 + k + gaugeImage.getWidth()
					- 1, l1 + l + i3 * i, 0, 0, barImage.getWidth(),
					barImage.getHeight());
		}

		// gaugeImage is a strip of 8 equal frames. Frame 7 goes beside the first row, next to the
		// bar column.
		for (int j3 = 0; j3 < 8; j3++) {
			if (j3 == 7) {
				DrawUtil.drawRegion(graphics, gaugeImage, 0, gaugeImage.getHeight() / 8
						* j3, gaugeImage.getWidth(), gaugeImage.getHeight() / 8, 0,
						k1 + k + gaugeImage.getWidth() - 1, l1 + l);
			} else {
				DrawUtil.drawRegion(graphics, gaugeImage, 0, gaugeImage.getHeight() / 8
						* j3, gaugeImage.getWidth(), gaugeImage.getHeight() / 8, 0,
						k1 + k, (l1 + l) + j3 * i);
			}
		}

		drawNumber(graphics, armorImages[0], (long) unitStats[j][8], k1 + k + 31,
				l1 + l + 2, 2, true);
		// Bar rows are spaced by i = 15, with a 6 px offset inside each row.
		drawBar(graphics, k1 + k + 17, (l1 + l + i) + 6, i1, j1, unitStats[j][0],
				unitStats[j][6], 8459846, 16516871, 4, 0);
		drawBar(graphics, k1 + k + 17, (l1 + l + i * 2) + 6, i1, j1,
				unitStats[j][1], unitStats[j][7], 3030177, 232447, 4, 0);
		drawBar(graphics, k1 + k + 17, (l1 + l + i * 3) + 6, i1, j1,
				cooldowns[j][0], cooldowns[j][1], 688738, 261903, 5, 1);
		drawBar(graphics, k1 + k + 17, (l1 + l + i * 4) + 6, i1, j1,
				unitStats[j][2], 500L, 16581335, 16581335, 4, 2);
		drawBar(graphics, k1 + k + 17, (l1 + l + i * 5) + 6, i1, j1,
				unitStats[j][3], 500L, 16733184, 16733184, 4, 2);
		drawBar(graphics, k1 + k + 17, (l1 + l + i * 6) + 6, i1, j1,
				unitStats[j][4], 50L, 16763904, 16763904, 4, 2);
		DrawUtil.drawRegion(graphics, armorPreview, 0, 0, armorPreview.getWidth(),
				armorPreview.getHeight(), 0, anchorPos[0], anchorPos[1]);
		for (int k3 = 0; k3 < 5; k3++) {
			// Negative mask entries mark empty slots, which are drawn with armnullImage frames.
			if (arrowMask[j][k3] < 0) {
				DrawUtil
						.drawRegion(graphics, armnullImage, 0, armnullImage.getHeight() / 5
								* k3, armnullImage.getWidth(),
								armnullImage.getHeight() / 5, 0, anchorPos[0]
										+ arrowOffsets[k3][0], anchorPos[1]
										+ arrowOffsets[k3][1]);
			}
		}

		if (state == 37) {
			armList.draw(graphics);
		}
	}

	void paintInfo(Graphics graphics) {
		drawFrame(graphics, originX + 5, originY + 60, areaWidth - 10,
				areaHeight / 2 + 15, true);
		int k = originX + 41;
		int l = originY + 80;
		int i = 3;
		int j = 16;
		int i1 = 16;
		graphics.setClip(originX, originY, areaWidth, areaHeight);
		for (int j1 = 0; j1 < 5; j1++) {
			// The slot pitch is 16 wide plus a 3 gap = 19, so the right arrow sits at k + 95 + 2.
			int k1 = k + j1 * (j + i);
			int l1 = l;
			graphics.setColor(12227170);
			graphics.fillRect(k1, l1, j, i1);
			graphics.setColor(8936755);
			graphics.drawRect(k1, l1, j - 1, i1 - 1);
		}

		DrawUtil.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(),
				arrowImage.getHeight(), 5, k - arrowImage.getWidth()
						- frameTick / 2 % 3, l - 1);
		DrawUtil
				.drawRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage
						.getHeight(), 6, k + (i + j) * 5 + 2 + frameTick
						/ 2 % 3, l - 1);
		int i2 = originX + 38;
		int j2 = originY + 100;
		int k2 = 98;
		int l2 = 60;
		graphics.setColor(8936755);
		graphics.setClip(i2, j2, k2, l2);
		graphics.fillRect(i2, j2, k2, l2);
		int i3 = originX + 28;
		int j3 = originY + 87;
		if (effectManager != null) {
			effectManager.draw(graphics, i3 + 15, j3 + 18, 854531, 15257714);
		}
		if (equipChoiceList != null) {
			equipChoiceList.draw(graphics);
		}
	}

	public static long nowMillis() {
		// Returns 0 until sessionLevel reaches 1, which only finish() raises.
		return sessionLevel < 1 ? 0L : System.currentTimeMillis();
	}

	/**
	 * Standard RC4 key schedule. Bytes are signed, so the sum is masked to 0..255 (& binds after
	 * +).
	 */
	private void initRc4Key(byte key[]) {
		for (int i = 0; i < 256; i++)
			rc4State[i] = (byte) i;

		int j = 0;
		for (int k = 0; k < 256; k++) {
			j = j + rc4State[k] + key[k % key.length] & 255;
			byte byte0 = rc4State[k];
			rc4State[k] = rc4State[j];
			rc4State[j] = byte0;
		}

		rc4I = 0;
		counter = 0;
	}

	/**
	 * Multiplies by 147 and XORs each byte, walking the string from last byte to first. Overflow
	 * wraps silently.
	 */
	private static final int hashString(String s) {
		byte abyte0[] = s.getBytes();
		int i = 147;
		try {
			int j = abyte0.length;
			while (j > 0)
				i = i * 147 ^ abyte0[--j];
		} catch (Exception exception) {
		}
		return i;
	}

	public static InputStream loadResource(Class ref, String path) {
		if (sessionLevel < 1) {
			return null;
		}
		if (ref != null) {
			return ref.getResourceAsStream(path);
		} else {
			// With no class given, the lookup goes through String's class, and a leading "/" is
			// added so the path resolves from the jar root.
			return path.startsWith("/") ? "".getClass()
					.getResourceAsStream(path) : "".getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(path)
							.toString());
		}
	}

	private String decodeString(String s) {
		char ac[] = new char[s.length()];
		s.getChars(0, s.length(), ac, 0);
		char c = '\0';
		for (int i = 0; i < ac.length; i++)
			ac[i] = (char) (ac[i] - 1 ^ c++);

		return new String(ac);
	}

	private void rc4Crypt(byte abyte0[], int i, byte abyte1[], int j, int k) {
		int l = rc4I;
		int i1 = counter;
		for (int j1 = 0; j1 < k; j1++) {
			l = l + 1 & 255;
			i1 = i1 + rc4State[l] & 255;
			byte byte0 = rc4State[l];
			rc4State[l] = rc4State[i1];
			rc4State[i1] = byte0;
			// The keystream index is also masked, because signed bytes may sum to a negative
			// value.
			abyte1[j + j1] = (byte) (abyte0[i + j1] ^ rc4State[rc4State[l]
					+ rc4State[i1] & 255]);
		}
		rc4I = l;
		counter = i1;
	}

	private final void resetHash() {
		hashA = 0x67452301;
		hashB = 0xefcdab89;
		hashC = 0x98badcfe;
		hashD = 0x10325476;
		hashE = 0;
		decodeKey = 0L;
		bufferPos = 0;
		hashE = 0xc3d2e1f0;
		blockBuf = new byte[64];
		wordBuf = new int[80];
	}

	private static void writeInt(byte abyte0[], int i, int j) {
		abyte0[i] = (byte) (j >>> 24);
		abyte0[i + 1] = (byte) (j >>> 16);
		abyte0[i + 2] = (byte) (j >>> 8);
		abyte0[i + 3] = (byte) j;
	}

	/**
	 * This is the SHA-1 compression of one 64-byte block at offset i. It expands 16 big-endian
	 * words to 80, then runs 4 rounds of 20 steps each.
	 */
	private void processBlock(byte abyte0[], int i) {
		int aint[] = wordBuf;
		for (int j = 0; j < 16; j++) {
			aint[j] = abyte0[i] << 24 | (abyte0[i + 1] & 0xff) << 16
					| (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
			i += 4;
		}

		for (int k = 16; k < 80; k++) {
			int l = aint[k - 3] ^ aint[k - 8] ^ aint[k - 14] ^ aint[k - 16];
			aint[k] = l << 1 | l >>> 31;
		}

		int i1 = hashA;
		int j1 = hashB;
		int k1 = hashC;
		int l1 = hashD;
		int i2 = hashE;
		int j2 = 0;
		while (j2 < 20) {
			int k2 = (i1 << 5 | i1 >>> 27) + (j1 & k1 | ~j1 & l1) + i2 + aint[j2]
					+ 0x5a827999;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = k2;
			j2++;
		}
		while (j2 < 40) {
			int l2 = (i1 << 5 | i1 >>> 27) + (j1 ^ k1 ^ l1) + i2 + aint[j2]
					+ 0x6ed9eba1;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = l2;
			j2++;
		}
		while (j2 < 60) {
			int i3 = (i1 << 5 | i1 >>> 27)
					+ (j1 & k1 | j1 & l1 | k1 & l1) + i2 + aint[j2] - 0x70e44324;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = i3;
			j2++;
		}
		while (j2 < 80) {
			int j3 = (i1 << 5 | i1 >>> 27) + (j1 ^ k1 ^ l1) + i2 + aint[j2]
					- 0x359d3e2a;
			i2 = l1;
			l1 = k1;
			k1 = j1 << 30 | j1 >>> 2;
			j1 = i1;
			i1 = j3;
			j2++;
		}
		hashA += i1;
		hashB += j1;
		hashC += k1;
		hashD += l1;
		hashE += i2;
		// Each compressed block adds 512 bits to the running length.
		decodeKey += 512L;
	}

	/**
	 * Finishes the SHA-1 padding. It appends 0x80, then zeros, then the 64-bit big-endian message
	 * bit length in bytes 56..63.
	 */
	private final void finishHash(byte abyte0[], int i) {
		byte abyte1[] = blockBuf;
		if (abyte1 != null) {
			int j = bufferPos;
			// decodeKey counts bits already compressed, 512 per block. With bufferPos 10 after one
			// block, l = 512 + 80 = 592.
			long l = decodeKey + (j << 3);
			abyte1[j++] = -128;
			// Once past 56 bytes the length no longer fits, so this block is zero-filled and
			// compressed, and the length goes in an extra block.
			if (j > 56) {
				while (j < 64)
					abyte1[j++] = 0;
				processBlock(abyte1, 0);
				j = 0;
			}
			while (j < 56)
				abyte1[j++] = 0;
			writeInt(abyte1, 56, (int) (l >> 32));
			writeInt(abyte1, 60, (int) l);
			processBlock(abyte1, 0);
			// With the buffers cleared, a repeat call only re-emits the same state without padding
			// again. A further updateHash before resetHash would fail.
			blockBuf = null;
			wordBuf = null;
		}
		writeInt(abyte0, i, hashA);
		writeInt(abyte0, i + 4, hashB);
		writeInt(abyte0, i + 8, hashC);
		writeInt(abyte0, i + 12, hashD);
		writeInt(abyte0, i + 16, hashE);
	}

	private final byte[] digest() {
		byte abyte0[] = new byte[20];
		finishHash(abyte0, 0);
		return abyte0;
	}

	/**
	 * Tops up a partly filled block first, compresses whole 64-byte blocks straight from the
	 * caller's array, and keeps the remainder for later.
	 */
	private final void updateHash(byte abyte0[], int i, int j) {
		if (bufferPos > 0) {
			int k = 64 - bufferPos;
			// If the input cannot fill the pending block, it is appended at bufferPos by the copy
			// below.
			if (j >= k) {
				System.arraycopy(abyte0, i, blockBuf, bufferPos, k);
				processBlock(blockBuf, 0);
				bufferPos = 0;
				i += k;
				j -= k;
			}
		}
		while (j >= 64) {
			processBlock(abyte0, i);
			i += 64;
			j -= 64;
		}
		System.arraycopy(abyte0, i, blockBuf, bufferPos, j);
		bufferPos += j;
	}

	public static Displayable currentDisplayable() {
		// Yields null both when nothing is shown and before sessionLevel reaches 1.
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: sessionLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void finish() {
		sessionLevel++;
	}

	private static int readInt(byte abyte0[], int i) {
		return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16
				| (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
	}

	/**
	 * Input layout: byte 0 must equal headerMagic, bytes 1..7 salt the key, and the rest is
	 * RC4-encrypted. The decrypted payload holds a 4-byte length, a 4-byte marker that must be -1,
	 * the body, then a 20-byte SHA-1 trailer. 36 is the smallest valid size: 8 header + 8 + 20
	 * trailer.
	 */
	private byte[] decryptData(byte key[], byte input[]) {
		int totalLen = input.length;
		if (totalLen < 36 || input[0] != headerMagic) {
			throw new IllegalArgumentException();
		}
		resetHash();
		updateHash(input, 1, 7);
		updateHash(key, 0, key.length);
		// The RC4 key is the 20-byte SHA-1 of input[1..7] followed by key.
		initRc4Key(digest());
		byte payload[] = new byte[totalLen - 8];
		rc4Crypt(input, 8, payload, 0, totalLen - 8);
		// A second reset is required because digest() discards blockBuf and wordBuf, so updateHash
		// would fail without fresh buffers.
		resetHash();
		updateHash(input, 0, 8);
		// The check covers the 8 plaintext header bytes and the payload up to its trailer. For
		// totalLen 100 that is 72 payload bytes, and the trailer sits at payload[72..91].
		updateHash(payload, 0, totalLen - 28);
		byte check[] = digest();
		for (int i2 = 0; i2 < 20; i2++) {
			if (check[i2] != payload[(totalLen - 28) + i2]) {
				throw new IllegalArgumentException();
			}
		}
		int i3 = readInt(payload, 0);
		int j3 = readInt(payload, 4);
		// If the stored length is below totalLen - 36, the arraycopy below throws, and loadData
		// turns that into null.
		byte result[] = new byte[i3];
		if (j3 == -1) {
			System.arraycopy(payload, 8, result, 0, totalLen - 36);
			return result;
		} else {
			throw new IllegalArgumentException();
		}
	}

	private byte[] loadData() {
		try {
			byte key[] = new byte[16];
			System.arraycopy(decodeString("79gc8=db").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("g4385de4").getBytes(), 0, key, 8, 8);
			return decryptData(key, data);
		} catch (Exception exception) {
			return null;
		}
	}

	private void initResources() {
		try {
			data = loadData();
			int offset = 0;
			// Each entry becomes the decimal text of a 4-byte big-endian int from the decrypted
			// data. The image therefore starts at offset 80, leaving room for at most 20 such
			// ints.
			for (int i = 0; i < decodedStrings.length; i++) {
				decodedStrings[i] = new StringBuffer()
						.append("")
						.append(
								(data[offset] & 0xff) << 24
										| (data[offset + 1] & 0xff) << 16
										| (data[offset + 2] & 0xff) << 8
										| data[offset + 3] & 0xff).toString();
				offset += 4;
			}

			logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception exception1) {
			// Any decode failure, including a null from loadData, ends the MIDlet.
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private static final void DrawEffect(Graphics graphics, String text, int x,
			int y) {
		// Four black copies offset by one pixel give an outline, and the white copy on top is the
		// text. Anchor 20 is TOP|LEFT.
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

	public void initGame() throws Exception {
		((GameMidlet) midlet).prepareGame();
		((GameMidlet) midlet).startGame();
	}

	private void clearState() {
	}

	public GameCanvas(MIDlet midlet) {
		bufferSize = 64;
		endTime = 2048L;
		checkOffset = 0L;
		GameCanvas.midlet = midlet;
		initResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void startThread() {
		new Thread(this).start();
	}

	public static boolean hash10Mismatch() {
		// checkOffset is reset to 0 by the constructor, so this compares the raw hash.
		return expectedHash10 != hashString(decodedStrings[10]) - checkOffset;
	}

	public static boolean hash15Mismatch() {
		return expectedHash15 != (long) hashString(decodedStrings[15])
				- checkOffset;
	}

	public static boolean hash0Mismatch() {
		return expectedHash0 != hashString(decodedStrings[0]) - checkOffset;
	}
}
