package main;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

import app.screen.LoadScreen;
import app.screen.MenuScreen;
import app.screen.MenuScreen2;
import app.ui.Dialog;
import app.ui.Screen;
import app.ui.Widget;
import game.GameState;
import game.Hero;
import server.StandInServer;

/**
 * Test helper: boots the real MIDlet once in MicroEmulator's headless phone and presses its keys.
 * MicroEmulator paints on its event thread while the game thread waits for the paint, so holding a
 * paint holds the game at the end of a frame: conditions are read there, and each key is pressed
 * when the game is ready for it and held for exactly the frame that takes it.
 */
public final class Phone {

	public interface Condition {
		boolean holds();
	}

	public static int serverPort;

	/** The bound on any one wait; reaching it fails the test (a busy machine stays far below it). */
	private static final long PATIENCE = 60000;

	private static final Object frames = new Object();
	private static int painted = 0;		// paints of the phone's screen so far
	private static int holdAt = -1;		// the paint the game is held at; -1: it runs on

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
		Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
		context.setAccessible(true);
		((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
				.addDisplayRepaintListener(new DisplayRepaintListener() {
					public void repaintInvoked(MutableImage image) {
						synchronized (frames) {
							painted++;
							frames.notifyAll();
							while (painted == holdAt) {
								try {
									frames.wait();
								} catch (InterruptedException e) {
									return;
								}
							}
						}
					}
				});
		waitFor("the music question", new Condition() {
			public boolean holds() {
				return GameScreen.instance != null && GameState.labels != null && top() instanceof Dialog;
			}
		});
		press(53);
		GameState.enabledModes[3] = false;		// 菜单效果 off: menus open at once
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState instanceof MenuScreen2 && top() == null;
			}
		});
	}

	/** Lets the game run to the end of its next frame and holds it there; false, after a short poll, while another screen than the game's is shown. */
	private static boolean nextFrame() {
		synchronized (frames) {
			holdAt = painted + 1;
			frames.notifyAll();
			while (painted < holdAt) {
				try {
					if (GameScreen.instance == null || screen() != GameScreen.instance) {
						holdAt = -1;
						frames.notifyAll();
						frames.wait(20);
						return false;
					}
					frames.wait(20);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			return true;
		}
	}

	private static void runOn() {
		synchronized (frames) {
			holdAt = -1;
			frames.notifyAll();
		}
	}

	/** Runs the game until the condition holds at the end of a frame, and holds it there. */
	private static void holdUntil(String what, Condition condition) {
		long end = System.currentTimeMillis() + PATIENCE;
		nextFrame();
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in " + GameScreen.instance.currentState + " under " + top());
			}
			nextFrame();
		}
	}

	/** The game, held, will act on a key: its canvas is shown and the menu or dialog on top runs, or the map has no script running. */
	private static final Condition ready = new Condition() {
		public boolean holds() {
			Widget top = top();
			return screen() == GameScreen.instance && (top instanceof Screen ? ((Screen) top).state == 2
					: top != GameState.currentMap || GameState.runningScript == null);
		}
	};

	private static Condition readyOr(final Condition done) {
		return new Condition() {
			public boolean holds() {
				return done.holds() || ready.holds();
			}
		};
	}

	/**
	 * With the game held: presses the key for the frame that takes it. The key is meant for what is on top:
	 * if that closes by itself first (a timed message), the key is taken back and reaches nothing below.
	 */
	private static void tap(int key) {
		Widget target = top();
		GameScreen.instance.keyPressed(key);
		while (true) {
			boolean held = nextFrame();
			int pending = GameScreen.instance.takePendingKey();		// held: the game cannot take it meanwhile
			if (pending == 0 || !held || top() != target) {
				break;
			}
			GameScreen.instance.keyPressed(pending);
		}
		GameScreen.instance.keyReleased(key);
	}

	/** The game has done what a key asked and is ready for the next, or shows another screen. */
	private static final Condition answered = new Condition() {
		public boolean holds() {
			return ready.holds() || screen() != GameScreen.instance;
		}
	};

	/** Presses a key once the game is ready for it, and waits until the game has answered it. */
	public static void press(int key) {
		synchronized (frames) {
			try {
				holdUntil("the game to be ready for key " + key, ready);
				tap(key);
				holdUntil("the game to answer key " + key, answered);
			} finally {
				runOn();
			}
		}
	}

	/** Presses the key each time the game is ready for one, until the condition holds. */
	public static void pressUntil(String what, int key, Condition done) {
		synchronized (frames) {
			try {
				long end = System.currentTimeMillis() + PATIENCE;
				holdUntil(what, readyOr(done));
				while (!done.holds()) {
					if (System.currentTimeMillis() > end) {
						throw new AssertionError("timed out pressing " + key + " for " + what + " in " + GameScreen.instance.currentState + " under " + top());
					}
					tap(key);
					holdUntil(what, readyOr(done));
				}
			} finally {
				runOn();
			}
		}
	}

	public static void waitFor(String what, Condition condition) {
		synchronized (frames) {
			try {
				holdUntil(what, condition);
			} finally {
				runOn();
			}
		}
	}

	/** Does the action at the end of a frame at which the game is ready for a key, while it is held there. */
	public static void atFrameEnd(Runnable action) {
		synchronized (frames) {
			try {
				holdUntil("a frame", ready);
				action.run();
			} finally {
				runOn();
			}
		}
	}

	/** Starts an actor's script as talking to it does. */
	public static void startScript(final short actor) {
		atFrameEnd(new Runnable() {
			public void run() {
				GameState.runningScript = GameState.currentMap.loadScript(actor);
			}
		});
	}

	private static final Condition atRest = new Condition() {
		public boolean holds() {
			return top() == GameState.currentMap && GameState.runningScript == null;
		}
	};

	private static final Condition settled = new Condition() {
		public boolean holds() {
			return top() == null || atRest.holds();
		}
	};

	/** A fresh main menu (first icon selected, game state reset) from wherever the game is. */
	public static void toTitle() {
		closeAll();
		synchronized (frames) {
			try {
				holdUntil("a frame", ready);
				final MenuScreen left = GameScreen.instance.currentState;
				left.setNextScreen(new MenuScreen2());
				holdUntil("the main menu", new Condition() {
					public boolean holds() {
						return GameScreen.instance.currentState != left && GameScreen.instance.currentState instanceof MenuScreen2 && top() == null;
					}
				});
			} finally {
				runOn();
			}
		}
	}

	/** 新开游戏 from the main menu: waits for the map and plays its entry script through. */
	public static void newGame() {
		toTitle();
		press(53);
		press(53);
		waitForMap();
		finishScript();
	}

	/** Waits until the map is played (its loading done). */
	public static void waitForMap() {
		waitFor("the map", new Condition() {
			public boolean holds() {
				return GameScreen.instance.currentState instanceof LoadScreen && GameState.currentMap != null;
			}
		});
	}

	/**
	 * Closes menus with the right soft key and plays a running script's dialogs through with 5 (5 also
	 * where the right soft key does nothing), until nothing is open above the map or the screen.
	 */
	public static void closeAll() {
		synchronized (frames) {
			try {
				Widget tried = null;
				for (int i = 0; i < 60; i++) {
					holdUntil("a menu or dialog to close", readyOr(settled));
					if (settled.holds()) {
						return;
					}
					Widget top = top();
					tap(GameState.runningScript != null && top instanceof Dialog || top == tried ? 53 : -7);
					tried = top;
				}
				throw new AssertionError("could not close " + top());
			} finally {
				runOn();
			}
		}
	}

	/** Presses 5 until the running script has finished and nothing is open above the map. */
	public static void finishScript() {
		pressUntil("the script to end", 53, atRest);
	}

	/** Taps a direction: the leader turns to it, or walks one tile if it faced it already; then waits until it stands. */
	public static void step(int key) {
		final Hero hero = GameState.activeEntries[0];
		int x = hero.posX, y = hero.posY;
		press(key);
		if (hero.posX == x && hero.posY == y) {
			press(key);
		}
		waitFor("the leader to stand", new Condition() {
			public boolean holds() {
				return hero.kind != 0;
			}
		});
	}

	public static void steps(int key, int count) {
		for (int i = 0; i < count; i++) {
			step(key);
		}
	}

	/** The phone's current screen (a Form or TextBox while the game asks for text). */
	public static Displayable screen() {
		return MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess().getCurrent();
	}

	/** Presses the soft key that carries the command with this label on the current screen, and waits until that screen has gone. */
	public static void command(String label) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess();
		final Displayable shown = display.getCurrent();
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) {
				display.commandAction(command, shown);
				waitFor("the " + label + " to be done", new Condition() {
					public boolean holds() {
						return screen() != shown;
					}
				});
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + shown);
	}

	public static Widget top() {
		return MenuScreen.peekLayer();
	}
}
