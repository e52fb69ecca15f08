/*
 * TabContainer that treats its panels as a stack: keys and per-frame activation go only to the
 * last panel added. Each panel is inset 4 pixels on every side. paint draws a background, then the
 * framed box, then every panel through the base paint, so later panels cover earlier ones.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.util.UiUtils;

public final class StackContainer extends TabContainer {
    public StackContainer(int left, int top, int boxWidth, int boxHeight) {
        super(left, top, boxWidth, boxHeight);
    }

    public final void paint(Graphics g, int left, int top) {
        if (this.background != null) {
            g.setColor(2693133);
            g.fillRect(left, top, this.width, this.height);
            // The background image is drawn twice, centred on the box, with different transform
            // and anchor arguments.
            UiUtils.drawImageRegion(g, this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), 2, left + this.width / 2, top + this.height / 2, 10);
            UiUtils.drawImageRegion(g, this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), 0, left + this.width / 2, top + this.height / 2, 6);
        } else {
            g.setColor(2890254);
            g.fillRect(left, top, this.width, this.height);
        }

        // The frame is drawn after the background and before the panels, so panels sit on top of
        // it.
        this.fillBox(g, left, top, this.width, this.height);
        super.paint(g, left, top);
    }

    public final void onKey(int key, int arg) {
        if (this.panels.size() == 0) {
            return;
        }

        Panel panel;
        (panel = (Panel) this.panels.elementAt(this.panels.size() - 1)).handleKey(key, arg);
    }

    protected final void updateContent() {
        if (this.panels.size() == 0) {
            return;
        }

        Panel panel;
        (panel = (Panel) this.panels.elementAt(this.panels.size() - 1)).activate();
    }

    public final String getTitle() {
        return null;
    }

    public final void addPanel(Panel panel) {
        // The base call sets parent first; then the panel gets inset bounds, 8 pixels smaller than
        // the container in each dimension, before layout runs.
        super.addPanel(panel);
        if (panel != null) {
            panel.x = 4;
            panel.y = 4;
            panel.width = this.width - 8;
            panel.height = this.height - 8;
            panel.layout();
        }

    }
}
