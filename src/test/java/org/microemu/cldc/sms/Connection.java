package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.ClosedConnection;

/**
 * The emulator's "sms" protocol for tests: MicroEmulator's Connector looks a protocol up as
 * org.microemu.cldc.&lt;protocol&gt;.Connection. It serves a connection only when a test has
 * handed one over through {@link #next}, once; otherwise there is no SMS service, as in the
 * plain emulator.
 */
public class Connection implements ClosedConnection {

	/** Set by a test's own call; taken by the next open. */
	public static javax.microedition.io.Connection next;

	public javax.microedition.io.Connection open(String name) throws IOException {
		// Taken and cleared, so a handed connection serves exactly one open and the next open
		// fails again.
		javax.microedition.io.Connection connection = next;
		next = null;
		if (connection == null) {
			// SmsSender.send catches this and answers false, as it does without an SMS service.
			throw new ConnectionNotFoundException("no SMS service");
		}
		return connection;
	}
}
