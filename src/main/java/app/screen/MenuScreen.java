/*
 * Provides shared drawing and bookkeeping for menu screens: a static stack of Widget layers and a
 * static list of button sprites used by every subclass. Subclasses supply render, update and
 * onKeyPressed, and call updateLayers and paintLayers to drive the stack. The stack paints bottom
 * to top, skips layers covered by a later one, then draws the buttons on top. Layers are added and
 * removed through the static push, remove and peek methods, and reset empties both collections.
 * Loading screens use the progress byte with drawProgress to show tips text and a percentage bar.
 */
package app.screen;

import app.ui.Widget;
import app.ui.WidgetListener;
import app.util.UiUtils;
import game.GameState;
import game.Sprite;
import main.GameScreen;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base screen for menu-driven UI.
 */
public abstract class MenuScreen implements WidgetListener {

    public byte layerIndex = -1;
    /**
     * Screen to switch to, read back through getNextScreen; null means none has been set.
     */
    public MenuScreen nextScreen = null;

    protected boolean loading = false;
    protected byte progress = 0;

    /**
     * Shared by all screens; index 0 is the bottom layer and the last pushed is the top.
     */
    private static Stack layers = new Stack();
    /**
     * Static and shared, and null until the first MenuScreen is constructed, so addButton needs a
     * screen built first.
     */
    protected static Vector buttons = null;

    public abstract void render(Graphics dc);

    public abstract void update();

    public abstract void onKeyPressed(int keyCode, int heldKey);

    public MenuScreen(byte layerType) {
        layerIndex = layerType;
        // Replaces the shared button list, dropping buttons registered by earlier screens, while
        // the layer stack is kept.
        buttons = new Vector();
    }

    public void reset() {
        // Empties the shared collections in place, so every screen sees the cleared stack and
        // list.
        layers.removeAllElements();
        buttons.removeAllElements();
        GameState.tipsFile = null;
    }

    protected static void updateLayers() {
        if (!layers.isEmpty()) {
            Widget layer = null;

            // Every layer is updated bottom first, whether visible or not.
            for (int i = 0; i < layers.size(); i++) {
                layer = (Widget) layers.elementAt(i);
                layer.update();
            }
        }
    }

    protected final void paintLayers(Graphics dc) {
        if (!layers.isEmpty()) {
            Widget layer = null;
            Widget overlap = null;
            int[] bounds = null;
            boolean hidden = false;
            // The cached size drives the outer loop, and only the last index gets the soft key
            // icons.
            int size = layers.size();

            for (int i = 0; i < size; i++) {
                layer = (Widget) layers.elementAt(i);

                if (layer.visible) {
                    hidden = false;
                    bounds = layer.getBounds();

                    // Skip layers that are covered by a layer above them
                    for (int j = i + 1; j < layers.size(); j++) {
                        overlap = (Widget) layers.elementAt(j);

                        if (UiUtils.rectInside(bounds, overlap.getBounds())) {
                            hidden = true;
                            break;
                        }
                    }

                    if (!hidden) {
                        layer.paint(dc, layer.x, layer.y);

                        // The top layer has nothing above it, so it is never hidden; its corner
                        // icons are drawn only when it is visible.
                        if (i == size - 1) {
                            drawIcon(dc, layer.leftIcon, 0, GameScreen.screenHeight,
                                    Graphics.LEFT | Graphics.BOTTOM);
                            drawIcon(dc, layer.rightIcon, GameScreen.screenWidth,
                                    GameScreen.screenHeight,
                                    Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    }
                }
            }
        }

        // Buttons are painted after all layers, so they appear above them.
        if (!buttons.isEmpty()) {
            Sprite button = null;
            int size = buttons.size();

            for (int i = 0; i < size; i++) {
                button = (Sprite) buttons.elementAt(i);

                if (button.visible) {
                    button.draw(dc, button.posX, button.posY);
                }
            }
        }
    }

    /**
     * Draws the key image for an icon code, anchored at x,y. Codes 1 and 2 share the back image,
     * and any other unlisted code, such as 4, draws nothing.
     */
    public static void drawIcon(Graphics dc, byte icon, int x, int y,
            int anchor) {
        switch (icon) {
            case 5:
                dc.drawImage(GameState.shopKeyImage, x, y, anchor);
                return;
            case 0:
                dc.drawImage(GameState.okKeyImage, x, y, anchor);
                return;
            case 1:
            case 2:
                dc.drawImage(GameState.backKeyImage, x, y, anchor);
                return;
            case 3:
                dc.drawImage(GameState.menuKeyImage, x, y, anchor);
                return;
        }
    }

    protected static void clearScreen(Graphics dc) {
        // Fills the whole screen with black.
        dc.setColor(0x00000000);
        dc.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public final MenuScreen getNextScreen() {
        return nextScreen;
    }

    public final void setNextScreen(MenuScreen screen) {
        this.nextScreen = screen;
    }

    protected static void drawProgress(Graphics dc, byte fill) {
        // Leaves room for tipsCount wrapped lines plus one more above the 5-pixel bar. With height
        // 320, lineHeight 16 and 3 tips, that gives 320 - 5 - 48 - 16 = 251.
        int y = GameScreen.screenHeight - 5 - UiUtils.lineHeight
                * GameState.tipsCount - UiUtils.lineHeight;

        UiUtils.drawWrappedText(dc, GameState.tipsFile, GameScreen.screenWidth, 0,
                y, 0x00ffffff);

        dc.setColor(0x00a4d5e3);
        // The bar width scales with fill out of 100, so a width of 240 at fill 50 gives 120
        // pixels.
        dc.fillRect(0, GameScreen.screenHeight - 5, GameScreen.screenWidth
                * fill / 100, 5);
        dc.setColor(0x00ffffff);
        // The percentage text sits with its bottom on the top edge of the bar.
        dc.drawString(new StringBuffer().append(fill).append("%").toString(),
                0, GameScreen.screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
    }

    protected final void setProgress(int value) {
        // Stored as a byte, so only values up to 127 keep their value.
        progress = (byte) value;
    }

    protected final void addProgress(int delta) {
        progress = (byte) (progress + delta);

        // Caps at 100: progress 90 plus 20 gives 110, which is stored as 100.
        if (progress > 100) {
            progress = 100;
        }
    }

    /**
     * Returns the shared stack itself, so changes made through it affect every screen.
     */
    public static Stack getLayers() {
        return layers;
    }

    public static boolean isLayerStackEmpty() {
        return (layers == null) || (layers.isEmpty());
    }

    public static void pushLayer(Widget layer) {
        if (layer == null) {
            return;
        }

        layers.push(layer);
    }

    public static void removeLayer(Widget layer) {
        if (layer == null) {
            return;
        }

        // removeElement drops only the first occurrence, and a layer absent from the stack is
        // ignored.
        layers.removeElement(layer);
    }

    public static void addButton(Sprite button) {
        if (button == null) {
            return;
        }

        buttons.addElement(button);
    }

    public static void removeButton(Sprite button) {
        if (button == null) {
            return;
        }

        buttons.removeElement(button);
    }

    public static Vector getButtons() {
        return buttons;
    }

    public static Widget peekLayer() {
        if ((layers != null) && (!layers.isEmpty())) {
            // Returns the most recently pushed layer without removing it, or null when the stack
            // is empty.
            return (Widget) layers.peek();
        }

        return null;
    }
}
