/*
 * Checks paying for the newsletter offer by SMS. Each test walks the menus from the map to the
 * offer's text and confirms with LSK. Whether the send succeeds rests on
 * org.microemu.cldc.sms.Connection.next: when it is null no service answers, the offer stays
 * unpaid and the failure message is shown. When it holds a Centre, the sent payload is recorded
 * and three newsletters are added.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

@RunWith(EmulatorRunner.class)
public class SmsTest {

	static final int OFFER_NEWSLETTER = 4, NEWSLETTER = 62;

	GameCanvas game;
	QuietDialog dialog;

	/** A message centre that accepts one text and remembers it. */
	static class Centre implements MessageConnection, TextMessage {
		String text;

		public Message newMessage(String type) {
			return this;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public void send(Message message) {
		}

		public void close() {
		}
	}

	@Before
	public void newGame() throws Exception {
		dialog = (QuietDialog) Game.newGame().interpreter;
		game = GameMidlet.engine;
	}

	@After
	public void noService() {
		// Cleared after each test, so a later send finds no service unless a test sets one.
		org.microemu.cldc.sms.Connection.next = null;
	}

	/**
	 * Opens the newsletter offer as a player does: the map's right soft key opens the boost menu,
	 * its last entry the 购买/说明/返回 menu with the price, and 购买 the offer's text.
	 */
	void openTheNewsletterOffer() throws Exception {
		Game.press(Game.RSK);
		Game.waitState(114);
		assertEquals(4, game.choiceMenu.labels.length);
		assertEquals("购买《江湖月报》", game.choiceMenu.labels[3]);
		// Three steps from the first entry reach index 3, the newsletter entry.
		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.waitState(115);
		assertArrayEquals(new String[] { "购买", "说明", "返回" }, game.smsMenu.labels);
		assertEquals("每条短信资费2元", game.priceText);
		Game.press(Game.FIRE);
		Game.waitState(113);
		assertEquals(OFFER_NEWSLETTER, game.payOption);
		assertEquals(game.smsItemNames[OFFER_NEWSLETTER], game.lines[0]);
	}

	@Test
	public void withoutAnSmsServiceTheOfferStaysUnpaid() throws Exception {
		openTheNewsletterOffer();
		// With no connection set, the send fails: no newsletters are added and the game returns to
		// the map (state 18).
		Game.press(Game.LSK);
		assertEquals(0, GameCanvas.itemCounts[NEWSLETTER]);
		assertEquals(18, GameCanvas.state);
		assertEquals("\u53d1\u9001\u5931\u8d25,\u8bf7\u91cd\u8bd5\uff01", dialog.shown);
	}

	@Test
	public void aSentMessagePaysForTheOffer() throws Exception {
		openTheNewsletterOffer();
		Centre centre = new Centre();
		// Set only after the offer is open, just before LSK sends.
		org.microemu.cldc.sms.Connection.next = centre;
		Game.press(Game.LSK);
		assertEquals(game.payload, centre.text);
		// One paid offer adds 3 of item 62.
		assertEquals(3, GameCanvas.itemCounts[NEWSLETTER]);
		assertEquals(18, GameCanvas.state);
	}
}
