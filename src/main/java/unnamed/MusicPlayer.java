package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer
{
	public Player player;
	
	public MusicPlayer( String track, int loopCount )
	{
		// Any failure while loading is swallowed, which leaves player null.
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
		catch ( Exception miex )
		{
		}
	}
	
	public void start()
	{
		try
		{
			player.start();
		}
		catch ( Exception miex )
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
		catch ( MediaException miex )
		{
		}
	}
	
	public void setVolume(int level)
	{
		VolumeControl vc = (VolumeControl)player.getControl( "VolumeControl" );
		
		vc.setLevel( level );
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
		catch ( Exception miex )
		{
			miex.printStackTrace();
		}
	}
}
