/*
 * TabContainer that shows one panel at a time below a row of tabs drawn with GameState's tab
 * images. addPanel recomputes tabSpacing from the panel count and places each panel under the tab
 * row. paint draws the background, the tabs, the frame and only the selected panel. onKey switches
 * tabs or passes other keys to the selected panel, and updateContent activates only that panel.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.util.UiUtils;
import game.GameState;

public final class TabPanel extends TabContainer {
    private int selectedIndex = 0;
    private int tabSpacing = 0;

    public TabPanel(int left, int top, int boxWidth, int boxHeight) {
        super(left, top, boxWidth, boxHeight);
    }

    public final void addPanel(Panel panel) {
        super.addPanel(panel);
        // With one panel there is nothing to spread, and the division below would be by zero, so
        // the spacing is the full width.
        if (this.panels.size() == 1) {
            this.tabSpacing = this.width;
        } else {
            // Spacing puts the first tab's left edge at 0 and the last tab's right edge at the
            // width: width 176, a tab image 60 wide and 3 panels give (176 - 60) / 2 = 58.
            this.tabSpacing = (this.width - GameState.selectedTabImage.getWidth()) / (this.panels.size() - 1);
        }

        if (panel != null) {
            panel.x = 4;
            // Panels start below the tab row, inset 4 pixels at each side and ending 8 pixels
            // above the bottom.
            panel.y = GameState.selectedTabImage.getHeight();
            panel.width = this.width - 8;
            panel.height = this.height - panel.y - 8;
            panel.layout();
        }

    }

    public final void paint(Graphics g, int left, int top) {
        if (this.background != null) {
            g.setColor(2693133);
            g.fillRect(left, top, this.width, this.height);
            UiUtils.drawImageRegion(g, this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), 2, left + this.width / 2, top + this.height / 2, 10);
            UiUtils.drawImageRegion(g, this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), 0, left + this.width / 2, top + this.height / 2, 6);
        } else {
            g.setColor(2890254);
            // Without a background image, only the area below the tabs is filled.
            g.fillRect(left, top + GameState.selectedTabImage.getHeight(), this.width, this.height - GameState.selectedTabImage.getHeight());
        }

        if (this.panels.size() != 0) {
            int count = this.panels.size();
            // The tabs cannot sit side by side at full width, so they overlap.
            if (this.tabSpacing < GameState.selectedTabImage.getWidth()) {
                // Tabs overlap: lay them out from the right edge and draw the selected one last.
                for (int index = count - 1; index >= 0; --index) {
                    if (this.selectedIndex != index) {
                        String title = ((Panel) this.panels.elementAt(index)).title;
                        // Anchor 24 (TOP|RIGHT) puts each tab's right edge at width minus (count -
                        // 1 - index) spacings; the title is centred by anchor 17 (TOP|HCENTER)
                        // half a tab width left of that edge.
                        g.drawImage(GameState.tabImage, left + this.width - (count - 1 - index) * this.tabSpacing, top, 24);
                        g.setColor(16777215);
                        g.drawString(title, left + this.width - (this.panels.size() - 1 - index) * this.tabSpacing - GameState.selectedTabImage.getWidth() / 2, top, 17);
                    }
                }

                String selectedTitle = ((Panel) this.panels.elementAt(this.selectedIndex)).title;
                // Drawn after the loop so that the selected tab overlaps its neighbours.
                g.drawImage(GameState.selectedTabImage, left + this.width - (count - 1 - this.selectedIndex) * this.tabSpacing, top, 24);
                g.setColor(16776960);
                g.drawString(selectedTitle, left + this.width - (count - 1 - this.selectedIndex) * this.tabSpacing - GameState.selectedTabImage.getWidth() / 2, top, 17);
            } else {
                // The tabs fit: each sits at index times the tab width, anchored top-left (20).
                for (int index = 0; index < count; ++index) {
                    if (this.selectedIndex == index) {
                        g.drawImage(GameState.selectedTabImage, left + index * GameState.selectedTabImage.getWidth(), top, 20);
                        g.setColor(16776960);
                    } else {
                        g.drawImage(GameState.tabImage, left + index * GameState.tabImage.getWidth(), top, 20);
                        g.setColor(16777215);
                    }

                    // The title is centred across the tab and placed half a text line above the
                    // tab's vertical middle.
                    g.drawString(((Panel) this.panels.elementAt(index)).title, left + index * GameState.selectedTabImage.getWidth() + GameState.selectedTabImage.getWidth() / 2, top - UiUtils.lineHeight / 2 + GameState.selectedTabImage.getHeight() / 2, 17);
                }
            }
        }

        // The frame covers only the area below the tab row.
        this.fillBox(g, left, top + GameState.selectedTabImage.getHeight(), this.width, this.height - GameState.selectedTabImage.getHeight());
        // Skips the panel when none has been added, since selectedIndex starts at 0.
        if (this.selectedIndex < this.panels.size()) {
            Panel panel;
            (panel = (Panel) this.panels.elementAt(this.selectedIndex)).paint(g, left + 4, top + GameState.selectedTabImage.getHeight() + 4);
        }

    }

    public final String getTitle() {
        return null;
    }

    public final void onKey(int key, int arg) {
        if (this.panels.size() == 0) {
            return;
        }

        Panel panel;
        switch (key) {
            case 52:
                // Key 52 moves one tab left with wrap-around, for example from 0 of 3 to 2; key 54
                // moves right. Neither key reaches the panel.
                this.selectedIndex = (this.selectedIndex - 1 + this.panels.size()) % this.panels.size();
                return;
            case 54:
                this.selectedIndex = (this.selectedIndex + 1) % this.panels.size();
                return;
            default:
                (panel = (Panel) this.panels.elementAt(this.selectedIndex)).handleKey(key, arg);
        }
    }

    protected final void updateContent() {
        if (this.panels.size() == 0) {
            return;
        }

        Panel panel;
        (panel = (Panel) this.panels.elementAt(this.selectedIndex)).activate();
    }
}
