package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The field map, loaded from "/map" + script map name (e.g. /map/town).
 * 
 * Map file, read with DataInputStream (big-endian), in this order:
 * 
 * <pre>
 * short tileWidth, short tileHeight   tile size in pixels
 * short columns, short rows           map size in tiles
 * UTF   tileset                       image name given to GameCanvas.loadImage(name, 2), which opens
 *                                     "/map" + name (lower-cased): "/town.png" -> /map/town.png.
 *                                     The image holds tiles of tileWidth x tileHeight, numbered
 *                                     from 1, left to right then top to bottom.
 * byte  background[columns * rows]    tile ids (unsigned), row by row; 0 = nothing drawn
 * byte  foreground[columns * rows]    tile ids drawn over the actors; 0 = none
 * byte  walkable[columns * rows]      1 = walkable, 0 = blocked
 * </pre>
 */
public class TileMap {
	int tileWidth;
	int tileHeight;
	int columns;
	int rows;
	int pixelWidth;
	int pixelHeight;

	/** Frames left of the screen shake; set by script opcode '&' and counted down by GameCanvas. */
	int shakeTicks;

	/**
	 * Set by callers to ask for a full redraw. Every draw call repaints all visible tiles, so
	 * nothing else has to happen.
	 */
	boolean needsRedraw;

	byte[] background;
	byte[] foreground;
	byte[] walkable;
	Image tileset;
	int tilesetColumns;

	int viewWidth;
	int viewHeight;
	int offsetX;
	int offsetY;

	public TileMap(String path, int viewW, int viewH, boolean first) {
		viewWidth = viewW;
		viewHeight = viewH;
		load(path, first);
	}

	/**
	 * Reads a map file. first is true from the constructor and false on a later map change; the
	 * file is read the same way in both cases.
	 */
	void load(String path, boolean first) {
		DataInputStream dis = null;
		try {
			// The class is passed here, where Animation passes null.
			dis = new DataInputStream(GameCanvas.loadResource(this.getClass(), path));
			tileWidth = dis.readShort();
			tileHeight = dis.readShort();
			columns = dis.readShort();
			rows = dis.readShort();
			String tilesetName = dis.readUTF();
			// Each layer is columns * rows bytes; readFully throws at a short file, and the catch
			// keeps what was read so far.
			background = new byte[columns * rows];
			dis.readFully(background);
			foreground = new byte[columns * rows];
			dis.readFully(foreground);
			walkable = new byte[columns * rows];
			dis.readFully(walkable);
			pixelWidth = columns * tileWidth;
			pixelHeight = rows * tileHeight;
			tileset = GameCanvas.loadImage(tilesetName, 2);
			// Example: a 160-pixel tileset with 16-pixel tiles has 10 columns.
			tilesetColumns = tileset.getWidth() / tileWidth;
		} catch (Exception e) {
			// A failure leaves the fields partly updated, with a mix of this map and the previous
			// one on a map change.
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// loadMap clears shakeActive, which stops the countdown, so the shake ends here too.
		shakeTicks = 0;
		needsRedraw = true;
	}

	boolean isWalkable(int col, int row) {
		// Anything outside the map counts as blocked.
		if (col < 0 || row < 0 || col >= columns || row >= rows) {
			return false;
		}
		// Row-major: column 3, row 2 of a 20-column map is index 43.
		return walkable[row * columns + col] != 0;
	}

	boolean isWalkablePixel(int x, int y) {
		// Checked here because integer division rounds -1..-15 to tile 0.
		if (x < 0 || y < 0) {
			return false;
		}
		// Example: pixel (35, 20) with 16-pixel tiles is tile (2, 1).
		return isWalkable(x / tileWidth, y / tileHeight);
	}

	/** Makes tile (x, y) walkable (true) or blocked (false). */
	void setTile(int x, int y, boolean walk) {
		// x and y must lie inside the map; a column past the end lands in the next row.
		walkable[y * columns + x] = (byte) (walk ? 1 : 0);
	}

	/** Map pixel shown at the top-left corner of the view. */
	void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	void drawBackground(Graphics g, int x, int y) {
		drawLayer(g, background, x, y);
	}

	void drawForeground(Graphics g, int x, int y) {
		drawLayer(g, foreground, x, y);
	}

	/** Draws the tiles of one layer that fall inside the view placed at (x, y) on screen. */
	private void drawLayer(Graphics g, byte[] layer, int x, int y) {
		int left = offsetX;
		int top = offsetY;
		if (shakeTicks > 0) {
			// The view moves 2 pixels right on even ticks and 2 left on odd ones.
			left += (shakeTicks % 2 == 0) ? 2 : -2;
		}
		// A negative offset starts at the first tile, which is then drawn further right on screen.
		int firstCol = left < 0 ? 0 : left / tileWidth;
		int firstRow = top < 0 ? 0 : top / tileHeight;
		// Example: left 40, a 240-pixel view and 16-pixel tiles give columns 2 to 17.
		int lastCol = (left + viewWidth - 1) / tileWidth;
		int lastRow = (top + viewHeight - 1) / tileHeight;
		if (lastCol >= columns) {
			lastCol = columns - 1;
		}
		if (lastRow >= rows) {
			lastRow = rows - 1;
		}
		// Tiles cut by the view's edge are clipped to the view.
		g.setClip(x, y, viewWidth, viewHeight);
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				// Masked so that bytes above 127 read as ids 128 to 255.
				int id = layer[row * columns + col] & 0xFF;
				if (id == 0) {
					continue;
				}
				// Tileset ids start at 1: id 12 on a 10-column tileset is column 1, row 1.
				id--;
				DrawUtil.drawRegion(g, tileset, id % tilesetColumns * tileWidth, id / tilesetColumns * tileHeight,
						tileWidth, tileHeight, Sprite.TRANS_NONE, x + col * tileWidth - left, y + row * tileHeight - top);
			}
		}
	}
}
