// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what CGame calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			/**
			 * Format 4444 is ARGB with 4 bits each, 444 opaque RGB. Manipulation 0x2000 flips
			 * horizontally, 0x4000 vertically, 90 and 270 rotate counter-clockwise. Without
			 * transparency every pixel is drawn opaque. The pixels go through an RGB image, since
			 * the emulator's drawRGB ignores the translation, the clip and alpha.
			 */
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				boolean rotate = (manipulation & 0xfff) == 90 || (manipulation & 0xfff) == 270;
				int w = rotate ? height : width;
				int h = rotate ? width : height;
				int[] rgb = new int[width * height];
				for (int sy = 0; sy < height; sy++)
					for (int sx = 0; sx < width; sx++) {
						int p = pixels[offset + sy * scanlength + sx];
						int a = (format == 4444 && transparency) ? (p >> 12) & 0xf : 0xf;
						int fx = (manipulation & 0x2000) != 0 ? width - 1 - sx : sx;
						int fy = (manipulation & 0x4000) != 0 ? height - 1 - sy : sy;
						int dx = fx, dy = fy;
						if ((manipulation & 0xfff) == 90) {
							dx = fy;
							dy = width - 1 - fx;
						} else if ((manipulation & 0xfff) == 270) {
							dx = height - 1 - fy;
							dy = fx;
						}
						rgb[dy * w + dx] = (a * 0x11) << 24 | ((p >> 8) & 0xf) * 0x110000
								| ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
					}
				g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
			}

			/**
			 * MIDP fills have no alpha, so only the colour is kept.
			 */
			public void setARGBColor(int argbColor) {
				g.setColor(argbColor & 0xffffff);
			}
		};
	}
}
