/*
 * Plays a skill's animation. The constructor looks up the name, animation and image list in the
 * static tables by effect id, then starts at startAction.
 */
package unnamed;

public class SkillEffect extends LevelBase
{
	static String[] skillAnimNames;

	static String[] skillImageLists;
	
	static String[] skillNames;
	static String[] skillHelp;
	int frameOffset;
	
	 public SkillEffect( int effectId, int startAction )
	 {
		 super( effectId );
		 name = skillNames[ effectId ];
		 loadAnim( skillAnimNames[ effectId ], skillImageLists[ effectId ] );
		 this.reset( startAction );
	 }
}
