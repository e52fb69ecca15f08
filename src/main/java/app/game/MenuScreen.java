/*
 * Handles key presses on the map screen and the events of its main-menu popup, opening a
 * full-screen panel for shop, inventory, equipment, status, item use or settings. handleKey
 * ignores every key while GameState.runningScript is set. It maps a few key codes to actions and
 * passes the rest to the first active entry. The popup is created on one key, registered with this
 * object as its listener and pushed as a layer. onChanged then matches the chosen title against
 * GameState.labels to open a screen, and onActivated removes the layer. startTask installs the
 * task script as the running script, which in turn blocks handleKey.
 */
package app.game;

import app.inventory.BaseItem;
import app.menu.EquipScreen;
import app.menu.InventoryScreen;
import app.menu.ItemUseScreen;
import app.menu.MainMenuPanel;
import app.menu.SettingsScreen;
import app.menu.ShopScreen;
import app.menu.StatusPanel;
import app.service.AppUtil;
import app.ui.Dialog;
import app.ui.StackContainer;
import app.ui.TabPanel;
import app.ui.Widget;
import app.ui.WidgetListener;
import app.util.UiUtils;
import game.GameState;
import main.GameScreen;

public final class MenuScreen extends GameMap implements WidgetListener {

	private MainMenuPanel popup;

	public MenuScreen(int mapId) {
		super(mapId);
		this.popup = null;
	}

	public final void handleKey(int keyCode, int action) {
		// Swallowing input here means a task started by startTask silences all of these keys until
		// runningScript is null again.
		if (GameState.runningScript != null) {
			return;
		}

		switch (keyCode) {
		case -7:
			// Centres a panel of GameScreen.width by height; e.g. a 240-wide screen and a 176-wide
			// panel give x = 32.
			int x = (GameScreen.screenWidth - GameScreen.width) / 2;
			int y = (GameScreen.screenHeight - GameScreen.height) / 2;
			TabPanel layout = new TabPanel(x, y, GameScreen.width, GameScreen.height);
			layout.background = UiUtils.loadImage("/bg.png");
			layout.addPanel(new ShopScreen());
			layout.run();
			return;
		case -6:
			// The popup is kept in a field so onChanged and onActivated can tell its events from
			// those of other senders.
			this.popup = new MainMenuPanel(0, 0, GameScreen.screenWidth, 0);
			this.popup.setListener(this);
			app.screen.MenuScreen.pushLayer(this.popup);
			return;
		case 48:
			// Toggles the no-encounter feature, or buys it when not yet owned
			if (GameState.hasBonusA()) {
				GameState.noEncounter = !GameState.noEncounter;

				if (!GameState.noEncounter) {
					Dialog dialog = Dialog.createTimed("\u4e0d\u9047\u654c\u529f\u80fd\u5df2\u5173\u95ed!", 3000L);
					dialog.run();
				} else {
					Dialog dialog2 = Dialog.createTimed("\u4e0d\u9047\u654c\u529f\u80fd\u5df2\u5f00\u542f!", 3000L);
					dialog2.run();
				}
			} else {
				// Premium status skips the purchase prompt, and both paths run the same grant
				// steps below.
				boolean purchased = GameState.isPremium() || ShopScreen
						.tryPurchase("\u4e0d\u9047\u654c", 8, 0);
				if (purchased) {
					// After a purchase or premium check, the price 8 is recorded, two of item 1001
					// are added, the bonus is marked owned, the feature is switched on and
					// settings are saved.
					AppUtil.recordPurchase(String.valueOf(8), 0);
					GameState.addItem(1001, 2);
					GameState.grantBonusA(true);
					GameState.noEncounter = true;
					Dialog dialog3 = Dialog.createTimed("\u4e0d\u9047\u654c\u529f\u80fd\u5df2\u5f00\u542f!", 3000L);
					dialog3.run();
					GameState.saveSettings();
				} else {
					Dialog dialog4 = Dialog.createTimed("\u4ed8\u8d39\u5931\u8d25!", 3000L);
					dialog4.run();
				}
			}
			return;
		case 35:
			showSettings();
			return;
		case 42:
			showEquipment();
			return;
		case 49:
			showInventory();
			return;
		case 51:
			showSpells();
			return;
		case 55:
			showStatus();
			return;
		case 57:
			startTask();
			return;
		}
		// Any key no case claims reaches the first active entry, so activeEntries must hold at
		// least one element here.
		GameState.activeEntries[0].handleKey(keyCode, action);
	}

