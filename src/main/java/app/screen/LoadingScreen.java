package app.screen;

import app.ui.Dialog;
import app.ui.Widget;
import app.ui.WidgetListener;
import app.util.ImageArchive;
import app.util.UiUtils;
import game.GameState;
import game.PlayerSave;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameScreen;

/**
 * Startup loader: reads text and data tables, then UI images, stepping the progress bar, then asks
 * a music choice and moves to the title menu.
 */
public final class LoadingScreen extends MenuScreen implements WidgetListener {

	public LoadingScreen() {
		super((byte) 5);
	}

	public final void render(Graphics g) {
		MenuScreen.clearScreen(g);
		// While loading, a tip and the progress bar are drawn; afterwards the dialog layers.
		if (loading) {
			UiUtils.drawWrappedText(g, "了解你的轩辕剑成就,找攻略,对轩辕剑评分,评论.请进入主菜单\"社区\".", GameScreen.screenWidth, 0, 0, 0xffffff);
			MenuScreen.drawProgress(g, progress);
		} else {
			super.paintLayers(g);
		}
	}

	public final void update() {
	}

	public final void onKeyPressed(int key, int type) {
		loading = true;
		// Labels load first because the final dialog builds its choices from GameState.labels.
		GameState.labels = UiUtils.readStringArray("/t.dat");
		GameState.loadMagicTable();
		super.setProgress(30);
		GameScreen.instance.repaintNow();
		super.setProgress(40);
		GameScreen.instance.repaintNow();
		GameState.loadItemIndex();
		super.setProgress(60);
		GameScreen.instance.repaintNow();
		GameState.loadEquipments();
		super.setProgress(75);
		GameScreen.instance.repaintNow();
		GameState.loadMonsters();
		super.setProgress(80);
		GameScreen.instance.repaintNow();
		ImageArchive ui = ImageArchive.open("/ic.pak");
		Dialog.cornerImage = ui.getImage("border.png");
		GameState.numberImage = ui.getImage("num1.png");
		// Digit strips hold 10 equal-width glyphs, so a 100-pixel strip gives 10 per digit.
		GameState.numberWidth = GameState.numberImage.getWidth() / 10;
		GameState.smallNumberImage = ui.getImage("num2.png");
		GameState.smallNumberWidth = GameState.smallNumberImage.getWidth() / 10;
		GameState.scrollCapImage = ui.getImage("nm.png");
		GameState.tabImage = ui.getImage("nl.png");
		GameState.strip = ui.getImage("sign.png");
		// The sign strip holds 5 equal-width frames.
		GameState.stripFrameWidth = GameState.strip.getWidth() / 5;
		GameState.selectedTabImage = ui.getImage("st.png");
		GameState.slashIcon = ui.getImage("slash.png");
		GameState.statLabelsImage = ui.getImage("text.png");
		GameState.moneyIcon = ui.getImage("money.png");
		GameState.healNumberImage = ui.getImage("numg.png");
		GameState.damageNumberImage = ui.getImage("numr.png");
		GameState.okKeyImage = ui.getImage("o.png");
		GameState.backKeyImage = ui.getImage("r.png");
		GameState.menuKeyImage = ui.getImage("me.png");
		GameState.shopKeyImage = UiUtils.loadImage("/in.png");
		ui = ui == null ? ImageArchive.open("/ic.pak") : ui;
		if (ui != null) {
			GameState.attackIcon = ui.getImage("atk.png");
			GameState.defenseIcon = ui.getImage("def.png");
			GameState.defenseBonusIcon = ui.getImage("sta.png");
			GameState.agilityIcon = ui.getImage("spd.png");
			GameState.attackBonusIcon = ui.getImage("str.png");
			GameState.luckIcon = ui.getImage("int.png");
			GameState.elementIcon = ui.getImage("phase.png");
			GameState.elementIcons = new Image[5];
			for (int i = 0; i < GameState.elementIcons.length; i++) {
				GameState.elementIcons[i] = ui.getImage("ph" + i + ".png");
			}
		}
		GameState.targetCursorImage = ui.getImage("ta.png");
		GameState.arrowImage = ui.getImage("pointer.png");
		super.setProgress(90);
		GameScreen.instance.repaintNow();
		super.setProgress(95);
		GameScreen.instance.repaintNow();
		// Row height adds a fixed 58 pixels, one text line and both digit heights; with lineHeight
		// 16 and digits of 12 and 8 it is 94.
		PlayerSave.rowHeight = 56 + 2 + UiUtils.lineHeight + GameState.numberImage.getHeight() + GameState.smallNumberImage.getHeight();
		super.setProgress(100);
		GameScreen.instance.repaintNow();
		loading = false;
		// 顯示選項
		Dialog dialog = Dialog.createList(new String[] { GameState.labels[70] + GameState.labels[57], GameState.labels[70] + GameState.labels[58], }, (byte) 0, (byte) 4, false);
		dialog.run();
		String value = dialog.getTitle();
		if (value != null) {
			if (value.equals(GameState.labels[70] + GameState.labels[57])) {
				GameState.enabledModes[0] = true;
			} else {
				// Any pick other than the first sets volume 0 and turns mode 0 off; a null title
				// leaves both unchanged.
				GameState.volume = 0;
				GameState.enabledModes[0] = false;
			}
		}
		setNextScreen(new MenuScreen2());
		GameState.loadSettings();
	}

	public final void onChanged(Widget sender) {
	}

	public final void onActivated(Widget sender) {
		// Each finished dialog removes its own layer.
		MenuScreen.removeLayer(sender);
	}

}
