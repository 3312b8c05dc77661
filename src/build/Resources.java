// Writes every resource the game loads into the classes folder given as the only argument. The Maven
// build runs it (java src/build/Resources.java target/classes) before the classes are tested or run,
// so no binary resource is committed. The art is placeholder: each image one plain colour of its own.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class Resources {

	static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		palettes();
		characters();
		images();
		portraits();
		tiles();
		maps();
		pictures();
		script();
	}

	static void write(String name, ByteArrayOutputStream b) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
			b.writeTo(f);
		}
	}

	static void short16(ByteArrayOutputStream b, int v) {
		b.write(v & 0xff);
		b.write((v >> 8) & 0xff);
	}

	// ---------------------------------------------------------------- art

	/** Palette 0 (map, sprites, frame pieces) and 1 (portraits): 256 colours 0x0RGB each, row 0 used. */
	static final int[][] PALETTES = {
		{0, 0xCB9, 0x543, 0x282, 0x26F, 0xC22, 0xE90, 0xFFF, 0xFE8, 0xFD6, 0xFF0, 0x236},
		{0, 0x48F, 0xE44, 0xFB4, 0x999},
	};

	static void palettes() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int[] pal : PALETTES)
			for (int i = 0; i < 256; i++)
				short16(b, i < pal.length ? pal[i] : 0);
		write("p", b);
	}

	/** width, height, palette row, then the pixels two to a byte, all of one colour index. */
	static void plainImage(ByteArrayOutputStream b, int w, int h, int colour) {
		b.write(w);
		b.write(h);
		b.write(0);
		for (int i = w * h / 2; i > 0; i--)
			b.write(colour | colour << 4);
	}

	/** Characters 1 player, 2 老王, 3 小李: 16x24 images with a 16-pixel footprint. */
	static void characters() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(3);
		for (int c = 1; c <= 3; c++) {
			b.write(16);
			b.write(24);
			b.write(16);
			for (int f = 0; f < 12; f++)
				short16(b, c);
		}
		write("c", b);
	}

	static void images() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(3 + 5);
		for (int c = 1; c <= 3; c++)
			plainImage(b, 16, 24, 3 + c);
		plainImage(b, 4, 4, 7); // corner
		plainImage(b, 4, 8, 8); // vertical edge
		plainImage(b, 8, 4, 9); // horizontal edge
		plainImage(b, 6, 6, 10); // arrow
		plainImage(b, 32, 32, 11); // menu background
		write("i", b);
	}

	/** Portraits 1 侦探, 2 老王, 3 小李, 4 物证, coloured from palette 1. */
	static void portraits() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(4);
		for (int c = 1; c <= 4; c++)
			plainImage(b, 32, 32, c);
		write("h", b);
	}

	static final int FLOOR = 1, WALL = 2, CANOPY = 3;

	/** Tile 0 stays empty; 1 floor (walkable), 2 wall, 3 the upper layer's canopy. */
	static void tiles() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(4);
		for (int t = 0; t < 4; t++) {
			b.write(0);
			for (int i = 0; i < 128; i++)
				b.write(t | t << 4);
		}
		b.write(0);
		b.write(1);
		b.write(0);
		b.write(0);
		write("t0", b);
	}

	/**
	 * '#' wall, '.' floor, 'T' floor under the canopy. 老王 stands in the gap at (9,3); the room
	 * behind the gap at (14,3) is the sealed area; the walls at rows 8-10 on the left make an inner
	 * corner.
	 */
	static final String[] MAP = {
		"####################",
		"#......#...#.......#",
		"#......#...#.......#",
		"#......##.####.#####",
		"#..................#",
		"#..................#",
		"#..TTT.............#",
		"#..TTT.............#",
		"#######............#",
		"#.....#............#",
		"#.....#............#",
		"#..................#",
		"#..................#",
		"#..................#",
		"#..................#",
		"#..................#",
		"#..................#",
		"#..................#",
		"#..................#",
		"####################",
	};

	static void maps() throws IOException {
		int w = MAP[0].length(), h = MAP.length;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(2);
		short16(b, 5);
		short16(b, 5 + 2 + w * h);
		for (int layer = 0; layer < 2; layer++) {
			b.write(w);
			b.write(h);
			for (String row : MAP)
				for (char c : row.toCharArray())
					b.write(layer == 0 ? (c == '#' ? WALL : FLOOR) : (c == 'T' ? CANOPY : 0));
		}
		write("m", b);
	}

	static void png(String name, int w, int h, int rgb) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				im.setRGB(x, y, rgb);
		ImageIO.write(im, "png", new File(out, name));
	}

	/** The logos, the title pieces at the places the title code draws them, and the top strip. */
	static void pictures() throws IOException {
		png("Mlogo.png", 96, 48, 0x3060c0);
		png("splogo.png", 96, 48, 0xc03060);
		png("Mobgame.png", 96, 48, 0x30a050);
		png("bg_up.png", 176, 654, 0x102040);
		png("bg_down.png", 176, 32, 0x203050);
		png("tree.png", 176, 64, 0x204020);
		png("wz.png", 176, 40, 0x806040);
		png("wz_bbdy.png", 26, 80, 0xe0c060);
		png("wz_wjp.png", 30, 40, 0xe08060);
		png("snow.png", 3, 3, 0xffffff);
		png("snow1.png", 2, 2, 0xd0d0e0);
		png("v300_wz0.png", 54, 22, 0xf0e0a0);
		png("v300_wz1.png", 40, 28, 0xf0d080);
		png("v300_wz2.png", 58, 18, 0xf0c060);
		png("v300_wz3.png", 40, 20, 0xf0b040);
		png("tt.png", 176, 12, 0x402010);
	}

	// ---------------------------------------------------------------- script assembler

	static byte[] code = new byte[8192];
	static int pc;
	static StringBuilder data = new StringBuilder();
	static Map<String, Integer> labels = new HashMap<>();
	/** {position, label, kind}: kind 0 a 16-bit offset from the opcode at position - 1, 1 an absolute code address, 2 a data word. */
	static List<Object[]> fixups = new ArrayList<>();
	static int unique;

	static void op(int... bytes) {
		for (int b : bytes)
			code[pc++] = (byte) b;
	}

	static void label(String name) {
		if (labels.put(name, pc) != null)
			throw new IllegalStateException("label twice: " + name);
	}

	static void ref(String name, int kind) {
		fixups.add(new Object[] {pc, name, kind});
		op(0, 0);
	}

	static void push(int v) {
		if (v == 0)
			op(14);
		else if (v == 1)
			op(15);
		else if (v == -1)
			op(16);
		else if (v >= -128 && v < 128)
			op(17, v);
		else
			op(18, v & 0xff, (v >> 8) & 0xff);
	}

	static void sys(int sub) {
		op(26, sub);
	}

	static void load(int addr) {
		push(addr);
		op(19);
	}

	static void store(int addr) {
		push(addr);
		op(20);
	}

	static void add() {
		op(1);
	}

	static void sub() {
		op(2);
	}

	static void dup() {
		op(23);
	}

	static void yieldFrame() {
		op(25);
	}

	static void ret() {
		op(28);
	}

	static void jmp(String l) {
		op(31);
		ref(l, 0);
	}

	static void jz(String l) {
		op(33);
		ref(l, 0);
	}

	static void jnz(String l) {
		op(32);
		ref(l, 0);
	}

	static void call(String l) {
		op(27);
		ref(l, 1);
	}

	/**
	 * Jump table on the popped value. Out of range, the engine steps 1 + 2 * count and runs the
	 * high byte of the last entry, so every entry points at a jump just behind the table: that
	 * byte is then 0, which does nothing, and the value falls through past the jumps.
	 */
	static void table(String... cases) {
		int at = pc;
		String after = "t" + unique++;
		op(38, cases.length);
		for (int i = 0; i < cases.length; i++) {
			int off = 2 + 2 * cases.length + 3 + 3 * i;
			op(off & 0xff, off >> 8);
		}
		if (code[pc - 1] != 0)
			throw new IllegalStateException("table too long at " + at);
		jmp(after);
		for (String c : cases)
			jmp(c);
		label(after);
	}

	static void waitFrames(int n, int counter) {
		String loop = "w" + unique++;
		push(n);
		store(counter);
		label(loop);
		yieldFrame();
		load(counter);
		push(1);
		sub();
		dup();
		store(counter);
		jnz(loop);
	}

	static int here() {
		return data.length();
	}

	static int words(int... w) {
		int at = here();
		for (int v : w)
			data.append((char) v);
		return at;
	}

	static int str(String s) {
		int at = here();
		data.append((char) s.length()).append(s);
		return at;
	}

	static void dataLabel(int addr, String l) {
		fixups.add(new Object[] {addr, l, 2});
	}

	static final char CODE_SPEAKER = 6, CODE_PAGE = 1;

	/** Pages of (speaker, text): each page opens with the speaker code on a line of its own. */
	static int dialog(Object... pages) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < pages.length; i += 2) {
			if (i > 0)
				s.append(CODE_PAGE);
			s.append(CODE_SPEAKER).append((char) (int) (Integer) pages[i]).append('\n').append(pages[i + 1]);
		}
		return str(s.toString());
	}

	/** Type 1 menu: count, width, item strings. */
	static int menu(int width, String... items) {
		int[] p = new int[items.length];
		for (int i = 0; i < items.length; i++)
			p[i] = str(items[i]);
		int at = words(items.length, width);
		words(p);
		return at;
	}

	// ---------------------------------------------------------------- the story

	static final int NARRATOR = 0, DETECTIVE = 1, WANG = 2, LI = 3, EVIDENCE = 4;
	static final int UP = 1, DOWN = 2;
	static final int TALKED_WANG = 0, TALKED_LI = 1, HINT = 2;

	static void script() throws IOException {
		words(0, 0, 5);
		int speakers = words(new int[5 * 3]);
		int[][] who = {{0, 0, 0}, {str("侦探"), 1, 0xFF0}, {str("老王"), 2, 0xF80}, {str("小李"), 3, 0x8F8},
			{str("物证"), 4, 0xCCC}};
		for (int i = 0; i < who.length; i++)
			for (int j = 0; j < 3; j++)
				data.setCharAt(speakers + i * 3 + j, (char) who[i][j]);

		// What the story keeps: flags, the clue flags of each category, unlocked and solved
		// conclusions, and the four slots of the deduction board. The save covers all of it.
		int wait = words(0);
		int flags = words(0);
		int clueFlags0 = words(0);
		int clueFlags1 = words(0);
		int unlocked = words(0);
		int solved = words(0);
		int board = words(0, 0, 0, 0);
		int save = words(2, flags, 5, board, 4);

		int mainMenu = menu(80, "新游戏", "继续", "音效", "帮助", "退出");
		int soundMenu = menu(60, "开", "关");
		int gameMenu = menu(80, "线索", "推理", "存档", "返回标题");
		int help = str("【操作】\n方向键：行走、移动光标\n左软键：菜单、选择\n右软键：对话、返回\n5键：提交推理\n\n"
			+ "【玩法】\n与镇上的人对话，\n收集线索。\n在推理中把线索\n填入四个空格，\n全部正确即得出\n结论。\n"
			+ "推理错误会失去\n一点体力，体力\n为零时游戏结束。\n\n解开两个结论，\n案件就破了。");

		// Clues: category 0 testimony, 1 evidence. Each item's text is its row and its detail.
		int[] testimony = {
			str("老王的证言：昨夜十点，我听见钟表店后面有玻璃碎裂的声音，出门一看，只见雪地上有一串脚印。"),
			str("小李的证言：我昨夜在钟表店后门捡到一只手套，上面绣着一个“林”字，不知道是谁的。"),
			str("我的观察：钟表店的前门完好无损，门锁也没有被撬过的痕迹。")};
		int[] evidence = {
			str("雪地脚印：从后窗一直延伸到镇外的小路，鞋码很大，应该是个男人。"),
			str("破碎的窗户：后窗的玻璃被打碎，窗框上挂着几根深蓝色的毛线。"),
			str("丢失的手套：深蓝色的毛线手套，绣着“林”字，正是镇外林家的东西。")};
		int lists = words(3, words(testimony), clueFlags0, words(WANG, LI, DETECTIVE),
			3, words(evidence), clueFlags1, words(EVIDENCE, EVIDENCE, EVIDENCE));
		int clues = words(2, words(str("证言"), str("物证")), 0, words(lists, lists + 4));

		// Conclusions: a 4-slot grid each on the shared board, expected answers are clue items; the
		// search table of sub-op 35 lists the same answers, length-prefixed.
		int[][] answers = {{testimony[0], testimony[2], evidence[0], evidence[1]},
			{testimony[1], evidence[2], evidence[1], evidence[0]}};
		int[] grids = new int[2], searched = new int[2];
		for (int k = 0; k < 2; k++) {
			grids[k] = words(4, board);
			words(answers[k]);
			searched[k] = words(4);
			words(answers[k]);
		}
		int conclusions = words(2, words(str("结论一：窃贼打破后窗进入了钟表店。"), str("结论二：窃贼是镇外林家的人。")),
			unlocked, words(grids), clues);
		int conclusionTable = words(2, unlocked);
		words(searched);

		// Sprites: the player and 小李 (wandering), then 老王 in the gap or, once talked to, in the room.
		int people = words(2, 1, 1, DOWN << 8, 10 | 7 << 8, 0, 0, 0,
			1, 3, 3 | DOWN << 8, 5 | 15 << 8, 0, 0, 0);
		int player = people + 1;
		dataLabel(people + 1 + 7 + 6, "talk_li");
		int wangAtGap = words(1, 1, 2, 1 | UP << 8, 9 | 4 << 8, 0, 0, 0);
		dataLabel(wangAtGap + 1 + 6, "talk_wang");
		int wangInRoom = words(1, 1, 2, 1 | UP << 8, 9 | 2 << 8, 0, 0, 0);
		dataLabel(wangInRoom + 1 + 6, "talk_wang");
		int wang = wangAtGap + 1;

		// Motions: sprite ID (its record), frames, type (1 turn, 3 walk), direction.
		int wangTurns = words(wang, 1, 1, UP, 0);
		int wangWalks = words(wang, 8, 3, 0, 0);
		int playerTurns = words(player, 1, 1, DOWN, 0);
		int playerWalks = words(player, 4, 3, 0, 0);
		int sealed = words(12 | 2 << 8, 18 | 3 << 8);

		int opening = dialog(DETECTIVE, "昨夜下了一场大雪，镇上的钟表店被盗了。", NARRATOR,
			"方向键行走，面对他人按右软键对话，左软键打开菜单。", DETECTIVE, "先去问问守在巷口的老王吧。");
		int wangFirst = dialog(WANG, "侦探先生，你总算来了！", WANG, "昨夜十点，我听见店后有玻璃碎裂的声音。",
			DETECTIVE, "后面的房间我能看看吗？", WANG, "请吧，我给你让路。");
		int wangAgain = dialog(WANG, "我知道的都告诉你了，去问问小李吧。");
		int wangHint = dialog(WANG, "别着急，把证言和物证对照着看，", WANG, "窗户和脚印一定能说明什么。");
		int liFirst = dialog(LI, "我在后门捡到一只手套，", LI, "上面绣着一个“林”字。", DETECTIVE, "林……镇外的林家？");
		int liAgain = dialog(LI, "好冷啊，我要回家烤火了。");
		int gotClue = str("获得新线索！");
		int sealedMsg = str("这里被封锁了！");
		int noSave = str("没有存档！");
		int savedMsg = str("存档完成！");
		int rightMsg = str("推理正确！");
		int wrongMsg = str("推理错误！");
		int gameOver = str("体力耗尽！");

		label("start");
		waitFrames(60, wait); // the three logos, 20 frames each
		label("title");
		push(-1);
		sys(27); // loading text, then the title animation
		label("title_key");
		yieldFrame();
		sys(20);
		jz("title_key"); // any key
		label("main_menu");
		push(mainMenu);
		sys(1);
		table("new_game", "continue", "sound", "help", "quit");
		jmp("main_menu"); // cancel stays in the menu

		label("new_game");
		push(save);
		sys(40); // clear what the story keeps and the play time
		push(3);
		sys(38); // HP
		push(clueFlags0);
		push(2);
		sys(30); // the detective's own observation
		sys(26); // loading fade
		call("enter_map");
		push(opening);
		sys(6);
		jmp("play");

		label("continue");
		push(save);
		sys(5);
		jz("no_save");
		sys(26);
		call("enter_map");
		jmp("play");
		label("no_save");
		push(noSave);
		sys(36);
		jmp("main_menu");

		label("sound");
		push(soundMenu);
		sys(2); // the cursor starts on the current setting
		table("sound_on", "sound_off");
		jmp("main_menu");
		label("sound_on");
		push(1);
		sys(28);
		push(1);
		sys(7); // a tune
		jmp("main_menu");
		label("sound_off");
		push(0);
		sys(28);
		jmp("main_menu");

		label("help");
		push(help);
		sys(10);
		jmp("main_menu");

		label("quit");
		sys(21);

		label("enter_map");
		sys(19);
		push(0);
		sys(16);
		push(0);
		sys(14);
		push(1);
		sys(18);
		push(people);
		sys(13);
		push(wangInRoom);
		push(flags);
		push(TALKED_WANG);
		sys(32);
		jnz("wang_placed");
		op(24); // drop the room record
		push(wangAtGap);
		label("wang_placed");
		sys(13);
		push(1);
		sys(27); // play mode
		yieldFrame(); // show the map once
		ret();

		// The play loop: the sealed room, then the left soft key. Talking to someone enters their
		// script with the address behind the yield pushed.
		label("play");
		yieldFrame();
		push(1);
		push(sealed);
		sys(24);
		jz("play_key");
		push(sealedMsg);
		sys(36);
		push(playerWalks);
		sys(17);
		push(playerTurns);
		sys(17);
		waitFrames(6, wait);
		label("play_key");
		sys(20);
		push(5);
		sub();
		jnz("play");
		push(gameMenu);
		sys(1);
		table("clues", "deduce", "save", "title");
		jmp("play");

		label("clues");
		push(3);
		push(clues);
		sys(29);
		jmp("play");

		label("save");
		push(save);
		sys(4);
		push(savedMsg);
		sys(36);
		jmp("play");

		// Deduction gives -1 (given up), 0 (wrong) or the conclusion + 1.
		label("deduce");
		push(5);
		push(conclusions);
		sys(29);
		push(1);
		add();
		table("play", "wrong", "solved_0", "solved_1");
		jmp("play");
		label("wrong");
		push(board); // a wrong answer may still prove another conclusion
		push(conclusionTable);
		sys(35);
		push(1);
		add();
		table("penalty", "solved_0", "solved_1");
		label("penalty");
		push(flags);
		push(HINT);
		sys(30);
		push(-1);
		sys(37);
		sys(39);
		jz("game_over");
		push(wrongMsg);
		sys(36);
		jmp("play");
		label("game_over");
		push(gameOver);
		sys(36);
		waitFrames(10, wait);
		jmp("title");
		label("solved_0");
		push(solved);
		push(0);
		sys(30);
		push(unlocked);
		push(1);
		sys(30); // the second conclusion opens
		jmp("solved");
		label("solved_1");
		push(solved);
		push(1);
		sys(30);
		label("solved");
		push(rightMsg);
		sys(36);
		load(solved);
		push(3);
		sub();
		jnz("play");
		waitFrames(10, wait);
		push(13);
		sys(41); // the end screen
		sys(21);

		label("talk_wang");
		push(flags);
		push(HINT);
		sys(32);
		jz("wang_no_hint");
		push(wangHint);
		sys(6);
		push(flags);
		push(HINT);
		sys(31);
		ret();
		label("wang_no_hint");
		push(flags);
		push(TALKED_WANG);
		sys(32);
		jnz("wang_again");
		push(wangFirst);
		sys(6);
		push(flags);
		push(TALKED_WANG);
		sys(30);
		push(clueFlags0);
		push(0);
		sys(30);
		push(clueFlags1);
		push(0);
		push(1);
		sys(33); // footprints and window
		push(unlocked);
		push(0);
		sys(30);
		push(gotClue);
		sys(36);
		push(0);
		sys(7);
		push(wangWalks);
		sys(17);
		push(wangTurns);
		sys(17); // 老王 steps back into the room
		ret();
		label("wang_again");
		push(wangAgain);
		sys(6);
		ret();

		label("talk_li");
		push(flags);
		push(TALKED_LI);
		sys(32);
		jnz("li_again");
		push(liFirst);
		sys(6);
		push(flags);
		push(TALKED_LI);
		sys(30);
		push(clueFlags0);
		push(1);
		sys(30);
		push(clueFlags1);
		push(2);
		sys(30);
		push(gotClue);
		sys(36);
		push(0);
		sys(7);
		ret();
		label("li_again");
		push(liAgain);
		sys(6);
		ret();

		for (Object[] f : fixups) {
			int at = (Integer) f[0];
			Integer target = labels.get(f[1]);
			if (target == null)
				throw new IllegalStateException("no label " + f[1]);
			int kind = (Integer) f[2];
			if (kind == 2) {
				data.setCharAt(at, (char) (int) target);
				continue;
			}
			int v = kind == 0 ? target - (at - 1) : target;
			code[at] = (byte) v;
			code[at + 1] = (byte) (v >> 8);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		short16(b, pc);
		b.write(code, 0, pc);
		short16(b, data.length());
		for (int i = 0; i < data.length(); i++)
			short16(b, data.charAt(i));
		write("s", b);
	}
}
