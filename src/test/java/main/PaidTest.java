package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import app.menu.ShopScreen;
import app.screen.BattleScene;
import app.screen.LoadScreen;
import game.GameState;
import game.Hero;
import game.Monster;

public class PaidTest extends NewGameCase {

	/* The next test starts unpaid: what a test bought is given back. */
	@After
	public void giveBack() throws Exception {
		Field bought = GameState.class.getDeclaredField("bonusA");
		bought.setAccessible(true);
		bought.setBoolean(null, false);
		GameState.noEncounter = false;
	}

	/* Unpaid, key 0 does not switch random fights off, and the master-key chest (actor 21) stays shut. */
	@Test
	public void unpaidFeaturesAreRefused() throws Exception {
		Phone.press(48);
		Phone.closeAll();
		assertFalse(GameState.noEncounter);
		int money = GameState.money;
		Phone.startScript((short) 21);
		Phone.finishScript();
		assertEquals(money, GameState.money);
		assertFalse(GameState.hasBonusB());
	}

	/* Paid by the test's own call, key 0 buys 不遇敌: the wolf next to the leader no longer starts a fight,
	   and key 0 again switches fights back on. */
	@Test
	public void paidNoEncounterTogglesFights() throws Exception {
		ShopScreen.paid = true;
		try {
			Phone.press(48);
			Phone.closeAll();
		} finally {
			ShopScreen.paid = false;
		}
		assertTrue(GameState.noEncounter);
		Hero leader = GameState.activeEntries[0];
		Monster wolf = GameState.currentMap.findActorById((short) 17);
		wolf.setAiState((byte) 0);
		Field tasks = Monster.class.getDeclaredField("tasks");
		tasks.setAccessible(true);
		final Vector walk = (Vector) tasks.get(wolf);
		Phone.waitFor("the wolf to end its walk", new Phone.Condition() {
			public boolean holds() {
				return walk.isEmpty();
			}
		});
		wolf.posX = leader.posX - 32;
		wolf.posY = leader.posY - 16;
		Phone.step(52);
		assertTrue("no fight", GameScreen.instance.currentState instanceof LoadScreen);
		Phone.press(48);
		Phone.closeAll();
		assertFalse(GameState.noEncounter);
		Phone.step(54);
		Phone.step(52);
		Phone.waitFor("the fight", new Phone.Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState instanceof BattleScene;
			}
		});
	}
}
