package app.menu;

import app.screen.MenuScreen2;
import app.ui.Dialog;
import app.ui.ItemList;
import app.ui.Panel;
import game.GameState;
import javax.microedition.lcdui.Canvas;
import main.GameScreen;

/**
 * handleKey switches on the row index, so the five rows added in layout must keep this order.
 */
public final class SettingsScreen extends Panel {

	private ItemList menu = null;

	static {
		String[] saveLabels = { "返回", "保存" };
	}

	public SettingsScreen() {
		super("设置");
		rightIcon = 1;
	}

	protected final void layout() {
		menu = new ItemList();
		menu.x = 0;
		menu.y = 0;
		menu.width = width;
		menu.height = height;
		if (GameState.volume <= 0) {
			menu.add("音乐状态", "< 关 >");
		} else {
			// Volume is shown in steps of 20, e.g. 60 shows as "< 3 >".
			menu.add("音乐状态","< " + (GameState.volume / 20) + " >");
		}
		menu.add("简单战斗", GameState.enabledModes[1] ? "开" : "关");
		menu.add("动态地图", GameState.enabledModes[2] ? "开" : "关");
		menu.add("菜单效果", GameState.enabledModes[3] ? "开" : "关");
		menu.add("返回标题", "");
		addChild(menu);
	}

	public final void handleKey(int key, int type) {
		Dialog confirm = null;
		int index = 0;
		String label = null;
		switch (key) {
		case Canvas.KEY_NUM2:
			menu.selectPrevious();
			break;
		case Canvas.KEY_NUM8:
			menu.selectNext();
			break;
		case Canvas.KEY_NUM4:
		// Left and right only act on the volume row; adjustVolume ignores them on other rows.
		case Canvas.KEY_NUM6:
			adjustVolume(key);
			break;
		case Canvas.KEY_NUM5:
			switch (index = menu.getSelectedIndex()) {
			case 0:
				// Confirming on the volume row steps it up, the same as pressing right.
				adjustVolume(Canvas.KEY_NUM6);
				break;
			case 1:
				GameState.enabledModes[1] = !GameState.enabledModes[1];
				menu.set(index, "简单战斗", GameState.enabledModes[1] ? "开" : "关");
				break;
			case 2:
				GameState.enabledModes[2] = !GameState.enabledModes[2];
				menu.set(index, "动态地图", GameState.enabledModes[2] ? "开" : "关");
				break;
			case 3:
				GameState.enabledModes[3] = !GameState.enabledModes[3];
				menu.set(index, "菜单效果", GameState.enabledModes[3] ? "开" : "关");
				break;
			case 4:
				confirm = Dialog.createList(labels, (byte) 0, (byte) 2, true);
				index = confirm.run();
				// The menu is left only when the dialog is confirmed on "返回标题"; the parent closes
				// first, then the title screen is queued.
				if (index == 1 && (label = confirm.getTitle()).equals("返回标题")) {
					parent.closeWithResult(1);
					GameScreen.instance.currentState.setNextScreen(new MenuScreen2());
				}
				break;
			}
			break;
		}
	}

	private void adjustVolume(int direction) {
		int index = menu.getSelectedIndex();
		if (index != 0) {
			return;
		}
		switch (direction) {
		case Canvas.KEY_NUM4:
			GameState.setVolume((byte) (GameState.volume - 20));
			break;
		case Canvas.KEY_NUM6:
			GameState.setVolume((byte) (GameState.volume + 20));
			break;
		default:
			return;
		}
		String label = "< " + GameState.volume / 20;
		// A volume of exactly 0 shows "关" instead of a number.
		if (GameState.volume == 0) {
			label = "< 关";
		}
		label = label + " >";
		menu.set(0, "音乐状态", label);
	}

	public final void activate() {
	}

	private static String[] labels = new String[] { "返回", "返回标题" };
}
