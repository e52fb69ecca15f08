/*
 * Reads a packed archive of named byte blobs from a class path resource and serves them as raw
 * bytes or as decoded images. The layout is a signed short count, then that many UTF name and int
 * size pairs, then the blobs back to back in the same order.
 */
package app.util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageArchive {
	private String[] names = null;
	private int[] sizes = null;
	private byte[][] data = null;
	private static Hashtable cache = new Hashtable();

	public static ImageArchive open(final String path) {
		if (null == path) {
			return null;
		}

		ImageArchive result = null;
		// A cached archive for the path is returned before any load attempt.
		if (null != (result = (ImageArchive) cache.get(path))) {
			return result;
		}

		// open returns null if load left any array null, which happens with a missing resource, a
		// count of 0 or less, or a read error.
		if (null == (result = new ImageArchive(path)).names || null == result.sizes || null == result.data) {
			return null;
		}

		return result;
	}

	private ImageArchive(final String path) {
		load(path);
	}

	private void load(final String path) {
        if (null == path) {
            return;
        }
		
		InputStream in = null;
		DataInputStream din = null;

		try {
			in = getClass().getResourceAsStream(path);
			if (null != in) {
				din = new DataInputStream(in);
				final int num = din.readShort();
				if (num > 0) {
					names = new String[num];
					sizes = new int[num];

					for (int i = 0; i < num; ++i) {
						names[i] = din.readUTF();
						sizes[i] = din.readInt();
					}

					data = new byte[num][];
					for (int i = 0; i < num; ++i) {
						data[i] = new byte[sizes[i]];
						din.readFully(data[i]);
					}

					// Each stored byte has its lowest bit flipped before use, so getBytes and
					// getImage return the flipped bytes.
					for (int i = 0; i < data.length; ++i)
						for (int j = 0; j < data[i].length; ++j)
							data[i][j] = (byte) (1 ^ data[i][j]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			UiUtils.closeInput(in);
			UiUtils.closeInput(din);
		}
	}

	public final byte[] getBytes(final String image) {
		if (null == names || null == data || null == image || null == sizes) {
			return null;
		}

		for (int i = 0; i < names.length; ++i) {
			// The first matching name wins. The archive's own array is returned, so changes to it
			// affect later calls.
			if (names[i].equals(image)) {
				return data[i];
			}
		}

		return null;
	}

	public final Image getImage(final String id) {
		byte[] pic = getBytes(id);
		if (null == pic) {
			return null;
		}

		// Decoding runs on every call; nothing is cached.
		return Image.createImage(pic, 0, pic.length);
	}

	public final String toString() {
		// Lists one name per line, each followed by a newline; the result is empty when nothing
		// was loaded.
		String r = "";
		if (names != null)
			for (int i = 0; i < names.length; ++i)
				r = r + names[i] + "\n";
		return r;
	}
}
