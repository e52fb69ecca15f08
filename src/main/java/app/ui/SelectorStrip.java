/*
 * Selector over a PlayerSave array that shows at most two rows, each PlayerSave.rowHeight tall.
 * selectPrevious and selectNext wrap the selection and then adjust topIndex. paint highlights the
 * selected row and lets each PlayerSave draw itself. setItems swaps the array and resets the
 * position when the old selection would be out of range.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.util.Gradient;
import app.util.UiUtils;
import game.PlayerSave;

public final class SelectorStrip extends Component {
    private PlayerSave[] items = null;
    private int topIndex = 0;
    private int selectedIndex = 0;

    public SelectorStrip(PlayerSave[] items) {
        super(6);
        this.items = items;
    }

    public final void paint(Graphics g, int left, int top) {
        if (this.items != null) {
            int visibleRows;
            // A height under one row still shows one row.
            if ((visibleRows = this.height / PlayerSave.rowHeight) == 0) {
                visibleRows = 1;
            }

            // At most two rows are shown at once.
            int shownRows;
            // A scroll bar is shown when there are more items than shown rows, for example 3 items
            // with 2 shown.
            int scrollable = (shownRows = Math.min(2, visibleRows)) < this.items.length ? 1 : 0;

            // The loop also stops at the array's end, so a short array draws fewer rows.
            for (int row = 0; row < shownRows && row + this.topIndex < this.items.length; ++row) {
                int rowY = top + row * PlayerSave.rowHeight;
                if (row + this.topIndex == this.selectedIndex) {
                    Gradient.fillGradient(g, 5848857, 15966997, left, rowY, this.width - 1, PlayerSave.rowHeight / 2);
                    Gradient.fillGradient(g, 15966997, 3681308, left, rowY + PlayerSave.rowHeight / 2, this.width - 1, PlayerSave.rowHeight / 2);
                    g.setColor(16120515);
                } else {
                    g.setColor(11971479);
                }

                int index = row + this.topIndex;
                // A null entry leaves its row blank apart from the highlight and text colour.
                if (this.items[index] != null) {
                    this.items[index].draw(g, left, rowY, this.width);
                }
            }

            if (scrollable != 0) {
                UiUtils.drawBar(g, this.items.length, this.topIndex, shownRows, left + this.width - 6, top, this.height);
            }
        }
    }

    public final void selectPrevious() {
        if (this.items != null) {
            int count;
            if ((count = this.items.length) > 0) {
                // Adding count before the modulo keeps the index non-negative: with 3 saves, index
                // 0 becomes (0 - 1 + 3) % 3 = 2.
                this.selectedIndex = (this.selectedIndex - 1 + count) % count;
                this.keepSelectionVisible();
            }

        }
    }

    public final void selectNext() {
        if (this.items != null) {
            int count;
            if ((count = this.items.length) > 0) {
                this.selectedIndex = (this.selectedIndex + 1) % count;
                this.keepSelectionVisible();
            }

        }
    }

    private void keepSelectionVisible() {
        // The rows paint shows: at most two, at least one.
        int visibleRows = Math.max(1, Math.min(2, this.height / PlayerSave.rowHeight));
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        } else if (this.selectedIndex >= this.topIndex + visibleRows - 1) {
            this.topIndex = this.selectedIndex - visibleRows + 1;
        }

    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void setItems(PlayerSave[] items) {
        this.items = items;
        // The indices reset only when the selection is out of range for the new array; a null
        // array keeps them, and paint then draws nothing.
        if (items != null && this.selectedIndex >= items.length) {
            this.selectedIndex = 0;
            this.topIndex = 0;
        }
    }
}
