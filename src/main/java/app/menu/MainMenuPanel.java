package app.menu;

import app.ui.Dialog;
import app.ui.TabContainer;
import app.util.ImageArchive;
import app.util.UiUtils;
import game.GameState;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Horizontal tab bar of the main menu, with a pointer on the current tab and a layered frame drawn
 * over the background image.
 */
public final class MainMenuPanel extends TabContainer {

	private static final String[] tabNames;
	private int tabIndex = 0;
	public Image barBackground = null;
	public Image tabText = null;

	public MainMenuPanel(int originX, int originY, int containerWidth, int containerHeight) {
		// Starts with zero height; the real height comes from the background image below.
		super(0, 0, containerWidth, 0);
		ImageArchive ui = ImageArchive.open("/c.pak");
		barBackground = ui.getImage("mmbg.png");
		tabText = ui.getImage("mmtext.png");
		pointer = ui.getImage("mmp.png");
		topMark = ui.getImage("mm2.png");
		height = targetHeight = barBackground.getHeight();
		// x starts at originX + originWidth, the same spot close() later sets as targetX.
		x = this.originX + originWidth;
	}

	protected final void updateContent() {
	}

	public final void paint(Graphics g, int x, int y) {
		g.drawImage(barBackground, x, y, 20);
		// Tab centers sit in steps of width / (count + 1); with 6 tabs and width 210 they fall at
		// 30, 60 ... 180. Anchor 3 is HCENTER | VCENTER.
		g.drawImage(pointer, x + (tabIndex + 1) * width / (tabNames.length + 1), y + height / 2, 3);
		for (int i = 0; i < tabNames.length; i++) {
			// tabText holds all labels side by side in equal-width slices; slice i is cut out and
			// centered on tab i.
			UiUtils.drawImageRegion(g, tabText, tabText.getWidth()
					/ tabNames.length * i, 0, tabText.getWidth()
					/ tabNames.length, tabText.getHeight(), 0, x
					+ (i + 1) * width / (tabNames.length + 1), y + height / 2,
					3);
		}
		// layered frame border
		g.setColor(0);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(8673569);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
		g.setColor(13677668);
		g.drawRect(x + 2, y + 2, width - 5, height - 5);
		g.setColor(5386256);
		g.drawRect(x + 3, y + 3, width - 7, height - 7);
		// One corner image serves all four corners, each drawn with its own transform.
		UiUtils.drawImageRegion(g, Dialog.cornerImage, 0, 0, Dialog.cornerImage.getWidth(), Dialog.cornerImage.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
		UiUtils.drawImageRegion(g, Dialog.cornerImage, 0, 0, Dialog.cornerImage.getWidth(), Dialog.cornerImage.getHeight(), 2, x + width, y, Graphics.TOP | Graphics.RIGHT);
		UiUtils.drawImageRegion(g, Dialog.cornerImage, 0, 0, Dialog.cornerImage.getWidth(), Dialog.cornerImage.getHeight(), 6, x, y + height - 1, Graphics.BOTTOM | Graphics.LEFT);
		UiUtils.drawImageRegion(g, Dialog.cornerImage, 0, 0, Dialog.cornerImage.getWidth(), Dialog.cornerImage.getHeight(), 3, x + width, y + height - 1, Graphics.BOTTOM | Graphics.RIGHT);
		// Anchor 17 is TOP | HCENTER, so the mark hangs centered from the top edge.
		g.drawImage(topMark, x + width / 2, y, 17);
		g.setColor(11901522);
		// Three inner vertical lines on each side thicken the side borders.
		g.drawLine(x + 4, y + 4, x + 4, y + height - 7);
		g.drawLine(x + width - 4, y + 4, x + width - 4, y + height - 7);
		g.setColor(8673569);
		g.drawLine(x + 5, y + 4, x + 5, y + height - 7);
		g.drawLine(x + width - 5, y + 4, x + width - 5, y + height - 7);
		g.setColor(0);
		g.drawLine(x + 6, y + 4, x + 6, y + height - 7);
		g.drawLine(x + width - 6, y + 4, x + width - 6, y + height - 7);
	}

	public final String getTitle() {
		return tabNames[tabIndex];
	}

	public final void handleKey(int key, int type) {
		// Keys are only handled while state is 2.
		if (state != 2) {
			return;
		}
		switch (key) {
		case -7:
			close();
			return;
		case -6:
		case Canvas.KEY_NUM5:
			notifyChanged();
			break;
		case Canvas.KEY_NUM4:
			// Adding the length before the modulo keeps the index non-negative, so left from tab 0
			// wraps to the last tab.
			tabIndex = (tabIndex - 1 + tabNames.length) % tabNames.length;
			break;
		case Canvas.KEY_NUM6:
			tabIndex = (tabIndex + 1) % tabNames.length;
			break;
		default:
			break;
		}
	}

	public final void close() {
		super.close();
		targetX = originX + originWidth;
	}

	public final void onKey(int scanCode, int action) {
	}

	private Image pointer = null;
	private Image topMark = null;

	static {
		tabNames = new String[] { GameState.labels[7], GameState.labels[8],
				GameState.labels[0], GameState.labels[9], "任务",
				GameState.labels[11],
		};
		int colors[] = { 15165513, 11688241, 11688241, 9588245 };
	}
}
