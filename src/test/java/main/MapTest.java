package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.screen.BattleScreen;
import app.screen.LoadScreen;
import app.script.ScriptNode;
import game.GameState;
import game.Hero;

/* Map 401 as tools/gendata.py lays it out: the party starts at (8,35) on the east-west path. */
public class MapTest extends NewGameCase {

	private static Hero leader() {
		return GameState.activeEntries[0];
	}

	private static void assertAt(int x, int y) {
		assertEquals("x", x, leader().getTileX());
		assertEquals("y", y, leader().getTileY());
	}

	@Test
	public void wallsAndPeopleStopTheLeader() {
		Phone.steps(50, 3);
		assertAt(8, 33);		// the village head stands at (8,32)
		Phone.steps(52, 1);
		Phone.steps(56, 2);
		Phone.steps(52, 8);
		assertAt(1, 35);		// the west wall
	}

	/* The village head's script sets story counter 2; the next talk tests it and takes the other branch. */
	@Test
	public void talkingRunsTheNpcScriptAndItsFlagChangesTheNextTalk() throws Exception {
		Phone.steps(50, 2);
		Phone.press(53);
		assertNotNull(GameState.runningScript);
		Phone.finishScript();
		assertEquals(1, GameState.getCounter((byte) 2));
		ScriptNode memo = GameState.taskScript;
		assertNotNull("the quest memo", memo);
		Phone.press(53);
		Phone.finishScript();
		assertSame("the second talk stores no new memo", memo, GameState.taskScript);
		Phone.press(57);
		assertSame("key 9 replays the memo", memo, GameState.runningScript);
		Phone.finishScript();
	}

	/* The chest at (5,36) runs kind 38 on the actor whose script started, so it opens once. */
	@Test
	public void aChestGivesItsItemOnce() throws Exception {
		Phone.steps(52, 3);
		Phone.steps(56, 1);
		int before = GameState.countSlotItem(202);
		Phone.press(53);
		Phone.finishScript();
		assertEquals(before + 1, GameState.countSlotItem(202));
		assertEquals("the opened chest no longer reacts", 0, GameState.currentMap.findActorById((short) 11).getMode());
		Phone.press(53);
		Phone.finishScript();
		assertEquals(before + 1, GameState.countSlotItem(202));
	}

	@Test
	public void xiaoxueJoinsAndTheRichManGivesMoneyOnce() throws Exception {
		Phone.steps(54, 3);
		Phone.steps(50, 1);
		Phone.press(53);
		Phone.finishScript();
		assertEquals(2, GameState.activeEntries.length);
		Phone.steps(54, 2);
		Phone.steps(56, 1);
		int money = GameState.money;
		Phone.press(53);
		Phone.finishScript();
		assertEquals(money + 100, GameState.money);
		Phone.press(53);
		Phone.finishScript();
		assertEquals(money + 100, GameState.money);
	}

	private static void arriveOn(final int mapId) {
		Phone.waitFor("map " + mapId, new Phone.Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState instanceof LoadScreen && GameState.currentMap != null
						&& GameState.currentMap.mapId == mapId && GameState.runningScript == null;
			}
		});
	}

	/* The step-on trigger at (9,38) warps to map 402, whose trigger at (7,1) warps back to (9,37). */
	@Test
	public void teleportsGoToTheOtherMapAndBack() throws Exception {
		Phone.steps(54, 1);
		Phone.steps(56, 3);
		arriveOn(402);
		assertAt(7, 2);
		Phone.steps(50, 1);
		arriveOn(401);
		assertAt(9, 37);
	}

	/* A warp, as script kind 9 does it, to map 403, whose resource declares one tile layer; the map is painted as the game paints it. */
	@Test
	public void aMapWithOneTileLayerIsPainted() throws Exception {
		Phone.atFrameEnd(new Runnable() {
			public void run() {
				GameState.targetMapId = 403;
				GameState.targetTileX = 7;
				GameState.targetTileY = 9;
				GameScreen.instance.currentState.setNextScreen(new BattleScreen());
			}
		});
		arriveOn(403);
		Phone.atFrameEnd(new Runnable() {
			public void run() {
				GameState.currentMap.paint(Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics(), 0, 0);
			}
		});
	}
}
