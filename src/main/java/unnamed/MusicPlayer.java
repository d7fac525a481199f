package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer
{
	public Player player;
	
	public MusicPlayer( String track, int loopCount )
	{
		// A failure while loading is printed and leaves player null; the other methods catch what
		// that null then throws.
		try
		{
			// class used to look up the resource stream
			Class resourceClass = "0".getClass();

			player = Manager.createPlayer( GameCanvas.loadResource( resourceClass, track ), "audio/midi" );

			player.realize();
			// The loop count is set while the player is still stopped, since MMAPI rejects it on a
			// started player.
			player.setLoopCount( loopCount );
			player.prefetch();
			
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public void start()
	{
		try
		{
			player.start();
		}
		catch ( Exception e )
		{
		}
	}
	
	public void rewind()
	{
		try
		{
			// A started player is stopped first, so rewinding also halts playback.
			if ( player.getState() == Player.STARTED )
			{
				player.stop();
			}
			
			player.setMediaTime( 0 );
		}
		catch ( Exception e )
		{
		}
	}
	
	public void setVolume(int level)
	{
		try
		{
			VolumeControl vc = (VolumeControl)player.getControl( "VolumeControl" );
			
			vc.setLevel( level );
		}
		catch ( Exception e )
		{
		}
	}
	
	public void release()
	{
		try
		{
			if ( player.getState() == Player.STARTED )
			{
				player.stop();
			}
			player.deallocate();
			player.close();
			player = null;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
