/*
 * Lists the hero's inventory and applies the highlighted item after a confirmation, a magic-point
 * check and a target choice. layout fills the list from getInventory, and handleKey and updateInfo
 * both map the highlighted row back through getInventoryItem.
 */
package app.menu;

import java.util.Vector;

import app.inventory.BaseItem;
import app.inventory.Potion;
import app.ui.Dialog;
import app.ui.ItemList;
import app.ui.MarqueeLabel;
import app.ui.Panel;
import game.GameState;
import game.Hero;

/** 对道具进行使用的用户界面。 */
public final class ItemUseScreen extends Panel {
    /** 显示道具列表。 */
    private ItemList list = null;
    /** 显示道具信息（及翻页）。 */
    private MarqueeLabel infoPanel = null;
    /** 显示道具使用效果的英雄。 */
    private Hero player = null;
    // 指令
    private static String[] choices = {"使用", "返回"};
    /**
     * Alternates between 1 and 0 on each activate call; the marquee is nudged only when it returns
     * to 0.
     */
    private int pageFlip = 0;
    
    /**
     * player is dereferenced for the title, so it must not be null.
     */
    public ItemUseScreen(Hero player) {
        super(player.displayName);
        this.player = player;
    }

    protected final void layout() {
        list = new ItemList();
        Vector inventory = this.player.getInventory();

        for (int i = 0; i < inventory.size(); i++) {
            Potion potion = (Potion) inventory.elementAt(i);
            // The second column shows stats[0], the same value later compared against the hero's
            // stat 4.
            list.add(potion.name, "" + potion.stats[0]);
        }

        list.x = 0;
        list.y = 0;
        list.width = this.width;
        list.height = this.height - MarqueeLabel.GAP - 4;
        addChild(list);
        // show the item info on the bar
        int infoTop = 0 + list.height;
        addSeparator(infoTop);
        infoTop += 4;
        this.infoPanel = new MarqueeLabel();
        infoPanel.x = 0;
        infoPanel.y = infoTop;
        infoPanel.width = this.width;
        infoPanel.height = MarqueeLabel.GAP;
        addChild(this.infoPanel);
        updateInfo();
    }

    public final void handleKey(int key, int altKey) {
        switch (key) {
            case 50:
                list.selectPrevious();
                updateInfo();
                break;
            case 53:
            	/** 选中的道具索引。 */
                int selected = list.getSelectedIndex();
                Potion selectedItem;
                // 使用（道具）
                if ((selectedItem = this.player.getInventoryItem(selected)) != null) {
                    Dialog confirm;

                    // The item is usable only when bit 0 of stats[24] is set; otherwise, or if the
                    // dialog is cancelled or its chosen text is not "使用", the key press does
                    // nothing.
                    if ((selectedItem.stats[24] & 1) == 0
                            || (confirm = Dialog.createList(choices, (byte) 0,
                            (byte) 1, true)).run() != 1
                            || !confirm.getTitle().equals("使用")) {
                        break;
                    }
                    Hero hero = this.player;
                    Potion item = selectedItem;

                    if (hero != null && item != null) {
                        // 灵力 hero.getStat(4)
                        if (Math.abs(item.stats[0]) > hero.getStat(4)) {
                            Dialog.createTimed("灵力不足!", 3000L).run();
                            return;
                        }

                        String[] options = null;

                        // 使用范围：（0=全体，1=单体）
                        switch (item.targetScope) {
                            case 0:
                                options = new String[]{"全部", "返回"};
                                break;
                            case 1:
                                options = new String[GameState.activeEntries.length + 1];
                                for (int i = 0; i < GameState.activeEntries.length; i++)
                                    options[i] = GameState.activeEntries[i].label;

                                options[options.length - 1] = "返回";
                                break;
                            default:
                                break;
                        }

                        Dialog dialog;

                        if ((dialog = Dialog.createList(options, (byte) 0,
                                (byte) 2, true)).run() != 1) {
                            return;
                        }

                        String target;
                        // "全部" applies the item with a null target across all active entries, and
                        // only when the scope is 0.
                        if ((target = dialog.getTitle()).equals("全部")) {
                            if (item != null && item.targetScope == 0) {
                            	item.use(hero, null, GameState.activeEntries);
                            }

                            return;
                        }

                        // Any other choice is looked up by its text; the item is used on that hero
                        // only when one is found and the scope is 1.
                        Hero targetHero = GameState.findEntryByName(target);

                        if (targetHero != null && item != null) {
                            if (item.targetScope == 1) {
                            	item.use(hero, targetHero, GameState.activeEntries);
                            }
                        }
                    }
                    return;
                }

                return;
            case 56:
                list.selectNext();
                updateInfo();
                break;
            default:
                break;
        }
    }

    private void updateInfo() {
        // 道具列表选中的行
        int selected = list.getSelectedIndex(); 
        BaseItem item;

        // A null item leaves the marquee with its previous text.
        if ((item = this.player.getInventoryItem(selected)) == null) {
            return;
        }

        infoPanel.reset();
        infoPanel.setText(item.getInfo());
    }

    public final void activate() {
    	// 每调用两次滚动一次信息栏
        pageFlip = ++this.pageFlip % 2;
        
        if (this.pageFlip == 0) infoPanel.nudgeUp();
    }
}
