/*
 * Shows the text in label 68 one character at a time, wrapping at the screen edge, then returns to
 * the main menu. update() unloads the current map and stops music. Each onKeyPressed call reveals
 * one more character once 200 ms have passed since the previous one.
 */
package app.screen;

import app.ui.Widget;
import app.util.UiUtils;
import game.GameState;
import javax.microedition.lcdui.Graphics;
import main.GameScreen;

// 逐字显示文本画面
public final class StoryScreen extends MenuScreen {
	private int charCount = 0;		// 字符计数
	private long lastCharTime = 0L;	// 上次打印字符时间
	private String text = null;		// 显示文本

	public StoryScreen() {
		super((byte)7);
		this.text = GameState.labels[68];
	}

	public final void render(Graphics g) {
		MenuScreen.clearScreen(g);
		g.setColor(16777215);
		int x = 0;
		int y = 0;

		for(int i = 0; i < this.charCount; ++i) {
			char ch = this.text.charAt(i);
			// Wraps to the next line before a character would cross the right edge.
			if (x + UiUtils.defaultFont.charWidth(ch) > GameScreen.screenWidth) {
				y += UiUtils.lineHeight;
				x = 0;
			}

			// Anchor 20 is TOP | LEFT.
			g.drawChar(ch, x, y, 20);
			x += UiUtils.defaultFont.charWidth(ch);
		}

	}

	public final void update() {
		if (GameState.currentMap != null) {
			GameState.currentMap.clearActorAnimations();
			GameState.currentMap.releaseBuffer();
			GameState.currentMap = null;
		}

		GameState.stopMusic();
	}

	public final void onKeyPressed(int keyCode, int action) {
		if (this.charCount < this.text.length() && this.lastCharTime + 200L < System.currentTimeMillis()) {
			++this.charCount;
			this.lastCharTime = System.currentTimeMillis();
		} else {
			// Reached whenever no character is revealed on this call, so key 5 or the left soft
			// key also leaves during a 200 ms gap before the text is complete.
			if (keyCode == 53 || keyCode == -6) {
				this.setNextScreen(new MenuScreen2());
				return;
			}
		}

	}

	public final void onChanged(Widget widget) {
	}

	public final void onActivated(Widget widget) {
	}
}
