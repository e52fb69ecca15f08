/*
 * Scrollable list of label and value rows, each with an optional icon, held in three parallel
 * Vectors that share indices. selectPrevious and selectNext move the selection with wrap-around,
 * then keepSelectionVisible shifts topIndex. paint reads topIndex and selectedIndex to draw the
 * rows that fit, highlight the selected one and add a scroll bar when the rows overflow the
 * height.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.Gradient;
import app.util.UiUtils;

public final class ItemList extends Component {
    /**
     * Row i's label, value and icon sit at index i in these three vectors; add, remove and set
     * change all three together.
     */
    private Vector labels = null;
    private Vector values = null;
    private Vector icons = null;
    /**
     * Index of the row drawn at the top of the list.
     */
    private int topIndex = 0;
    private int selectedIndex = 0;

    public ItemList() {
        super(1);
        this.labels = new Vector();
        this.values = new Vector();
        this.icons = new Vector();
    }

    public final void selectPrevious() {
        int count;
        if ((count = this.labels.size()) > 0) {
            // Adding count before the modulo keeps the result non-negative: with 5 rows, index 0
            // becomes (0 - 1 + 5) % 5 = 4.
            this.selectedIndex = (this.selectedIndex - 1 + count) % count;
            this.keepSelectionVisible();
        }

    }

    public final void selectNext() {
        int count;
        if ((count = this.labels.size()) > 0) {
            this.selectedIndex = (this.selectedIndex + 1) % count;
            this.keepSelectionVisible();
        }

    }

    private void keepSelectionVisible() {
        // Whole rows that fit: for example, height 50 with lineHeight 12 gives 4.
        int visibleRows = this.height / UiUtils.lineHeight;
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        } else if (this.selectedIndex >= this.topIndex + visibleRows - 1) {
            this.topIndex = this.selectedIndex - visibleRows + 1;
        }

    }

    public final void paint(Graphics g, int left, int top) {
        // Nothing is drawn when the list is empty or when the label and value vectors differ in
        // length.
        if (this.labels.size() != 0 && this.labels.size() == this.values.size()) {
            int visibleRows;
            // A height shorter than one line gives zero rows, and painting stops.
            if ((visibleRows = this.height / UiUtils.lineHeight) == 0) {
                return;
            }

            // A scroll bar is drawn when not all rows fit.
            int scrollable = visibleRows < this.labels.size() ? 1 : 0;

            for (int row = 0; row < visibleRows; ++row) {
                int textX = left;
                int rowY = top + row * UiUtils.lineHeight;
                // The selected row gets a two-band gradient, where the lower half reverses the
                // upper half's colours, and a text colour different from the other rows.
                if (row + this.topIndex == this.selectedIndex) {
                    Gradient.fillGradient(g, 5848857, 15966997, left, rowY, this.width - 1, UiUtils.lineHeight / 2);
                    Gradient.fillGradient(g, 15966997, 5848857, left, rowY + UiUtils.lineHeight / 2, this.width - 1, UiUtils.lineHeight / 2);
                    g.setColor(16120515);
                } else {
                    g.setColor(11971479);
                }

                int index;
                Object icon;
                // Icons are optional: a null entry, which add and set store, leaves the label at
                // the row's left edge; otherwise the label starts after the image's width.
                if ((index = row + this.topIndex) >= 0 && index < this.icons.size() && (icon = this.icons.elementAt(index)) != null) {
                    Image image = (Image) icon;
                    g.drawImage(image, textX, rowY, 20);
                    textX += image.getWidth();
                }

                // When topIndex is near the end, the loop still runs visibleRows times, and these
                // bounds checks skip rows past the last item.
                if (index >= 0 && index < this.labels.size()) {
                    g.drawString((String) this.labels.elementAt(index), textX, rowY, 20);
                }

                if (index >= 0 && index < this.values.size()) {
                    // Anchor 24 (TOP|RIGHT) right-aligns the value at the list's right edge,
                    // pulled in 6 pixels when the scroll bar takes that strip.
                    g.drawString((String) this.values.elementAt(index), left + this.width - (scrollable != 0 ? 6 : 0), rowY, 24);
                }
            }

            if (scrollable != 0) {
                // The bar gets the total row count, the first visible row and the visible count,
                // and it sits in the rightmost 6 pixels.
                UiUtils.drawBar(g, this.labels.size(), this.topIndex, visibleRows, left + this.width - 6, top, this.height);
            }

        }
    }

    /**
     * A null label adds nothing; a null value is stored as an empty string so that paint can cast
     * and draw it.
     */
    public final void add(String label, String value) {
        if (label != null) {
            this.labels.addElement(label);
            this.values.addElement(value == null ? "" : value);
            this.icons.addElement(null);
        }

    }

    /**
     * If the selection now points past the end it moves back one, and topIndex is recomputed when
     * the selection is at least visibleRows deep: for example, 10 rows, 4 visible, selection 9
     * leaves 9 rows, selection 8 and topIndex 8 - 4 + 1 = 5.
     */
    public final void remove(int index) {
        if (index >= 0 && index < this.labels.size() && index < this.values.size()) {
            this.labels.removeElementAt(index);
            this.values.removeElementAt(index);
            this.icons.removeElementAt(index);
            if (this.selectedIndex >= this.labels.size()) {
                --this.selectedIndex;
                int visibleRows = this.height / UiUtils.lineHeight;
                if (this.selectedIndex - visibleRows >= 0) {
                    this.topIndex = this.selectedIndex - visibleRows + 1;
                }
            }

        }
    }

    /**
     * Replaces an existing row in place and clears its icon; an index out of range changes
     * nothing.
     */
    public final void set(int index, String label, String value) {
        if (index >= 0 && index < this.labels.size() && index < this.values.size()) {
            this.labels.setElementAt(label, index);
            this.values.setElementAt(value, index);
            this.icons.setElementAt(null, index);
        }
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
}
