/*
 * Sprite of type 4 that draws either a number from a tile-set image or a rectangular region of an
 * image. The byte passed to the private constructor picks the branch in draw: createNumber sets 1
 * and an index for UiUtils.drawNumber, while createFromImage and createAnimated set 0 and a region
 * for UiUtils.drawImageRegion.
 */
package game;

import app.util.UiUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite {
	private byte kind2 = 1;
	private Image image = null;
	private int sheetX = 0;
	private int sheetY = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int imageIndex = 0;
	
	private ImageSprite(byte kind, Image img) {
		super((byte) 4);
		kind2 = kind;
		image = img;
		// Every factory result starts hidden, and draw returns early until a caller sets visible.
		visible = false;
	}
	
	public static ImageSprite createNumber(int iconIndex, int screenX, int screenY, Image tileSet) {
		ImageSprite spr = new ImageSprite((byte) 1, tileSet);
		// Math.abs drops the sign, so -7 and 7 store the same index.
		spr.imageIndex = Math.abs(iconIndex);
		spr.posX = screenX;
		spr.posY = screenY;
		return spr;
	}
	
	public static ImageSprite createAnimated(Image img, int startX, int startY, int frameW, int frameH, int frames, int offsetY) {
		ImageSprite spr = new ImageSprite((byte) 0, img);
		spr.posX = startX;
		spr.posY = startY;
		spr.sheetX = frameW;
		spr.sheetY = 0;
		spr.frameWidth = frames;
		spr.frameHeight = offsetY;
		return spr;
	}
	
	public static ImageSprite createFromImage(Image img, int screenX, int screenY) {
		ImageSprite spr = new ImageSprite((byte) 0, img);
		spr.posX = screenX;
		spr.posY = screenY;
		spr.sheetX = 0;
		spr.sheetY = 0;
		// The region covers the whole image, starting at its top-left corner.
		spr.frameWidth = img.getWidth();
		spr.frameHeight = img.getHeight();
		return spr;
	}
	
	public final void draw(Graphics g, int x, int y) {
		if(!this.visible)
			return;
		switch (this.kind2) {
			case 0: {
				UiUtils.drawImageRegion(g, image, sheetX, sheetY, frameWidth, frameHeight, 0, x, y, (Graphics.TOP | Graphics.LEFT));
				break;
			}
			case 1: {
				// The number branch draws at the stored posX and posY and ignores the x and y
				// arguments.
				UiUtils.drawNumber(g, image, imageIndex, posX, posY);
				break;
			}
		}
	}
}
