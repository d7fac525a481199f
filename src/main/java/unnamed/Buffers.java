/*
 * Allocates five int arrays, each the constructor's count long, and two Frame objects. ready
 * starts false.
 */
package unnamed;

public class Buffers
{
	public int size;
	public int[] values, keys, starts, lengths, flags;
	public Frame listA, listB;
	boolean ready;

	public Buffers( int count )
	{
		size = count;
		values = new int[ size ];
		keys = new int[ size ];
		starts = new int[ size ];
		lengths = new int[ size ];
		flags = new int[ size ];
		
		listA = new Frame();
		listB = new Frame();
		
		ready = false;
	}
}
