package app.service;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import main.GameScreen;
import main.MainMIDlet;
import main.Phone;
import net.HttpRequest;

public class PortalTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	private static Object field(String name) {
		try {
			Field field = SnsCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(SnsCanvas.instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String sns(String body) {
		Hashtable result = HttpRequest.execute(new HttpRequest("http://127.0.0.1:" + Phone.serverPort + "/portal/sns", "POST", body, null), true, null);
		return new String((byte[]) result.get("data"));
	}

	/* Waits until the portal is shown with no request running and its page painted again after the last key. */
	private static void idle() {
		Phone.waitFor("the portal to be idle", new Phone.Condition() {
			public boolean holds() {
				return Phone.screen() == SnsCanvas.instance && ((Byte) field("state")).byteValue() == 0
						&& ((Byte) field("pendingAction")).byteValue() == -1 && ((Integer) field("selectedIndex")).intValue() >= 0;
			}
		});
	}

	private static void key(int action) {
		idle();
		SnsCanvas.instance.keyPressed(SnsCanvas.instance.getKeyCode(action));
	}

	private static Hashtable selectedPage() {
		idle();
		return (Hashtable) ((Vector) field("pages")).elementAt(((Integer) field("selectedIndex")).intValue());
	}

	/* 社区 (icon 3): with a signed-in account the board's compose link posts a comment that the server lists. */
	@Test
	public void aCommentPostedOnTheBoardComesBack() throws Exception {
		assertTrue(sns("gameCode=0118&keytext=register&u=poster&p=pw").indexOf("注册成功") >= 0);
		AppUtil.saveAccount("poster", "pw", false);
		Phone.toTitle();
		for (int i = 0; i < 3; i++) {
			Phone.press(54);
		}
		Phone.press(53);
		Phone.waitFor("the portal", new Phone.Condition() {
			public boolean holds() {
				return SnsCanvas.instance != null && Phone.screen() == SnsCanvas.instance;
			}
		});
		for (int i = 0; i < 20 && !"gc".equals(selectedPage().get("G")); i++) {
			key(Canvas.DOWN);
		}
		key(Canvas.FIRE);
		idle();
		if (field("popupItem") != null) {
			key(Canvas.FIRE);		// 继续 on the first-visit notice
		}
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		Phone.waitFor("the text box", new Phone.Condition() {
			public boolean holds() {
				return Phone.screen() instanceof TextBox;
			}
		});
		((TextBox) Phone.screen()).setString("hello");
		Phone.command("确定");
		idle();
		assertTrue(sns("gameCode=0118&keytext=gc&t=v&pn=0").indexOf("hello") >= 0);
		key(Canvas.GAME_A);
		backToGame();
	}

	private static void backToGame() {
		Phone.waitFor("the main menu", new Phone.Condition() {
			public boolean holds() {
				return SnsCanvas.instance == null && Phone.screen() == GameScreen.instance;
			}
		});
	}

	/* A portal started with other soft key codes than the default ones leaves on the left soft key it was given. */
	@Test
	public void theGivenLeftSoftKeyLeavesThePortal() throws Exception {
		Phone.toTitle();
		new Thread() {
			public void run() {
				SnsCanvas.show(MainMIDlet.instance, GameScreen.instance, "0118", "轩辕剑-天之痕-终章", "10", GameScreen.screenWidth, GameScreen.screenHeight, -21, -22);
				SnsCanvas.instance = null;
			}
		}.start();
		idle();
		SnsCanvas.instance.keyPressed(-21);
		backToGame();
	}
}
