/*
 * Moves and animates a map character on top of LevelBase's animation state. Its sprite data comes
 * from the static tables, indexed by id, when it is built. stepDir moves it by speed in one of
 * four directions: 0 is up, 1 down, 2 left and 3 right in screen coordinates. advanceWalkFrame
 * picks walk actions 4 to 7 and advanceFrame picks idle actions 0 to 3, and each cycles the frame.
 * setDirection also copies its value into a script variable, and the box helpers test the sight
 * and roam areas against other actors' animation boxes.
 */
package unnamed;

public class Actor extends LevelBase
{
	public int homeX,
		homeY, 
		homeRange, 
		hitW = 2,
		sightW = 80,
		sightH = 80,
		roamW = 120,
		roamH = 120;
	int moveStep,
	    idleCount,
		stepSize,
   	    speed,
     	extraE,
   	    extraF,
 	    extraG,
 	    extraH,
 	    extraI;
	long lastMoveTime, lastAttackTime;
	byte currentDir, facing;
	boolean moving, 
			turned,
			flipped,
			visible, 
			dead;
	String talkScript,
		   spriteFile;
	// NPC kind, scripted move, wander and chase state, and the party HP/MP kept across a battle
	byte type, moveType;
	int moveLength, patrolLength, patrolPos, chaseTicks, chaseMax, cooldownLeft, wanderRange, markerAction,
		savedDir, fadeTicks, index, boundX, boundY, boundWidth, boundHeight, hp, mp;
	boolean loop, countingDown, isFrozen, wanders, hasHome, triggered, showMarker, solid;

	// animation names, indexed by sprite id
	static String[] nameTable;
	
	// comma separated frame file lists, indexed by sprite id
	static String[] fileTable;

	// sprite names, indexed by sprite id
	static String[] talkScripts;

	// basic constructor 
	public Actor( int actorId ) 
	{
		super( actorId );
		// loadSprite reads the static tables, so they must be filled before any Actor is built.
		loadSprite();
	}
	
	void loadSprite()
	{
		talkScript = talkScripts[ id ];
		// Every actor starts with a step of 5 pixels.
		speed = 5;
		loadFiles();
	}
	
	void loadFiles() 
	{
			loadAnim( nameTable[id], fileTable[id] );
	}
	
	boolean overlaps( int left, int top, int width, int height )
	{
	   // Edges that touch still count as overlapping, because only strict < and > reject: at x=10
	   // with boxWidth 20 against left=30, the test 30 < 30 is false.
	   if ( x+anim.boxWidth < left || x > left + width )
	   {
	      return false;
	   }
	   
	   if ( y+anim.boxHeight < top || y > top + height )
	   {
	      return false;
	   }
	   
	   return true;
	}

	void stepDir( int dir )
	{
		// turned is set even for a direction outside 0 to 3, which moves nothing.
		turned = true;
		switch ( dir )
		{
			case 0:
				y -= speed;
				break;
			case 1:
				y += speed;
				break;
			case 2:
				x -= speed;
				break;
			case 3:
				x += speed;
				break;
			default:
				break;
		}
	}

	void advanceWalkFrame( int dir )
	{
		switch ( dir )
		{
			case 0:
				// When flipped, the up/down pair (4 and 5) and the left/right pair (6 and 7) are
				// swapped.
				if ( flipped )
				{
					action = 5;
					break;
				}
				
				action = 4;
				break;
			case 1:
				if ( flipped )
				{
					action = 4;
					break;
				}
				
				action = 5;
				break;
			case 2:
				if ( flipped )
				{
					action = 7;
					break;
				}
				
				action = 6;
				break;
			case 3:
				if ( flipped )
				{
					action = 6;
					break;
				}
				
				action = 7;
				break;
		}

		// If the lookup throws, the count stays 0 and the frame falls back to 0 below.
		int shapeFrameCount = 0;
		
		try
		{
			shapeFrameCount = anim.shapes[ action ].frameCount;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			
			System.out.println( "sprID=" + id );
			System.out.println( "currentAction=" + action );
			System.out.println( "currentFrame=" + frame );
			System.out.println( "currentDir=" + currentDir );
		}

		if ( shapeFrameCount > 1 )
		{
			// Walk frames advance on every call and wrap: with 3 frames the sequence is 0, 1, 2,
			// 0.
			if ( frame >= shapeFrameCount - 1 )
			{
				frame = 0;
			} else {
				frame = (byte) ( frame + 1 );
			}
		} else {
			frame = 0;
		}
	}

