/*
 * Horizontal rule four pixels high, drawn as four one-pixel lines, each in its own colour, one for
 * each row of its height.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class Separator extends Component {
    public Separator() {
        super(5);
        this.height = 4;
    }

    public final void paint(Graphics g, int left, int top) {
        int lineWidth = this.width;
        g.setColor(6373665);
        // drawLine includes both end points, so each line spans width + 1 pixels.
        g.drawLine(left, top, left + lineWidth, top);
        g.setColor(5583390);
        g.drawLine(left, top + 1, left + lineWidth, top + 1);
        g.setColor(7692354);
        g.drawLine(left, top + 2, left + lineWidth, top + 2);
        g.setColor(5916203);
        g.drawLine(left, top + 3, left + lineWidth, top + 3);
    }
}
