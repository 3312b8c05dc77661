/*
 * Plays the game built from the generated resources through Phone's key and frame helpers, one
 * scenario per test, and checks CGame fields read by reflection and pixels of the painted screen.
 * Each test gets a fresh CGame from Phone's @Before, so every story state is reached by replaying
 * keys from the start. Many expected values follow from the script and art that Resources writes.
 */
package V;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** One test a job of JOBS.md, played with the keys from the start of the game. */
public class JobsTest extends Phone {

	@Test
	public void startShowsLogosThenTitleThenMenu() throws Exception {
		// The game object the MIDlet built, not the one Phone builds, must be what the display
		// shows.
		Object built = field(M.class, "game").get(midlet);
		assertSame(built, Display.getDisplay(midlet).getCurrent());
		// run() loads /tt.png on the game thread, which may not have got that far yet.
		for (int i = 0; i < 200 && field(CGame.class, "tt_image").get(built) == null; i++)
			Thread.sleep(50);
		// Each of these fields must have been filled by loading the generated resources.
		for (String loaded : new String[] {"iCode", "iExtImage", "iImageInfoH", "rpg_iCharMapList", "bgUp", "tt_image"})
			assertNotNull(loaded, field(CGame.class, loaded).get(built));

		frame();
		// Pixel (88,102) takes each logo's colour in turn, 0x3060c0, 0xc03060 and 0x30a050, as
		// written for Mlogo.png, splogo.png and Mobgame.png. The script waits 60 frames, 20 per
		// logo, before the title sets iMode to -1.
		assertEquals(0x3060c0, pixel(88, 102));
		frames(20);
		assertEquals(0xc03060, pixel(88, 102));
		frames(20);
		assertEquals(0x30a050, pixel(88, 102));
		frames(20);
		assertEquals(-1, num("iMode"));
		frames(520);
		// After the title animation this pixel shows v300_wz0.png's colour 0xf0e0a0, and any key
		// then opens the main menu.
		assertEquals(0xf0e0a0, pixel(63, 72));
		tap(UP);
		waitFor(MENU);
	}

	@Test
	public void mainMenuMovesCancelsAndBranches() {
		toMainMenu();
		assertEquals(5, num("menu_nItems"));
		// Four downs reach item 4 and one up leaves 3. Cancel makes the script's table fall
		// through and reopen the menu with the cursor back on 0, and item 3 is help.
		tap(DOWN, 4);
		tap(UP);
		assertEquals(3, num("menu_iCur"));
		tap(SOFT2);
		frame();
		assertEquals(MENU, num("iGameState"));
		assertEquals(0, num("menu_iCur"));
		choose(3);
		waitFor(TEXT);
	}

	@Test
	public void soundMenuStartsOnTheSettingAndSetsIt() throws Exception {
		toMainMenu();
		choose(2);
		// Sound starts on, so the cursor starts on item 0. Choosing item 1 turns it off and the
		// reopened menu starts on 1; choosing item 0 then turns it on and starts tune 1.
		waitFor(MENU);
		assertEquals(0, num("menu_iCur"));
		choose(1);
		waitFor(MENU);
		assertFalse((Boolean) get("bSoundON"));
		choose(2);
		waitFor(MENU);
		assertEquals(1, num("menu_iCur"));
		tap(UP);
		tap(SOFT1);
		waitFor(MENU);
		assertTrue((Boolean) get("bSoundON"));
		assertTrue(playing(1));
	}

	@Test
	public void helpScrollsAndCloses() {
		toMainMenu();
		choose(3);
		waitFor(TEXT);
		assertTrue(num("inTextLines") > 13);
		tap(DOWN, 2);
		tap(UP);
		assertEquals(1, num("dialog_iTextCur"));
		tap(SOFT2);
		waitFor(MENU);
		assertEquals(5, num("menu_nItems"));
	}

