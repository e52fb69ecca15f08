package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.GameState;
import game.Hero;

public class MenuTest extends NewGameCase {

	/* Key 1 opens the items by category; 金创药 (800, four from the new game) heals the chosen hero by 60. */
	@Test
	public void aHealingItemIsUsedOnAHero() {
		Hero hero = GameState.activeEntries[0];
		hero.setStat((byte) 2, 10);
		int potions = GameState.countSlotItem(800);
		Phone.press(49);
		Phone.press(53);
		Phone.press(53);
		Phone.press(53);
		assertEquals(70, hero.getStat(2));
		assertEquals(potions - 1, GameState.countSlotItem(800));
	}

	/* Key * opens the equipment; the weapon is taken off, then put on again from the bag. */
	@Test
	public void theWeaponIsTakenOffAndEquippedAgain() {
		Hero hero = GameState.activeEntries[0];
		int attack = hero.getAttack();
		Phone.press(42);
		Phone.press(53);
		Phone.press(56);
		Phone.press(53);
		assertTrue("without the sword", hero.getAttack() < attack);
		Phone.press(53);
		Phone.press(53);
		Phone.press(53);
		assertEquals(attack, hero.getAttack());
	}

	/* In the buy and the sell list: 6 takes one of the row, 5 asks [返回, 确定…], 8 and 5 confirm, 5 skips the toast. */
	private static void takeOneAndConfirm() {
		Phone.press(54);
		Phone.press(53);
		Phone.press(56);
		Phone.press(53);
		Phone.press(53);
	}

	/* From the start to the merchant at (3,33), facing him. */
	private static void toMerchant() {
		Phone.steps(52, 4);
		Phone.steps(50, 2);
		Phone.step(52);
	}

	/* Talks to the merchant and opens his sell list. */
	private static void openSellList() {
		Phone.press(53);
		Phone.press(53);
		Phone.press(56);
		Phone.press(53);
	}

	/* The merchant at (3,33) sells 金创药 for its price and buys it back at half. */
	@Test
	public void theMerchantSellsAndBuysBack() throws Exception {
		GameState.money = 500;
		int price = GameState.getItem(800).value;
		int potions = GameState.countSlotItem(800);
		toMerchant();
		Phone.press(53);
		Phone.press(53);
		Phone.press(53);
		Phone.press(56);
		takeOneAndConfirm();
		assertEquals(500 - price, GameState.money);
		assertEquals(potions + 1, GameState.countSlotItem(800));
		Phone.closeAll();
		openSellList();
		int[] unused = GameState.listItemsByType((byte) 0, true);
		for (int i = 0; GameState.getSlotItem(unused[i]).itemId != 800; i++) {
			Phone.press(56);
		}
		takeOneAndConfirm();
		assertEquals(500 - price + price / 2, GameState.money);
		Phone.closeAll();
	}

	/* With nothing left to sell (the bag's unused items dropped), 6 and 4 in the merchant's sell list change nothing, and it closes. */
	@Test
	public void theSellListWithNothingToSellTakesLeftAndRight() throws Exception {
		int[] unused = GameState.listItemsByType((byte) 0, true);
		for (int i = 0; i < unused.length; i++) {
			GameState.reduceSlot(unused[i], 999);
		}
		toMerchant();
		openSellList();
		Phone.press(54);
		Phone.press(52);
		Phone.closeAll();
		assertEquals(0, GameState.money);
	}

	/* The save point at (3,31) writes slot 1; 读取存档 on the main menu resumes it where it was. */
	@Test
	public void aSavedGameIsLoadedAgain() throws Exception {
		GameState.money = 321;
		Phone.steps(52, 4);
		Phone.steps(50, 4);
		Phone.step(52);
		Phone.press(53);
		Phone.press(53);
		Phone.press(53);
		Phone.press(53);
		Phone.closeAll();
		Phone.toTitle();
		assertEquals(0, GameState.money);
		Phone.press(54);
		Phone.press(53);
		Phone.press(53);
		Phone.press(56);
		Phone.press(53);
		Phone.press(53);
		Phone.waitForMap();
		assertEquals(321, GameState.money);
		assertEquals(1, GameState.getCounter((byte) 1));
		assertEquals(4, GameState.activeEntries[0].getTileX());
		assertEquals(31, GameState.activeEntries[0].getTileY());
	}
}
