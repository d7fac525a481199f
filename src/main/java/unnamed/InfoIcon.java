/*
 * Shows text wrapped to a fixed box with each line centred, and scrolls it upward when it is
 * taller than the box. The constructor wraps the text, updateScroll moves offsetY once per call,
 * and paintText draws only the rows that can be seen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class InfoIcon
{
	String[] lines;
	int width,
		height,
		lineHeight,
		offsetY,
		scrollSpeed;
	Font font;
	boolean scrolling;

	public InfoIcon( String text, int boxWidth, int boxHeight, int rowHeight, int speed, Font textFont )
	{
		if ( text == null )
		{
			// A null text returns early, which leaves lines null.
			return;
		}
		
		width = boxWidth;
		height = boxHeight;
		
		lineHeight = rowHeight;
		scrollSpeed = speed;
		font = textFont;
		
		lines = GameCanvas.wrapText( text, width - 5 );
		
		offsetY = 0;
		
		// text taller than the box scrolls, starting one line down
		if ( lineHeight * lines.length > height ) 
		{
			scrolling = true;
			offsetY = lineHeight;
		}
	}
	
	public void updateScroll()
	{
		if ( scrolling )
		{
			offsetY -= scrollSpeed;
			// Once the last line has passed the top, the text restarts from the bottom edge: with
			// lineHeight 12 and 5 lines, offsetY jumps to height when it reaches -60.
			if ( offsetY <= -lineHeight * lines.length ) 
			{
				offsetY = height;
			}
		}
	}
	
	public void paintText( Graphics g, int left, int top, int color, int borderColor )
	{
		g.setClip( left, top, width, height );
		g.setFont( font );

		// only the lines inside the visible box are drawn
		int firstLine = -offsetY / lineHeight;
		if ( firstLine < 0 ) 
		{
			firstLine = 0;
		}
		
		// With height 40, offsetY 12 and lineHeight 12, lastLine is 28/12+1 = 3, and it is clamped
		// to the last index.
		int lastLine = ( height - offsetY ) / lineHeight + 1;
		if ( lastLine > lines.length - 1 ) 
		{
			lastLine = lines.length - 1;
		}
		
		for ( int i = firstLine; i <= lastLine; i++ )
		{
			int textX = left + ( width - font.stringWidth( lines[i] ) ) / 2; 
			int textY = top + lineHeight * i + offsetY;
			
			DrawUtil.drawText( g, lines[i], textX, textY, color, borderColor );
		}
	}
}
