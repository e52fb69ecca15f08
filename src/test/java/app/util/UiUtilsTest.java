package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import main.Phone;

public class UiUtilsTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	/* A palette of 48 colours (chunk length 0x90) takes the patch and the checksum of the patched chunk. */
	@Test
	public void paletteOf48ColoursIsPatched() throws Exception {
		byte[] grey = new byte[48];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 48, grey, grey, grey)), "png", out);
		byte[] png = out.toByteArray();
		byte[] patch = new byte[144];
		Arrays.fill(patch, (byte) 0x7f);
		int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
		assertNotNull(UiUtils.applyPatch(png, patch));
		assertArrayEquals(patch, Arrays.copyOfRange(png, plte + 4, plte + 4 + 144));
		CRC32 expected = new CRC32();
		expected.update(png, plte, 4 + 144);
		int end = plte + 4 + 144;
		assertEquals((int) expected.getValue(), (png[end] & 255) << 24 | (png[end + 1] & 255) << 16 | (png[end + 2] & 255) << 8 | png[end + 3] & 255);
	}

	/* countLines gives the lines drawWrappedText draws for text with wrapped lines and a newline. */
	@Test
	public void countLinesAgreesWithTheDrawnText() {
		String text = "一二三四五\n六";
		int width = 2 * UiUtils.defaultFont.charWidth('一');
		int drawn = UiUtils.drawWrappedText(Image.createImage(240, 100).getGraphics(), text, width, 0, 0, 0);
		assertEquals(4, drawn);
		assertEquals(drawn, UiUtils.countLines(text, width));
	}
}
