/*
 * Checks single engine rules without playing the story. Text layout is called directly by
 * reflection, and small byte scripts run for one frame through Phone.run against an iData array
 * built for each test. The opcodes match the assembler in Resources: 17 pushes a signed byte, 26
 * runs the sub-op after it, and 25 yields the frame.
 */
package V;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: text layout, the VM, walking, the camera, deduction, saving, the end. */
public class RulesTest extends Phone {

	/**
	 * Lays out the whole text at 168 pixels wide, filling inTextLines, the start indices in
	 * iTextLine and the lengths in iTextLineC.
	 */
	void lines(String text) throws Exception {
		call("calcTextLines", new Class<?>[] {char[].class, int.class, int.class, int.class}, text.toCharArray(), 0,
				text.length(), 168);
	}

	@Test(timeout = 10000)
	public void textBreaksAtTheWidthAtNewlinesAndOnPageCodes() throws Exception {
		set("dialog_iMaxLines", 3);
		// Fifteen CJK characters break after 14.
		lines("一二三四五六七八九十一二三四五");
		assertEquals(2, num("inTextLines"));
		assertEquals(14, ints("iTextLineC")[0]);
		// Thirty characters, the four spaces included, stay on the first line, and the last 'a'
		// wraps.
		lines("aaaaaaaaaaaaaaaaaaaaaaaaaa    a");
		assertEquals(2, num("inTextLines"));
		assertEquals(30, ints("iTextLineC")[0]);
		lines("ab\ncd");
		assertEquals(2, num("inTextLines"));
		assertEquals(3, ints("iTextLine")[1]);
		// The speaker code and its argument still let 14 CJK characters fit, giving one line of 16
		// characters.
		lines("\6\2一二三四五六七八九十一二三四");
		assertEquals(1, num("inTextLines"));
		assertEquals(16, ints("iTextLineC")[0]);
		lines("a\1b");
		assertEquals(4, num("inTextLines"));
		assertEquals(0, ints("iTextLineC")[2]);
		assertEquals(2, ints("iTextLine")[3]);

		// A nameless speaker, a page break, then a line that opens with another control code.
		set("iData", new char[] {0, 0, 5, 0, 0, 0, 6, 6, 0, 1, 7, 'a', 'b'});
		// Address 6 holds a 6-character string: the speaker code with speaker 0, the page code,
		// control code 7, then 'ab'. Push 6 and sub-op 6 open it as a dialog of four lines.
		run(17, 6, 26, 6, 25);
		assertEquals(DIALOG, num("iGameState"));
		assertEquals(4, num("inTextLines"));
	}

	@Test
	public void jumpTableFallsThroughOutOfRangeAndCallsReturn() {
		// Table opcode 38 at index 2 has two entries with offsets 9 and 12 from it, reaching push
		// 10 at index 11 and push 11 at index 14. With 5 or -1 it steps 5 to the last entry's high
		// byte, 0, at index 7, and runs on to push 99.
		int[] table = {17, 5, 38, 2, 9, 0, 12, 0, 17, 99, 25, 17, 10, 25, 17, 11, 25};
		run(table);
		assertEquals(99, top());
		table[1] = 1;
		run(table);
		assertEquals(11, top());
		table[1] = -1;
		run(table);
		assertEquals(99, top());

		set("iVMRegIdx", 0);
		// Call 27 jumps to absolute address 6, which pushes 42 and returns. The run stops at the
		// yield at index 4, leaving PC 5 and iVMRegIdx 1 with 42 on top.
		run(27, 6, 0, 21, 25, 0, 17, 42, 22, 28);
		assertEquals(1, num("iVMRegIdx"));
		assertEquals(42, top());
		assertEquals(5, num("iVMPC"));
	}

	@Test
	public void byteStoresKeepTheOtherByte() {
		set("iData", new char[] {0, 0x1234});
		// Op 43 stores 0x56 as the low byte of word 1 and keeps the high 0x12; op 42 then replaces
		// only the high byte, with 0x78.
		run(17, 0x56, 17, 1, 43, 25);
		assertEquals(0x1256, data()[1]);
		run(17, 0x78, 17, 1, 42, 25);
		assertEquals(0x7856, data()[1]);
	}

