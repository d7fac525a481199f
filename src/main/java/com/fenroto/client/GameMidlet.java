/*
 * Starts the game from the MIDlet lifecycle. The first startApp builds a GameCanvas with this
 * MIDlet and starts its thread, and every later call only shows the screen. init stores the static
 * instance and engine, which showScreen and exitApp use, so prepareGame must run before either.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMidlet extends MIDlet
{
	public static GameMidlet instance;
	
	public static GameCanvas engine;
	
	public static int startCount = 0;
	
	boolean screenShown;
	
	public void startApp()
	{
		if ( startCount == 0 )
		{
			new GameCanvas( this ).startThread();
			startCount++;
		} else {
			showScreen();
		}
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp( boolean unconditional )
	{
	}
	
	public static void exitApp()
	{
		if ( GameCanvas.audio != null )	
		{
			GameCanvas.audio.release();
			GameCanvas.audio = null;
		}
		
		instance.destroyApp( true );
		instance.notifyDestroyed();
		instance = null;
	}
	
	public void init()
	{
		instance = this;
		engine = new GameCanvas( );
	}
	
	public void showScreen()
	{
		// screenShown makes the display switch happen at most once.
		if ( !screenShown )
		{
			screenShown = true;
			Display.getDisplay( this ).setCurrent( engine );
		}
	}
	
	public void prepareGame()
	{
		init();
	}
	
	public void startGame()
	{
		showScreen();
	}
	
}
