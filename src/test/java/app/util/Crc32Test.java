package app.util;

import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

public class Crc32Test {

	/* UiUtils.applyPatch writes this checksum into a PNG's PLTE chunk; a wrong one makes the image unreadable. */
	@Test
	public void checksumMatchesPng() {
		byte[] chunk = "PLTE\u0000\u00ff\u0010abc".getBytes();
		CRC32 expected = new CRC32();
		expected.update(chunk, 2, chunk.length - 2);
		assertEquals((int) expected.getValue(), Crc32.crc32(chunk, 2, chunk.length - 2));
	}
}
