package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenroto.client.GameMidlet;

/**
 * The game's only widget: a vertical list of strings, or a grid of item icons cut from an icon
 * sheet, with its own cursor. update() handles one key event and reports to
 * GameCanvas.handleMenuAction: type 0 = entry confirmed, 1 to 4 = cursor moved up, down, left,
 * right.
 */
public class Menu
{
	// list entries, edited in place by callers
	String[] labels;
	// icon ids of a grid; -1 is an empty cell
	byte[] itemIds;
	// the background of a list, or the icon sheet of a grid; callers null it before dropping the
	// menu
	Image content;
	// with setOffsets, grid cell i is drawn at anchor + offsets[i] instead of in rows and columns
	int[][] offsets;
	/**
	 * Screen position that the setOffsets cell offsets are added to.
	 */
	int[] anchor;
	int x,
		y,
		width,
		height,
		visibleRows,
		cols,
		lineSpacing,
		spacingX,
		spacingY,
		itemTotal,
		cursor,
		top,
		sheetCols,
		sheetRows;
	boolean centered,
		isOpen,
		framed,
		wrap,
		cancelOnly;
	// Set by callers but read nowhere in the game.
	boolean isModal,
		isCancelable,
		allowCancel,
		autoClose,
		focused;

	public Menu( Image bg, String[] labels, int x, int y, int visibleRows, int cols, int width )
	{
		content = bg;
		this.labels = labels;
		// Fixed here; entries edited later keep this count, and null entries are skipped when
		// drawn.
		itemTotal = labels.length;
		
		this.x = x;
		this.y = y;
		this.visibleRows = visibleRows;
		this.cols = cols;
		this.width = width;
		
		lineSpacing = 4;
		// Example: a fontHeight of 16 and 5 rows give 5 * (16 + 4) = 100 pixels.
		height = visibleRows * ( GameCanvas.fontHeight + lineSpacing );
		
		isOpen = true;
	}
	
	/**
	 * The icon sheet holds sheetCols x sheetRows equal icons; icon id n is at column n % sheetCols,
	 * row n / sheetCols. iconIds is null when there is nothing to show.
	 */
	public Menu( Image iconSheet, byte[] iconIds, int sheetCols, int sheetRows, int x, int y, int visibleRows, int cols )
	{
		content = iconSheet;
		itemIds = iconIds;
		
		if ( iconIds != null )
		{
			// A null iconIds leaves itemTotal at 0, so move never moves and drawIcons draws no
			// cell.
			itemTotal = iconIds.length;
		}
		
		this.sheetCols = sheetCols;
		this.sheetRows = sheetRows;
		this.x = x;
		this.y = y;
		this.visibleRows = visibleRows;
		this.cols = cols;
		
		// grids wrap unless told otherwise, lists do not
		wrap = true;
		isOpen = true;
	}
	
	public int getSelected()
	{
		return cursor;
	}
	
	public void setOffsets( int[][] cellOffsets, int[] anchorPos )
	{
		offsets = cellOffsets;
		anchor = anchorPos;
	}
	
	/**
	 * Puts the cursor back on the first entry.
	 */
	public void reset()
	{
		cursor = 0;
		top = 0;
	}
	
	/**
	 * Centres the box vertically on the 320-pixel screen.
	 */
	public void centerY()
	{
		// Example: a height of 100 gives y = 110.
		y = ( 320 - height ) >> 1;
	}
	
	/**
	 * Centres the box horizontally on the 240-pixel screen.
	 */
	public void centerX()
	{
		x = ( 240 - width ) >> 1;
	}
	
	public void update()
	{
		if ( !isOpen )
		{
			return;
		}
		
		// Only one key is handled per update, with confirm taking precedence; confirm is reported
		// in a cancelOnly menu too.
		if ( GameCanvas.isConfirmHeld() )
		{
			GameMidlet.engine.handleMenuAction( this, 0, cursor );
		}
		else if ( GameCanvas.isUpHeld() )
		{
			// A step of cols moves a whole row in a grid and one entry in a list.
			move( -cols, 1 );
		}
		else if ( GameCanvas.isDownHeld() )
		{
			move( cols, 2 );
		}
		// Left and Right are left to the caller when there is a single column.
		else if ( cols > 1 && GameCanvas.isLeftHeld() )
		{
			move( -1, 3 );
		}
		else if ( cols > 1 && GameCanvas.isRightHeld() )
		{
			move( 1, 4 );
		}
	}
	
