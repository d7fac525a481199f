/*
 * Wraps a fixed-size int array with its capacity, a zero position and a false dirty flag.
 */
package unnamed;

public class IntBuffer
{
	public int capacity;
	public int[] data;
	public int position;
	public boolean dirty;
	
	public IntBuffer(int bufferSize)
	{
		this.capacity = bufferSize;
		data = new int[bufferSize];
		position = 0;
		dirty = false;
	}
}
