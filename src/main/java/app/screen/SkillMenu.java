/*
 * Lists a hero's equipment entries as skills in a panel, with a scrolling info line under the list
 * showing the selected entry's description. Confirming checks the active unit's stats 4 and 6
 * against the skill's first two stat values. If both checks pass, it hides the parent and runs an
 * ItemMenu over the owner's enemy units. Only a confirmed target starts the skill and closes both
 * the parent and the battle dialog; a cancel shows the parent again.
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

import javax.microedition.lcdui.Canvas;

/**
 * Panel for selecting a skill from a hero's equipment list.
 */
final class SkillMenu extends Panel {

    private final BattleScene owner;

    private ItemList menu = null;
    private MarqueeLabel info = null;
    private Hero hero = null;
    /**
     * The hero's equipment vector; row i of menu is entry i because layout adds rows in order.
     */
    private Vector entries = null;

    public SkillMenu(BattleScene owner, Hero hero) {
        super("\u7edd\u6280");
        this.owner = owner;
        this.hero = hero;
    }

    protected final void layout() {
        menu = new ItemList();
        menu.x = 0;
        menu.y = 0;
        menu.width = width;
        // Leaves room for the 4-pixel separator and the info line. With height 200 and a GAP of
        // 20, the list is 176 tall, the separator sits at 176 and the info line at 180.
        menu.height = height - 4 - MarqueeLabel.GAP;

        entries = hero.getEquipment();
        BaseItem potion = null;

        for (int i = 0; i < entries.size(); i++) {
            // Each entry must be a Potion, or the cast fails.
            potion = (Potion) entries.elementAt(i);
            menu.add(potion.name, "");
        }

        addChild(menu);
        int offset = 0 + menu.height;

        addSeparator(offset);
        offset += 4;

        info = new MarqueeLabel();
        info.x = 0;
        info.y = offset;
        info.width = width;
        info.height = MarqueeLabel.GAP;

        addChild(info);

        // Fills the info line for the initially selected row.
        updateSelection();
    }

    public final void handleKey(int keyCode, int modifiers) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                menu.selectPrevious();
                updateSelection();
                return;
            case Canvas.KEY_NUM8:
                menu.selectNext();
                updateSelection();
                return;
            case Canvas.KEY_NUM5:
                // Does nothing when the hero has no entries.
                if (entries.size() > 0) {
                    int selection = menu.getSelectedIndex();
                    Potion selectedSkill = null;

                    if ((selection >= 0) && (selection < entries.size())) {
                        selectedSkill = (Potion) entries.elementAt(selection);
                    }

                    // Costs are compared by magnitude, so stat 4 of 10 against a first stat of -15
                    // fails because 10 < 15. The second check runs only after the first passes,
                    // and each failure shows a three-second dialog.
                    if (BattleScene.getActiveUnit(owner).getStat(4)
                            < Math.abs(selectedSkill.stats[0])) {
                        Dialog.createTimed("\u7075\u529b\u4e0d\u8db3!",
                                3000L).run();
                        return;
                    } else if (BattleScene.getActiveUnit(owner).getStat(6)
                            < Math.abs(selectedSkill.stats[1])) {
                        Dialog.createTimed("\u4f53\u529b\u4e0d\u8db3!",
                                3000L).run();
                        return;
                    } else {
                        // Hidden while the target menu runs, and restored below if that menu is
                        // cancelled.
                        parent.visible = false;
                    }

                    // Passes alignment 1, the skill's target scope as the cursor mode, and
                    // isSpecial as whether dead units may be picked.
                    ItemMenu targetMenu = new ItemMenu(owner, owner.enemyUnits,
                            (byte) 1, selectedSkill.targetScope,
                            selectedSkill.isSpecial());

                    if (targetMenu.run() == 1) {
                        BattleScene.startSkill(owner, targetMenu.getSelected(),
                                selectedSkill);
                        parent.closeWithResult(1);
                        BattleScene.getDialog(owner).close();
                    } else {
                        parent.visible = true;
                    }
                }
                return;
        }
    }

    private void updateSelection() {
        int selection = menu.getSelectedIndex();

        // An empty list or an out-of-range selection leaves the previous info text.
        if ((selection < 0) || (selection >= entries.size())) {
            return;
        }

        BaseItem selectedSkill = (Potion) entries.elementAt(selection);
        info.setText(selectedSkill.getInfo());
    }

    /**
     * Requires layout to have run, since info is created there.
     */
    public final void activate() {
        info.nudgeUp();
    }
}
