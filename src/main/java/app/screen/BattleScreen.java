package app.screen;

import app.script.ScriptNode;
import app.ui.Widget;
import app.util.UiUtils;
import game.GameState;
import main.GameScreen;
import javax.microedition.lcdui.Graphics;

/**
 * Loading screen that swaps in the target map and places the party on the target tile, drawing a
 * progress bar meanwhile.
 */
public final class BattleScreen extends MenuScreen {

	public BattleScreen() {
		super((byte) 2);
	}

	public final void reset() {
		super.reset();
		// -1 marks that no target map is pending.
		GameState.targetMapId = -1;
		GameState.targetTileX = 0;
		GameState.targetTileY = 0;
	}

	private static void restoreWorldState() {
		// Script -2 runs to completion at once, stepping the map before each step; script -1 then
		// becomes the running script.
		ScriptNode savedState = GameState.currentMap.loadScript((short) -2);
		if (savedState != null) {
			while (!savedState.isFinished()) {
				GameState.currentMap.update();
				savedState.execute();
			}
		}
		GameState.runningScript = GameState.currentMap.loadScript((short) -1);
	}

	public final void render(Graphics g) {
		MenuScreen.clearScreen(g);
		MenuScreen.drawProgress(g, progress);
	}

	public final void update() {
		// The current map's state is cached before its references are dropped and memory is
		// collected.
		GameState.cacheMapState();
		GameState.currentMap = null;
		GameState.runningScript = null;
		GameState.releaseInactive();
		GameState.clearCachedResources();
		GameState.blackout = false;
		System.gc();
		UiUtils.sleep(100L);
	}

	public final void onKeyPressed(int key, int type) {
		GameState.loadTips();
		super.setProgress(30);
		GameScreen.instance.repaintNow();
		long now = System.currentTimeMillis();
		GameState.currentMap = new app.game.MenuScreen(GameState.targetMapId);
		for (int i = 0; i < GameState.activeEntries.length; i++) {
			GameState.activeEntries[i].setDirection(GameState.activeEntries[i].speed, false, true);
		}
		super.addProgress(10);
		GameScreen.instance.repaintNow();
		for (int i = 0; i < GameState.activeEntries.length; i++) {
			// Tile to pixel: shifting by 4 gives 16 pixels per tile, so tile 5 lands at 80.
			GameState.activeEntries[i].posX = GameState.targetTileX << 4;
			GameState.activeEntries[i].posY = GameState.targetTileY << 4;
		}
		GameState.cameraMode = 1;
		// The camera follows the first party entry.
		GameState.focusId = GameState.activeEntries[0].typeId;
		GameState.currentMap.centerOn(GameState.activeEntries[0]);
		super.addProgress(10);
		GameScreen.instance.repaintNow();
		super.setProgress(100);
		GameScreen.instance.repaintNow();
		// Cached states are keyed by map id; a map seen before gets its saved state back.
		byte[] compressed = (byte[]) GameState.cachedStates.get(new Integer(GameState.currentMap.mapId));
		if (compressed != null) {
			GameState.currentMap.loadState(compressed);
		}
		GameState.currentMap.loadActorAnimations();
		GameState.currentMap.restoreActors();
		super.addProgress(10);
		GameScreen.instance.repaintNow();
		restoreWorldState();
		setNextScreen(new LoadScreen());
		System.gc();
		// Pads the load to at least 2 seconds from now, e.g. 1500 ms elapsed sleeps 500 ms; past 2
		// seconds it still sleeps 100 ms.
		long remaining = 2000L - (System.currentTimeMillis() - now);
		UiUtils.sleep(remaining <= 0L ? 100L : remaining);
	}

	public final void onChanged(Widget sender) {
	}

	public final void onActivated(Widget sender) {
	}
}
