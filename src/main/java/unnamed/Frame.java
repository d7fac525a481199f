package unnamed;

// only allocated by Buffers
public class Frame
{
}
