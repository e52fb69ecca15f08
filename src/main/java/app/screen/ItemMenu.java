package app.screen;

import app.ui.Screen;
import app.util.UiUtils;
import game.GameState;
import game.Hero;
import game.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Cursor menu for choosing a target among heroes.
 */
final class ItemMenu extends Screen {

    private final BattleScene owner;

    private Hero[] items = null;
    private byte alignment = 1;
    private byte mode = 1;
    private boolean showDisabled = false;

    private int selectedIndex = 0;

    public ItemMenu(BattleScene owner, Hero[] items, byte alignment, byte mode,
            boolean showDisabled) {
        super((byte) 5);
        this.owner = owner;
        this.items = items;
        this.alignment = alignment;
        this.mode = mode;
        this.showDisabled = showDisabled;

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                if (showDisabled || !items[i].isDead()) {
                    selectedIndex = i;
                    break;
                }
            }
        }
    }

    public final Hero getSelected() {
        if ((items == null) || (selectedIndex < 0)
                || (selectedIndex >= items.length)) {
            return null;
        }

        return items[selectedIndex];
    }

    protected final void updateContent() {
        BattleScene.releaseUnits(owner);
    }

    private void drawCursor(Graphics dc, Sprite item, byte alignment) {
        if (item == null) {
            return;
        }

        switch (alignment) {
            case 0:
                x = item.posX;
                y = item.posY - item.height / 2
                        - GameState.imageV.getHeight() / 2;
                UiUtils.drawImageRegion(dc, GameState.imageV, 0, 0,
                        GameState.imageV.getWidth(),
                        GameState.imageV.getHeight(), 2,
                        x, y, Graphics.RIGHT
                        | Graphics.TOP);
                return;
            case 1:
                x = item.posX + item.width / 2;
                y = item.posY - item.height / 2
                        - GameState.imageV.getHeight() / 2;
                dc.drawImage(GameState.imageV, x, y,
                        Graphics.LEFT | Graphics.TOP);
                return;
        }
    }

    public final void paint(Graphics dc, int x, int y) {
        switch (mode) {
            case 1:
                drawCursor(dc, items[selectedIndex], alignment);
                break;
            case 0:
                Hero[] targets = items;
                byte side = alignment;

                if (targets != null) {
                    for (int i = 0; i < targets.length; i++) {
                        if ((targets[i] != null) && (!targets[i].isDead())) {
                            drawCursor(dc, targets[i], side);
                        }
                    }
                }
                break;
        }
    }

    public final String getTitle() {
        return null;
    }

    public final void handleKey(int keyCode, int modifiers) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                int previous;

                if ((previous = BattleScene.findPrevAlive(owner, selectedIndex,
                        items, showDisabled)) != -1) {
                    selectedIndex = previous;
                }
                return;
            case Canvas.KEY_NUM8:
                int next;

                if ((next = BattleScene.findNextAlive(owner, selectedIndex, items,
                        showDisabled)) != -1) {
                    selectedIndex = next;
                }
                return;
            case Canvas.KEY_NUM5:
            case -6:
                setResult(1);
                close();
                return;
            case -7:
                setResult(2);
                close();
                return;
        }
    }

    public final void close() {
        super.close();
        setFinished(true);
    }
}