	@Test
	public void newGameLoadsTheMapAndOpens() throws Exception {
		toMainMenu();
		choose(0);
		waitFor(DIALOG);
		// The new-game script sets HP to 3 and play mode, the map is the 20 by 20 MAP, and the
		// opening's first page shows portrait 1, the detective's.
		assertEquals(3, num("iPlayerHP"));
		assertEquals(1, num("iMode"));
		assertEquals(4, num("rpg_iSpriteCount"));
		assertEquals(20, num("rpg_iMapWidth"));
		assertEquals(20, num("rpg_iMapHeight1"));
		assertEquals(1, num("iHeadImage"));
		tap(SOFT2, 3);
		frame();
		assertEquals(RPG, num("iGameState"));
		assertEquals(0xff0000, pixel(5, 15));

		buildGame();
		// On a fresh game, push 1, sub-op 18 and yield alone fill the upper layer: row 6, column 3
		// of MAP is a 'T', so it holds CANOPY, 3.
		run(17, 1, 26, 18, 25);
		assertEquals(3, ((byte[]) get("rpg_iMap1"))[6 * 20 + 3]);
	}

	@Test
	public void walkTurnsFirstThenStepsAndTheCameraFollows() {
		newGame();
		int x = ints("rpg_iSpriteX")[PLAYER], mapX = num("rpg_iMapX");
		int liX = ints("rpg_iSpriteX")[LI], liY = ints("rpg_iSpriteY")[LI];
		tap(RIGHT);
		// The first tap only turns the player right (direction 4). Five held frames then move 20
		// pixels, and the camera moves the same amount.
		assertEquals(4, ints("rpg_iSpriteDIR")[PLAYER]);
		assertEquals(x, ints("rpg_iSpriteX")[PLAYER]);
		hold(RIGHT, 5);
		assertEquals(x + 20, ints("rpg_iSpriteX")[PLAYER]);
		assertEquals(mapX + 20, num("rpg_iMapX"));
		frames(20);
		assertTrue(liX != ints("rpg_iSpriteX")[LI] || liY != ints("rpg_iSpriteY")[LI]);
	}

	@Test
	public void talkTurnsTheNpcRunsItsScriptAndSaysOtherThingsLater() throws Exception {
		newGame();
		tap(LEFT);
		hold(LEFT, 4);
		tap(UP);
		hold(UP, 8);
		assertEquals(1, ints("rpg_iSpriteDIR")[WANG]);
		tap(SOFT2);
		// Talking turns 老王 from up (1) to down (2), facing the player. His four-page dialog shows
		// portrait 2, then the new-clue message and tune 0 follow, and his walk leaves him at y
		// 32, row 2 of the room.
		assertEquals(2, ints("rpg_iSpriteDIR")[WANG]);
		waitFor(DIALOG);
		assertEquals(2, num("iHeadImage"));
		int firstLines = num("inTextLines");
		tap(SOFT2, 4);
		frame();
		assertTrue(num("iMsgTime") > 0);
		assertTrue(playing(0));
		frames(10);
		assertEquals(32, ints("rpg_iSpriteY")[WANG]);

		hold(UP, 8);
		tap(SOFT2);
		waitFor(DIALOG);
		// Once the flag is set, the one-page reply comes instead, so the line count differs.
		assertNotEquals(firstLines, num("inTextLines"));
	}

	@Test
	public void sealedAreaSendsThePlayerBack() {
		newGame();
		tap(RIGHT);
		hold(RIGHT, 16);
		tap(UP);
		hold(UP, 16);
		// Walking up into the sealed rectangle (tiles 12 to 18, rows 2 and 3) stops at y 48, row
		// 3. The message shows, and six frames later the player is back at y 64 facing down (2).
		assertEquals(48, ints("rpg_iSpriteY")[PLAYER]);
		frame();
		assertTrue(num("iMsgTime") > 0);
		frames(6);
		assertEquals(2, ints("rpg_iSpriteDIR")[PLAYER]);
		assertEquals(64, ints("rpg_iSpriteY")[PLAYER]);
	}

