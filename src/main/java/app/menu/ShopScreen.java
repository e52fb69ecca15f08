/*
 * Shows three paid offers in a list, each marked as owned or priced, and lets keys 2 and 8 move
 * the selection. Key 5 charges the selected offer through tryPurchase. A charge fails unless the
 * static paid flag is set. On success, GameState is upgraded, the row is relabelled, the purchase
 * is recorded, an item is added and settings are saved. The purchased vector with rememberItem and
 * containsItem keeps a set of codes without duplicates.
 */
package app.menu;

import app.service.AppUtil;
import app.ui.Dialog;
import app.ui.ItemList;
import app.ui.Panel;
import game.GameState;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

// 秘籍：付费项目。tryPurchase 是所有付费功能共用的计费调用，这里只是计费的替身：不发送任何短信，总是回答未付费
public final class ShopScreen extends Panel {

	public static Vector purchased = new Vector();			// 已购买的计费代码
	public static int[] itemCodes = { 800, 801, 810, 200, 220 };	// 战斗中商店出售的物品
	public static String[] descriptions = { "花费2元兑换3000金钱,赠送2个元宝", "花费2元一次性付费,游戏中不再需要扣费", "花费2元获得双倍金钱", "花费2元获得双倍经验" };
	public static boolean paid = false;						// 只有测试自己的调用会设置

	private static String[] offers = { "一次性付费", "双倍金钱", "双倍经验" };
	/**
	 * Parallel to offers: the offer at index i is charged with offerCodes[i].
	 */
	private static int[] offerCodes = { 1, 2, 4 };
	private ItemList menu = null;

	public ShopScreen() {
		super("秘籍");
		rightIcon = 1;
	}

	protected final void layout() {
		menu = new ItemList();
		menu.width = width;
		menu.height = height;
		// Must follow the order of offers, so owned[i] decides the label of offers[i].
		boolean[] owned = { GameState.isPremium(), GameState.isTierOneUpgraded(), GameState.isTierTwoUpgraded() };
		for (int i = 0; i < offers.length; i++) {
			menu.add(offers[i], owned[i] ? "已开通" : "2元");
		}
		addChild(menu);
	}

	public final void handleKey(int key, int type) {
		switch (key) {
		case Canvas.KEY_NUM2:
			menu.selectPrevious();
			break;
		case Canvas.KEY_NUM8:
			menu.selectNext();
			break;
		case Canvas.KEY_NUM5:
			int index = menu.getSelectedIndex();
			// descriptions is offset by one from offers: for index 1 ("双倍金钱") the call uses
			// descriptions[2] and code 2.
			if (!tryPurchase(descriptions[index + 1], offerCodes[index], 0)) {
				Dialog.createTimed("付费失败!", 3000L).run();
				break;
			}
			// The selected index picks the matching GameState upgrade, in the same order as offers
			// and owned.
			if (index == 0) {
				GameState.unlockPremium(true);
			} else if (index == 1) {
				GameState.upgradeTierOne(2);
			} else {
				GameState.upgradeTierTwo(2);
			}
			menu.set(index, offers[index], "已开通");
			AppUtil.recordPurchase(String.valueOf(offerCodes[index]), 0);
			// Every successful purchase, whichever offer it was, also calls addItem(1001, 2)
			// before saving.
			GameState.addItem(1001, 2);
			GameState.saveSettings();
			Dialog.createTimed("谢谢您的支持!", 3000L).run();
			break;
		}
	}

	public final void activate() {
	}

	// 计费替身：不发送计费短信，返回 paid（平时为 false）
	public static boolean tryPurchase(String message, int code, int unused) {
		// The arguments are ignored; the result is only the current value of paid.
		return paid;
	}

	public static void rememberItem(int code) {
		// The check first makes repeated calls with the same code store it once.
		if (!containsItem(code)) {
			purchased.addElement(new Integer(code));
		}
	}

	public static boolean containsItem(int code) {
		// Integer.equals compares values, so a new Integer finds an earlier element with the same
		// code.
		return purchased.contains(new Integer(code));
	}
}
