/*
 * Shows a target cursor over an array of heroes and lets the player move it, then confirm or
 * cancel. The constructor puts the cursor on the first eligible entry. handleKey steps the cursor
 * through BattleScene.findPrevAlive and findNextAlive. Each frame, updateContent advances the
 * battle units and paint draws the cursor. Confirming sets result 1 and cancelling sets result 2
 * before closing, so a caller reads getSelected after the run returns 1.
 */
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

    /**
     * Battle scene passed to the static BattleScene helpers that tick units and step the cursor.
     */
    private final BattleScene owner;

    private Hero[] targets = null;
    private byte alignment = 1;
    /**
     * 1 draws one cursor on the selected entry, 0 draws a cursor on every living entry, and any
     * other value draws nothing.
     */
    private byte mode = 1;
    /**
     * When true, dead heroes can be selected as well as living ones, both at construction and when
     * stepping.
     */
    private boolean includeDead = false;

    private int selectedIndex = 0;

    public ItemMenu(BattleScene owner, Hero[] targets, byte alignment, byte mode,
            boolean includeDead) {
        super((byte) 5);
        this.owner = owner;
        this.targets = targets;
        this.alignment = alignment;
        this.mode = mode;
        this.includeDead = includeDead;

        // targets must not be null, since its length is read here. If no entry is both non-null
        // and eligible, selectedIndex stays 0.
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                if (includeDead || !targets[i].isDead()) {
                    selectedIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Returns null when targets is null or the index is out of range. The entry itself can also be
     * null when no slot was eligible and slot 0 is empty.
     */
    public final Hero getSelected() {
        if ((targets == null) || (selectedIndex < 0)
                || (selectedIndex >= targets.length)) {
            return null;
        }

        return targets[selectedIndex];
    }

    protected final void updateContent() {
        BattleScene.tickUnits(owner);
    }

    /**
     * Writes the x and y fields, then draws the cursor above the sprite. For posY 100, height 40
     * and a cursor 10 pixels tall, y = 100 - 20 - 5 = 75. Alignments other than 0 or 1 draw
     * nothing.
     */
    private void drawCursor(Graphics dc, Sprite item, byte alignment) {
        if (item == null) {
            return;
        }

        switch (alignment) {
            case 0:
                // The cursor's right edge lands on the sprite's x position, and it is drawn
                // through drawImageRegion.
                x = item.posX;
                y = item.posY - item.height / 2
                        - GameState.targetCursorImage.getHeight() / 2;
                UiUtils.drawImageRegion(dc, GameState.targetCursorImage, 0, 0,
                        GameState.targetCursorImage.getWidth(),
                        GameState.targetCursorImage.getHeight(), 2,
                        x, y, Graphics.RIGHT
                        | Graphics.TOP);
                return;
            case 1:
                // The left edge starts half the sprite's width to the right of posX.
                x = item.posX + item.width / 2;
                y = item.posY - item.height / 2
                        - GameState.targetCursorImage.getHeight() / 2;
                dc.drawImage(GameState.targetCursorImage, x, y,
                        Graphics.LEFT | Graphics.TOP);
                return;
        }
    }

    public final void paint(Graphics dc, int x, int y) {
        switch (mode) {
            case 1:
                // Reads targets[selectedIndex] directly, so targets must be non-null in this mode.
                drawCursor(dc, targets[selectedIndex], alignment);
                break;
            case 0:
                if (targets != null) {
                    for (int i = 0; i < targets.length; i++) {
                        // This mode skips dead heroes regardless of includeDead.
                        if ((targets[i] != null) && (!targets[i].isDead())) {
                            drawCursor(dc, targets[i], alignment);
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

                // A result of -1 means no eligible entry in that direction, so the cursor stays
                // where it is.
                if ((previous = BattleScene.findPrevAlive(owner, selectedIndex,
                        targets, includeDead)) != -1) {
                    selectedIndex = previous;
                }
                return;
            case Canvas.KEY_NUM8:
                int next;

                if ((next = BattleScene.findNextAlive(owner, selectedIndex, targets,
                        includeDead)) != -1) {
                    selectedIndex = next;
                }
                return;
            case Canvas.KEY_NUM5:
            // Key code -6 confirms the same way as KEY_NUM5.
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
        // Besides the base close, flags the screen as finished.
        setFinished(true);
    }
}