	@Test
	public void cluesListOnlyUnlockedItemsWithPortraitAndText() {
		newGame();
		talkToWang();
		tap(SOFT1);
		waitFor(MENU);
		choose(0);
		waitFor(MENU2);
		// Both categories are listed. Testimony shows only its two unlocked items, 老王's statement
		// and the detective's observation, and its first row shows 老王's portrait, 2.
		assertEquals(2, num("menu_nItems"));
		choose(0);
		assertEquals(MENU3, num("iGameState"));
		assertEquals(2, num("menu_nItems"));
		assertEquals(2, num("iItemImage"));
		assertTrue(num("inTextLines") > 3);
		tap(RIGHT);
		assertEquals(2, num("dialog_iTextCur"));
		tap(LEFT);
		assertEquals(0, num("dialog_iTextCur"));
		tap(SOFT2);
		assertEquals(MENU2, num("iGameState"));
		tap(SOFT2);
		assertEquals(RPG, num("iGameState"));
	}

	@Test
	public void rightDeductionSolvesAndUnlocksTheNext() throws Exception {
		newGame();
		talkToWang();
		openDeduction();
		assertEquals(1, num("menu_nItems"));
		choose(0);
		assertEquals(FILL, num("iGameState"));
		// FIRST_ANSWER picks unlocked testimony items 0 and 1 (testimony[0] and testimony[2]) and
		// evidence items 0 and 1, which are conclusion 0's answers. The script gets 1, conclusion
		// 0 + 1, and unlocks the second conclusion. Sounds are silenced first, so playing(0) shows
		// a tune started by the submission.
		fill(FIRST_ANSWER);
		silence();
		tap(FIVE);
		assertEquals(RPG, num("iGameState"));
		assertEquals(1, top());
		assertTrue(playing(0));
		frame();
		openDeduction();
		assertEquals(2, num("menu_nItems"));
	}

	@Test
	public void saveThenContinueWhereTheStoryStood() {
		deleteSave();
		toMainMenu();
		// With no save, continue shows a message and the main menu comes back.
		choose(1);
		waitFor(MENU);
		assertTrue(num("iMsgTime") > 0);
		assertEquals(5, num("menu_nItems"));

		choose(0);
		waitFor(DIALOG);
		tap(SOFT2, 3);
		waitFor(RPG);
		talkToWang();
		tap(SOFT1);
		waitFor(MENU);
		choose(2);
		frame();
		assertTrue(num("iMsgTime") > 0);
		tap(SOFT1);
		waitFor(MENU);
		choose(3);
		frames(3);
		assertEquals(-1, num("iMode"));
		tap(SOFT2);
		waitFor(MENU);
		choose(1);
		frames(12);
		assertEquals(1, num("iMode"));
		// The saved TALKED_WANG flag makes enter_map place 老王 in the room, at y 32.
		assertEquals(32, ints("rpg_iSpriteY")[WANG]);
	}

	@Test
	public void solvingBothEndsTheGameAndQuitQuits() throws Exception {
		newGame();
		talkToWang();
		openDeduction();
		choose(0);
		fill(FIRST_ANSWER);
		tap(FIVE);
		frames(2);
		int[] x = ints("rpg_iSpriteX"), y = ints("rpg_iSpriteY");
		// Puts the player one tile below 小李, facing up, so the talk reaches 小李's script without
		// walking.
		x[PLAYER] = x[LI];
		y[PLAYER] = y[LI] + 16;
		ints("rpg_iSpriteDIR")[PLAYER] = 1;
		tap(SOFT2);
		waitFor(DIALOG);
		tap(SOFT2, 3);
		waitFor(RPG);
		openDeduction();
		choose(1);
		// After 小李's talk, all three testimony items and all three evidence items are unlocked. So
		// {0,1}, {1,2}, {1,1} and {1,0} are testimony[1], evidence[2], evidence[1] and
		// evidence[0], conclusion 1's answers in order.
		fill(new int[] {0, 1}, new int[] {1, 2}, new int[] {1, 1}, new int[] {1, 0});
		tap(FIVE);
		waitFor(END);
		tap(SOFT2);
		frame();
		assertFalse((Boolean) get("bGameRunning"));

		buildGame();
		toMainMenu();
		// Item 4, 退出, quits from the main menu as well.
		choose(4);
		frame();
		assertFalse((Boolean) get("bGameRunning"));
	}
}
