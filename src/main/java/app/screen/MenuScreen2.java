/*
 * Runs the main menu. update() wipes game state, loads menu images, starts music and loads heroes;
 * render() draws the title, four of eight menu icons, blinking arrows, a scrolling ground strip
 * and two text lines. Each key press scrolls the ground one pixel, then goes to the top layer if
 * any exist; otherwise keys 4 and 6 move the selection and key 5 or the left soft key runs the
 * selected item. The items are new game or online save, load, downloads, two SnsCanvas modes,
 * settings, help and about.
 */
package app.screen;

import app.menu.ReadScreen;
import app.menu.SettingsScreen;
import app.service.SnsCanvas;
import app.ui.Dialog;
import app.ui.Panel;
import app.ui.StackContainer;
import app.ui.TabPanel;
import app.ui.TextPanel;
import app.ui.Widget;
import app.ui.WidgetListener;
import app.util.ImageArchive;
import app.util.UiUtils;
import game.GameState;
import game.PlayerSave;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import main.GameScreen;
import main.MainMIDlet;

// 主菜单
public final class MenuScreen2 extends MenuScreen implements WidgetListener {
	private Image titleImage = null;		// 标题
	/**
	 * Eight frames side by side; frame width is the strip width divided by 8.
	 */
	private Image iconStrip = null;		// 菜单图标（每帧一项）
	private Image cursorImage = null;		// 光标图片
	private Image groundTile = null;		// 底部滚动图片
	private int[] groundTileX = null;		// 底部滚动图片横坐标
	private int iconWidth = 0;			// 帧宽度
	private int iconHeight = 0;			// 帧高度
	private int iconY = 0;				// 菜单显示项y
	/**
	 * Four icons are visible at a time out of eight, starting at this index.
	 */
	private int firstVisible = 0;		// 首个显示项
	private int selected = 0;			// 选中项
	private long nextBlinkTime = 0L;	// 箭头下次闪动时间
	private int arrowOffset = 0;		// 箭头偏移
	private boolean loaded = false;
	private static String[] newGameOptions = {"新开游戏", "下载第四章存档"};	// 主菜单项
	private static String[] downloadOptions = {"返回", "下载轩辕剑-第一章", "下载轩辕剑-第二章", "下载轩辕剑-第三章", "下载轩辕剑-第四章", "下载魔导纪元"};	// 下载列表
	/**
	 * Reset to the default text after each failure is shown, so a message stored here is shown
	 * only once.
	 */
	public static String downloadFailedMsg = "下载存档失败!";	// 下载失败提示文本

	public MenuScreen2() {
		super((byte)1);
	}

	public final void update() {
		GameState.resetSlots();
		GameState.counters = new byte[256];
		GameState.money = 0;
		GameState.cachedStates.clear();
		if (GameState.currentMap != null) {
			GameState.currentMap.clearActorAnimations();
			GameState.currentMap.releaseBuffer();
			GameState.currentMap = null;
		}

		GameState.runningScript = null;
		ImageArchive archive = ImageArchive.open("/mm.pak");
		this.titleImage = archive.getImage("title.png");
		this.cursorImage = archive.getImage("tp.png");
		this.groundTile = archive.getImage("m.png");
		this.iconStrip = UiUtils.loadImage("/tt.png");
		// One tile per screen width plus two spares; with 240 px and 32 px tiles that is 9 tiles
		// covering 288 px, so wrapping tiles leave no gap.
		this.groundTileX = new int[GameScreen.screenWidth / this.groundTile.getWidth() + 2];

		for(int i = 0; i < this.groundTileX.length; ++i) {
			this.groundTileX[i] = i * this.groundTile.getWidth();
		}

		if (this.iconStrip != null) {
			this.iconWidth = this.iconStrip.getWidth() / 8;
			this.iconHeight = this.iconStrip.getHeight();
		}

		this.iconY = GameScreen.screenHeight * 3 / 4;
		// Starts at the full arrow width; render halves and cycles it to make the arrows blink.
		this.arrowOffset = GameState.arrowImage.getWidth();
		GameState.playMusic(3, -1, GameState.volume);
		GameState.loadHeroes();
	}

	public final void reset() {
		super.reset();
		this.titleImage = null;
		this.cursorImage = null;
		this.iconStrip = null;
		System.gc();
	}

