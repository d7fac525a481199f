/*
 * Checks the consumables shop's buy and sell rules on a new game, calling handleMenuAction
 * directly instead of pressing keys. Each test opens the shop, picks an entry by index, and then
 * reads itemCounts, gold and the message that QuietDialog recorded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.fenroto.client.GameMidlet;

@RunWith(EmulatorRunner.class)
public class ShopTest {

	/**
	 * Entry 0 of the buy list is item SALVE at SALVE_PRICE, as the buying test's counts and gold
	 * show.
	 */
	static final int SALVE = 43, SALVE_PRICE = 30, ELIXIR_ENTRY = 9; // item 52, 1000 文

	GameCanvas game;
	QuietDialog dialog;

	@Before
	public void newGame() throws Exception {
		dialog = (QuietDialog) Game.newGame().interpreter;
		game = GameMidlet.engine;
	}

	/** Opens the consumables shop as the script opcode does and picks buy (0) or sell (1). */
	void openShop(int sellFlag) {
		game.endingScene.mode = 1;
		game.endingScene.openShopMenu();
		// The last argument is the picked index, so 0 or 1 picks buy or sell, and state 112 is the
		// shop's item list.
		game.handleMenuAction(game.endingScene.menu, 0, sellFlag);
		assertEquals(112, GameCanvas.state);
	}

	void choose(int entry) {
		// The cursor is set to the same index passed below, so both agree on the entry.
		game.endingScene.shopMenu.cursor = entry;
		game.handleMenuAction(game.endingScene.shopMenu, 0, entry);
	}

	@Test
	public void buyingAddsTheItemAndTakesThePrice() throws Exception {
		openShop(0);
		int gold = game.gold;
		choose(0);
		assertEquals(1, GameCanvas.itemCounts[SALVE]);
		assertEquals(gold - SALVE_PRICE, game.gold);
		assertEquals("\u8D2D\u4E70\u6210\u529F\uFF01", dialog.shown);
	}

	@Test
	public void tooLittleGoldOrAFullStackIsRefused() throws Exception {
		openShop(0);
		int gold = game.gold;
		choose(ELIXIR_ENTRY);
		assertEquals(0, GameCanvas.itemCounts[52]);
		assertEquals(gold, game.gold);
		assertEquals("\u771f\u9057\u61be\uFF0C\u94B1\u4E0D\u591F\uFF01", dialog.shown);
		// A count of 99 makes the next purchase refused, with gold unchanged.
		GameCanvas.itemCounts[SALVE] = 99;
		choose(0);
		assertEquals(99, GameCanvas.itemCounts[SALVE]);
		assertEquals(gold, game.gold);
		assertEquals("\u6570\u91cF\u5DF2\u6EE1\uFF01", dialog.shown);
	}

	@Test
	public void sellingPaysHalfAndLowersTheCount() throws Exception {
		GameCanvas.itemCounts[SALVE] = 3;
		openShop(1);
		int gold = game.gold;
		choose(0);
		assertEquals(2, GameCanvas.itemCounts[SALVE]);
		// Selling one pays half the price, rounded down: 30 / 2 gives 15.
		assertEquals(gold + SALVE_PRICE / 2, game.gold);
	}
}
