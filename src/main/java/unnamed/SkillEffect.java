package unnamed;

public class SkillEffect extends LevelBase
{
	static String[] nameTable;

	static String[] fileTable;
	
	static String[] defaultTable;
	static String[] extraTable;
	
	 /**
	  * All three tables must hold an entry at effectId before construction.
	  */
	 public SkillEffect( int effectId, int startAction )
	 {
		 super( effectId );
		 name = defaultTable[ effectId ];
		 loadAnim( nameTable[ effectId ], fileTable[ effectId ] );
		 this.reset( startAction );
	 }
}
