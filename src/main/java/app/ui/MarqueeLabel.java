/*
 * Text block that wraps to its width and scrolls vertically inside a clip. scrollY offsets where
 * the text is drawn, and it wraps around so that the text re-enters from the opposite edge.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.util.UiUtils;

public final class MarqueeLabel extends Component {
    public static int GAP = 40;
    private int scrollY = 0;
    private String text = null;
    private int lineCount = 0;

    public MarqueeLabel() {
        super(3);
    }

    public final void setText(String text) {
        this.text = text;
        // The line count uses the width at this moment and sets the scroll range, so width must be
        // set before setText.
        this.lineCount = UiUtils.countLines(text, this.width);
    }

    public final void paint(Graphics g, int left, int top) {
        if (this.text != null) {
            // The caller's clip is saved and restored around drawing, so only this label's box
            // trims the text and later painting keeps the old clip.
            int[] savedClip = UiUtils.saveClip(g);
            g.clipRect(left, top, this.width, this.height);
            UiUtils.drawWrappedText(g, this.text, this.width, left, top + this.scrollY, 16777215);
            UiUtils.restoreClip(g, savedClip);
        }
    }

    public final void scrollUp() {
        if (this.text != null) {
            this.scrollY -= 4;
            // Once the whole text has moved above the top, meaning scrollY is below minus its
            // total height, it restarts at the bottom edge, at scrollY = height.
            if (this.scrollY < -UiUtils.lineHeight * this.lineCount) {
                this.scrollY = this.height;
            }

        }
    }

    /**
     * Same wrap rule as scrollUp, but it moves one pixel per call instead of four.
     */
    public final void nudgeUp() {
        if (this.text != null) {
            --this.scrollY;
            if (this.scrollY < -UiUtils.lineHeight * this.lineCount) {
                this.scrollY = this.height;
            }

        }
    }

    public final void scrollDown() {
        if (this.text != null) {
            this.scrollY += 4;
            // Once the text is past the bottom by its full height, it jumps back to start fully
            // above the top.
            if (this.scrollY > this.height + UiUtils.lineHeight * this.lineCount) {
                this.scrollY = -UiUtils.lineHeight * this.lineCount;
            }

        }
    }

    public final void reset() {
        this.scrollY = 0;
    }
}
