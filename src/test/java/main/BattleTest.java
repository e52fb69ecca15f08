package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.screen.BattleScene;
import app.screen.LoadScreen;
import app.screen.MenuScreen;
import app.screen.MenuScreen2;
import app.ui.Dialog;
import game.GameState;
import game.Hero;
import game.Monster;

public class BattleTest extends NewGameCase {

	/* Presses 5 (talk, attack the first target, skip the messages) until the fight is over. */
	private static void fight(final Class next) {
		Phone.pressUntil("the fight", 53, new Phone.Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState instanceof BattleScene;
			}
		});
		Phone.pressUntil("the fight to end in " + next, 53, new Phone.Condition() {
			public boolean holds() {
				return next.isInstance(GameScreen.instance.currentState);
			}
		});
	}

	/* Touching the wolf (actor 17) starts its fight, as Hero.handleKey and Monster.think do. */
	private static Monster meetWolf() {
		final Monster wolf = GameState.currentMap.findActorById((short) 17);
		Phone.atFrameEnd(new Runnable() {
			public void run() {
				GameScreen.instance.currentState.setNextScreen(BattleScene.fromMonster(wolf));
			}
		});
		return wolf;
	}

	@Test
	public void winningGivesExperienceMoneyAndALevel() throws Exception {
		Hero hero = GameState.activeEntries[0];
		int level = hero.getStat(0);
		int experience = hero.getStat(1);
		int money = GameState.money;
		Monster wolf = meetWolf();
		fight(LoadScreen.class);
		assertTrue("experience", hero.getStat(1) > experience || hero.getStat(0) > level);
		assertEquals("a level up", level + 1, hero.getStat(0));
		assertTrue("money", GameState.money > money);
		assertTrue("the beaten wolf is gone", wolf.hidden && !wolf.visible);
		Phone.waitFor("the map", new Phone.Condition() {
			public boolean holds() {
				return MenuScreen.peekLayer() == GameState.currentMap;
			}
		});
	}

	/* A party five or more levels above its foes scales the experience down to nothing: the least reward, 1, is given. */
	@Test
	public void aFarStrongerPartyGetsTheLeastExperience() throws Exception {
		Hero hero = GameState.activeEntries[0];
		hero.setStat((byte) 0, 20);
		int experience = hero.getStat(1);
		meetWolf();
		fight(LoadScreen.class);
		assertEquals("level", 20, hero.getStat(0));
		assertEquals("experience", experience + 1, hero.getStat(1));
	}

	/* 物品, tab 辅助: 狂暴符 (812) on the hero raises his attack by half for three turns and confuses him. */
	@Test
	public void aSupportItemRaisesTheAttackAndSetsItsStatus() throws Exception {
		final Hero hero = GameState.activeEntries[0];
		hero.setStat((byte) 0, 10);
		GameState.addItem(812, 1);
		int attack = hero.getAttack();
		meetWolf();
		Phone.waitFor("the commands", new Phone.Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState instanceof BattleScene && MenuScreen.peekLayer() instanceof Dialog;
			}
		});
		Phone.press(56);
		Phone.press(56);
		Phone.press(53);
		Phone.press(54);
		Phone.press(53);
		Phone.press(53);
		Phone.waitFor("the item's effect", new Phone.Condition() {
			public boolean holds() {
				return hero.bonusRates[0] != 0;
			}
		});
		assertEquals("attack", attack * 150 / 100, hero.getAttack());
		assertEquals("status", 0x20, hero.getStatusFlags());
		fight(LoadScreen.class);
	}

	/* Losing a fight that offers no free revive (unpaid) ends in the game-over text, then the main menu. */
	@Test
	public void losingEndsTheGame() throws Exception {
		GameState.activeEntries[0].setStat((byte) 2, 1);
		meetWolf();
		fight(MenuScreen2.class);
	}

	/* The mountain demon's fight may be lost; its script then goes on with the demon's last words. */
	@Test
	public void aScriptedFightThatIsLostLetsItsScriptGoOn() throws Exception {
		GameState.activeEntries[0].setStat((byte) 2, 1);
		Phone.startScript((short) 18);
		fight(LoadScreen.class);
		Phone.finishScript();
		assertEquals(401, GameState.currentMap.mapId);
	}
}
