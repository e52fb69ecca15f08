/*
 * Continues a saved game: each update pushes the current map as a layer, and each key press goes
 * to the top layer and then advances any running script. When the script finishes it is cleared
 * and cached resources are released.
 */
package app.screen;

import app.ui.Widget;
import app.util.UiUtils;
import game.GameState;
import javax.microedition.lcdui.Graphics;

// 继续游戏界面
public final class LoadScreen extends MenuScreen {
	public LoadScreen() {
		super((byte)3);
	}

	public final void render(Graphics g) {
		MenuScreen.clearScreen(g);
		super.paintLayers(g);
	}

	public final void update() {
		// Collects garbage and pauses 100 ms before the map becomes the top layer.
		System.gc();
		UiUtils.sleep(100L);
		MenuScreen.pushLayer(GameState.currentMap);
	}

	public final void reset() {
		super.reset();
	}

	public final void onKeyPressed(int keyCode, int action) {
		MenuScreen.updateLayers();
		((Widget)MenuScreen.getLayers().peek()).handleKey(keyCode, action);
		if (GameState.runningScript != null) {
			GameState.runningScript.execute();
			// A script that finished or removed itself during execute is dropped, and cached
			// resources are freed.
			if (GameState.runningScript == null || GameState.runningScript != null && GameState.runningScript.isFinished()) {
				GameState.runningScript = null;
				GameState.clearCachedResources();
			}
		}

	}

	public final void onChanged(Widget widget) {
		widget.close();
	}

	public final void onActivated(Widget widget) {
		MenuScreen.removeLayer(widget);
	}
}
