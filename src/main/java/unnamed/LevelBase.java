/*
 * Holds one animated sprite's position and animation cursor. loadAnim loads anim, action picks a
 * shape, frame indexes that shape's frame list, and waitCount paces frame changes in subclasses.
 * paint and paintFrame draw the current frame and print any failure instead of throwing it.
 * release frees the images and resets the cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LevelBase 
{
	Animation anim;
	
	String name;
	
	int id;
	
	int spriteId;
	
	byte frame, action;
	 
	int x, y;
	int baseW, baseH;
	
	int drawX,
		drawY,
		tickCount,
		auxCounter,
		waitCount;
	boolean actionFinished;

	public LevelBase( int spriteNumber )
	{
		id = spriteNumber;
	}
	
	void loadAnim( String animName, String imageList )
	{
		String[] parts = DrawUtil.split( imageList, ',' );
		// If split returns null, the whole list is used as a single file name.
		if ( parts == null )
		{
			parts = new String[] { imageList };
		}
		
		anim = GameCanvas.loadAction( animName, parts );
		// baseW and baseH keep the box size of the animation as loaded.
		baseW = anim.boxWidth;
		baseH = anim.boxHeight;
	}
	
	void reset( int newAction )
	{
		action = (byte)newAction;
		frame = 0;
		waitCount = 0;
		actionFinished = false;
	}
	
	void release()
	{
		if ( anim != null )
		{
			anim.releaseImages();
			anim = null;
		}
		
		action = 0;
		frame = 0;
		waitCount = 0;
	}
	
	void paintFrame( Graphics g, int left, int top)
	{
		try
		{
			// frame indexes the shape's frameIds, and the id found there is what gets drawn.
			anim.draw( g, anim.shapes[action].frameIds[frame], left, top );
		}
		catch ( Exception e ) {
			e.printStackTrace();
			
			System.out.println( "sprID=" + id );
			System.out.println( "currentAction=" + action );
			System.out.println( "currentFrame=" + frame );
		}
	}
	
	// draws the sprite centred horizontally on x, standing on y
	void paint(Graphics g)
	{
		try {
			paintFrame( g, (x - (anim.boxWidth >> 1)), (y - anim.boxHeight) );
		}catch ( Exception e ) { 
			e.printStackTrace(); 
			System.out.println( id );
			System.out.println( action );
			System.out.println( frame );
		} 
	}
}
