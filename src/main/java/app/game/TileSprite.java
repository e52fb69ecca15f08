/*
 * Holds one tileset image cut into 16-pixel-wide cells laid out in a grid of columns, together
 * with the map that owns it. drawCell draws a single cell by tile id. When transform is zero it
 * copies that region directly. Otherwise it clips to the cell and draws the whole transformed
 * image, offset so the wanted cell lands inside the clip.
 */
package app.game;

import app.util.UiUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite {

	public GameMap owner;
	public String name;
	public Image image;
	public int index;
	public int count;
	public int cellHeight;
	public int transform;
	public int flags;
	public String plName;
	public long blockMask;
	public byte[] data;
	public int columns;

	public TileSprite(GameMap owner) {
		this.owner = null;
		this.name = null;
		this.image = null;
		this.index = 0;
		this.count = 0;
		this.cellHeight = 0;
		this.transform = 0;
		this.flags = 0;
		this.plName = "";
		this.blockMask = 0L;
		this.data = null;
		this.columns = 0;
		this.owner = owner;
	}

	public final void drawCell(Graphics g, int tileId, int drawType, int x, int y) {
		if (this.image == null) {
			return;
		}
		int id = UiUtils.toUnsigned(tileId);
		// 255 marks an empty cell
		if (id == 255 || id >= this.count) {
			return;
		}
		// Cells are 16 pixels wide
		int srcX = (id % this.columns) << 4;
		int srcY = (id / this.columns) * this.cellHeight;
		int cellH = this.cellHeight;

		if (this.transform == 0) {
			// Anchor 36 is Graphics.BOTTOM | LEFT, so y is the bottom edge of the drawn cell.
			UiUtils.drawImageRegion(g, this.image, srcX, srcY, 16, cellH, 0, x, y, 36);
		} else {
			// Transformed images are drawn whole and clipped to the cell
			int[] clip = UiUtils.saveClip(g);
			// The clip spans from y - cellH up to y, matching the bottom-anchored area of the
			// untransformed path.
			g.clipRect(x, y - cellH, 16, cellH);
			UiUtils.drawImageRegion(g, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(),
					this.transform, x - srcX, y - srcY - cellH, 20);
			UiUtils.restoreClip(g, clip);
		}
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.name);
		sb.append(", plname: ");
		sb.append(this.plName);
		sb.append(", trans: ");
		sb.append(this.transform);
		return sb.toString();
	}
}
