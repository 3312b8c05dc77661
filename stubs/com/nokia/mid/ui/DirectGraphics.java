// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what CGame calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);

	void setARGBColor(int argbColor);
}
