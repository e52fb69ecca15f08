/*
 * Base for anything shown as a menu layer: bounds, icon ids, a visibility flag, and abstract
 * update, key, paint, close and title hooks. An optional WidgetListener is told of changes and
 * activation through the notify methods, which do nothing when no listener is set.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    private WidgetListener listener = null;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public byte leftIcon = -1;
    public byte rightIcon = -1;
    public boolean visible = true;

    public abstract void update();

    public abstract void handleKey(int key, int arg);

    public abstract void paint(Graphics g, int originX, int originY);

    public abstract void close();

    public abstract String getTitle();

    public Widget(byte kind) {
    }

    protected final void notifyChanged() {
        if (this.listener != null) {
            this.listener.onChanged(this);
        }
    }

    protected final void notifyActivated() {
        if (this.listener != null) {
            this.listener.onActivated(this);
        }
    }

    public final int[] getBounds() {
        // Returns a new array on each call, in x, y, width, height order, so changing it leaves
        // the widget as it was.
        return new int[]{this.x, this.y, this.width, this.height};
    }

    public final void setListener(WidgetListener listener) {
        this.listener = listener;
    }
}
