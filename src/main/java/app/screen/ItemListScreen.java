/*
 * Builds a battle panel that lists either the hero's special items or ordinary inventory with a
 * cost column, plus a one-line description strip below it. layout() creates the list, entries and
 * description label, so it must run before handleKey or activate. Keys 2 and 8 move the selection
 * and refresh the description. Key 5 checks the active unit's stats 4 and 6 against the item's two
 * costs, hides the parent while a target menu runs, and on confirmation hands the item to the
 * battle scene and closes both the parent and the battle dialog.
 */
package app.screen;

import app.inventory.BaseItem;
import app.inventory.Potion;
import app.ui.Dialog;
import app.ui.ItemList;
import app.ui.MarqueeLabel;
import app.ui.Panel;
import game.Hero;
import java.util.Vector;

// 法宝、奇术菜单
final class ItemListScreen extends Panel {
	private ItemList list;					// 道具列表
	private MarqueeLabel descPanel;			// 说明文本
	private boolean useArtifact;			// 是否使用法宝
	private Hero source;					// 物品拥有者
	/**
	 * The hero's own vector; row i of the list is element i here, and every element is cast to
	 * Potion.
	 */
	private Vector entries;					// 道具列表
	private final BattleScene owner;

	public ItemListScreen(BattleScene battle, Hero hero, boolean artifact) {
		super(artifact ? "法宝" : "奇术");
		this.owner = battle;
		this.list = null;
		this.descPanel = null;
		this.useArtifact = false;
		this.source = null;
		this.entries = null;
		// useArtifact picks both the panel title and which of the hero's collections is listed.
		this.useArtifact = artifact;
		this.source = hero;
	}
	
	// 布局
	protected final void layout() {
		this.list = new ItemList();
		this.list.x = 0;
		this.list.y = 0;
		this.list.width = this.width;
		// Leaves 4 pixels for the separator plus MarqueeLabel.GAP for the description, which ends
		// up at y = list.height + 4.
		this.list.height = this.height - 4 - MarqueeLabel.GAP;
		if (this.useArtifact) {
			this.entries = this.source.getSpecialItems();
		} else {
			this.entries = this.source.getInventory();
		}

		for(int i = 0; i < this.entries.size(); ++i) {
			Potion item = (Potion)this.entries.elementAt(i);
			// Artifact mode shows stats[1], otherwise stats[0]; the raw value is shown, so a cost
			// of -12 appears as "-12" while the key-5 check uses its absolute value 12.
			short cost = this.useArtifact ? item.stats[1] : item.stats[0];
			this.list.add(item.name, new StringBuffer().append("").append(cost).toString());
		}

		this.addChild(this.list);
		int y = 0 + this.list.height;
		this.addSeparator(y);
		y += 4;
		this.descPanel = new MarqueeLabel();
		this.descPanel.x = 0;
		this.descPanel.y = y;
		this.descPanel.width = this.width;
		this.descPanel.height = MarqueeLabel.GAP;
		this.addChild(this.descPanel);
		// Shows the text of the initially selected entry, if there is one.
		this.updateDescription();
	}

	public final void handleKey(int keyCode, int action) {
		switch (keyCode) {
			case 50: // 数字键2
				this.list.selectPrevious();
				this.updateDescription();
				return;
			case 53: // 数字键5
				// With no entries the key does nothing.
				if (this.entries.size() > 0) {
					int index;
					Potion item;
					if ((index = this.list.getSelectedIndex()) >= 0 && index < this.entries.size()) {
						item = (Potion)this.entries.elementAt(index);
					} else {
						item = null;
					}

					// Stat 4 must reach |stats[0]|: a unit with 10 against stats[0] = -12 gives 10
					// < 12, so a 3-second notice appears and no target menu opens.
					if (BattleScene.getActiveUnit(this.owner).getStat(4) < Math.abs(item.stats[0])) {
						Dialog.createTimed("灵力不足!", 3000L).run();
						return;
					}

					// Only reached when the first check passes; stat 6 must reach |stats[1]|.
					if (BattleScene.getActiveUnit(this.owner).getStat(6) < Math.abs(item.stats[1])) {
						Dialog.createTimed("体力不足!", 3000L).run();
						return;
					}

					// Hidden so the target menu is drawn without this panel's parent behind it.
					this.parent.visible = false;
					ItemMenu menu;
					// flags == 1 offers enemy units as targets, any other value offers player
					// units; run() returning 1 means a target was confirmed.
					if ((menu = new ItemMenu(this.owner, item.flags == 1 ? this.owner.enemyUnits : this.owner.playerUnits, item.flags, item.targetScope, item.isSpecial())).run() == 1) {
						BattleScene.startPotion(this.owner, menu.getSelected(), item);
						// Order matters: the item is started with the chosen targets first, then
						// the parent closes with result 1, then the battle dialog closes.
						this.parent.closeWithResult(1);
						BattleScene.getDialog(this.owner).close();
						return;
					}

					// Cancelled target choice: the parent is shown again and the list stays open.
					this.parent.visible = true;
				}
				break;
			case 56: // 数字键8
				this.list.selectNext();
				this.updateDescription();
				return;
			default:
				break;
		}

	}

	// 更新道具说明文本
	private void updateDescription() {
		int index;
		// With no selection or an out-of-range index the label keeps its previous text.
		if ((index = this.list.getSelectedIndex()) >= 0 && index < this.entries.size()) {
			BaseItem item = (Potion)this.entries.elementAt(index);
			this.descPanel.setText(item.getInfo());
		}
	}

	public final void activate() {
		// Activation only forwards a nudge to the description label.
		this.descPanel.nudgeUp();
	}
}
