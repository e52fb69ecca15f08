package app.menu;

import app.ui.Dialog;
import app.ui.Panel;
import app.ui.SelectorStrip;
import game.GameState;
import game.PlayerSave;

/** Lists save slots and writes the current game into the chosen one. */
public final class SlotMenu extends Panel {
    /** Selectable slot list. */
    private SelectorStrip menu = null;
    /** Current slot catalogue. */
    private PlayerSave[] slots = null;
    /** Back/overwrite choices shown for occupied slots. */
    private static String[] choices = {"返回", "覆盖"};

    /**
     * Creates the save slot picker.
     */
    public SlotMenu() {
        super("");
    }

    /** Creates and lays out the slot selection strip. */
    protected final void layout() {
        /** Current slot catalogue. */
        this.slots = GameState.loadSwords();
        // The strip is built from the same array that is indexed on key 5, so a strip row matches
        // slots[row]. A null slot counts as empty.
        menu = new SelectorStrip(this.slots);
        menu.x = 0;
        menu.y = 0;
        menu.width = this.width;
        menu.height = this.height;
        addChild(menu);
    }

    /** Handles slot selection and save commands. */
    public final void handleKey(int key, int altKey) {
        switch (key) {
        /** Key 2 selects the previous option. */
        case 50:
            menu.selectPrevious();
            break;
        /** Key 5 saves into the selected slot. */
        case 53:
            int slot = menu.getSelectedIndex();

            // An empty slot is saved at once. An occupied one is saved only when "覆盖" is chosen
            // and the dialog returns 1.
            if (slots[slot] == null) {
                GameState.saveSword(slot);
                // Reloading after each save keeps slots and the strip in step, so later null
                // checks use current contents.
                refreshSlots();
            } else {
                /** Overwrite-choice dialog for occupied save slots. */
                Dialog dialog = Dialog.createList(choices,
                        (byte) 0, (byte) 1, true);
                /** Selected slot menu result. */
                int result = dialog.run();

                if (result == 1) {
                    String choice = dialog.getTitle();

                    if (choice.equals("覆盖")) {
                        GameState.saveSword(slot);
                        refreshSlots();
                    }
                }
            }

            break;
        /** Key 8 selects the next option. */
        case 56:
            menu.selectNext();
            break;
        default:
            break;
        }
    }

    /** No refresh is required. */
    public final void activate() {
    }

    /** Reloads the slot catalogue into the list. */
    private void refreshSlots() {
        slots = GameState.loadSwords();
        menu.setItems(slots);
    }
}
