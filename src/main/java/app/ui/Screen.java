/*
 * Modal, animated box with a three-state life cycle driven by run. run pushes the screen as a
 * layer and loops at about 33 ms per frame. In each frame, update eases the bounds toward the
 * targets while opening or closing and calls updateContent while running, and keys are handled
 * only in the running state. close starts the closing animation; when it ends, finish notifies the
 * listener and stops the loop, so run removes the layer and returns the value given to setResult.
 */
package app.ui;

import app.screen.MenuScreen;
import app.util.UiUtils;
import game.GameState;
import main.GameScreen;

public abstract class Screen extends Widget {
    /**
     * Default colours; the constructor gives every instance this same array rather than a copy.
     */
    private static int[] PALETTE = new int[]{3739672, 6373665, 6373665, 7885355};
    // 1: opening animation, 2: running, 3: closing animation.
    public int state = 1;
    private int result = 0;
    private boolean done = false;
    protected int[] colors;
    protected int originX;
    protected int originWidth;
    protected int targetX;
    protected int targetY;
    protected int targetWidth;
    protected int targetHeight;

    /**
     * Called once per frame in the running state, before that frame's key is handled.
     */
    protected abstract void updateContent();

    public Screen(byte kind) {
        super(kind);
        this.colors = PALETTE;
        this.originX = 0;
        this.originWidth = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.targetWidth = 0;
        this.targetHeight = 0;
    }

    public final void update() {
        switch (this.state) {
            case 1:
                // With GameState.enabledModes[3] set, each frame moves the bounds through
                // UiUtils.easeToward; otherwise they jump to the targets in one frame.
                if (GameState.enabledModes[3]) {
                    this.width = UiUtils.easeToward(this.width, this.targetWidth);
                    this.height = UiUtils.easeToward(this.height, this.targetHeight);
                    this.x = UiUtils.easeToward(this.x, this.targetX);
                    this.y = UiUtils.easeToward(this.y, this.targetY);
                } else {
                    this.x = this.targetX;
                    this.y = this.targetY;
                    this.width = this.targetWidth;
                    this.height = this.targetHeight;
                }

                // Keys start being handled only once all four bounds equal their targets.
                if (this.width == this.targetWidth && this.x == this.targetX && this.y == this.targetY && this.height == this.targetHeight) {
                    this.enterRunState();
                }
                return;
            case 2:
                this.updateContent();
                return;
            case 3:
                if (GameState.enabledModes[3]) {
                    this.width = UiUtils.easeToward(this.width, this.targetWidth);
                    this.height = UiUtils.easeToward(this.height, this.targetHeight);
                    this.x = UiUtils.easeToward(this.x, this.targetX);
                    this.y = UiUtils.easeToward(this.y, this.targetY);
                } else {
                    this.width = this.targetWidth;
                    this.height = this.targetHeight;
                    this.x = this.targetX;
                    this.y = this.targetY;
                }

                // close leaves the targets as they are, so a screen that already sits at its
                // targets finishes on the next update.
                if (this.width == this.targetWidth && this.x == this.targetX && this.y == this.targetY && this.height == this.targetHeight) {
                    this.finish();
                }
            default:
        }
    }

    public void close() {
        this.state = 3;
    }

    protected void enterRunState() {
        this.state = 2;
    }

    protected void finish() {
        // The listener is told first; run then leaves its loop at the next check of done.
        this.notifyActivated();
        this.done = true;
    }

    public final int run() {
        MenuScreen.pushLayer(this);
        long startTime = 0L;
        long elapsed = 0L;

        while (!this.done) {
            startTime = System.currentTimeMillis();
            this.update();
            if (this.state == 2) {
                // Keys are read only in the running state, so during either animation no key
                // reaches handleKey.
                int key = GameScreen.instance.takePendingKey();
                this.handleKey(key, GameScreen.instance.lastKey);
            }

            GameScreen.instance.repaintNow();
            // Keep a frame time of about 33 ms.
            if ((elapsed = System.currentTimeMillis() - startTime) < 33L) {
                UiUtils.sleep(33L - elapsed);
            } else {
                // Even a frame that took 33 ms or more sleeps 2 ms.
                UiUtils.sleep(2L);
            }
        }

        // The layer is removed only after the loop ends, so run returns only once finish or
        // setFinished has been reached.
        MenuScreen.removeLayer(this);
        return this.result;
    }

    protected final void setFinished(boolean finished) {
        this.done = true;
    }

    protected final void setResult(int result) {
        this.result = result;
    }
}
