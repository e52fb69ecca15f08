package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.TabContainer;
import game.GameState;
import game.Hero;

public class StartTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		Phone.toTitle();
	}

	/* Logos, loading and the music question lead to the main menu with everything the loading read. */
	@Test
	public void loadingReadsWhatTheMenusUse() {
		assertTrue(GameState.labels.length >= 80);
		assertNotNull(Hero.expTable);
		assertNotNull(GameState.sortedItems);
		assertEquals("item 800 is patched in at its fixed offset", 800, GameState.getItem(800).itemId);
		assertNotNull(GameState.loadMonster((short) 20));
		assertNotNull(GameState.attackIcon);
		assertNotNull(GameState.arrowImage);
		assertEquals(401, GameState.targetMapId);
		assertTrue("the music was switched on", GameState.enabledModes[0]);
	}

	/* 设置 is the fifth icon: 4 and 6 step the music volume by 20, and the right soft key leaves. */
	@Test
	public void settingsStepTheVolume() throws Exception {
		for (int i = 0; i < 4; i++) {
			Phone.press(54);
		}
		Phone.press(53);
		assertTrue(Phone.top() instanceof TabContainer);
		byte before = GameState.volume;
		Phone.press(52);
		assertEquals(before - 20, GameState.volume);
		Phone.press(54);
		assertEquals(before, GameState.volume);
		Phone.press(-7);
		Phone.toTitle();
	}
}