	public final void onChanged(Widget sender) {
		String text = sender.getTitle();
		if (sender == this.popup) {
			// Choices are matched by title text, so these labels must differ from one another;
			// labels[10] only shows labels[69] for three seconds, and the last branch compares
			// against a literal string rather than the label table.
			if (text.equals(GameState.labels[11])) {
				showSettings();
				return;
			} else if (text.equals(GameState.labels[9])) {
				showStatus();
				return;
			} else if (text.equals(GameState.labels[8])) {
				showInventory();
				return;
			} else if (text.equals(GameState.labels[7])) {
				showSpells();
				return;
			} else if (text.equals(GameState.labels[10])) {
				Dialog.createTimed(GameState.labels[69], 3000L).run();
				return;
			} else if (text.equals(GameState.labels[0])) {
				showEquipment();
				return;
			} else if (text.equals("\u4efb\u52a1")) {
				startTask();
			}
		}
	}

	public final void onActivated(Widget sender) {
		if (sender == this.popup) {
			// The popup's bar and tab graphics are dropped before removal, but removeLayer runs
			// for any sender, not only the popup.
			this.popup.barBackground = null;
			this.popup.tabText = null;
		}
		app.screen.MenuScreen.removeLayer(sender);
	}

	private static void showInventory() {
		int x = (GameScreen.screenWidth - GameScreen.width) / 2;
		int y = (GameScreen.screenHeight - GameScreen.height) / 2;
		TabPanel tabs = new TabPanel(x, y, GameScreen.width, GameScreen.height);
		tabs.background = UiUtils.loadImage("/bg.png");

		// Adds one tab per category, pairing each id with the name at the same index, so
		// categoryNames needs at least as many elements as categoryIds.
		for (int i = 0; i < BaseItem.categoryIds.length; i++) {
			tabs.addPanel(new InventoryScreen(BaseItem.categoryNames[i], BaseItem.categoryIds[i]));
		}

		tabs.run();
	}

	private static void showEquipment() {
		int x = (GameScreen.screenWidth - GameScreen.width) / 2;
		int y = (GameScreen.screenHeight - GameScreen.height) / 2;
		TabPanel tabs = new TabPanel(x, y, GameScreen.width, GameScreen.height);
		tabs.background = UiUtils.loadImage("/bg.png");

		// Adds one tab per active entry, so the number of tabs matches the size of activeEntries.
		for (int i = 0; i < GameState.activeEntries.length; i++) {
			tabs.addPanel(new EquipScreen(GameState.activeEntries[i]));
		}

		tabs.run();
	}

	private static void showStatus() {
		int x = (GameScreen.screenWidth - GameScreen.width) / 2;
		int y = (GameScreen.screenHeight - GameScreen.height) / 2;
		TabPanel tabs = new TabPanel(x, y, GameScreen.width, GameScreen.height);
		tabs.background = UiUtils.loadImage("/bg.png");

		for (int i = 0; i < GameState.activeEntries.length; i++) {
			tabs.addPanel(new StatusPanel(GameState.activeEntries[i]));
		}

		tabs.run();
	}

	private static void showSpells() {
		int x = (GameScreen.screenWidth - GameScreen.width) / 2;
		int y = (GameScreen.screenHeight - GameScreen.height) / 2;
		TabPanel tabs = new TabPanel(x, y, GameScreen.width, GameScreen.height);
		tabs.background = UiUtils.loadImage("/bg.png");

		for (int i = 0; i < GameState.activeEntries.length; i++) {
			tabs.addPanel(new ItemUseScreen(GameState.activeEntries[i]));
		}

		tabs.run();
	}

	private static void showSettings() {
		int x = (GameScreen.screenWidth - GameScreen.width) / 2;
		int y = (GameScreen.screenHeight - GameScreen.height) / 2;
		StackContainer tabs = new StackContainer(x, y, GameScreen.width, GameScreen.height);
		tabs.background = UiUtils.loadImage("/bg.png");

		tabs.addPanel(new SettingsScreen());
		tabs.run();
	}

	public final void close() {
	}

	public final String getTitle() {
		return null;
	}

	private static void startTask() {
		// With no task script this does nothing; reset runs before assignment so the task begins
		// from its start.
		if (GameState.taskScript != null) {
			GameState.taskScript.reset();
			GameState.runningScript = GameState.taskScript;
		}
	}
}
