/*
 * Read-only text view. setText splits the text into lines that fit the width in the default font,
 * and topLine is the first line shown. scrollUp and scrollDown move topLine by one line, and
 * scrolling down stops once the last line is on screen. paint draws the visible lines and adds a
 * scroll bar when the lines overflow.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import app.util.UiUtils;

public final class TextPager extends Component {
    private int topLine = 0;
    private String[] lines = null;
    private int color = 16777215;

    public TextPager() {
        super(1);
    }

    public final void setText(String text) {
        if (text != null) {
            // Splitting uses the current width, so width must be set first; a null text keeps the
            // previous lines.
            this.lines = UiUtils.splitText(text, UiUtils.defaultFont, this.width);
        }
    }

    public final void scrollUp() {
        if (this.topLine > 0) {
            --this.topLine;
        }

    }

    public final void scrollDown() {
        if (this.lines != null) {
            int visibleRows;
            // Scrolls only while lines remain below the page: with 10 lines and 4 rows, topLine
            // stops at 6.
            if ((visibleRows = this.height / UiUtils.lineHeight) + this.topLine < this.lines.length) {
                ++this.topLine;
            }
        }
    }

    public final void paint(Graphics g, int left, int top) {
        if (this.lines != null) {
            int visibleRows;
            if ((visibleRows = this.height / UiUtils.lineHeight) == 0) {
                return;
            }

            int scrollable = visibleRows < this.lines.length ? 1 : 0;
            int lineIndex;

            // Stops at the last line, so short text leaves empty rows at the bottom.
            for (int row = 0; row < visibleRows && (lineIndex = row + this.topLine) < this.lines.length; ++row) {
                int rowY = top + row * UiUtils.lineHeight;
                g.setColor(this.color);
                g.drawString(this.lines[lineIndex], left, rowY, 20);
            }

            if (scrollable != 0) {
                // The bar takes the rightmost 6 pixels; the lines are drawn at full width.
                UiUtils.drawBar(g, this.lines.length, this.topLine, visibleRows, left + this.width - 6, top, this.height);
            }

        }
    }
}
