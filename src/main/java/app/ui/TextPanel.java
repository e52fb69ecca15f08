/*
 * Panel that shows fixed text through a single TextPager filling the panel, scrolled by keys.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Panel {
    private TextPager body = null;
    private String text = null;

    public final void handleKey(int key, int arg) {
        // Switches on arg, the second value handed to handleKey, not on key: 50 scrolls up and 56
        // scrolls down.
        switch (arg) {
            case 50:
                this.body.scrollUp();
                return;
            case 56:
                this.body.scrollDown();
            default:
        }
    }

    protected final void layout() {
        // The pager is built here rather than in the constructor because it needs the width and
        // height that the container assigns before calling layout.
        this.body = new TextPager();
        this.body.x = 0;
        this.body.y = 0;
        this.body.width = this.width;
        this.body.height = this.height;
        this.body.setText(this.text);
        this.addChild(this.body);
    }

    public TextPanel(String title, String text) {
        super(title);
        this.text = text;
    }

    public final void activate() {
    }

    public final void paint(Graphics g, int left, int top) {
        super.paint(g, left, top);
    }
}