	/**
	 * Sets the player's pixel position and direction directly, with no walking.
	 */
	void place(int x, int y, int dir) {
		ints("rpg_iSpriteX")[PLAYER] = x;
		ints("rpg_iSpriteY")[PLAYER] = y;
		ints("rpg_iSpriteDIR")[PLAYER] = dir;
	}

	@Test
	public void wallsAndPeopleBlockAndCornersSlide() {
		newGame();
		// {x, y, x and y after two frames walking up}: a wall, 老王, slides from both sides, no slide.
		int[][] cases = {{32, 160, 32, 160}, {144, 80, 144, 80}, {232, 80, 224, 76}, {216, 80, 224, 76},
				{236, 80, 236, 80}};
		// From x 232 or 216, half a tile off the gap in column 14 (x 224), the player slides onto
		// the gap's column and moves 4 up. At x 236 it is too far off to slide.
		for (int[] c : cases) {
			place(c[0], c[1], 1);
			hold(UP, 2);
			assertEquals(c[2], ints("rpg_iSpriteX")[PLAYER]);
			assertEquals(c[3], ints("rpg_iSpriteY")[PLAYER]);
		}
		place(64, 128, 2);
		frame();
		// Pixel (70,114) lies in the canopy 'T' at tile (4,7) and shows its colour: palette 0
		// entry 3, 0x282 widened to 0x228822, with the player placed just below.
		assertEquals(0x228822, pixel(70, 114));
	}

	@Test
	public void cameraFollowsAndStopsAtTheMapEdges() {
		newGame();
		// Near the origin the camera stays at 0. Far out, x stops at 144, the 320 map pixels less
		// the 176-pixel screen, and y at 140. In between, the camera follows the player.
		int[][] cases = {{40, 40, 0, 0}, {300, 300, 144, 140}, {160, 160, 72, 54}};
		for (int[] c : cases) {
			place(c[0], c[1], 2);
			frame();
			assertEquals(c[2], num("rpg_iMapX"));
			assertEquals(c[3], num("rpg_iMapY"));
		}
	}

	@Test
	public void gridSubmitsOnlyFullAndPaysForWrongAnswers() {
		newGame();
		talkToWang();
		openDeduction();
		tap(SOFT2);
		assertEquals(RPG, num("iGameState"));
		// Cancelling the deduction hands -1 back to the script.
		assertEquals(-1, top());
		frame();

		openDeduction();
		choose(0);
		fill(new int[] {0, 0});
		// With one slot of four filled, the five key does not submit.
		tap(FIVE);
		assertEquals(FILL, num("iGameState"));
		fill(new int[] {0, 0}, new int[] {0, 0}, new int[] {0, 0}, new int[] {0, 0});
		tap(FIVE);
		// Four wrong slots give 0, and the script's penalty path then takes one HP.
		assertEquals(0, top());
		frames(3);
		assertEquals(2, num("iPlayerHP"));

		openDeduction();
		choose(0);
		fill(FIRST_ANSWER);
		tap(FIVE);
		assertEquals(1, top());
		frame();
		openDeduction();
		choose(0);
		// After a right answer, the board shared by the grids comes back empty.
		assertArrayEquals(new int[4], java.util.Arrays.copyOf(ints("menu_iItemPtr"), 4));

		fill(new int[] {0, 0}, new int[] {0, 0}, new int[] {0, 0}, new int[] {0, 0});
		set("iPlayerHP", 1);
		tap(FIVE);
		frames(15);
		assertEquals(0, num("iPlayerHP"));
		// At HP 1 a wrong answer empties HP, and after the 10-frame wait the script returns to the
		// title (iMode -1).
		assertEquals(-1, num("iMode"));
	}

