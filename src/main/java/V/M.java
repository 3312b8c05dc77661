/*
 * MIDlet entry point whose constructor builds a CGame, makes it the current display and runs it on
 * its own thread, keeping a static instance for quitApp.
 */
package V;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {
	private CGame game;
	boolean game_start = false;
	private static M instance;
	private Thread thread;

	public M() {
		super();
		if (game_start == false) {
			game_start = true;

			game = new CGame();
			M.instance = this;
			Display.getDisplay(this).setCurrent(game);

			if (this.thread == null) {
				this.thread = new Thread(game);
				this.thread.start();
			}
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
		game.bKeyRelease = true;
	}

	/**
	 * Needs a constructed instance; clearing it means a second call throws NullPointerException.
	 */
	public static void quitApp() {
		M.instance.destroyApp(true);
		M.instance.notifyDestroyed();
		M.instance = null;
	}

	public void startApp() {
	}

}
