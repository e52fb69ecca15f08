package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import main.GameScreen;
import main.Phone;

public class DialogTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	/* Closing a full-screen image-with-text dialog shrinks its width to nothing and keeps the screen's height. */
	@Test
	public void imageTextDialogClosesToItsOwnSize() {
		Dialog dialog = Dialog.createImageText("", "/none.png");
		dialog.close();
		for (int i = 0; i < 20; i++) {
			dialog.update();
		}
		assertEquals(0, dialog.width);
		assertEquals(GameScreen.screenHeight, dialog.height);
	}
}
