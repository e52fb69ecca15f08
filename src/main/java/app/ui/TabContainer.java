/*
 * Screen that holds Panels and starts at its target bounds, because the constructor sets position,
 * size and targets alike, so the opening animation has no distance to cover. Subclasses decide
 * through onKey which panel gets keys, while the right soft key closes with result 2. addPanel
 * links each panel back as its parent so that Panel.closeParent can reach closeWithResult.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.UiUtils;

public abstract class TabContainer extends Screen {
    protected Vector panels = new Vector();
    public Image background = null;

    public abstract void onKey(int key, int arg);

    public TabContainer(int left, int top, int boxWidth, int boxHeight) {
        super((byte) 7);
        this.targetX = left;
        this.originX = left;
        this.x = left;
        this.targetY = top;
        this.y = top;
        this.targetWidth = boxWidth;
        this.originWidth = boxWidth;
        this.width = boxWidth;
        this.targetHeight = boxHeight;
        this.height = boxHeight;
    }

    public void handleKey(int key, int arg) {
        // -7 is the right soft key: close with result 2.
        if (key == -7) {
            this.close();
            // close only changes state, so the result set next is still in place when run returns
            // it.
            this.setResult(2);
        } else {
            this.onKey(key, arg);
        }
    }

    public final void closeWithResult(int result) {
        this.close();
        this.setResult(result);
    }

    public void addPanel(Panel panel) {
        if (panel != null) {
            this.panels.addElement(panel);
            // The parent link lets the panel close this container.
            panel.parent = this;
        }
    }

    public final void fillBox(Graphics g, int left, int top, int boxWidth, int boxHeight) {
        UiUtils.drawNestedRects(g, this.colors, left, top, boxWidth, boxHeight);
    }

    public void paint(Graphics g, int left, int top) {
        if (this.panels.size() == 0) {
            return;
        }

        // Panels paint in insertion order at their own offsets, so later ones cover earlier ones.
        for (int index = 0; index < this.panels.size(); ++index) {
            Panel panel;
            (panel = (Panel) this.panels.elementAt(index)).paint(g, left + panel.x, top + panel.y);
        }

    }
}
