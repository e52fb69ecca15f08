package app.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.PlayerSave;
import main.Phone;

/* The save-slot strip, painted on an image of the screen's size: it shows at most two rows. */
public class SelectorStripTest {

	private static final int HIGHLIGHT = 5848857;	// the first line of the selected row's gradient

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	private static SelectorStrip strip(int items, int rows) {
		SelectorStrip strip = new SelectorStrip(new PlayerSave[items]);
		strip.width = 240;
		strip.height = rows * PlayerSave.rowHeight;
		return strip;
	}

	private static Image paint(SelectorStrip strip) {
		Image image = Image.createImage(240, 2 * PlayerSave.rowHeight + 1);
		strip.paint(image.getGraphics(), 0, 0);
		return image;
	}

	private static int pixel(Image image, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 1, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/* A strip of one slot paints in a height that holds two rows. */
	@Test
	public void oneItemInATwoRowStripPaints() {
		assertEquals(HIGHLIGHT, pixel(paint(strip(1, 2)), 0));
	}

	/* Stepping down to the third slot scrolls it into the two rows shown, though the height holds three. */
	@Test
	public void theThirdItemScrollsIntoTheShownRows() {
		SelectorStrip strip = strip(3, 3);
		strip.selectNext();
		strip.selectNext();
		assertEquals(HIGHLIGHT, pixel(paint(strip), PlayerSave.rowHeight));
	}

	/* Given a shorter list after a later slot was chosen, the strip selects and paints a slot of the new list. */
	@Test
	public void aShorterListResetsTheSelection() {
		SelectorStrip strip = strip(3, 2);
		strip.selectNext();
		strip.selectNext();
		strip.setItems(new PlayerSave[1]);
		assertEquals(0, strip.getSelectedIndex());
		assertEquals(HIGHLIGHT, pixel(paint(strip), 0));
	}
}