	void move( int step, int type )
	{
		int next = cursor + step;
		
		// The step left the range of entries.
		if ( next < 0 || next >= itemTotal )
		{
			// without wrap the cursor stops at either end
			if ( !wrap || itemTotal == 0 )
			{
				return;
			}
			
			// Wrapping goes to the opposite end, not to the same column: in a 3-column grid of 7,
			// Up from entry 1 gives -2 and lands on 6.
			next = next < 0 ? itemTotal - 1 : 0;
		}
		
		cursor = next;
		
		// scroll so the cursor's row stays among the visible rows
		int row = cursor / cols;
		
		// Example: with 3 visible rows, moving to row 5 sets top to 3.
		if ( row < top )
		{
			top = row;
		}
		else if ( row >= top + visibleRows )
		{
			top = row - visibleRows + 1;
		}
		
		// Reached only when the cursor changed, so a blocked end reports nothing.
		GameMidlet.engine.handleMenuAction( this, type, cursor );
	}
	
	public void draw( Graphics g )
	{
		// A full-screen clip, so a clip left by the caller does not cut the menu; it is set again
		// afterwards.
		g.setClip( 0, 0, 240, 320 );
		
		if ( labels != null )
		{
			drawLabels( g );
		}
		else
		{
			drawIcons( g );
		}
		
		g.setClip( 0, 0, 240, 320 );
	}
	
	void drawLabels( Graphics g )
	{
		if ( framed )
		{
			GameCanvas.drawPanel( g, GameCanvas.bgFrameImage, x - 4, y - 4, width + 8, height + 8, 3, false );
		}
		
		if ( content != null )
		{
			g.drawImage( content, x, y, Graphics.TOP | Graphics.LEFT );
		}
		
		g.setFont( GameCanvas.font );
		
		int rowHeight = GameCanvas.fontHeight + lineSpacing;
		
		for ( int row = 0; row < visibleRows && top + row < itemTotal; row++ )
		{
			String text = labels[ top + row ];
			
			// unused entries stay null
			if ( text == null )
			{
				continue;
			}
			
			int textX = x + 4;
			
			if ( centered )
			{
				// Centring ignores the 4-pixel inset used otherwise.
				textX = x + ( width - GameCanvas.font.stringWidth( text ) ) / 2;
			}
			
			int color = GameCanvas.colorWhite;
			
			// a message box (cancel only) or a closed menu shows no cursor
			if ( top + row == cursor && isOpen && !cancelOnly )
			{
				color = GameCanvas.colorYellow;
			}
			
			// Example: with a row height of 20, row 2 is drawn at y + 40 + 2.
			GameCanvas.drawOutlinedText( g, text, textX, y + row * rowHeight + lineSpacing / 2, GameCanvas.colorBlack, color, GameCanvas.font );
		}
	}
	
	void drawIcons( Graphics g )
	{
		if ( content == null )
		{
			return;
		}
		
		// Integer division: a 96-pixel sheet with 6 columns gives 16-pixel icons.
		int iconW = content.getWidth() / sheetCols;
		int iconH = content.getHeight() / sheetRows;
		
		// Exclusive end of the visible cells, clamped to the last entry.
		int last = ( top + visibleRows ) * cols;
		
		if ( last > itemTotal )
		{
			last = itemTotal;
		}
		
		for ( int i = top * cols; i < last; i++ )
		{
			int cellX = x + ( i % cols ) * spacingX;
			int cellY = y + ( i / cols - top ) * spacingY;
			
			if ( offsets != null )
			{
				// Offsets replace the row and column position and must hold an entry for every
				// index below itemTotal.
				cellX = anchor[0] + offsets[i][0];
				cellY = anchor[1] + offsets[i][1];
			}
			
			// empty cells are drawn by the screen behind the menu
			if ( itemIds[i] >= 0 )
			{
				// Ids are bytes, so only 0 to 127 draw; example: id 7 on a 6-column sheet is
				// column 1, row 1.
				GameCanvas.drawClippedImage( g, content, cellX, cellY, itemIds[i] % sheetCols * iconW, itemIds[i] / sheetCols * iconH, iconW, iconH );
			}
			
			if ( i == cursor && isOpen )
			{
				// The frame reaches one pixel outside the cell on every side, so the clip is
				// opened to the whole screen first.
				g.setClip( 0, 0, 240, 320 );
				g.setColor( GameCanvas.colorYellow );
				// A width of iconW + 1 covers iconW + 2 pixels, one pixel on each side of the
				// icon.
				g.drawRect( cellX - 1, cellY - 1, iconW + 1, iconH + 1 );
			}
		}
	}
}
