package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite read from "/action/<name>.a" with one image per name, "/action/<n>.p".
 *
 * Layout of the .a file: big-endian 16-bit signed shorts only (DataInputStream.readShort).
 *
 *   boxWidth, boxHeight                 sprite box; paint centres it on x and stands it on y
 *   actionCount
 *   actionCount times:
 *     frameCount
 *     frameCount times: frameId         index into the frame table below
 *   frameTotal
 *   frameTotal times:
 *     imageIndex                        index into images (the names given to load)
 *     srcX, srcY                        top-left of the piece in that image
 *     x, y, width, height               where the piece is drawn, relative to the top-left of the
 *                                       sprite box; the piece is width x height and untransformed.
 *                                       Frame 0's box also serves as collision box and head height.
 *
 * Action numbers: map actors 0-3 idle up/down/left/right, 4-7 walk; battle units 0 idle, 1 run in,
 * 2 run back, 3 attack, 4 cast, 5 hurt, 6 unused, 7 death; skill effects play action 0.
 */
public class Animation
{
	/**
	 * Read as signed shorts, so every size and coordinate lies in -32768 to 32767.
	 */
	int boxWidth, boxHeight;
	Shape[] shapes;
	Cell[] frames;
	Image[] images;

	// one action: the frame ids it shows, in order
	static class Shape
	{
		int frameCount;
		int[] frameIds;
	}

	// one frame: a piece of one image and the box it is drawn in
	static class Cell
	{
		int imageIndex;
		int srcX, srcY;
		Rect bounds;
	}

	static class Rect
	{
		int x, y, width, height;
	}

	/**
	 * A file that cannot be read is logged, and the animation keeps whatever was read before the
	 * failure.
	 */
	static Animation load( String path, String[] imageNames )
	{
		Animation a = new Animation();
		DataInputStream in = null;
		try
		{
			in = new DataInputStream( GameCanvas.loadResource( null, path ) );
			a.boxWidth = in.readShort();
			a.boxHeight = in.readShort();

			// Counts come straight from the file; a negative count throws, and the catch below
			// then leaves shapes null.
			a.shapes = new Shape[ in.readShort() ];
			for ( int i = 0; i < a.shapes.length; i++ )
			{
				Shape s = new Shape();
				s.frameCount = in.readShort();
				s.frameIds = new int[ s.frameCount ];
				for ( int j = 0; j < s.frameCount; j++ )
				{
					s.frameIds[j] = in.readShort();
				}
				// Stored only once fully read, so after a failure the array holds null past the
				// last complete action.
				a.shapes[i] = s;
			}

			// The frame table follows every action; frameIds are indexes into this table, not file
			// positions.
			a.frames = new Cell[ in.readShort() ];
			for ( int i = 0; i < a.frames.length; i++ )
			{
				Cell c = new Cell();
				c.imageIndex = in.readShort();
				c.srcX = in.readShort();
				c.srcY = in.readShort();
				c.bounds = new Rect();
				c.bounds.x = in.readShort();
				c.bounds.y = in.readShort();
				c.bounds.width = in.readShort();
				c.bounds.height = in.readShort();
				a.frames[i] = c;
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			System.out.println( path );
		}
		finally
		{
			try
			{
				if ( in != null )
				{
					in.close();
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}

		// Runs even after a failed read, so imageNames must not be null.
		a.loadImages( imageNames );
		return a;
	}

	// the images the frames are cut from; GameCanvas.loadAction loads them again after releaseImages
	void loadImages( String[] imageNames )
	{
		images = new Image[ imageNames.length ];
		for ( int i = 0; i < imageNames.length; i++ )
		{
			images[i] = GameCanvas.loadImage( imageNames[i], 3 );
		}
	}

	// draws frame frameId with the sprite box's top-left corner at (x, y)
	void draw( Graphics g, int frameId, int x, int y )
	{
		// frameId must index frames, and the frame's imageIndex must index images.
		Cell c = frames[ frameId ];
		// Example: box corner (100, 50) and bounds (4, -2) draw the piece at (104, 48).
		DrawUtil.drawRegion( g, images[ c.imageIndex ], c.srcX, c.srcY, c.bounds.width, c.bounds.height, Sprite.TRANS_NONE,
				x + c.bounds.x, y + c.bounds.y );
	}

	// GameCanvas.loadAction reloads the images when the cached animation is used again
	void releaseImages()
	{
		// From here until loadImages runs again, draw throws on the null array.
		images = null;
	}
}
