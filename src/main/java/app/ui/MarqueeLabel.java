package app.ui;

import javax.microedition.lcdui.Graphics;

import app.util.UiUtils;

public final class MarqueeLabel extends Component {
    public static int GAP = 40;
    private int scrollX = 0;
    private String text = null;
    private int textWidth = 0;

    public MarqueeLabel() {
        super(3);
    }

    public final void setText(String text) {
        this.text = text;
        this.textWidth = UiUtils.countLines(text, this.width);
    }

    public final void paint(Graphics g, int left, int top) {
        if (this.text != null) {
            int[] savedClip = UiUtils.saveClip(g);
            g.clipRect(left, top, this.width, this.height);
            UiUtils.drawWrappedText(g, this.text, this.width, left, top + this.scrollX, 16777215);
            UiUtils.restoreClip(g, savedClip);
        }
    }

    public final void scrollLeft() {
        if (this.text != null) {
            this.scrollX -= 4;
            if (this.scrollX < -UiUtils.lineHeight * this.textWidth) {
                this.scrollX = this.height;
            }

        }
    }

    public final void nudgeLeft() {
        if (this.text != null) {
            --this.scrollX;
            if (this.scrollX < -UiUtils.lineHeight * this.textWidth) {
                this.scrollX = this.height;
            }

        }
    }

    public final void scrollRight() {
        if (this.text != null) {
            this.scrollX += 4;
            if (this.scrollX > this.height + UiUtils.lineHeight * this.textWidth) {
                this.scrollX = -UiUtils.lineHeight * this.textWidth;
            }

        }
    }

    public final void reset() {
        this.scrollX = 0;
    }
}
