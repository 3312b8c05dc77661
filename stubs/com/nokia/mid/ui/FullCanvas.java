// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what CGame calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen, soft key rows included.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
