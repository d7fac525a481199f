// Stand-in for the JSR-120 Wireless Messaging API: only the members the game calls. No connection
// of this kind is served here (Connector has no "sms" protocol), so every send fails: unpaid.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
