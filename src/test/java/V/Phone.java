package V;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives a CGame as run() does: a key event, then paint on a Graphics of the emulator, frame after
 * frame. The emulator starts V.M headless once; Image, Font and RecordStore then work here too.
 */
abstract class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7, FIVE = 53;
	static final int RPG = 0, MENU = 4, DIALOG = 5, TEXT = 7, MENU2 = 8, MENU3 = 9, CONC = 11, FILL = 12,
			END = 13;
	static final int PLAYER = 1, LI = 2, WANG = 3;
	static M midlet;

	CGame game;
	Image screen;

	@BeforeClass
	public static void startEmulator() throws Exception {
		if (midlet == null) {
			// Under the system class loader the game thread is a plain Thread, which the emulator
			// ties to no MIDlet until startApp, so an image it loads before then is not found. An
			// inherited context ties it to the MIDlet being built, as the emulator's MIDletThread does.
			field(MIDletBridge.class, "threadMIDletContexts").set(null, new InheritableThreadLocal<Object>());
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "V.M"});
			midlet = (M) field(M.class, "instance").get(null);
		}
	}

	@Before
	public void buildGame() throws Exception {
		game = new CGame();
		set("tt_image", Image.createImage("/tt.png"));
		set("iRnd", new Random(1));
		screen = Image.createImage(176, 220);
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) {
		try {
			return field(CGame.class, name).get(game);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) {
		try {
			field(CGame.class, name).set(game, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	int num(String name) {
		return ((Number) get(name)).intValue();
	}

	int[] ints(String name) {
		return (int[]) get(name);
	}

	char[] data() {
		return (char[]) get("iData");
	}

	int top() {
		return ints("iVMReg")[num("iVMRegIdx")];
	}

	Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = CGame.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(game, args);
	}

	boolean playing(int tune) throws Exception {
		Object sound = ((Object[]) get("iSound"))[tune];
		return field(sound.getClass(), "playing").getBoolean(sound);
	}

	void silence() throws Exception {
		for (Object sound : (Object[]) get("iSound"))
			field(sound.getClass(), "playing").setBoolean(sound, false);
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static void deleteSave() {
		try {
			RecordStore.deleteRecordStore("g");
		} catch (Exception none) {
		}
	}

	void frame() {
		set("iGameTime", num("iGameTime") + 1);
		game.paint(screen.getGraphics());
	}

	void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	/** A tap shorter than a frame: pressed and released before the frame paints. */
	void tap(int key) {
		game.keyPressed(key);
		game.keyReleased(key);
		frame();
	}

	void tap(int key, int times) {
		for (int i = 0; i < times; i++)
			tap(key);
	}

	/** The key is down for n frames. */
	void hold(int key, int n) {
		game.keyPressed(key);
		frames(n - 1);
		game.keyReleased(key);
		frame();
	}

	void waitFor(int state) {
		for (int i = 0; i < 600 && num("iGameState") != state; i++)
			frame();
		assertEquals("game state", state, num("iGameState"));
	}

	void choose(int item) {
		tap(DOWN, item);
		tap(SOFT1);
	}

	/** Runs a script of its own from its first byte, for one frame. */
	void run(int... code) {
		byte[] b = new byte[code.length];
		for (int i = 0; i < code.length; i++)
			b[i] = (byte) code[i];
		set("iCode", b);
		set("iVMPC", 0);
		frame();
	}

	void toMainMenu() {
		frames(61);
		tap(SOFT2);
		waitFor(MENU);
	}

	void newGame() {
		toMainMenu();
		choose(0);
		waitFor(DIALOG);
		tap(SOFT2, 3);
		waitFor(RPG);
	}

	/** From the start, one tile left and three up to 老王 in the gap, then the talk and its four pages. */
	void talkToWang() {
		tap(LEFT);
		hold(LEFT, 4);
		tap(UP);
		hold(UP, 8);
		tap(SOFT2);
		waitFor(DIALOG);
		tap(SOFT2, 4);
		waitFor(RPG);
	}

	void openDeduction() {
		tap(SOFT1);
		waitFor(MENU);
		choose(1);
		waitFor(CONC);
	}

	/** Fills the open grid slot by slot with {category, item} of the unlocked clues. */
	void fill(int[]... picks) {
		for (int slot = 0; slot < picks.length; slot++) {
			tap(DOWN, slot == 0 ? 0 : 1);
			tap(SOFT1);
			choose(picks[slot][0]);
			choose(picks[slot][1]);
		}
		frame();
	}

	static final int[][] FIRST_ANSWER = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
}
