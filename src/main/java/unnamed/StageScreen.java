package unnamed;

public class StageScreen extends LevelBase
{
	int cost;
    int[] stats = new int[9];
	static int levelCount;
	int warnLevel;
	int dangerLevel;
    int[] counts = new int[3];
    int[] rates = new int[3];
    int[] limits = new int[3];
    int[] slots = new int[7];
	boolean hasBonus;
	boolean hasSkill;

    boolean locked;
    int selected;
	
	static final String[][] itemIds = 
	{
		   {"bomb"},
		   {"dart"},
		   {"skill1"},
		   {"ice_skill"},
		   {"m_7"},
		   {"m_9"},
		   {"m_10"},
		   {"m_11"},
		   {"m_13"}
	};
	
	static final String[] itemNames = 
	{
		   "bomb",
		   "dart",
		   "skill1",
		   "ice_skill",
		   "m_7",
		   "m_9",
		   "m_10",
		   "m_11",
		   "m_13"
	};
	
	static String[] titles;
	static String[] subtitles;
	static String[] descriptions;
	
    public StageScreen(int level)
    {
        super(level);
		loadLevel();
    }
	
	void loadLevel()
	{
		// Levels below levelCount read the static text tables, which must be filled first; higher
		// levels index itemNames from level minus levelCount and must stay under its 9 entries.
		if (this.level < levelCount)
		{
			this.description = descriptions[this.level];
			if (GameCanvas.continueAvailable && this.level == 0) {
			} else setText(StageScreen.titles[this.level], StageScreen.subtitles[this.level]);			
			this.cost = GameCanvas.getItemBaseStat(this.level,1);
			this.hasBonus = this.cost > 0;
			if (this.level > 2)
			{
				this.stats[6] = stats[0] = GameCanvas.getItemBaseStat(this.level, 2);
				this.stats[7] = stats[1] = GameCanvas.getItemBaseStat(this.level, 3);
				this.stats[2] = GameCanvas.getItemBaseStat(this.level, 4);
				this.stats[3] = GameCanvas.getItemBaseStat(this.level, 5);
				this.stats[4] = GameCanvas.getItemBaseStat(this.level, 6);
				// With stats[6] = 200, warnLevel is 60 (30%) and dangerLevel is 10 (5%); integer
				// division rounds down.
				this.warnLevel = (this.stats[6] * 30) / 100;
				this.dangerLevel = (this.stats[6] * 5) / 100;			
			}
		} 
		else
		{
			 this.action = GameCanvas.loadAction(itemNames[this.level - levelCount], itemIds[this.level - levelCount]);
		}
	}
	
	void advanceAnimation()
	{
		// Uses the width of the cell for the current direction as the frame count, so action must
		// be loaded.
		int animationLength = this.action.cells[this.direction].width;
		
		switch (this.direction)
		{
			case 0:
			case 1:
				{
					// bobTimer makes each frame last two calls before the cursor moves.
					if (this.bobTimer < 1) {
						{
							this.bobTimer++;
						}
					} else 
					{
						this.bobTimer = 0;
						byte newCursor;
						// Directions 0 and 1 wrap to frame 0 after the last frame.
						if (this.cursor >= animationLength - 1) {
							newCursor = 0;
						} else {
							newCursor = (byte) (this.cursor + 1);
							this.cursor = newCursor;
						}
						this.cursor = newCursor;
					}
				}
				break;
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
		{
				   if (this.cursor < animationLength - 1) {
					  if (this.bobTimer < 1) {
						 {
							this.bobTimer++;
						 }
					  } else {
						 this.bobTimer = 0;
						 this.cursor++;
					  }
				   } 
				   else this.done = true;
				   
				   break;
				}
			case 4: {
				   if (this.bobTimer < 1) {
					  {
						 this.bobTimer++;
					  }
				   } else {
					  this.bobTimer = 0;
					  byte newFrame;
					  // Direction 4 holds on its last frame without setting done.
					  if (this.cursor >= animationLength - 1) {
						 newFrame = this.cursor;
					  } else {
						 newFrame = (byte) (this.cursor + 1);
                          this.cursor = newFrame;
					  }

					  this.cursor = newFrame;
				   }
				   break;
                }
		}

	}
	
	void reset() 
	{
	   if (this.action != null) {
		  // Releases the loaded action before dropping it, then rewinds direction, cursor and
		  // timer.
		  this.action.release();
		  this.action = null;
	   }
	
	   this.direction = 0;
	   this.cursor = 0;
	   this.bobTimer = 0;
    }
		
}
