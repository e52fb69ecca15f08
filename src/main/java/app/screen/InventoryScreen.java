package app.screen;

import app.inventory.BaseItem;
import app.inventory.Equipment;
import app.slot.Slot;
import app.ui.Dialog;
import app.ui.ItemList;
import app.ui.MarqueeLabel;
import app.ui.Panel;
import game.GameState;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * Battle item panel listing owned items of one category; using an item closes this panel and the
 * battle dialog.
 */
final class InventoryScreen extends Panel {

	private ItemList slots;
	private MarqueeLabel info;
	private Vector items;
	private byte kind;
	private final BattleScene owner;

    public InventoryScreen(BattleScene owner, byte kind) {
        // kind is 1-based, so the title comes from categoryNames[kind - 1].
        super(app.inventory.BaseItem.categoryNames[kind - 1]);
        this.owner = owner;
		slots = null;
		info = null;
		items = new Vector();
		this.kind = -1;
        this.kind = kind;
    }

    protected final void layout() {
		int listHeight = 0;
		slots = new ItemList();
		slots.x = 0;
		slots.y = 0;
		slots.width = width;
		slots.height = height - 4 - MarqueeLabel.GAP;
		// Rows are added only for slots with an item, so items stays index-aligned with the list
		// rows.
		int[] slotIndices = GameState.listItemsByType(kind, true);
		Slot entry = null;
		if (slotIndices != null) {
			for (int i = 0; i < slotIndices.length; i++) {
				BaseItem item = GameState.getSlotItem(slotIndices[i]);
				if (item != null) {
					entry = new Slot();
					entry.item = item;
					entry.count = GameState.getSlotCount(slotIndices[i]);
					entry.index = slotIndices[i];
					slots.add(item.name, "" + entry.count);
					items.addElement(entry);
				}
			}
		}
		addChild(slots);
		listHeight += slots.height;
		addSeparator(listHeight);
		listHeight += 4;
		info = new MarqueeLabel();
		info.x = 0;
		info.y = listHeight;
		info.width = width;
		info.height = MarqueeLabel.GAP;
		addChild(info);
		refreshSelection();
    }

    public final void handleKey(int key, int type) {
		int index = 0;
		Slot entry = null;
		ItemMenu targetMenu = null;
		Dialog slotDialog = null;
		switch (key) {
		case Canvas.KEY_NUM2:
			slots.selectPrevious();
			refreshSelection();
			break;
		case Canvas.KEY_NUM8:
			slots.selectNext();
			refreshSelection();
			break;
		case Canvas.KEY_NUM5:
			if (items.size() > 0) {
				// The parent is hidden while a target is picked and shown again on cancel.
				parent.visible = false;
				entry = null;
				int selected = slots.getSelectedIndex();
				if (selected >= 0 && selected < items.size()) {
					entry = (Slot) items.elementAt(selected);
				}
				// Category 5 items go to unit position 3 or 4; dialog row 0 or 1 maps to 3 or 4.
				if (entry.item.getCategory() == 5) {
					slotDialog = Dialog.createList(
							new String[] { owner.playerUnits[3] == null ? "空位" : owner.playerUnits[3].label, 
								owner.playerUnits[4] == null ? "空位" : owner.playerUnits[4].label }, (byte) 0, (byte) 1, true);
					index = slotDialog.run();
					if (index == 1) {
						BattleScene.useEquipment(owner, 3 + slotDialog.getSelectedIndex(), (Equipment) entry.item);
						parent.closeWithResult(1);
						BattleScene.getDialog(owner).close();
					} else {
						parent.visible = true;
						break;
					}
					break;
				}
				// flags 1 targets enemy units; any other value targets player units.
				targetMenu = new ItemMenu(owner, 
						entry.item.flags == 1 ? owner.enemyUnits : owner.playerUnits, 
						entry.item.flags, 
						entry.item.targetScope, entry.item.isSpecial());
				index = targetMenu.run();
				if (index == 1) {
					BattleScene.useSlot(owner, targetMenu.getSelected(), entry);
					// On use, the parent closes with result 1 before the battle dialog closes.
					parent.closeWithResult(1);
					BattleScene.getDialog(owner).close();
					break;
				} else {
					parent.visible = true;
					break;
				}
			}
			break;
		}
    }

	private void refreshSelection() {
		int selected;
		Slot entry;
		selected = slots.getSelectedIndex();
		// Skips the update on an empty list or a selection outside the items.
		if (selected < 0 || selected >= items.size()) {
			return;
		}
		entry = (Slot) items.elementAt(selected);
		info.setText(entry.item.getInfo());
	}

    public final void activate() {
		info.nudgeUp();
    }
}
