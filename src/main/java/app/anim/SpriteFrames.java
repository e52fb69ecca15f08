/*
 * Holds one sprite sheet, made of an image plus a table of rectangular regions that are each
 * tagged with an id byte. load reads the table from /fra/<name>.fra, followed by the encoded image
 * in the same stream. paint looks the id up with indexOfId and draws that region at the
 * destination with the given transform. All stored bytes are read as unsigned, so ids, coordinates
 * and sizes range from 0 to 255.
 */
package app.anim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.UiUtils;

public final class SpriteFrames {
	public String name = null;
	private Image image = null;
	/**
	 * Parallel per-record arrays; frameIds maps a record index to its id.
	 */
	private byte[] frameIds = null;
	private byte[] srcX = null;
	private byte[] srcY = null;
	private byte[] widths = null;
	private byte[] heights = null;
	
	private SpriteFrames(final String name) {
		this.name = name;
	}
	
	public final void paint(final Graphics g,
			short frameId,
			final int dstX,
			final int dstY,
			final boolean mirror,
			final byte transform) {
		int id = indexOfId(frameId);
		if (id < 0) {
			return;
		}
		
		final int x = UiUtils.toUnsigned((int) srcX[id]);
		final int y = UiUtils.toUnsigned((int) srcY[id]);
		final int w = UiUtils.toUnsigned((int) widths[id]);
		final int h = UiUtils.toUnsigned((int) heights[id]);
		
		if (mirror) {
			// When mirroring, UiUtils.oppositeDirection(transform) replaces the transform that was
			// passed in.
			final int tMirror = UiUtils.oppositeDirection(transform);
			UiUtils.drawImageRegion(g, image, x, y, w, h, tMirror, dstX, dstY, Graphics.TOP | Graphics.LEFT);
		} else {
			UiUtils.drawImageRegion(g, image, x, y, w, h, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Linear scan comparing unsigned ids. Returns the record index, or -1 when there is no match
	 * or no records were loaded.
	 */
	public final int indexOfId(final short id) {
		if (null == frameIds) {
			return -1;
		}
		
		for (int i = 0; i < frameIds.length; ++i) {
			if (UiUtils.toUnsigned(frameIds[i]) == id) {
				return i;
			}
		}
		
		return -1;
	}
	
	public final int getWidth(final int index) {
		// An out-of-range index or an empty table gives a width of 0.
		if (null == widths || index < 0 || index >= widths.length) {
			return 0;
		}

		return UiUtils.toUnsigned((int) widths[index]);
	}
	
	public final byte[] getWidths() {
		return widths;
	}
	
	public static SpriteFrames load(final String filename) {
    	final String fullName = "/fra/" + filename + ".fra";
        InputStream fin = "".getClass().getResourceAsStream(fullName);
        if (null == fin) {
            return null;
        }
    	DataInputStream in = new DataInputStream(fin);
    	
    	SpriteFrames frameSet = new SpriteFrames(filename);
    	try {
    		// Frame records.
    		final int numFrameRecords = UiUtils.toUnsigned(in.readByte());
    		if (numFrameRecords > 0) {
    			frameSet.frameIds = new byte[numFrameRecords];
            	frameSet.srcX = new byte[numFrameRecords];
            	frameSet.srcY = new byte[numFrameRecords];
            	frameSet.widths = new byte[numFrameRecords];
            	frameSet.heights = new byte[numFrameRecords];
            	
            	for (int i = 0; i < numFrameRecords; ++i) {
            		frameSet.frameIds[i] = in.readByte();
            		frameSet.srcX[i] = in.readByte();
            		frameSet.srcY[i] = in.readByte();
            		frameSet.widths[i] = in.readByte();
            		frameSet.heights[i] = in.readByte();
            	}
    		}
    		
    		// Image data.
    		frameSet.image = Image.createImage(in);
    	} catch (IOException e) {
    		// On a read error the partly filled object is still returned, possibly without an
    		// image or records.
    		e.printStackTrace();
    	}
    	
        UiUtils.closeInput(fin);
        UiUtils.closeInput(in);
    	
		return frameSet;
	}
	
	public static final Image loadImage(final String filename) {
		if (null == filename) {
			return null;
		}
		
		// The full sheet is loaded only to get its image; the region table is dropped.
		final SpriteFrames frameSet = SpriteFrames.load(filename);
		if (null == frameSet) {
			return null;
		}
		
		return frameSet.image;
	}
}
