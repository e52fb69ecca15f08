package main;

import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

import app.screen.MenuScreen;
import app.screen.MenuScreen2;
import app.ui.Widget;
import game.GameState;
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
		toTitle();
	}

	/** Back to the main menu from wherever the game is. */
	public static void toTitle() throws Exception {
		if (!(GameScreen.instance.currentState instanceof MenuScreen2)) {
			GameScreen.instance.currentState.setParent(new MenuScreen2());
		}
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState instanceof MenuScreen2 && MenuScreen.isLayerStackEmpty()
						&& GameScreen.instance.currentState.getParent() == null;
			}
		}, 10000);
		sleep(300);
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

	public static Widget top() {
		return MenuScreen.peekLayer();
	}

	public static void waitFor(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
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