	void advanceFrame( int dir )
	{
		// idle actions
		switch ( dir )
		{
			case 0:
				if ( flipped )
				{
					action = 1;
					break;
				}
				
				action = 0;
				break;
			case 1:
				if ( flipped )
				{
					action = 0;
					break;
				}
				
				action = 1;
				break;
			case 2:
				if ( flipped )
				{
					action = 3;
					break;
				}
				
				action = 2;
				break;
			case 3:
				if ( flipped )
				{
					action = 2;
					break;
				}
				
				action = 3;
				break;
		}

		int shapeFrameCount = 0;
		
		try
		{
			shapeFrameCount = anim.shapes[ action ].frameCount;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			
			System.out.println( "sprID=" + id );
			System.out.println( "currentAction=" + action );
			System.out.println( "currentFrame=" + frame );
			System.out.println( "currentDir=" + currentDir );
		}

		// idle frames advance every second call
		if ( shapeFrameCount > 1 )
		{
			// Starting from waitCount 0 with 3 frames, six calls give frames 0, 1, 1, 2, 2, 0.
			if ( waitCount < 1 )
			{
				waitCount++;
			} else {
				waitCount = 0;
				if ( frame < shapeFrameCount - 1 )
				{
					frame = (byte) ( frame + 1 );
				} else {
					frame = 0;
				}
			}
		} else {
			frame = 0;
		}
	}

	void faceOpposite( int direction )
	{
		// An unknown direction falls back to 0, facing up.
		int dir = 0;
		switch ( direction )
		{
			case 0:
				dir = 1;
				break;
			case 1:
				dir = 0;
				break;
			case 2:
				dir = 3;
				break;
			case 3:
				dir = 2;
				break;
			default:
				break;
		}
		
		setDirection( dir );
		advanceFrame( dir );
	}
	
	void setDirection( int dirOrAction )
	{
		// The script variable gets the raw value before it is split, so scripts see either a
		// direction or an action number.
		ScriptInterpreter.setVar( ScriptInterpreter.varNames[9], dirOrAction );
		
		// Values 0 to 3 are directions. Anything from 4 up is taken as an action and restarts its
		// frame.
		if ( dirOrAction < 4 ) 
		{
			currentDir = (byte)dirOrAction;
		} else {
			action = (byte) dirOrAction;
			frame = 0;
		}
	}
	
	public boolean collidesWith( Actor other )
	{
		// The box is sightW wide and sightH high, centred in the sprite, so a 100-wide sprite at x
		// gives a box starting at x+10.
		return DrawUtil.rectsOverlap(
				x + ( ( anim.boxWidth - sightW ) >> 1 ),
				y + ( ( anim.boxHeight - sightH ) >> 1 ),
				sightW, sightH, other.x, other.y, other.anim.boxWidth, other.anim.boxHeight 
			);
	}

	public boolean collidesWithRoam( Actor other )
	{
		// Uses the same centring as collidesWith, but around homeX/homeY with the roamW by roamH
		// box, so it tests the home area instead of the current position.
		return DrawUtil.rectsOverlap(
				homeX + ( ( anim.boxWidth - roamW ) >> 1 ),
				homeY + ( ( anim.boxHeight - roamH ) >> 1 ),
				roamW, roamH, other.x, other.y, other.anim.boxWidth, other.anim.boxHeight 
			);
	}
	
	public boolean isOutOfRoam()
	{
		// Compares with half the roam size: with roamW 120, being more than 60 pixels from homeX
		// counts as out.
		return (
				Math.abs( x - homeX ) > roamW >> 1 ||
				Math.abs( y - homeY ) > roamH >> 1
			);
	}

	public void faceTarget( int targetX, int targetY ) 
	{
		int middleOfSelfX = x + ( anim.boxWidth >> 1 );
		int middleOfSelfY = y + ( anim.boxHeight >> 1 );
		
		// The larger gap wins and a tie faces vertically: with its centre at (50,50) and a target
		// at (80,60), dx 30 beats dy 10, so it faces 3.
		if ( Math.abs( targetX - middleOfSelfX ) > Math.abs( targetY - middleOfSelfY ) )
		{
			if ( middleOfSelfX > targetX )
			{
				setDirection( 2 );
			} else {
				setDirection( 3 );
			}
		} else {
			if ( targetY > middleOfSelfY )
			{
				setDirection( 1 );
			} else {
				setDirection( 0 );
			}
		}
	}

}
