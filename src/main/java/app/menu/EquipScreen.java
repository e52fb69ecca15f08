package app.menu;

import app.inventory.BaseItem;
import app.inventory.Equipment;
import app.ui.Dialog;
import app.ui.ItemList;
import app.ui.MarqueeLabel;
import app.ui.Panel;
import app.ui.TabPanel;
import game.GameState;
import game.Hero;
import javax.microedition.lcdui.Canvas;
import main.GameScreen;

/**
 * Lists each equipment slot of one hero, with a scrolling info bar under the list that shows the
 * selected slot's description.
 */
public final class EquipScreen extends Panel {

	private static String[] actionLabels = new String[] { "装备", "卸下", "返回", };
	private Hero hero = null;
	private String[] slotInfos = null;
	private ItemList list = null;
	private MarqueeLabel infoBar = null;

	public EquipScreen(Hero hero) {
		super(hero.displayName);
		this.hero = null;
		slotInfos = null;
		list = null;
		infoBar = null;
		this.hero = hero;
	}

	protected final void layout() {
		int listHeight = 0;
		list = new ItemList();
		list.x = 0;
		list.y = 0;
		list.width = width;
		// The list leaves room at the bottom for a 4-pixel separator plus one info bar of
		// MarqueeLabel.GAP height.
		list.height = height - MarqueeLabel.GAP - 4;
		Equipment[] equipped = hero.getEquippedItems();
		// slotInfos runs parallel to the list rows: entry i holds the info text of slot i, and is
		// empty when the slot has no item.
		slotInfos = new String[equipped.length];
		String itemName = null;
		for (int i = 0; i < equipped.length; i++) {
			itemName = equipped[i] == null ? "无" : equipped[i].name;
			list.add(Hero.titles[i], itemName);
			slotInfos[i] = equipped[i] == null ? "" : equipped[i].getInfo();
		}
		addChild(list);
		listHeight += list.height;
		addSeparator(listHeight);
		listHeight += 4;
		infoBar = new MarqueeLabel();
		infoBar.x = 0;
		infoBar.y = listHeight;
		infoBar.width = width;
		infoBar.height = MarqueeLabel.GAP;
		// slotInfos is filled by this point, so the bar starts with the selected row's text.
		refreshSlot();
		addChild(infoBar);
	}

	public final void handleKey(int key, int type) {
		int m = 0;
		int left = 0;
		Dialog actions = null;
		BaseItem item = null;
		TabPanel chooser = null;
		EquipmentScreen selector = null;
		int slotIndex = 0;
		String action = null;
		switch (key) {
		case Canvas.KEY_NUM2:
			list.selectPrevious();
			refreshSlot();
			break;
		case Canvas.KEY_NUM8:
			list.selectNext();
			refreshSlot();
			break;
		case Canvas.KEY_NUM5:
			actions = Dialog.createList(actionLabels, (byte) 0, (byte) 1, true);
			m = actions.run();
			if (m == 1) {
				action = actions.getTitle();
				if (action != null) {
					if (action.equals("装备")) {
						m = list.getSelectedIndex();
						// Centers the chooser on screen, e.g. a 240-pixel screen with a 176-pixel
						// panel gives left 32.
						left = (GameScreen.screenWidth - GameScreen.width) / 2;
						int top = (GameScreen.screenHeight - GameScreen.height) / 2;
						chooser = new TabPanel(left, top, GameScreen.width, GameScreen.height);
						Equipment equipped = hero.getItemAt(m);
						selector = new EquipmentScreen(equipped, Hero.speeds[m], hero);
						chooser.addPanel(selector);
						if (chooser.run() == 1) {
							slotIndex = selector.selectedId();
							item = GameState.getSlotWeapon(slotIndex);
							// Only a found item changes the slot; otherwise the row and its info
							// stay as they were.
							if (item != null) {
								hero.setItemSlot(slotIndex, m);
								list.set(m, Hero.titles[m], item.name);
								slotInfos[m] = item == null ? "" : item.getInfo();
								refreshSlot();
							}
						}
					} else if (action.equals("卸下")) {
						m = list.getSelectedIndex();
						hero.clearItemSlot(m);
						// A null entry is shown as empty text by refreshSlot.
						slotInfos[m] = null;
						list.set(m, Hero.titles[m], "无");
						refreshSlot();
					}
				}
			}
			break;
		}
	}

	private void refreshSlot() {
		int index;
		index = list.getSelectedIndex();
		// Skips the update when nothing is selected or the selection lies outside the slot rows.
		if (index < 0 || index >= slotInfos.length) {
			return;
		}
		infoBar.setText(slotInfos[index] == null ? "" : slotInfos[index]);
		infoBar.reset();
	}

	public final void activate() {
		infoBar.nudgeUp();
	}
}