	@Test
	public void conclusionSearchStopsOnACountMismatchAndClearsOnAMatch() {
		char[] d = new char[24];
		d[3] = 3; // both conclusions shown
		d[4] = 2;
		d[5] = 3;
		d[6] = 8;
		d[7] = 11;
		d[8] = 2; // conclusion 0: 20 and 21
		d[9] = 20;
		d[10] = 21;
		d[11] = 3; // conclusion 1: 20, 21 and 22
		d[12] = 20;
		d[13] = 21;
		d[14] = 22;
		d[16] = 20;
		d[17] = 21;
		d[18] = 22;
		set("iData", d);
		// Sub-op 35 gets the board at 16 and the table at 4: word 3 = 3 unlocks both conclusions,
		// whose entries are at 8 and 11. The board holds three answers but conclusion 0 lists two,
		// so the search stops there with -1 and leaves the board, though conclusion 1 lists
		// exactly 20, 21 and 22.
		run(17, 16, 17, 4, 26, 35, 25);
		assertEquals(-1, top());
		assertEquals(22, d[18]);

		d[16] = 21;
		d[17] = 20;
		d[18] = 0;
		// 21 and 20 in the other order, with slot 3 empty, match conclusion 0: the result is 0 and
		// the matched slots are cleared.
		run(17, 16, 17, 4, 26, 35, 25);
		assertEquals(0, top());
		assertEquals(0, d[16] + d[17]);
	}

	@Test
	public void saveAndLoadKeepRangesHpSoundAndTime() {
		deleteSave();
		char[] d = new char[16];
		d[3] = 2; // ranges (10, 2) and (14, 1)
		d[4] = 10;
		d[5] = 2;
		d[6] = 14;
		d[7] = 1;
		d[10] = 7;
		d[11] = 8;
		d[14] = 9;
		set("iData", d);
		// Word 3 counts two ranges: words 10 and 11, and word 14. Loading with no save returns 0
		// and zeroes those ranges.
		run(17, 3, 26, 5, 25);
		assertEquals(0, top());
		assertEquals(0, d[10] + d[11] + d[14]);

		d[10] = 7;
		d[11] = 8;
		d[14] = 9;
		set("iPlayerHP", 2);
		set("bSoundON", false);
		set("iPlayTime", 123456L);
		run(17, 3, 26, 4, 25);
		d[10] = d[11] = d[14] = 0;
		set("iPlayerHP", 3);
		set("bSoundON", true);
		set("iPlayTime", 0L);
		// After sub-op 4 has saved, the load returns 1 and restores the ranges, HP, sound and play
		// time; words 12 and 13, outside the ranges, stay 0.
		run(17, 3, 26, 5, 25);
		assertEquals(1, top());
		assertArrayEquals(new char[] {7, 8, 0, 0, 9}, java.util.Arrays.copyOfRange(d, 10, 15));
		assertEquals(2, num("iPlayerHP"));
		assertFalse((Boolean) get("bSoundON"));
		assertEquals(123456L, get("iPlayTime"));
	}

	@Test
	public void endScreenShowsHoursAndMinutesAndStepsPastItsSubOp() throws Exception {
		set("iPlayTime", 5400000L);
		// 5400000 ms is 90 minutes, so the end screen shows 1小时30分. Push 7, push 13 and sub-op 41
		// show state 13, and sub-op 21 follows.
		run(17, 7, 17, 13, 26, 41, 26, 21);
		assertEquals(END, num("iGameState"));
		Image expected = Image.createImage(176, 220);
		Graphics g = expected.getGraphics();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setColor(0x6a4c18);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.setFont(font);
		// The expected text is centred in 128 pixels at y 84 and compared over the 112 by 14 area
		// at (8,84).
		g.drawString("1小时30分", (128 - font.stringWidth("1小时30分")) >> 1, 12 + 72, 0);
		int[] want = new int[112 * 14], got = new int[112 * 14];
		expected.getRGB(want, 0, 112, 8, 84, 112, 14);
		screen.getRGB(got, 0, 112, 8, 84, 112, 14);
		assertArrayEquals(want, got);

		tap(SOFT2);
		frame();
		// Closing the end screen resumes after sub-op 41: 7 is still on top, and sub-op 21 stops
		// the game.
		assertEquals(7, top());
		assertFalse((Boolean) get("bGameRunning"));
	}
}