	public final void render(Graphics g) {
		// 清理屏幕
		MenuScreen.clearScreen(g);
		if (g != null && this.titleImage != null) {
			// 绘制标题
			g.drawImage(this.titleImage, 0, 0, 20);

			for(int slot = 0; slot < 4; ++slot) {
				// Frame x is item % 8 * iconWidth; on a 240 px screen the four slots sit at x =
				// 48, 96, 144 and 192.
				int item = this.firstVisible + slot;
				int frameX = item % 8 * this.iconWidth;
				int x = GameScreen.screenWidth * (slot + 1) / 5;
				if (item == this.selected) {
					// 绘制光标
					g.drawImage(this.cursorImage, x, this.iconY, 3);
				}

				// 绘制菜单图标
				g.drawRegion(this.iconStrip, frameX, 0, this.iconWidth, this.iconHeight, 0, x, this.iconY, 3);
			}

			// 箭头闪动
			if (this.nextBlinkTime < System.currentTimeMillis()) {
				// With an arrow width of 10 the offset goes 10, 5, 0, 5, 0 and so on, changing
				// every 500 ms.
				this.arrowOffset = (this.arrowOffset + GameState.arrowImage.getWidth() / 2) % GameState.arrowImage.getWidth();
				this.nextBlinkTime = System.currentTimeMillis() + 500L;
			}

			if (this.firstVisible > 0) {
				// 左侧还有菜单项
				UiUtils.drawImageRegion(g, GameState.arrowImage, 0, 0, GameState.arrowImage.getWidth(), GameState.arrowImage.getHeight(), 0, this.arrowOffset, this.iconY, 6);
			}

			// The right arrow shows while items beyond the visible four remain, i.e. firstVisible
			// below 4.
			if (this.firstVisible + 4 < 8) {
				// 右侧还有菜单项
				UiUtils.drawImageRegion(g, GameState.arrowImage, 0, 0, GameState.arrowImage.getWidth(), GameState.arrowImage.getHeight(), 2, GameScreen.screenWidth - this.arrowOffset, this.iconY, 10);
			}

			for(int i = 0; i < this.groundTileX.length; ++i) {
				// Anchor 36 is BOTTOM | LEFT, so the tiles sit on the bottom edge.
				g.drawImage(this.groundTile, this.groundTileX[i], GameScreen.screenHeight, 36);
			}

			g.setColor(16777215);
			// Anchor 33 is BOTTOM | HCENTER; the two lines stack one line height apart at the
			// bottom.
			g.drawString("© 2009 Northwind Interactive", GameScreen.halfScreenWidth, GameScreen.screenHeight - UiUtils.lineHeight, 33);
			g.drawString("© 2009 Riverplay", GameScreen.halfScreenWidth, GameScreen.screenHeight, 33);
		}

		super.paintLayers(g);
	}

