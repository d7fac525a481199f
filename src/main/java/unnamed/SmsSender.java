package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the premium text message that pays for a boost. True only when the message went out;
 * any failure (no messaging service, no network) answers unpaid.
 */
public class SmsSender
{
	static boolean send( String number, String port, String text )
	{
		MessageConnection connection = null;
		try
		{
			String address = "sms://" + number;
			if ( port != null && port.length() > 0 )
			{
				address += ":" + port;
			}
			connection = (MessageConnection) Connector.open( address );
			TextMessage message = (TextMessage) connection.newMessage( MessageConnection.TEXT_MESSAGE );
			message.setPayloadText( text );
			connection.send( message );
			// True means only that send returned without throwing.
			return true;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if ( connection != null )
				{
					// A failure to close is ignored, because the result is already decided.
					connection.close();
				}
			}
			catch ( Exception e )
			{
			}
		}
	}
}
