package unnamed;

public class StageScreen extends LevelBase
{
	int cost;
    int[] stats = new int[9];
	static int fightSpriteCount;
	int expReward;
	int goldReward;
    int[] statBuf1 = new int[3];
    int[] statBuf2 = new int[3];
    int[] buffE = new int[3];
    int[] buffC = new int[7];
	boolean attacksInPlace;
	boolean defeated;

    boolean defending;
    int defenceBonus;
	
	static final String[][] extraImageNames = 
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
	
	static final String[] extraAnimNames = 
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
	
	static String[] animNames;
	static String[] imageLists;
	static String[] unitNames;
	
    public StageScreen(int unitId)
    {
        super(unitId);
		loadUnit();
    }
	
	void loadUnit()
	{
		// Ids below fightSpriteCount read the static text tables, which must be filled first; higher
		// ids index extraAnimNames from the id minus fightSpriteCount and must stay under its 9 entries.
		if (this.id < fightSpriteCount)
		{
			this.name = unitNames[this.id];
			if (GameCanvas.altPlayerSprite && this.id == 0) {
			} else loadAnim(StageScreen.animNames[this.id], StageScreen.imageLists[this.id]);			
			this.cost = GameCanvas.getFighterBaseStat(this.id,1);
			this.attacksInPlace = this.cost > 0;
			if (this.id > 2)
			{
				this.stats[6] = stats[0] = GameCanvas.getFighterBaseStat(this.id, 2);
				this.stats[7] = stats[1] = GameCanvas.getFighterBaseStat(this.id, 3);
				this.stats[2] = GameCanvas.getFighterBaseStat(this.id, 4);
				this.stats[3] = GameCanvas.getFighterBaseStat(this.id, 5);
				this.stats[4] = GameCanvas.getFighterBaseStat(this.id, 6);
				// With stats[6] = 200, expReward is 60 (30%) and goldReward is 10 (5%); integer
				// division rounds down.
				this.expReward = (this.stats[6] * 30) / 100;
				this.goldReward = (this.stats[6] * 5) / 100;			
			}
		} 
		else
		{
			 this.anim = GameCanvas.loadAction(extraAnimNames[this.id - fightSpriteCount], extraImageNames[this.id - fightSpriteCount]);
		}
	}
	
	void advanceAnimation()
	{
		// Uses the current action's frame count, so anim must be loaded.
		int animationLength = this.anim.shapes[this.action].frameCount;
		
		switch (this.action)
		{
			case 0:
			case 1:
				{
					// waitCount makes each frame last two calls before the frame moves.
					if (this.waitCount < 1) {
						this.waitCount++;
					} else 
					{
						this.waitCount = 0;
						byte newFrame;
						// Actions 0 and 1 wrap to frame 0 after the last frame.
						if (this.frame >= animationLength - 1) {
							newFrame = 0;
						} else {
							newFrame = (byte) (this.frame + 1);
						}
						this.frame = newFrame;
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
						 this.waitCount++;
					  } else {
						 this.waitCount = 0;
						 this.frame++;
					  }
				   } 
				   else this.actionFinished = true;
				   
				   break;
				}
			case 4: {
				   if (this.waitCount < 1) {
					  this.waitCount++;
				   } else {
					  this.waitCount = 0;
					  byte newFrame;
					  // Action 4 holds on its last frame without setting actionFinished.
					  if (this.frame >= animationLength - 1) {
						 newFrame = this.frame;
					  } else {
						 newFrame = (byte) (this.frame + 1);
					  }

					  this.frame = newFrame;
				   }
				   break;
                }
		}

	}
		
}
