package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil
{
	// anchor of the fill pass in GameCanvas.drawOutlinedText
	static int textAnchor = Graphics.TOP | Graphics.LEFT;

	static Random rng = new Random();

	/**
	 * transform is one of the javax.microedition.lcdui.game.Sprite TRANS_ constants; (x, y) is the
	 * top-left corner of the transformed region.
	 */
	static void drawRegion( Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y )
	{
		// The anchor is always TOP|LEFT, so (x, y) is the corner after the transform.
		g.drawRegion( img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Outlined text in the current font and inside the current clip: four 1-pixel offset copies in
	 * borderColor, then the text in color. A borderColor of -1 draws as white (setColor ignores the
	 * high byte). GameCanvas.drawOutlinedText is not used because it replaces the clip, and
	 * InfoIcon relies on its box clip to cut scrolled lines.
	 */
	static void drawText( Graphics g, String s, int x, int y, int color, int borderColor )
	{
		// The outline copies go first so that the fill drawn last lands on top of them.
		g.setColor( borderColor );
		g.drawString( s, x - 1, y, Graphics.TOP | Graphics.LEFT );
		g.drawString( s, x + 1, y, Graphics.TOP | Graphics.LEFT );
		g.drawString( s, x, y - 1, Graphics.TOP | Graphics.LEFT );
		g.drawString( s, x, y + 1, Graphics.TOP | Graphics.LEFT );
		g.setColor( color );
		// textAnchor moves only the fill; the four outline copies always use TOP|LEFT.
		g.drawString( s, x, y, textAnchor );
	}

	/**
	 * All pieces between separators, or null when the separator does not occur.
	 * For example "a,b,,c" gives "a", "b", "", "c".
	 */
	static String[] split( String s, char separator )
	{
		// A string without the separator gives null, not a one-element array, so callers must
		// check for null.
		if ( s.indexOf( separator ) < 0 )
		{
			return null;
		}

		Vector parts = new Vector();
		int start = 0;
		int end;
		while ( ( end = s.indexOf( separator, start ) ) >= 0 )
		{
			parts.addElement( s.substring( start, end ) );
			start = end + 1;
		}
		// The last piece is added even when empty: "a," gives "a" and "".
		parts.addElement( s.substring( start ) );

		String[] result = new String[ parts.size() ];
		parts.copyInto( result );
		return result;
	}

	static boolean rectsOverlap( int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2 )
	{
		// Touching edges do not overlap: a box at x 0 with width 10 and one at x 10 give false.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// an int in [lo, hi); hi must be greater than lo
	static int random( int lo, int hi )
	{
		// Example: random(2, 5) gives 2, 3 or 4; hi equal to lo makes nextInt throw.
		return lo + rng.nextInt( hi - lo );
	}

	// called right after references are dropped
	static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Tiles shade over the rectangle (x, y, w, h), then restores the previous clip.
	 */
	static void drawShade( Graphics g, Image shade, int x, int y, int w, int h )
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// clipRect intersects with the current clip, so nothing is drawn outside the caller's clip
		// either.
		g.clipRect( x, y, w, h );
		// The last tile may overrun the rectangle and is cut by the clip: h 50 with a 16-pixel
		// shade draws rows at 0, 16, 32 and 48, the last showing 2 pixels.
		for ( int ty = y; ty < y + h; ty += shade.getHeight() )
		{
			for ( int tx = x; tx < x + w; tx += shade.getWidth() )
			{
				g.drawImage( shade, tx, ty, Graphics.TOP | Graphics.LEFT );
			}
		}

		g.setClip( clipX, clipY, clipW, clipH );
	}

	/**
	 * A .p file is a PNG stored under the .p name.
	 */
	static Image loadImage( String path ) throws IOException
	{
		return Image.createImage( path );
	}
}
