/*
 * Builds shop menus for GameCanvas. openShopMenu shows the equip or item category list, chosen by
 * mode, and sets state 109. onItemChosen fills a priced list through buildItemList. It then shows
 * a framed menu in state 112, or a dialog with state 18 when nothing qualifies. mode picks the id
 * range, and sellFlag 1 switches to selling, which halves prices and keeps only items in stock.
 * Results go into GameCanvas's shared shopItemIds and itemPrices, so menu entry n lines up with
 * them.
 */
package unnamed;

public class EndingScene
{
	Menu menu, shopMenu, sellMenu;
	
	int mode, selectedEntry, sellFlag, unused;
	GameCanvas owner;

	public EndingScene( GameCanvas owner )
	{
		this.owner = owner;
	}
	
	/**
	 * Fills shopItemIds and itemPrices with the items offered: ids 1 to 42 in mode 0, and 43 to 58
	 * in mode 1. Entry n of the returned labels matches shopItemIds[n] and itemPrices[n].
	 */
	public String[] buildItemList()
	{
		int idx = 0;
		
		int startIndex = 1;
		int stopIndex = 42;
		
		String[] items = null;
		
		if ( mode == 1 )
		{
			startIndex = 43;
			stopIndex = 58;
		}
		
		int price = 0;
		
		for ( int itemId = startIndex; itemId <= stopIndex; itemId++ )
		{
			// Stat 5 is used as the price. When selling, integer halving rounds down, so 15 sells
			// for 7.
			price = GameCanvas.getItemStat( itemId, 5 );
			
			if ( sellFlag == 1 )
			{
				price /= 2;
			}

			// recountStock runs once per item, so itemStock is refreshed before the stock test.
			owner.recountStock();

			// Both mode branches apply the same test: buying lists every id in range, and selling
			// lists only ids with stock above zero.
			if ( 
				(
					mode == 0
					&&
					(
						// Buying
						sellFlag == 0 
						// Selling
						|| (
							sellFlag == 1 
							&& GameCanvas.itemStock[itemId] > 0
							)
						)
				)
				|| 
				(
					mode == 1
					&&
					(
						// Buying
						sellFlag == 0 
						// Selling
						|| (
							sellFlag == 1 
							&& GameCanvas.itemStock[itemId] > 0
							)
						)
				)
			)
			{
				GameCanvas.shopItemIds[ idx ] = (byte)itemId;
				GameCanvas.itemPrices[ idx ] = price;
				
				idx++;
			}
		}
		
		// With no qualifying item, items stays null, and onItemChosen checks for that.
		if ( idx > 0 )
		{
			items = new String[ idx ];
			
			for ( int entry = 0; entry < idx; entry++ )
			{
				if ( sellFlag == 1 )
				{
					items[ entry ] = GameCanvas.itemTypeNames[ GameCanvas.shopItemIds[ entry ] ]
						+ "\u00D7" 
						+ GameCanvas.itemStock[ GameCanvas.shopItemIds[ entry ] ]
						+" / "
						+ GameCanvas.itemPrices[ entry ]
						+ "\u6587";
				} else {
					items[ entry ] = GameCanvas.itemTypeNames[ GameCanvas.shopItemIds[ entry ] ]
						+" / "
						+ GameCanvas.itemPrices[ entry ]
						+"\u6587";
				}
			}
		}
		
		return items;
	}
	
	public void onItemChosen()
	{
		String[] items = buildItemList();
		
		if ( items == null )
		{
			menu = null;
			GameCanvas.state = 18;
			owner.interpreter.showDialog( "\u6CA1\u6709\u4EFB\u4F55\u7269\u54C1", 2000, true, false );
			
		} else {
			shopMenu = new Menu( null, items, 0, 25, 5, 1, 150 );
			// The tooltip is set for the menu's starting selection before the menu is shown.
			owner.showItemTooltip( 3, shopMenu.getSelected() );
			shopMenu.centerX();
			shopMenu.framed = true;
			GameCanvas.state = 112;
		}
	}
	
	public void openShopMenu()
	{
		String[] items = null;
		
		if ( mode == 0 )
		{
			items = new String[ GameCanvas.equipMenuItems.length ];
			
			for ( int idx = 0; idx < GameCanvas.equipMenuItems.length ; idx++ )
			{
				items[ idx ] = GameCanvas.equipMenuItems[ idx ];
			}
			
			menu = new Menu( null, items, 0, 40, 2, 1, 78 );
			
			menu.centerX();
			menu.framed = true;
			GameCanvas.state = 109;
		} else {
			items = new String[ GameCanvas.itemMenuItems.length ];
			
			for ( int idx = 0; idx < GameCanvas.itemMenuItems.length ; idx++ )
			{
				items[ idx ] = GameCanvas.itemMenuItems[ idx ];
			}
			
			menu = new Menu( null, items, 0, 40, 2, 1, 78 );

			menu.centerX();
			menu.framed = true;
			GameCanvas.state = 109;
		}
	}
}
