package unnamed;

public class StageScreen extends LevelBase
{
	int cost;
    int[] stats = new int[9];
	static int levelCount;
	int warnLevel;
	int dangerLevel;
    int[] statBuf1 = new int[3];
    int[] statBuf2 = new int[3];
    int[] buffE = new int[3];
    int[] buffC = new int[7];
	boolean hasBonus;
	boolean hasSkill;

    boolean hasBonusFlag;
    int bonusValue;
	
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
		if (this.id < levelCount)
		{
			this.name = descriptions[this.id];
			if (GameCanvas.continueAvailable && this.id == 0) {
			} else loadAnim(StageScreen.titles[this.id], StageScreen.subtitles[this.id]);			
			this.cost = GameCanvas.getItemBaseStat(this.id,1);
			this.hasBonus = this.cost > 0;
			if (this.id > 2)
			{
				this.stats[6] = stats[0] = GameCanvas.getItemBaseStat(this.id, 2);
				this.stats[7] = stats[1] = GameCanvas.getItemBaseStat(this.id, 3);
				this.stats[2] = GameCanvas.getItemBaseStat(this.id, 4);
				this.stats[3] = GameCanvas.getItemBaseStat(this.id, 5);
				this.stats[4] = GameCanvas.getItemBaseStat(this.id, 6);
				// With stats[6] = 200, warnLevel is 60 (30%) and dangerLevel is 10 (5%); integer
				// division rounds down.
				this.warnLevel = (this.stats[6] * 30) / 100;
				this.dangerLevel = (this.stats[6] * 5) / 100;			
			}
		} 
		else
		{
			 this.anim = GameCanvas.loadAction(itemNames[this.id - levelCount], itemIds[this.id - levelCount]);
		}
	}
	
	void advanceAnimation()
	{
		// Uses the width of the cell for the current action as the frame count, so anim must
		// be loaded.
		int animationLength = this.anim.shapes[this.action].frameCount;
		
		switch (this.action)
		{
			case 0:
			case 1:
				{
					// waitCount makes each frame last two calls before the frame moves.
					if (this.waitCount < 1) {
						{
							this.waitCount++;
						}
					} else 
					{
						this.waitCount = 0;
						byte newCursor;
						// Actions 0 and 1 wrap to frame 0 after the last frame.
						if (this.frame >= animationLength - 1) {
							newCursor = 0;
						} else {
							newCursor = (byte) (this.frame + 1);
							this.frame = newCursor;
						}
						this.frame = newCursor;
					}
				}
				break;
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
		{
				   if (this.frame < animationLength - 1) {
					  if (this.waitCount < 1) {
						 {
							this.waitCount++;
						 }
					  } else {
						 this.waitCount = 0;
						 this.frame++;
					  }
				   } 
				   else this.paused = true;
				   
				   break;
				}
			case 4: {
				   if (this.waitCount < 1) {
					  {
						 this.waitCount++;
					  }
				   } else {
					  this.waitCount = 0;
					  byte newFrame;
					  // Action 4 holds on its last frame without setting paused.
					  if (this.frame >= animationLength - 1) {
						 newFrame = this.frame;
					  } else {
						 newFrame = (byte) (this.frame + 1);
                          this.frame = newFrame;
					  }

					  this.frame = newFrame;
				   }
				   break;
                }
		}

	}
		
}
