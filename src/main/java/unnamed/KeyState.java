/*
 * Maps raw key codes to small codes and keeps them in two static slots, one for the last press and
 * one for the last release. Codes 1 to 5 become slots 0 to 4. Other codes go through toGameCode,
 * and an unmapped code leaves -1, which hasKey treats as no key. Callers test the pressed code
 * with hasKey or consumeKey and reset either slot with its clear method.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class KeyState 
{
	public static int pendingKey = -1;
	public static int releasedKey = -1;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static Hashtable cache = new Hashtable();
	
	public static int toSlot(int keyCode)
	{
	    switch (keyCode)
	    {
		   case 1:
			  return 0;
		   case 2:
			  return 1;
		   case 3:
			  return 2;
		   case 4:
			  return 3;
		   case 5:
			  return 4;
		   default:
			  return -1;
	    }
	}
	
	public static int toGameCode(int keyCode) 
	{
	    switch (keyCode) 
		{
		   case Canvas.KEY_STAR:
			  return 22;
		   case Canvas.KEY_POUND:
			  return 21;
		   case Canvas.KEY_NUM0:
		   case Canvas.KEY_NUM1:
		   case Canvas.KEY_NUM2:
		   case Canvas.KEY_NUM3:
		   case Canvas.KEY_NUM4:
		   case Canvas.KEY_NUM5:
		   case Canvas.KEY_NUM6:
		   case Canvas.KEY_NUM7:
		   case Canvas.KEY_NUM8:
		   case Canvas.KEY_NUM9:
			  // The MIDP digit codes are consecutive, so pressing 7 gives 11 + 7 = 18.
			  return 11 + (keyCode - Canvas.KEY_NUM0);
		   case 6:
			  return 9;
		   case 7:
			  return 10;
		   default:
			  return -1;
		}
	}

    public static void setKey(int keyCode)
    {
	    // The sign is dropped first, so -3 maps like 3, to slot 2.
	    int absCode = Math.abs(keyCode);
		
	    pendingKey = toSlot(absCode);
		
	    if (pendingKey < 0) 
        {
		   pendingKey = toGameCode(absCode);
	    }
    }

	public static void setReleasedKey(int keyCode)
	{
	    int absCode = Math.abs(keyCode);
		
	    releasedKey = toSlot(absCode);
		
	    if (releasedKey < 0)
		{
		   releasedKey = toGameCode(absCode);
	    }
    }

	public static final boolean hasKey() 
	{
        return pendingKey >= 0;
    }

    /**
     * Clears pendingKey only when clear is true and the key matches, so a mismatch leaves the key
     * for a later check.
     */
    public static final boolean consumeKey(int key, boolean clear) 
	{
		boolean matches = pendingKey == key;
        if (clear && matches) pendingKey = -1;
        return matches;
    }

    public static void clearKey()
	{
       pendingKey = -1;
    }

    public static void clearReleasedKey()
	{
    	releasedKey = -1;
    }

}
