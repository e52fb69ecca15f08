/*
 * Base for drawable pieces that have a position and size and are painted at an origin the caller
 * gives.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Component {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public abstract void paint(Graphics g, int left, int top);

    public Component(int kind) {
    }
}
