/*
 * Two drawing helpers. One draws white text over black copies shifted one pixel in each of four
 * directions. The other fills a vertical gradient as horizontal lines, stepping each RGB channel
 * in hundredths.
 */
package app.util;

import javax.microedition.lcdui.Graphics;

public final class Gradient {

	public static void drawOutlinedText(Graphics g, int pass, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		// Black outline at four offsets first, then white text (0xFFFFFF) on top.
		g.setColor(0);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(16777215);
		g.drawString(text, x, y, anchor);
	}

	public static void fillGradient(Graphics g, int startColor, int endColor, int x, int y, int width, int height) {
		// Height zero would divide by zero below; a negative height draws nothing because the loop
		// never runs.
		if (height == 0) {
			return;
		}

		int r1 = (startColor >> 16) & 0xFF;
		int g1 = (startColor >> 8) & 0xFF;
		int b1 = startColor & 0xFF;
		int r2 = (endColor >> 16) & 0xFF;
		int g2 = (endColor >> 8) & 0xFF;
		int b2 = endColor & 0xFF;

		// Per-line channel steps, scaled by 100
		int dr = ((r2 - r1) * 100) / height;
		int dg = ((g2 - g1) * 100) / height;
		int db = ((b2 - b1) * 100) / height;
		int color = startColor;
		int r4 = 0;
		int g4 = 0;
		int b4 = 0;

		// Draws height + 1 lines; e.g. a red channel from 0 to 255 over height 10 gives dr = 2550,
		// and step 4 yields 0 + 10200 / 100 = 102.
		for (int i = 0; i <= height; i++) {
			g.setColor(color);
			g.drawLine(x, y + i, x + width, y + i);
			// Once the end colour is reached it is reused for the remaining lines with no further
			// computing.
			if (color == endColor) {
				continue;
			}

			r4 = r1 + (i * dr) / 100;
			if (r4 > 255) {
				r4 = 255;
			} else if (r4 < 0) {
				r4 = 0;
			}

			g4 = g1 + (i * dg) / 100;
			if (g4 > 255) {
				g4 = 255;
			} else if (g4 < 0) {
				g4 = 0;
			}

			b4 = b1 + (i * db) / 100;
			if (b4 > 255) {
				b4 = 255;
			} else if (b4 < 0) {
				b4 = 0;
			}

			color = (r4 << 16) | (g4 << 8) | b4;
		}
	}
}
