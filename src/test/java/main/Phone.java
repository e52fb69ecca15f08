package main;

import java.io.File;
import java.io.FileWriter;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertNull;

import app.screen.LoadScreen;
import app.screen.MenuScreen;
import app.screen.MenuScreen2;
import app.ui.Widget;
import game.GameState;
import game.Hero;
import server.StandInServer;

/** Test helper: boots the real MIDlet once in MicroEmulator's headless phone and presses its keys. */
public final class Phone {

	public interface Condition {
		boolean holds();
	}

	public static int serverPort;

	public static synchronized void boot() throws Exception {
		if (GameScreen.instance != null) {
			return;
		}
		serverPort = StandInServer.start(0);
		File jad = File.createTempFile("program", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: Program\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nSERVER: http://127.0.0.1:" + serverPort + "/\n");
		out.close();
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "main.MainMIDlet", "--propertiesjad", jad.getPath() });
		waitFor("the music question", new Condition() {
			public boolean holds() {
				return GameScreen.instance != null && GameState.labels != null && MenuScreen.peekLayer() != null;
			}
		}, 30000);
		press(53);
		GameState.enabledModes[3] = false;		// 菜单效果 off: menus open at once
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState instanceof MenuScreen2;
			}
		}, 10000);
	}

	/** A fresh main menu (first icon selected, game state reset) from wherever the game is. */
	public static void toTitle() throws Exception {
		closeAll();
		final MenuScreen2 title = new MenuScreen2();
		GameScreen.instance.currentState.setParent(title);
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState == title && MenuScreen.isLayerStackEmpty();
			}
		}, 10000);
		sleep(300);
	}

	/** 新开游戏 from the main menu: waits for the map and plays its entry script through. */
	public static void newGame() throws Exception {
		toTitle();
		press(53);
		press(53);
		waitFor("the map", new Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState instanceof LoadScreen && GameState.player != null;
			}
		}, 10000);
		finishScript();
	}

	/** Presses the right soft key until no menu or dialog is open. */
	public static void closeAll() {
		for (int i = 0; i < 10 && top() != null && top() != GameState.player; i++) {
			press(-7);
		}
	}

	/** Presses 5 until the running script has finished. */
	public static void finishScript() throws Exception {
		for (int i = 0; i < 40 && (GameState.defaultProfile != null || top() != GameState.player); i++) {
			press(53);
		}
		assertNull("the script ended", GameState.defaultProfile);
	}

	/** Holds a direction until the leader has moved one tile (or could not), then lets go. */
	public static void step(int key) {
		Hero hero = GameState.activeEntries[0];
		int x = hero.posX, y = hero.posY;
		GameScreen.instance.keyPressed(key);
		for (int i = 0; i < 20 && hero.posX == x && hero.posY == y; i++) {
			sleep(33);
		}
		GameScreen.instance.keyReleased(key);
		sleep(300);
	}

	public static void steps(int key, int count) {
		for (int i = 0; i < count; i++) {
			step(key);
		}
	}

	public static void press(int key) {
		GameScreen.instance.keyPressed(key);
		sleep(100);
		GameScreen.instance.keyReleased(key);
		sleep(300);
	}

	public static void hold(int key, long millis) {
		GameScreen.instance.keyPressed(key);
		sleep(millis);
		GameScreen.instance.keyReleased(key);
		sleep(300);
	}

	/** The phone's current screen (a Form or TextBox while the game asks for text). */
	public static Displayable screen() {
		return MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess().getCurrent();
	}

	/** Presses the soft key that carries the command with this label on the current screen. */
	public static void command(String label) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess();
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) {
				display.commandAction(command, display.getCurrent());
				sleep(500);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + display.getCurrent());
	}

	public static Widget top() {
		return MenuScreen.peekLayer();
	}

	public static void waitFor(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in " + GameScreen.instance.currentState + " under " + top());
			}
			sleep(50);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