	public final void onKeyPressed(int keyCode, int action) {
		MenuScreen.updateLayers();

		for(int i = 0; i < this.groundTileX.length; ++i) {
			// 底部图片循环滚动
			this.groundTileX[i]--;
			// A tile more than its width off the left edge is placed right after the previous tile
			// in the array, wrapping; with 9 tiles of 32 px, tile 0 at -33 moves to tile 8's x
			// plus 32.
			if (this.groundTileX[i] < -this.groundTile.getWidth()) {
				this.groundTileX[i] = this.groundTileX[(i - 1 + this.groundTileX.length) % this.groundTileX.length] + this.groundTile.getWidth();
			}
		}

		if (!MenuScreen.isLayerStackEmpty()) {
			MenuScreen.peekLayer().handleKey(keyCode, action);
		} else {
			switch (keyCode) {
				case -6: // 左软键
				case 53: // 数字键5
					switch (this.selected) {
					case 0: { // 新开游戏
						Dialog startDialog;
						// Anything other than result 1 is a cancel and leaves the menu unchanged.
						if ((startDialog = Dialog.createList(newGameOptions, (byte)0, (byte)1, true)).run() != 1) {
							break;
						}
						String choice;
						if ((choice = startDialog.getTitle()).equals("新开游戏")) {
							this.addStartItems();
							this.addStartSupplies();
							GameState.addItem(800, 4);
							GameState.loadActiveImages();
							this.setNextScreen(new BattleScreen());
							break;
						} else if (!choice.equals("下载第四章存档")) {
							break;
						} else {
							Dialog netDialog;
							(netDialog = Dialog.createList(new String[]{"连网方式1", "连网方式2"}, (byte)0, (byte)4, false)).run();
							// The first connection mode is used unless the second entry is chosen.
							boolean firstMode = true;
							if (netDialog.getTitle().equals("连网方式2")) {
								firstMode = false;
							}

							PlayerSave save;
							// A null save means the download failed, and the failure message is
							// shown.
							if ((save = GameState.loadOnlineSave(firstMode)) != null) {
								Dialog.createTimed("下载存档成功!", -2147483649L).run();
								GameState.loadActiveImages();
								save.prepareNewGame();
								GameState.addItem(1033, 1);
								Dialog.createTimed("已继承上一章级数与法宝!", -2147483649L).run();
								Dialog.createTimed("并赠送两倍金钱的服务!", -2147483649L).run();
								GameState.upgradeTierOne(2);
								GameState.saveSettings();
								this.setNextScreen(new BattleScreen());
								break;
							} else {
								Dialog.createTimed(downloadFailedMsg, -2147483649L).run();
								downloadFailedMsg = "下载存档失败!";
								break;
							}
						}
					}
					case 1: { // 读取存档
						int x = (GameScreen.screenWidth - GameScreen.width) / 2;
						int y = (GameScreen.screenHeight - GameScreen.height) / 2;
						StackContainer container = new StackContainer(x, y, GameScreen.width, GameScreen.height);
						Panel readPanel = new ReadScreen();
						container.addPanel(readPanel);
						readPanel.rightIcon = 1;
						// Result 1 from the load panel means a save was loaded, so play begins.
						if (container.run() == 1) {
							this.setNextScreen(new BattleScreen());
						}
						break;
					}
					case 2: { // 下载更多游戏
						Dialog downloadDialog;
						String target;
						// The first entry backs out; any other choice requests a download.
						if ((downloadDialog = Dialog.createList(downloadOptions, (byte)0, (byte)1, true)).run() == 1 && !(target = downloadDialog.getTitle()).equals("返回")) {
							String cp;
							// The app properties CP and UA, defaulting to "0" and "N73", form the
							// download address, and the chosen entry picks the file name.
							if ((cp = ((MIDlet) MainMIDlet.instance).getAppProperty("CP")) == null) {
								cp = "0";
							}

							String ua;
							if ((ua = ((MIDlet) MainMIDlet.instance).getAppProperty("UA")) == null) {
								ua = "N73";
							}

							String url;
							if (target.equals("下载轩辕剑-第二章")) {
								url = "http://downloads.example" + cp + "/" + ua + "/sword2_" + ua + ".jad";
								UiUtils.requestUrl(MainMIDlet.instance, url);
							} else if (target.equals("下载轩辕剑-第一章")) {
								url = "http://downloads.example" + cp + "/" + ua + "/sword_" + ua + ".jad";
								UiUtils.requestUrl(MainMIDlet.instance, url);
							} else if (target.equals("下载轩辕剑-第三章")) {
								url = "http://downloads.example" + cp + "/" + ua + "/sword3_" + ua + ".jad";
								UiUtils.requestUrl(MainMIDlet.instance, url);
							} else if (target.equals("下载轩辕剑-第四章")) {
								url = "http://downloads.example" + cp + "/" + ua + "/sword4_" + ua + ".jad";
								UiUtils.requestUrl(MainMIDlet.instance, url);
							} else if (target.equals("下载魔导纪元")) {
								url = "http://downloads.example" + cp + "/" + ua + "/MagicTime_" + ua + ".jad";
								UiUtils.requestUrl(MainMIDlet.instance, url);
							}
							// After requesting the download the game screen stops.
							GameScreen.instance.stop();
							return;
						}
						break;
					}
					case 3:
						// Hint mode 0 is set before showing SnsCanvas, and the shared instance is
						// dropped after it returns.
						SnsCanvas.hintMode = 0;
						SnsCanvas.show(MainMIDlet.instance, GameScreen.instance, "0118", "轩辕剑-天之痕-终章", "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7);
						SnsCanvas.instance = null;
						return;
					case 4: { // 设置
						int x = (GameScreen.screenWidth - GameScreen.width) / 2;
						int y = (GameScreen.screenHeight - GameScreen.height) / 2;
						StackContainer container;
						(container = new StackContainer(x, y, GameScreen.width, GameScreen.height)).background = UiUtils.loadImage("/bg.png");
						container.addPanel(new SettingsScreen());
						container.run();
						return;
					}
					case 5: { // 帮助
						int x = (GameScreen.screenWidth - GameScreen.width) / 2;
						int y = (GameScreen.screenHeight - GameScreen.height) / 2;
						TabPanel container;
						(container = new TabPanel(x, y, GameScreen.width, GameScreen.height)).background = UiUtils.loadImage("/bg.png");
						String helpText = UiUtils.readText("/help.dat");
						TextPanel textPanel;
						(textPanel = new TextPanel("帮助", helpText)).rightIcon = 1;
						container.addPanel(textPanel);
						container.run();
						return;
					}
					case 6: { // 关于
						int x = (GameScreen.screenWidth - GameScreen.width) / 2;
						int y = (GameScreen.screenHeight - GameScreen.height) / 2;
						TabPanel container;
						(container = new TabPanel(x, y, GameScreen.width, GameScreen.height)).background = UiUtils.loadImage("/bg.png");
						TextPanel textPanel;
						(textPanel = new TextPanel("帮助", "轩辕剑-天之痕-终章\nRiverplay出品\n© 2009 Riverplay\n\n轩辕剑系列由Northwind Interactive正式授权\nnorthwind\n© 2009 Northwind Interactive\n\n邮箱:support@riverplay.example\n电话:000-00000000\n\n制作群:\n晨星工作室\n项目负责:青松\n游戏策划:白云,流水\n主程序:青松\n程序:明月\n人物动画:清风,远山\n地图制作:晨露,星河\n技能效果/游戏界面:晨露,清风\n质量监控:晚霞,细雨,春草\n")).rightIcon = 1;
						container.addPanel(textPanel);
						container.run();
						return;
					}
					case 7:
						SnsCanvas.hintMode = 1;
						SnsCanvas.show(MainMIDlet.instance, GameScreen.instance, "0118", "轩辕剑-天之痕-终章", "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7);
						SnsCanvas.instance = null;
						GameScreen.instance.stop();
						break;
					default:
						break;
					}
					break;
				case 52: // 数字键4
					// Selection is clamped at 0; if it moves left of the window, the window starts
					// at it.
					--this.selected;
					if (this.selected < 0) {
						this.selected = 0;
					}

					if (this.selected < this.firstVisible) {
						this.firstVisible = this.selected;
					}
					break;
				case 54: // 数字键6
					++this.selected;
					if (this.selected >= 8) {
						this.selected = 7;
					}

					// With firstVisible 0 and selected becoming 4, 0 + 4 <= 4 holds, so
					// firstVisible becomes 1 and items 1 to 4 are shown.
					if (this.firstVisible + 4 <= this.selected) {
						this.firstVisible = this.selected - 4 + 1;
					}
					break;
				default:
					break;
			}
		}
	}

	public final void onChanged(Widget widget) {
	}

	public final void onActivated(Widget widget) {
		// A layer that reports activation is taken off the layer stack.
		MenuScreen.removeLayer(widget);
	}

	public final void addStartItems() {
		int[] ids = {1002, 1015, 1016, 1017, 1018, 1019, 1020, 1021, 1022, 1023, 1024, 1025, 1026, 1027, 1028, 1029, 1030, 1031, 1032, 1033, 1034, 1124, 1121, 1118, 1117, 1116, 1115, 1114, 1113, 1112, 1100, 1111, 1014, 1013, 1012, 1011, 1010, 153, 176, 158, -220, -221, -224, -225, -226, -227, -229, -230, -231, -232, -233, -234, -235, -236, -237, -238, -239, -240, -243, -244, -245, -246, -247, -248, -249, -250, -251, -252, -253, -254};

		// Starts at index 1, so ids from the second onward are each granted once.
		for(int i = 1; i < ids.length; ++i) {
			GameState.addItem(ids[i], 1);
		}

	}

	public final void addStartSupplies() {
		int[] ids = {1001, 90, 44, 42, 41, 40, 39, 38, 36, 19};

		for(int i = 1; i < ids.length; ++i) {
			// Likewise from the second id, each is granted with a count of 99.
			GameState.addItem(ids[i], 99);
		}

	}
}
