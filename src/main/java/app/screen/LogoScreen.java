/*
 * Shows three logo images in turn, centred on a white screen, then moves to LoadingScreen. The
 * timer advances only inside onKeyPressed, so each logo stays up for at least 2 seconds and
 * changes on the first call after that.
 */
package app.screen;

import app.ui.Widget;
import app.util.UiUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameScreen;

// 标识界面
public final class LogoScreen extends MenuScreen {
	private int logoIndex = -1;		// 标识图片索引
	private Image logoImage = null;		// 显示标识图片
	private long lastSwitchTime = 0L;	// 上次切换时间
	/**
	 * Images are loaded as /logo2.png, /logo0.png, /logo1.png in this order.
	 */
	private static byte[] logoOrder = new byte[]{2, 0, 1};			// 标识图片显示顺序

	public LogoScreen() {
		super((byte)6);
	}

	// 绘制标识
	public final void render(Graphics g) {
		// 0xFFFFFF, white background.
		g.setColor(16777215);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (this.logoImage != null) {
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
			g.drawImage(this.logoImage, GameScreen.halfScreenWidth, GameScreen.halfScreenHeight, 3);
		}

	}

	public final void update() {
	}

	// 切换标识图片，全部显示后进入标题画面
	public final void onKeyPressed(int keyCode, int action) {
		// 如果无加载标识图片，则显示第一张图片
		if (this.logoIndex < 0) {
			this.logoIndex = 0;
			this.logoImage = UiUtils.loadImage("/logo" + logoOrder[this.logoIndex] + ".png");
			UiUtils.sleep(100L);
			// The timer starts after the load and pause, so loading time does not count toward the
			// 2 seconds.
			this.lastSwitchTime = System.currentTimeMillis();
		}

		// After the third logo has been up over 2000 ms, logoIndex becomes 3, which equals the
		// array length, so the screen switches instead of loading.
		if (System.currentTimeMillis() - this.lastSwitchTime > 2000L) {
			++this.logoIndex;
			if (this.logoIndex >= logoOrder.length) {
				this.setNextScreen(new LoadingScreen());
				return;
			}

			this.logoImage = UiUtils.loadImage("/logo" + logoOrder[this.logoIndex] + ".png");
			this.lastSwitchTime = System.currentTimeMillis();
		}

	}

	public final void onChanged(Widget widget) {
	}

	public final void onActivated(Widget widget) {
	}
}
