package unnamed;

public class ErrorLog
{
	static void logError( Exception e )
	{
		// Only prints; the caller carries on.
		e.printStackTrace();
	}

	// script opcode '0'; what the two values mean is unknown, so they are only printed
	static void record( int a, int b )
	{
		System.out.println( "record " + a + " " + b );
	}
}
