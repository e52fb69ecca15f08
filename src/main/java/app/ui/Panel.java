/*
 * Page of Components hosted by a TabContainer, which sets parent, position and size before calling
 * layout. paint draws each child at the child's y offset below the given top, then an icon at each
 * bottom corner.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.screen.MenuScreen;

public abstract class Panel {
    /**
     * Children paint in insertion order, so later ones cover earlier ones.
     */
    private Vector children = new Vector();
    protected TabContainer parent = null;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public String title = null;
    private byte leftIcon = -1;
    public byte rightIcon = -1;

    public abstract void handleKey(int key, int arg);

    public abstract void activate();

    /**
     * The container calls this after it sets x, y, width and height; subclasses build their
     * children here.
     */
    protected abstract void layout();

    public Panel(String title) {
        this.title = title;
    }

    public void paint(Graphics g, int left, int top) {
        Component child;

        for (int index = 0; index < this.children.size(); ++index) {
            (child = (Component) this.children.elementAt(index)).paint(g, left, top + child.y);
        }

        MenuScreen.drawIcon(g, this.leftIcon, left, top + this.height, 36);
        MenuScreen.drawIcon(g, this.rightIcon, left + this.width, top + this.height, 40);
    }

    public final void addChild(Component child) {
        if (child != null) {
            this.children.addElement(child);
        }

    }

    /**
     * The separator takes the panel's current width, so call this once width is set, for example
     * from layout.
     */
    protected final void addSeparator(int separatorY) {
        Component separator;
        (separator = new Separator()).x = 0;
        separator.y = separatorY;
        separator.width = this.width;
        this.addChild(separator);
    }

    /**
     * Does nothing while the panel has no container.
     */
    protected final void closeParent(int result) {
        if (this.parent != null) {
            this.parent.closeWithResult(1);
        }

    }
}
