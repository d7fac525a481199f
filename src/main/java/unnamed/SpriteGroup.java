/*
 * Moves and draws a group of particles that share one set of frames. update adds each live
 * particle's velocity to its position, adds the wind to its velocity and ages it until the age
 * passes its lifespan. draw paints the live particles offset by the GameCanvas camera. The
 * constructor leaves every particle slot null, so each one must be filled before update or draw
 * runs. Once a pass finds every particle dead, finished stops both methods.
 */
package unnamed;

import com.fenroto.client.GameMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteGroup 
{
    public Image[] frames;
    public int delay;
    public int finishedCount;
    public byte drawMode = 0;
    public boolean finished;
	public int windX, windY;
    Particle[] particles;
	
    public SpriteGroup(Image[] animationFrames , int particleCount, int animationDelay)
    {
		// Null entries in the given array stay null in the copy and are skipped when drawing.
		this.frames = new Image[animationFrames.length];
        if (frames != null)
	    {
		   for (int index = 0; index < frames.length; index++) 
		   {
				if (animationFrames[index] != null) 
				{
					 this.frames[index] = animationFrames[index];
				}
		   }
	    }
		
		// Mode 1 overrides the field default of 0, so each particle draws its own frame.
		this.drawMode = 1;
        this.particles = new Particle[particleCount];
		this.delay = animationDelay;

    }

    public void update()
    {
        if (finished) return;

        finishedCount = 0;
        for (int index = 0; index < particles.length; index++)
        {
            if (!particles[index].dead)
            {
                particles[index].x += particles[index].velX;
                particles[index].y += particles[index].velY;
				// Wind changes velocity after the move, so with velX 2 and windX 1, x gains 2 and
				// then 3 on the next update.
				particles[index].velX += this.windX;
				particles[index].velY += this.windY;
				
                particles[index].age++;

                if (particles[index].age > particles[index].lifespan)
                {
					particles[index].dead = true;
                }
            }
            else
            {
				// Counts this update's dead particles; finished trips once every particle is dead.
				finishedCount++;
                if (finishedCount >= particles.length)
                {
                  finished = true;

                  // finishedCount can only reach the total at the last index, so only the last
                  // particle's bounces are checked.
                  if (particles[index].bounces > 0)
                  {
                    particles[index].bounces--;
                    GameMidlet.engine.battleScreen.onReset();
                  }
                }
            }
        }
    }

    public void draw(Graphics graphics)
    {
	    // The clip is set before the finished check, so it applies even when nothing is drawn.
	    if (GameCanvas.state == 15)
			graphics.setClip(0,0,240,288);
		else graphics.setClip(0,0,240,320);
        if (finished) return;

        for (int index = 0; index < particles.length; index++)
        {
            if (particles[index].dead) continue;
			if (frames == null) continue;
			
            switch (drawMode)
            {
				case 0:
					if (frames[0] != null) graphics.drawImage(frames[0], particles[index].x + GameCanvas.cameraX, particles[index].y + GameCanvas.cameraY, Graphics.TOP | Graphics.LEFT);
				   break;
				case 1:
				default:
				   if (frames[particles[index].frame] != null) graphics.drawImage(frames[particles[index].frame], particles[index].x + GameCanvas.cameraX, particles[index].y + GameCanvas.cameraY, Graphics.TOP | Graphics.LEFT);
				   break;
				case 2:
					// Mode 2 steps the frame on each draw and wraps it: with 4 frames, frame 3
					// becomes 0.
					particles[index].frame = (particles[index].frame + 1) % this.frames.length;
					if (frames[particles[index].frame] != null) graphics.drawImage(frames[particles[index].frame], particles[index].x + GameCanvas.cameraX, particles[index].y + GameCanvas.cameraY, Graphics.TOP | Graphics.LEFT);
			}
        }
    }
}
