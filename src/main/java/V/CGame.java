/*
 * Runs a script-driven, tile-map role-playing game on a full-screen canvas, together with its
 * menus, dialog boxes, text pages and title animation. A thread in run() advances the game clock
 * about every 120 ms and repaints. paint() dispatches on iGameState, and in the map state it first
 * runs the bytecode interpreter (runVM) until a yield, then moves the sprites, places the camera
 * and draws. The script bytecode lives in iCode. All strings, tables, flags and saved variables
 * live in the 16-bit word array iData, which the interpreter, the menus, the text wrapper and the
 * save code all read and write. Screens are layered by pushing and popping states on
 * iGameStateStack, and finished menus hand their results back to the script by pushing them onto
 * the interpreter's value stack iVMReg.
 */
package V;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * paint and the key handlers are synchronized on this instance, so key codes cannot change while a
 * frame is being processed; run() drives the frames from its own thread.
 */
public final class CGame extends FullCanvas implements Runnable {

	/**
	 * Values held in iGameState and switched on in paint. STATE_RPG is 0, so a new instance starts
	 * in the map state. Script system call 41 can also push any popped number as a state.
	 */
	private static final int STATE_RPG = 0;
	private static final int STATE_MENU = 4;
	private static final int STATE_DIALOG = 5;
	private static final int STATE_TEXT = 7;
	private static final int STATE_MENU2 = 8;
	private static final int STATE_MENU3 = 9;
	private static final int STATE_DELAY = 10;
	private static final int STATE_MENU_CONC = 11;
	private static final int STATE_MENU_FILL = 12;
	private static final int STATE_END = 13;

	/**
	 * Bit flags in menu_iStyle. CONFIRM lets key 5 return the current item from menu_proc. DIALOG
	 * adds the text pane under the menu and caps the visible rows at MAX_MENU_LINED; 17 is both
	 * bits together.
	 */
	private static final int MENU_STYLE_CONFIRM = 1;
	private static final int MENU_STYLE_DIALOG = 0x10;

	/**
	 * Menu types opened from STATE_MENU2: a type 7 parent opens a type 8 child, and any other
	 * parent opens a type 4 child.
	 */
	private static final int MENU_TYPE_DIALOG = 4;
	private static final int MENU_TYPE_DIALOG2 = 8;

	/**
	 * Pixel spacing between wrapped text lines and the wrap limit passed to calcTextLines; 168 is
	 * the 176-pixel screen width less a 4-pixel inset on each side.
	 */
	private static final int DIALOG_TEXT_HEIGHT = 14;
	private static final int DIALOG_TEXT_WIDTH = 168;

	private Random iRnd = new Random();
	private boolean bGameRunning;
	private Graphics graphics;
	private int ConPLevelPtr;
	private int FillListPtr;

		private final int MAX_MENU_LINED = 8;


		private final int MAX_MENU_LINE = 10;

		/**
		 * The 180-pixel play area plus the 16-pixel soft-key bar drawn at y=180 gives 196. paint
		 * translates by THEIGHT (12), which brings the total to the 208-pixel screen height and
		 * leaves the strip at y=-12..0 for the title-bar image.
		 */
		private final int SCR_HEIGHT = 208;
		private final int SCR_WIDTH = 176;

		private final int SHEIGHT = 180;
		private final int SWIDTH = 176;
		private final int THEIGHT = 12;

		private Font font;
		/**
		 * Frame sequences hold positions 0-11 in a character's 12-entry image map. Walking
		 * alternates the standing frame with two step frames, for example up is stand 1, step 6,
		 * stand 1, step 7.
		 */
		private final int[] FRAMES_MOVEDOWN =
		{
			0, 4, 0, 5
		};

		private final int[] FRAMES_MOVELEFT =
		{
			2, 8, 2, 9
		};

		private final int[] FRAMES_MOVERIGHT =
		{
			3, 10, 3, 11
		};

		private final int[] FRAMES_MOVEUP =
		{
			1, 6, 1, 7
		};

		private final int[] FRAMES_STANDDOWN =
		{
			0
		};

		private final int[] FRAMES_STANDLEFT =
		{
			2
		};

		private final int[] FRAMES_STANDRIGHT =
		{
			3
		};

		private final int[] FRAMES_STANDUP =
		{
			1
		};

		/**
		 * Ordered up, down, left, right, so direction codes 1-4 minus one select a row; FRAMES[0]
		 * is standing and FRAMES[1] is walking.
		 */
		private final int[][] FRAMES_TYPE_MOVE =
		{
			FRAMES_MOVEUP, FRAMES_MOVEDOWN,
			FRAMES_MOVELEFT, FRAMES_MOVERIGHT
		};

		private final int[][] FRAMES_TYPE_STAND =
		{
			FRAMES_STANDUP, FRAMES_STANDDOWN,
			FRAMES_STANDLEFT, FRAMES_STANDRIGHT
		};

		private final int[][][] FRAMES =
		{
			FRAMES_TYPE_STAND, FRAMES_TYPE_MOVE
		};

		/**
		 * When zero, sprite 0 (the camera) copies sprite 1's position after every update of sprite
		 * 1.
		 */
		private int iCamera;

		private byte[] iCode;

		private int iDelayArg;

		/**
		 * Script data as 16-bit words: length-prefixed strings, pointer tables, flag bitsets and
		 * game variables. Opcodes address it directly, and the save code writes ranges of it to
		 * storage.
		 */
		private char[] iData;

		private short iExtImage[][];

		private int iFadeTime;

		private int iFullTextPtr;

		private int iGameState;

		/**
		 * pushState increments before storing, so slot 0 is never used and 15 nested states fit.
		 */
		private int[] iGameStateStack = new int[16];

		private int iGameStateStackIndex;

		private int iGameTime;

		private int iHeadImage;

		private short[] iHeadImageBuffer;

		private short[] iImageBuffer;

		/**
		 * Portrait pixels kept packed two per byte; drawImage decodes them on demand using the
		 * four-int records in iImageInfoH (palette offset, width, height, buffer start).
		 */
		private byte[] iImageBufferH;

		private int iImageBufferIndex;

		private int[] iImageInfo;

		private int[] iImageInfoH;

		private int iItemImage;

		private short[] iItemImageBuffer;

		/**
		 * iKey stays set while a key is held and is cleared only after a release has been seen at
		 * the end of a frame. iPressedKey is one-shot and is cleared by releaseKeys after every
		 * frame.
		 */
		private int iKey;

		private int iMode;

		private int iMsgPtr;

		private int iMsgTime;

		private long iPlayTime;

		private int iPlayerHP;

		private int iPressedKey;

		private int iProgress;

		private int iReg;

		public boolean bKeyRelease;
		private boolean bSoundON = true;
		private boolean bUpdateBG;
		private boolean bGamePaused;
		private boolean bFillIn;

		private Image tt_image;

		/**
		 * Each inner array is passed to a Sound in the constructor with type 1; the outer index is
		 * the sound number given to playSound.
		 */
		private final byte[][] iSoundBuffer =
		{
			{
				2, 74, 58, 77, -47, -75, -64, 4, 0, 23,
				52, 69, -123, -104, 105, -118, 34, -62, 12, 73,
				-90, 40, -119, 0, 0
			},
			{
				2, 74, 58, 64, 4, 0, 15, 28, -59, 24,
				-95, -54, 36, -116, 0, 0
			},
			{
				2, 74, 58, 105, -75, -67, -71, -67, 125, -47,
				-95, -107, -75, -108, 4, 0, 29, 52, 105, -124,
				24, 101, -122, 24, 93, -124, 24, 89, -123, 88,
				82, 6, -96, 82, 6, -96, 81, 0, 0
			},
			{
				2, 74, 58, 64, 4, 0, 121, 26, -125, 104,
				73, 100, 20, 65, 100, 25, 65, 96, 16, 33,
				4, 32, -38, 18, 89, 5, 16, 89, 6, -48,
				88, -92, 0, -94, 72, 34, -124, -101, 65, -108,
				27, 65, 98, -112, 2, -119, 32, -118, 18, 109,
				6, 80, -94, 40, 73, 98, -112, 2, 13, -95,
				37, -112, 81, 5, -112, 101, 5, -118, 64, 8,
				54, -124, -106, 65, 68, 22, 65, -76, 22, 41,
				0, 27, 65, 98, -128, 0
			}
		};

		/**
		 * For each wrapped line, calcTextLines stores the start offset in iData in iTextLine and
		 * the number of characters, control codes included, in iTextLineC; inTextLines is the
		 * count, with room for 128 lines.
		 */
		private int[] iTextLine;

		private int[] iTextLineC;

		private int inTextLines;

		private int iVMPC;

		/**
		 * The interpreter's value stack. iVMRegIdx points at the top entry and pushVal increments
		 * before writing, so slot 0 stays unused. The same stack carries call return addresses and
		 * menu results.
		 */
		private int[] iVMReg;

		private int iVMRegIdx;

		private int menu_iCur;

		private int[] menu_iExt;

		private int menu_iHeight;

		private int menu_iImagePtr;

		private int[] menu_iItemPtr;

		private int menu_iMSIdx;

		private int menu_iPos;

		private int menu_iPtr;

		/**
		 * Four ints per open submenu (cursor, scroll position, data pointer, type), so eight
		 * levels fit.
		 */
		private int[] menu_iStack = new int[32];

		private int menu_iStyle;

		private int menu_iType;

		private int menu_iWidth;

		private int menu_iX;

		private int menu_iY;

		private int menu_nItems;

		private int menu_nLines;

		private int p_dx;

		private int p_dy;

		private int prelogoTime;

		/**
		 * Up to 40x40 tiles per layer, one byte per tile: the low 7 bits select the tile image and
		 * a set sign bit draws it mirrored.
		 */
		private byte[] rpg_iMap0, rpg_iMap1;

		private byte[] rpg_iMapAttr;

		private int rpg_iMapHeight;

		private int rpg_iMapHeight1;

		private short[] rpg_iMapImageBuffer;

		private short[] rpg_iMapPalette;

		private int rpg_iMapWidth;

		private int rpg_iMapWidth1;

		private int rpg_iMapX;

		private int rpg_iMapY;

	
		/**
		 * Sprite indices sorted by bottom edge so that nearer sprites are painted later.
		 */
		private int[] rpg_drawOrder;

		private int[] rpg_iSpriteB;

		private int[] rpg_iSpriteCall;

		private int rpg_iSpriteCount;

		private int[] rpg_iSpriteCurFrame;

		private int[] rpg_iSpriteDIR;

		private int[] rpg_iSpriteEH;

		private int[] rpg_iSpriteFrameIdx;

		private int[][] rpg_iSpriteFrames;

		private int[] rpg_iSpriteH;

		private short[] rpg_iSpriteID;

		private int[] rpg_iSpriteL;

		private int[][] rpg_iSpriteMap;

		private int[] rpg_iSpritePal;

		private short[] rpg_iSpritePalette;

		private int[] rpg_iSpriteR;

		private int[] rpg_iSpriteSP;

		/**
		 * Per-sprite motion stacks of four-int entries; see rpg_pushMotion for the layout.
		 * rpg_iSpriteSP is -1 when a sprite has no pending motion.
		 */
		private int[][] rpg_iSpriteSStack;

		private int[] rpg_iSpriteState;

		private int[] rpg_iSpriteT;

		private boolean[] rpg_iSpriteVisible;

		private int[] rpg_iSpriteW;

		private int[] rpg_iSpriteX;

		private int[] rpg_iSpriteY;

		
		/**
		 * rpg_iCharMapList holds 12 image indices per character type, with type 0 all zeros.
		 * rpg_iCharInfo holds three ints per type: width, height and the collision height above
		 * the feet.
		 */
		private int[][] rpg_iCharMapList;
		private int[] rpg_iCharInfo;
		
		private int isnd;
		private Sound[] iSound;
		
		private DirectGraphics dgraphics;
		private String iLeftTextStr,iRightTextStr;
		private boolean iSina;
		
		private int dialog_iX,dialog_iY,dialog_iWidth,dialog_iHeight,dialog_iTextCur,dialog_iMaxLines;
		private int iNameCount,iNameList;
		
		private int iCurConclusion;

		private Image bgDown,bgUp,tree,wz,wzBBDY,wzKN,wzWJP,Mlogo,Splogo,Mobgame;
		private Image[] titleWenzi;
		/**
		 * Sixteen back-layer and sixteen front-layer flakes for the title animation; snowMode
		 * picks one of four sideways drifts.
		 */
		private int[] snowArrayX,snowArrayY;
		private byte[] snowMode;
		private Image[] snow;
		

	/**
	 * Resources load in a fixed order: the map palette must be in place before rpg_loadImage
	 * decodes images through it. Any exception stops the remaining loads silently and leaves their
	 * fields null. rpg_initSpriteSystem reads rpg_iCharMapList[0], so it has to follow
	 * rpg_loadCharList.
	 */
	CGame() {
		iSound = new Sound[iSoundBuffer.length];
		for (int i = 0; i < iSoundBuffer.length; i++)
			iSound[i] = new Sound(iSoundBuffer[i], 1);
		font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		rpg_iMapPalette = new short[256];
		iTextLine = new int[128];
		iTextLineC = new int[128];
		
		bGameRunning = true;
		iVMReg = new int[64];
		menu_iItemPtr = new int[32];
		menu_iExt = new int[32];
		rpg_iMap0 = new byte[40 * 40];
		rpg_iMap1 = new byte[40 * 40];
		rpg_iMapAttr = new byte[128];
		try {
			loadExe();
			loadTitleAnimationRes();
			rpg_loadCharList();
			rpg_loadPal(0, 0);
			rpg_loadImage();
		} catch (Exception e) {
		}
		
		rpg_initSpriteSystem();
		iHeadImageBuffer = new short[32 * 32];
		iItemImageBuffer = new short[32 * 32];
	}

	/**
	 * Splits len characters of text starting at ptr into lines no wider than limit pixels. Width
	 * is estimated per character: 12 for codes above 255, 3 for a space, 6 otherwise, and 0 for
	 * control codes below 32, which are still counted so drawText can act on them. With limit 168
	 * and only 6-pixel characters, 28 fit on a line and the 29th starts the next one.
	 */
	private final void calcTextLines(char[] text, int ptr, int len, int limit) {
		int i;
		int t;
		int width;

		inTextLines = 1;
		width = 0;
		t = 0;
		iTextLine[0] = ptr;
		for (i = 0; i < len; i++) {
			switch (text[ptr + i]) {
				default:
					if (text[ptr + i] >= 0 && text[ptr + i] < 32) {
						t++;
						break;
					}

					int cw;
					if (text[ptr + i] > 255)
						cw = 12;
					else if (text[ptr + i] == 32)
						cw = 3;
					else
						cw = 6;

					// The overflowing character opens the next line, so that line starts with its
					// width and a count of 1.
					if (width + cw > limit) {
						width = cw;
						iTextLineC[inTextLines - 1] = t;
						iTextLine[inTextLines] = ptr + i;
						inTextLines++;
						t = 1;
					} else {
						width += cw;
						t++;
					}
					break;

				case 10: // '\n'
				case 1:
					iTextLineC[inTextLines - 1] = t;
					iTextLine[inTextLines] = ptr + i + 1;
					inTextLines++;
					// Code 1 also pads with empty lines until the next line starts a fresh page of
					// dialog_iMaxLines. With 3 lines per page and inTextLines at 3 after the
					// break, n is 2, so one blank line is added and the next text begins on line
					// index 3.
					if (text[ptr + i] == 1) // 对话/选项风格,使其在3行的时候刷新
					{
						int n = (inTextLines - 1) % dialog_iMaxLines;
						if (n != 0) {
							for (int k = 0; k < 3 - n; k++) {
								iTextLineC[inTextLines - 1] = 0;
								iTextLine[inTextLines] = ptr + i + 1;
								inTextLines++;
							}
						}
					}
					t = 0;
					width = 0;
					break;

					
				// Code 6 carries a one-word argument (a speaker index), so both words are skipped
				// and counted without adding width.
				case 6:
				    i++;
					t++;
					t++;
					break;
			}

		}

		iTextLineC[inTextLines - 1] = t;
	}

	/**
	 * Flags are packed 16 per word: flag n is bit n%16 of word ptr+n/16, so flag 19 is bit 3 of
	 * ptr+1. A ptr of 0 means there is no table, and every flag reads as set.
	 */
	private boolean checkFlag(int ptr, int n) {
		if(ptr==0)return true;
		return (iData[ptr + (n >> 4)] & (1 << (n & 0xf))) != 0;
	}

	/**
	 * Save table layout: a count, then that many (address, length) pairs naming ranges of iData;
	 * each range is zeroed. saveGame and loadGame walk the same table.
	 */
	private final void clrSave(int ptr) {
		int idx;

		idx = iData[ptr++];
		for (int i = 0; i < idx; i++) {
			int p = iData[ptr + (i << 1)] & 0xffff;
			int c = iData[ptr + (i << 1) + 1];
			for (int j = 0; j < c; j++)
				iData[p + j] = '\0';
		}
	}

	/**
	 * Draws the dialog box and the wrapped text from line dialog_iTextCur, inset 4 pixels; the
	 * clip keeps the text inside the box.
	 */
	private final void dialog_draw() {
		graphics.setClip(dialog_iX, dialog_iY, dialog_iWidth, dialog_iHeight);
		graphics.setColor(0x6a4c18);
		graphics.fillRect(dialog_iX, dialog_iY, dialog_iWidth, dialog_iHeight);
		drawEdge(dialog_iX, dialog_iY, dialog_iWidth, dialog_iHeight);
		graphics.setColor(0xffffff);
		drawText(dialog_iX + 4, dialog_iY + 4, dialog_iWidth - 8,
				 dialog_iHeight - 8, iData, DIALOG_TEXT_HEIGHT,
				 dialog_iTextCur);
	}

	/**
	 * Keys 5-7 page forward by dialog_iMaxLines; once the last page is showing, the state is
	 * popped and the script resumes. With 7 lines and 3 per page the start goes 0, 3, 6, and the
	 * next press closes the dialog.
	 */
	private final void dialog_proc() {
		if (iPressedKey >= 5 && iPressedKey <= 7) {
			if (dialog_iTextCur + dialog_iMaxLines < inTextLines) {
				dialog_iTextCur += dialog_iMaxLines;
				if (dialog_iTextCur > inTextLines + dialog_iMaxLines)
					dialog_iTextCur = inTextLines - dialog_iMaxLines;
			} else
				popState();
		}
	}

	/**
	 * Clears the soft-key bar under the play area and draws the labels last set by setButtMsg, the
	 * left one at x=4 and the right one at x=148; a null label is skipped.
	 */
	private final void drawButtMsg(int color) {
		graphics.setColor(0);
		graphics.setClip(0, SHEIGHT, SCR_WIDTH, 16);
		graphics.fillRect(0, SHEIGHT, SCR_WIDTH, 16);

		graphics.setFont(font);
		
		graphics.setColor(color);

		if (this.iLeftTextStr != null) {
			graphics.drawString(this.iLeftTextStr, 4, SHEIGHT + 2, 0);
		}

		if (this.iRightTextStr != null) {
			graphics.drawString(this.iRightTextStr, 148, SHEIGHT + 2, 0);
		}

	}

	/**
	 * iExtImage entries are, by their drawn sizes, 0 a 4x4 corner, 1 a 4x8 vertical edge, 2 an 8x4
	 * horizontal edge, 3 a 6x6 arrow and 4 a 32x32 background tile. The transform values are
	 * DirectGraphics flips: 8192 horizontal, 16384 vertical, 24576 both. 4444 is the ARGB 4444
	 * pixel format.
	 */
	private final void drawCorner(int x, int y, int trans) {
		dgraphics.drawPixels(iExtImage[0], true, 0, 4, x, y, 4, 4, trans, 4444);
	}

	/**
	 * Edge pieces are laid every 8 pixels starting 4 in from the corner, (size-1)/8 of them. For a
	 * 40-pixel box that gives 4 pieces at offsets 4 to 28, which reach 36 where the corner begins;
	 * the clip trims any overhang.
	 */
	private final void drawEdge(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
		int dw = (w - 1) >> 3;
		int dh = (h - 1) >> 3;
		int x1 = x + 4;
		int y1 = y + 4;
		int i;

		for (i = 0; i < dw; i++) {
			drawEdgeH(x1, y, 0);
			drawEdgeH(x1, (y + h) - 4, 16384);
			x1 += 8;
		}

		for (i = 0; i < dh; i++) {
			drawEdgeV(x, y1, 0);
			drawEdgeV((x + w) - 4, y1, 8192);
			y1 += 8;
		}

		drawCorner(x, y, 0);
		drawCorner((x + w) - 4, y, 8192);
		drawCorner(x, (y + h) - 4, 16384);
		drawCorner((x + w) - 4, (y + h) - 4, 24576);
	}

	private final void drawEdgeH(int x, int y, int trans) {
		dgraphics.drawPixels(iExtImage[2], true, 0, 8, x, y, 8, 4, trans, 4444);
	}

	private final void drawEdgeV(int x, int y, int trans) {
		dgraphics.drawPixels(iExtImage[1], true, 0, 4, x, y, 4, 8, trans, 4444);
	}

	/**
	 * One 6x6 red square per hit point, 8 pixels apart from x=4, restoring the previous colour
	 * afterwards.
	 */
	private final void drawHP() {
		int oc = graphics.getColor();
		graphics.setColor(0xff0000);
		for (int i = 0; i < iPlayerHP; i++)
			graphics.fillRect(4 + (i << 3), 2, 6, 6);
		graphics.setColor(oc);
	}

	/**
	 * Decodes packed portrait n, centred, into a 32x32 ARGB 4444 buffer using the sprite palette.
	 * Nibble 0 is transparent and leaves the pixel underneath, so callers first pass 0 to fill the
	 * buffer with a background colour; entry 0 of iImageInfoH is never loaded, so its width and
	 * height stay 0 and nothing more is drawn. A 20x24 image gets offsets dx=6 and dy=4.
	 */
	private final void drawImage(short[] buffer, int n) {
		if (n < 0)
			return;

		if (n == 0)
			for (int i = 0; i < buffer.length; i++)
				buffer[i] = (short) 0xf641;

		int palptr = iImageInfoH[n * 4 + 0];
		int ptr = iImageInfoH[n * 4 + 3];
		int w = iImageInfoH[n * 4 + 1];
		int h = iImageInfoH[n * 4 + 2];
		int ow = w >> 1;
		int dx = (32 - w) >> 1;
		int dy = (32 - h) >> 1;

		for (int iy = 0; iy < h; iy++) {
			int ptr2 = ((dy + iy) << 5) + dx;
			for (int ix = 0; ix < ow; ix++) {
				byte b = iImageBufferH[ptr + iy * ow + ix];

				int p1 = b & 0xf;
				if (p1 != 0) {
					buffer[ptr2] = rpg_iSpritePalette[palptr + p1];
				}

				int p2 = (b >>4) & 0xf;
				if (p2 != 0) {
					buffer[ptr2 + 1] = rpg_iSpritePalette[palptr + p2];
				}

				ptr2 += 2;
			}
		}
	}

	/**
	 * Draws rows menu_iPos up to menu_iPos+menu_nLines, capped at the item count, 16 pixels apart,
	 * with the current row highlighted. (iGameTime&3)<2 holds on two of every four frames, which
	 * makes the scroll arrows blink.
	 */
	private final void drawMenu() {
		int n = menu_iPos + menu_nLines;
		if (n > menu_nItems)
			n = menu_nItems;

		graphics.setColor(0x6a4c18);
		graphics.fillRect(menu_iX, menu_iY, menu_iWidth, menu_iHeight);
		drawEdge(menu_iX, menu_iY, menu_iWidth, menu_iHeight);

		int y = menu_iY + 5;
		if (menu_nItems == 0) {
			graphics.setColor(0xffffff);
			graphics.drawString("（没有项目）", menu_iX + 8, y + 2, 0);
		} else {
			for (int i = menu_iPos; i < n; i++) {
				if (i == menu_iCur) {
					graphics.setColor(0xDEA242);
					graphics.fillRect(menu_iX + 6, y + 1, menu_iWidth - 12, 14);
					graphics.setColor(0);
				} else {
					graphics.setColor(0xffffff);
				}

				if (menu_iType == 6) {
					graphics.drawString(i + ".", menu_iX + 8, y + 2, 0);

					if (menu_iItemPtr[i] != 0)
						drawString(menu_iX + 24, y + 2, menu_iItemPtr[i]);
				} else if (menu_iItemPtr[i] != 0) {
					graphics.setClip(menu_iX + 8, y + 2, menu_iWidth - 12, 14);
					drawString(menu_iX + 8, y + 2, menu_iItemPtr[i]);
					graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
				}

				y += 16;
			}

			if ((iGameTime & 3) < 2) {
				int x = menu_iX + ((menu_iWidth - 6) >> 1);
				if (menu_iPos > 0)
					drawTriCur(x, menu_iY, 0x4000);
				if (n < menu_nItems)
					drawTriCur(x, menu_iY + menu_iHeight - 6, 0);
			}

			// Dialog-style menus also show the selected entry's portrait beside the list and the
			// entry's text in the dialog pane, with side arrows when the text scrolls.
			if ((menu_iStyle & MENU_STYLE_DIALOG) != 0) {
				if (menu_iImagePtr > 0 && iItemImage > 0) {
					drawEdge(122, 56, 40, 40);
					dgraphics.drawPixels(iItemImageBuffer, true, 0, 32, 126,
										 60, 32, 32, 0, 4444);
				}
				dialog_draw();
				graphics.setClip(dialog_iX, dialog_iY, dialog_iWidth,
								 dialog_iHeight);
				
				if ((iGameTime & 3) < 2) {
					if (dialog_iTextCur > 0)
						drawTriCur(0, 79, 270);
					if (dialog_iTextCur + dialog_iMaxLines < inTextLines)
						drawTriCur(122, 79, 90);
				}
			}
		}
	}

	/**
	 * Strings in iData are length-prefixed: the word at ptr is the character count and the
	 * characters follow it.
	 */
	private final void drawString(int x, int y, int ptr) {
		graphics.drawChars(iData, (ptr + 1), iData[ptr], x, y, 0);
	}

	/**
	 * Draws the wrapped lines from startLine on, one every line pixels, and stops once the next
	 * line would fall below h. Only control codes at the start of a line are acted on: 2-5 set
	 * white, red, green or blue, and 6 selects a speaker; any other code below 32 is skipped.
	 */
	private final void drawText(int x, int y, int w, int h, char[] text,int line, int startLine) {
		graphics.setClip(x, y, w, h);

		int i;
		int cl = 0;

		for (i = startLine; i < inTextLines; i++) {
			drawLine: if (iTextLineC[i] > 0) {
				int ptr = iTextLine[i];
				int j = 0;

				while (j < iTextLineC[i] && text[ptr + j] < 32 && text[ptr + j] != 10) {
					switch (text[ptr + j]) {
						case 2:
							graphics.setColor(0xffffff);
							j++;
							break;

						case 3:
							graphics.setColor(0xff0000);
							j++;
							break;

						case 4:
							graphics.setColor(0xff00);
							j++;
							break;

						case 5:
							graphics.setColor(0xff);
							j++;
							break;
							
						// Speaker records are three words starting at iNameList: name string
						// pointer, portrait index and a 12-bit RGB name colour; an out-of-range
						// index falls back to speaker 0. A portrait change redraws the head
						// buffer, and portrait 0 asks for the map to be redrawn under the dialog.
						case 6:
						    char chIndex = text[ptr + j + 1];
							if ( chIndex >= iNameCount)chIndex = 0; 
							int chPtr = iNameList + chIndex * 3;//每个人对应的数据项长度为3字
							
							if(iHeadImage != iData[chPtr+1]) {
							   iHeadImage = iData[chPtr+1];
							   if(iHeadImage == 0)bUpdateBG = true;
							   drawImage(iHeadImageBuffer,0);
							   drawImage(iHeadImageBuffer,iHeadImage);
							}
						  
							char namePtr=iData[chPtr];
							if(namePtr > 0)
							{
							   char namecol=iData[chPtr+2];
							   // Each 4-bit channel is moved into the top of its 8-bit channel, so
							   // 0xF80 gives red 0xF0, green 0x80 and blue 0. A line with a named
							   // speaker shows only the name.
							   graphics.setColor((namecol&0x0f00)>>4,namecol&0x00f0,(namecol&0x000f)<<4);
							   drawString(x, y + cl, namePtr);
							   break drawLine;
							}
							j += 2;
							break;

						default:
							j++;
							break;
					}
				}

				graphics.drawChars(text, ptr + j, iTextLineC[i] - j, x,
								   y + cl, 0);
			}
			cl += line;
			if (cl > h)
				return;
		}
	}

	private final void drawTriCur(int x, int y, int trans) {
		dgraphics.drawPixels(iExtImage[3], true, 0, 6, x, y, 6, 6, trans, 4444);
	}

	/**
	 * Little-endian signed 16-bit read from the bytecode, used for immediates and jump offsets.
	 */
	private final short getVal16(int ptr) {
		return (short) ((iCode[ptr] & 0xff) | ((iCode[ptr + 1] << 8) & 0xff00));
	}


	/**
	 * Maps raw key codes to game codes: 1-4 up, down, left, right (arrow or digit keys 2, 8, 4,
	 * 6), 5 for the -6 soft key, 6 for -7 or -5, and 7 for digit 5; anything else gives 0.
	 */
	private final int key2code(int n) {
		int key = 0;
		switch (n) {
			default:
				break;

			case -1:
			case 50: // '2'
				key = 1;
				break;

			case -2:
			case 56: // '8'
				key = 2;
				break;

			case -3:
			case 52: // '4'
				key = 3;
				break;

			case -4:
			case 54: // '6'
				key = 4;
				break;

			case -6:
				key = 5;
				break;

			case -7:
			case -5:
				key = 6;
				break;
			case 53: // '5'
			   key = 7;
			   break;
		}
		return key;
	}

	protected final synchronized void keyPressed(int n) {
		iKey = key2code(n);
		iPressedKey = iKey;
	}

	/**
	 * Only sets a flag; releaseKeys clears iKey at the end of the next frame, so even a very short
	 * press is seen by one frame.
	 */
	protected final synchronized void keyReleased(int n) {
		if (key2code(n) != 0)
			bKeyRelease = true;
	}

	/**
	 * Resource s holds a 16-bit little-endian byte count followed by the bytecode, then a 16-bit
	 * word count followed by the data words.
	 */
	private final void loadExe() throws Exception {
		int n;
		InputStream inputstream = getClass().getResourceAsStream("/s");
		n = readShort(inputstream) & 0xffff;
		iCode = new byte[n];
		for (int i = 0; i < n; i++)
			iCode[i] = (byte) inputstream.read();

		n = readShort(inputstream) & 0xffff;
		iData = new char[n];
		for (int i = 0; i < n; i++)
			iData[i] = (char) readShort(inputstream);

		// iData[2] holds the number of speaker records, which begin at word 3.
		iNameList = 3;//说话人属性列表(三项分别为姓名索引、人物形象索引、姓名字色)
		iNameCount=iData[2];
		inputstream.close();
	}

	/**
	 * Reads record 1 of store g in saveGame's order (sound flag, hit points, play time in ms),
	 * then one 16-bit word for each slot in the ranges of the save table at ptr. It pushes 1 on
	 * success. On any failure it closes the store, zeroes every listed range and pushes 0, so the
	 * script can tell a loaded game from a new one.
	 */
	private final void loadGame(int ptr) {
		RecordStore recordStore = null;
		int savePtr = ptr;
		try {
			recordStore = RecordStore.openRecordStore("g",false);

			byte[] inData = recordStore.getRecord(1);
			ByteArrayInputStream b = new ByteArrayInputStream(inData);
			DataInputStream c = new DataInputStream(b);
			bSoundON = c.readBoolean();
			iPlayerHP =  c.readInt();
			iPlayTime =  c.readLong();
			
			int idx;

			idx = iData[ptr++];
			for (int i = 0; i < idx; i++) {
				int p = iData[ptr + (i << 1)] & 0xffff;
				int cc = iData[ptr + (i << 1) + 1];
				for (int j = 0; j < cc; j++)
					iData[p + j] = (char) c.readShort();
			}
			c.close();
			b.close();
			b = null;
			recordStore.closeRecordStore();
			recordStore = null;
			pushVal(1);
			return;
		} catch (Exception exception) {
			if (recordStore != null)
				try {
					recordStore.closeRecordStore();
				} catch (Exception exception1) {
				}
			clrSave(savePtr);
			pushVal(0);
		}


	}
	
	/**
	 * All images load inside one try block, so the first one missing leaves it and every later one
	 * null.
	 */
	private void loadTitleAnimationRes()
	{
		snow=new Image[2];
		titleWenzi=new Image[4];
		snowArrayX=new int[32];
		snowArrayY=new int[32];
		snowMode=new byte[32];
		try {
		    bgUp=Image.createImage("/bg_up.png");
		    bgDown=Image.createImage("/bg_down.png");
		    tree=Image.createImage("/tree.png");
		    wz=Image.createImage("/wz.png");
		    wzBBDY=Image.createImage("/wz_bbdy.png");
		    wzWJP=Image.createImage("/wz_wjp.png");
		    Mlogo = Image.createImage("/Mlogo.png");
		    Splogo = Image.createImage("/splogo.png");
		    Mobgame = Image.createImage("/Mobgame.png");		    
		    snow[0]=Image.createImage("/snow.png");
		    snow[1]=Image.createImage("/snow1.png");
		    for(int i=0;i<titleWenzi.length;i++)
		       titleWenzi[i]=Image.createImage("/v300_wz"+i+".png");
		} catch (IOException e) {
		}
	}

	/**
	 * For dialog-style menus, rewraps the selected entry's text into the dialog pane from its
	 * first line. When the menu has a portrait table, the entry's speaker index is looked up
	 * through menu_iExt, and the portrait is redecoded only if it differs from iItemImage.
	 */
	private final void menu_Callback() {
		if ((menu_iStyle & MENU_STYLE_DIALOG) != 0) {
			if (menu_iItemPtr[menu_iCur] == 0) {
				inTextLines = 0;
				dialog_iTextCur = 0;
			} else {
				int ptr = menu_iItemPtr[menu_iCur] + 1;
				int len = iData[ptr - 1];
				calcTextLines(iData, ptr, len, DIALOG_TEXT_WIDTH);
				dialog_iTextCur = 0;
				if (menu_iImagePtr != 0) {
					int chPtr = iData[menu_iImagePtr + menu_iExt[menu_iCur]] & 0xffff;
					char icon = iData[iNameList+chPtr*3+1];
				  if( icon != iItemImage) {		
				  	 drawImage(iItemImageBuffer,0);
				  	 drawImage(iItemImageBuffer,icon);				  	 
				  	 iItemImage=icon;
				  }														 
				}
			}
		}
	}

	private final void menu_Make(int type, int ptr) {
		int n;
		int flagPtr;

		menu_iImagePtr = 0;
		menu_iCur = 0;
		//初始化列表项
		if (type == 1) {
			// Type 1: item count, box width, then one string pointer per item; every item is shown
			// and the menu confirms with key 5.
			menu_nItems = iData[ptr];
			menu_iWidth = iData[ptr + 1];
			menu_iStyle = 1;
			ptr += 2;
			for (n = 0; n < menu_nItems; n++)
				menu_iItemPtr[n] = iData[ptr + n];
		} else {
			n = iData[ptr];
			menu_iWidth = 120;
			// Type 6 is a fill-in menu. Its list pointer names slot words, menu_iExt keeps each
			// slot's address so a chosen value can be written back, and the words from ptr+2 on
			// are the expected answers checked when key 7 is pressed.
			if (type == 6) {
				menu_iStyle = 17;
				menu_nItems = n;
				FillListPtr = ptr + 2;
				for (int i = 0; i < n; i++) {
					int listPtr = iData[ptr + 1];
					menu_iItemPtr[i] = iData[listPtr + i]&0xffff;
					menu_iExt[i] = listPtr + i;
				}

			} else {
				// Other types use a count, list pointer, flag pointer and an extra table pointer,
				// and only items whose flag is set are shown, so menu positions can differ from
				// source indices. Types 3, 5 and 7 take each item's extra value from that table,
				// while types 4 and 8 keep the source index and treat the table as portraits.
				int listPtr = iData[ptr + 1] & 0xffff;
				flagPtr = iData[ptr + 2] & 0xffff;
				menu_nItems = 0;
				for (int i = 0; i < n; i++)
					if (checkFlag(flagPtr, i)) {
						menu_iItemPtr[menu_nItems] = iData[listPtr + i]& 0xffff;

						if (type == 3 || type == 5 || type == 7)
							menu_iExt[menu_nItems] = iData[(iData[ptr + 3]& 0xffff) + i]& 0xffff;
						else if (type == 4 || type == 8)
								menu_iExt[menu_nItems] = i;
						
						menu_nItems++;
					}
				
				//对话/选项
				if (type == 4 || type == 8)
					menu_iImagePtr = iData[ptr + 3] & 0xffff;
				if (type == 4) {
					menu_iStyle = MENU_STYLE_DIALOG;
				}
				else if (type == 8)
					menu_iStyle = MENU_STYLE_CONFIRM
								  + MENU_STYLE_DIALOG;
				else if (type == 3 || type == 7)
					menu_iStyle = MENU_STYLE_CONFIRM;
				//Conclusion
				else if (type == 5) {
					ConPLevelPtr = iData[ptr + 4];
					menu_iStyle =  MENU_STYLE_CONFIRM 
								  + MENU_STYLE_DIALOG;
				}
			}
		}


		// Each row is 16 pixels plus 8 for the border. Three rows in a plain 120-wide menu give a
		// height of 56 at x=28, y=62; an empty menu gets a 24-pixel box for its placeholder text.
		if ((menu_iStyle & MENU_STYLE_DIALOG) != 0)
			menu_nLines = menu_nItems < MAX_MENU_LINED ? menu_nItems
						  : MAX_MENU_LINED;
		else
			menu_nLines = menu_nItems < MAX_MENU_LINE ? menu_nItems
						  : MAX_MENU_LINE;
		menu_iHeight = menu_nLines * 16 + 8;
		menu_iX = (SCR_WIDTH - menu_iWidth) >> 1;
		if (menu_nItems == 0) {
			menu_iHeight = 24;
			menu_iY = (SHEIGHT - menu_iHeight) >> 1;
			menu_iX = (SCR_WIDTH - menu_iWidth) >> 1;
		} else {
			// Dialog-style menus sit above the pane at y=142 (50 pixels, three text lines) and
			// shrink to 112 pixels at x=4 when a portrait box is shown at x=122.
			if ((menu_iStyle & MENU_STYLE_DIALOG) != 0) {
				if (menu_iImagePtr > 0) {
					menu_iX = 4;
					menu_iWidth = 112;
				}
				menu_iY = (142 - menu_iHeight) >> 1;

				dialog_iMaxLines = 3;
				dialog_iX = 0;
				dialog_iTextCur = 0;
				dialog_iY = 142;
				dialog_iWidth = SCR_WIDTH;
				dialog_iHeight = 50;
				menu_Callback();
			} else {
				menu_iY = (SHEIGHT - menu_iHeight) >> 1;
			}
		}
	}

	/**
	 * Saves the current menu on menu_iStack before building the new one, then pushes the state
	 * that handles that type; type 2 builds the menu without changing state.
	 */
	private final void menu_New(int type, int ptr) {
		menu_iStack[menu_iMSIdx] = menu_iCur;
		menu_iStack[menu_iMSIdx + 1] = menu_iPos;
		menu_iStack[menu_iMSIdx + 2] = menu_iPtr;
		menu_iStack[menu_iMSIdx + 3] = menu_iType;
		menu_iMSIdx += 4;

		menu_iPos = 0;
		menu_Make(type, ptr);
		menu_iType = type;
		menu_iPtr = ptr;

		switch (type) {
			case 1:
				pushState(STATE_MENU);
				break;

			case 3:
			case 7:
				pushState(STATE_MENU2);
				break;

			case 4:
			case 8:
				pushState(STATE_MENU3);
				break;

			case 5:
				pushState(STATE_MENU_CONC);
				break;
			case 6:
				pushState(STATE_MENU_FILL);
				break;

			case 2:
			default:
				break;
		}

	}

	/**
	 * Restores the parent menu from the top four stack entries. menu_Make runs first because it
	 * resets the cursor, and then the saved cursor and scroll position are put back and the state
	 * popped.
	 */
	private final void menu_Return() {
		int type = menu_iStack[menu_iMSIdx - 1];
		int ptr = menu_iStack[menu_iMSIdx - 2];
		menu_Make(type, ptr);
		menu_iPos = menu_iStack[menu_iMSIdx - 3];
		menu_iCur = menu_iStack[menu_iMSIdx - 4];
		menu_iPtr = ptr;
		menu_iType = type;
		menu_iMSIdx -= 4;
		popState();
	}

	/**
	 * Drops n saved menus and their states without rebuilding anything, so that a following
	 * menu_Return lands n levels further up.
	 */
	private final void menu_Skip(int n) {
		for (int i = 0; i < n; i++) {
			menu_iMSIdx -= 4;
			popState();
		}

	}
	private int menu_drawBG_para;
	/**
	 * Tiles the 32x32 background diagonally with an offset that advances 2 pixels per frame and
	 * wraps at 32; starting at -32 covers the gap the offset opens.
	 */
	private void menu_drawBG()
	{
	  graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);  
	  for(int iy=-32;iy<SHEIGHT;iy+=32)
	 		for(int ix=-32;ix<SCR_WIDTH;ix+=32) 	 		
             dgraphics.drawPixels(iExtImage[4], false, 0, 32, ix+menu_drawBG_para, iy+menu_drawBG_para, 32, 32, 0, 444);      	     
    menu_drawBG_para+=2;
    if(menu_drawBG_para==32)menu_drawBG_para=0;
	}
	
	/**
	 * Set by menus and text pages; the next map frame then skips the soft-key bar and hit points
	 * once and clears the flag.
	 */
	boolean menu_delay = false;
	/**
	 * Returns true once the menu is finished, with its result pushed: the cursor position on
	 * confirm, -1 on cancel or on any key over an empty menu, and -2 for key 7 in a fill-in menu.
	 * Up and down move the cursor and scroll, while left and right scroll a dialog pane by two
	 * lines.
	 */
	private final boolean menu_proc() {
		menu_delay=true;
		drawMenu();

		if (menu_nItems == 0) {
			if (iPressedKey > 0) {
				pushVal(-1);
				return true;
			}
		} else if (iPressedKey == 1) {
			if (menu_iCur > 0) {
				menu_iCur--;
				menu_Callback();
				if (menu_iCur < menu_iPos)
					menu_iPos = menu_iCur;
			}
		} else if (iPressedKey == 2) {
			if (menu_iCur < menu_nItems - 1) {
				menu_iCur++;
				menu_Callback();
				// Scrolls once the cursor reaches the row just below the visible window.
				if (menu_iCur >= menu_iPos
					+ (((menu_iStyle & MENU_STYLE_DIALOG) != 0)
					   ? MAX_MENU_LINED : MAX_MENU_LINE))
					menu_iPos++;
			}
		} else {
			if (menu_iType == 6) {
				if (iPressedKey == 5) {
					pushVal(menu_iCur);
					return true;
				} else if (iPressedKey == 7) {
					pushVal(-2);
					return true;
				} else if (iPressedKey == 6) {
					pushVal(-1);
					return true;
				}
			} else {
				if (((menu_iStyle & MENU_STYLE_CONFIRM) != 0)
					&& iPressedKey == 5) {
					pushVal(menu_iCur);
					return true;
				}
				if (iPressedKey == 6) {
					pushVal(-1);
					return true;
				}
			}

			if (((menu_iStyle & MENU_STYLE_DIALOG) != 0)
				&& dialog_iMaxLines > 0) {
				if (iPressedKey == 3)
					dialog_iTextCur -= 2;
				else if (iPressedKey == 4) {
					dialog_iTextCur += 2;
					if (dialog_iTextCur + dialog_iMaxLines >= inTextLines)
						dialog_iTextCur = inTextLines - 2;
				}
				if (dialog_iTextCur < 0)
					dialog_iTextCur = 0;
			}
		}
		return false;
	}

	protected final synchronized void paint(Graphics g) {
		// The loop re-runs the state switch whenever runVM returns true, so a state the script has
		// just pushed is drawn in the same frame.
		boolean bRun = true;

		System.gc();
		
		DeviceControl.setLights(0, 100);
		
		g.setFont(font);
		
		graphics=g;
		
		// All later y coordinates start 12 pixels down; negative y reaches the title strip above
		// the play area.
		graphics.translate(0,THEIGHT);	
		
		dgraphics = DirectUtils.getDirectGraphics(graphics);

		// 脚本要求立即刷新时，再处理一遍当前状态
		while (bRun) {
			bRun = false;
			switch (iGameState) {
				case STATE_RPG:

					if (runVM()) {
						bRun = true;
						break;
					}
					
					rpg_updateAllSprites();
					// The camera centres sprite 0 at (88, 106) and clamps to the map edges. For a
					// 20-tile (320-pixel) map, x=200 gives 112, and x=250 (at or past 232) gives
					// 320-176=144.
					if (rpg_iSpriteX[0] <= 88)
						rpg_iMapX = 0;
					else if (rpg_iSpriteX[0] >= rpg_iMapWidth * 16 - 88)
						rpg_iMapX = rpg_iMapWidth * 16 - SWIDTH;
					else
						rpg_iMapX = rpg_iSpriteX[0] - 88;

					if (rpg_iSpriteY[0] <= 106)
						rpg_iMapY = 0;
					else if (rpg_iSpriteY[0] >= rpg_iMapHeight * 16 - 74)
						rpg_iMapY = rpg_iMapHeight * 16 - SHEIGHT;
					else
						rpg_iMapY = rpg_iSpriteY[0] - 106;
					
					rpg_drawScreen();

					if (iMode != 0) {
						if(menu_delay)	menu_delay=false;
						else{
							if (iMode == 1) {
								setButtMsg("菜单", "对话");
								drawHP();
							}
							else
								setButtMsg("菜单", null);
							
							drawButtMsg(0xffffff);
						}
												
						// Shows a centred message box for iMsgTime frames, sized at 12 pixels per
						// character of the string at iMsgPtr.
						if (iMsgTime > 0) {
							int len = iData[iMsgPtr] * 12;
							int cx = ((SCR_WIDTH - len) >> 1) - 4;
							graphics.setColor(0x6a4c18);
							graphics.setClip(cx, 4, len + 8, 22);
							graphics.fillRect(cx, 4, len + 8, 22);
							drawEdge(cx, 4, len + 8, 22);
							graphics.setColor(0xffffff);
							drawString((SCR_WIDTH - len) >> 1, 9, iMsgPtr);
							iMsgTime--;
						}
					}


					break;

				case STATE_MENU:
					if (menu_proc()) {
						rpg_drawScreen();
						menu_Return();
					}
					
					if ( iMode == -1 )		setButtMsg("选择", "");
					else 
					{
					  setButtMsg("选择", "返回");
					}
					drawButtMsg(0xffffff);
					break;

				case STATE_DIALOG:
					if (bUpdateBG)
						rpg_drawScreen();
					dialog_proc();
					dialog_draw();
					graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
					if ((iGameTime & 3) < 2 && dialog_iTextCur + dialog_iMaxLines < inTextLines)
						drawTriCur(85, 174, 0);
					if (iHeadImage > 0) {
						drawEdge(0, 92, 40, 40);
						dgraphics.drawPixels(iHeadImageBuffer, true, 0, 32, 4, 96,
											 32, 32, 0, 4444);
					}
					drawHP();
					setButtMsg("继续", null);
					drawButtMsg(0xffffff);
					break;

				case STATE_TEXT:
					menu_delay=true;

					// Full-screen scrolling text; up and down move by one line, and keys 5 or 6
					// close it.
					if (iPressedKey == 1) {
						if (dialog_iTextCur > 0)
							dialog_iTextCur--;
					} else if (iPressedKey == 2) {
						if (dialog_iTextCur < inTextLines - 13)
							dialog_iTextCur++;
					} else if( iPressedKey == 5 || iPressedKey == 6){
						popState();
					}

					graphics.setColor(0x6a4c18);
					graphics.fillRect(0, 0, SCR_WIDTH, SHEIGHT);
					drawEdge(0, 0, SCR_WIDTH, SHEIGHT);
					graphics.setColor(0xffffff);

					drawText(4, 6, 168, 166,
							 iData, DIALOG_TEXT_HEIGHT,
							 dialog_iTextCur);

					graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
					if ((iGameTime & 3) < 2) {
						if (dialog_iTextCur > 0)
							drawTriCur(85, 0, 0x4000);
						if (dialog_iTextCur < inTextLines - 13)
							drawTriCur(85, 174, 0);
					}
					setButtMsg("确定", null);
					drawButtMsg(0xffffff);
					break;

				case STATE_MENU2:
					menu_drawBG();
					if (menu_proc()) {
						int val = popVal();
						if (val == -1)
							menu_Return();
						else {

							// A choice in a type 3 or 7 menu opens a dialog-style child menu whose
							// data pointer is the chosen item's extra value.
							menu_New((menu_iType == 7 ? MENU_TYPE_DIALOG2
									  : MENU_TYPE_DIALOG), menu_iExt[val]);
						}
					}

					setButtMsg("选择", "返回");
					drawButtMsg(0xffffff);

					break;

				case STATE_MENU3:
					menu_drawBG();
					if (menu_proc()) {
						int val = popVal();
						if (val == -1)
							menu_Return();
						else {
							// The chosen entry's string pointer is passed back through the value
							// stack. Skip(1) and Return go up two levels, past the list menu, to
							// the fill-in menu, which sees bFillIn and stores the value in the
							// current slot.
							bFillIn = true;
							pushVal(menu_iItemPtr[val]);
							menu_Skip(1);
							menu_Return();
						}
					}

					setButtMsg((menu_iStyle & MENU_STYLE_CONFIRM) != 0
							 ? "选择" : null, "返回");
					drawButtMsg(0xffffff);

					break;

				case STATE_DELAY:
					if (iFadeTime <= 0) {
						popState();
						break;
					}
					DirectUtils.getDirectGraphics(graphics).setARGBColor(0x30000000);
					graphics.setColor(0);
					graphics.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
					graphics.setColor(0xffffff);
					graphics.drawString("读取中……",
										(SCR_WIDTH - font.stringWidth("读取中……")) / 2,
										97, 0);
					iFadeTime--;
					break;

				case STATE_MENU_CONC:
					menu_drawBG();
					if (menu_proc()) {
						int val = popVal();
						// Cancel leaves the conclusion menu and pushes -1 for the script; a choice
						// opens its fill-in menu and remembers which conclusion it was.
						if (val == -1) {
							menu_Return();
							pushVal(-1);
						}
						else {
							menu_New(6,menu_iExt[val]);
							iCurConclusion = val;
						}
					}
					setButtMsg("选择","放弃");	
					drawButtMsg(0xffffff);
					break;

				case STATE_MENU_FILL:
					menu_drawBG();
					// Writes the value left by STATE_MENU3 into both the shown item and its slot
					// word in iData, then refreshes the text pane.
					if (bFillIn) {
						menu_iItemPtr[menu_iCur] = popVal();
						iData[menu_iExt[menu_iCur]] = (char)menu_iItemPtr[menu_iCur];
						menu_Callback();
						bFillIn = false;
					}

					checkFill: if (menu_proc()) {
						int val = popVal();
						if (val == -1)
							menu_Return();
						else if(val == -2) {
							// Key 7 (-2) checks the answer. With any slot empty nothing happens.
							// Otherwise every expected answer must match some slot, in any order.
							// Both outcomes close the fill-in and conclusion menus; success pushes
							// the conclusion index plus 1 and failure pushes 0, each with its own
							// sound.
							boolean bLevelDown=true;
							outerloop:
							for(int i=0;i<menu_nItems;i++) {
								// 还有空位时不作判定
								if(menu_iItemPtr[i]==0)break checkFill;
								boolean found=false;
								for(int j=0;j<menu_nItems;j++)
									if( menu_iItemPtr[j] == iData[FillListPtr+i] ){
										found=true;
										break;
									}
								if(!found){
									bLevelDown=false;
									break outerloop;
								}
							}
							if(bLevelDown) {
								for(int i=0;i<4;i++)
									iData[menu_iExt[0]+i] = 0;
								playSound(0);
								menu_Skip(1);
								menu_Return();
								pushVal(iCurConclusion+1);
							}
							else {
								menu_Skip(1);
								menu_Return();
								playSound(2);
								pushVal(0);
							}
						}
						else  {
							bFillIn = false;
							menu_New(7, ConPLevelPtr);
						}
					}

					setButtMsg("选择", "返回");
					drawButtMsg(0xffffff);
 
					break;

				case STATE_END: {
					bGamePaused = true;
					graphics.setColor(0x6a4c18);
					graphics.fillRect(0 , 0, 128, 112);
					drawEdge(0, 0, 128, 112);
					graphics.setColor(0);
					graphics.setColor(0xffffff);
					graphics.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
					String[] s=new String[3];
					// Play time is in milliseconds; 5,430,000 ms is 90 minutes and shows as 1 hour
					// 30 minutes. Setting bGamePaused stops the clock in run().
					long t=iPlayTime/60000;
					s[0]="恭喜通关！";
					s[1]="通关时间：";
					s[2]=""+(t/60)+"小时"+(t%60)+"分";
					int tex=24;
					for(int i=0;i<3;i++)
					{
						graphics.drawString(s[i], (128-graphics.getFont().stringWidth(s[i]))>>1,tex+tex*i, 0);
					}

					setButtMsg( null, "退出");
					drawButtMsg(0xffffff);
					
					if (iPressedKey == 6) {
						popState();
					}
					break;
				}

				default:
					break;
			}
		}
		releaseKeys();
	}

	/**
	 * A negative number stops the last sound played; otherwise the sound plays once, and only when
	 * sound is on.
	 */
	public final void playSound(int n){	
		if(n<0)iSound[isnd].stop();
		else if(bSoundON)
		{
			iSound[n].play(1);
			isnd=n;
		}
	}

	private final void popState() {
		iGameState = iGameStateStack[iGameStateStackIndex];
		iGameStateStackIndex--;
	}

	private final int popVal() {
		int n = iVMReg[iVMRegIdx];
		iVMRegIdx--;
		return n;
	}

	private final void pushState(int n) {
		iGameStateStackIndex++;
		iGameStateStack[iGameStateStackIndex] = iGameState;
		iGameState = n;
	}

	/**
	 * Pre-increments, so the top is always iVMReg[iVMRegIdx].
	 */
	private final void pushVal(int n) {
		iVMRegIdx++;
		iVMReg[iVMRegIdx] = n;
	}

	/**
	 * Little-endian 16-bit read, sign-extended to short.
	 */
	private final short readShort(InputStream inputstream) throws IOException {
		return (short) ((inputstream.read() & 0xff)
		| ((inputstream.read() << 8) & 0xff00));
	}

	private final void releaseKeys() {
		iPressedKey = 0;
		if (bKeyRelease) {
			iKey = 0;
			bKeyRelease = false;
		}
	}

	/**
	 * Adds a sprite from a 7-word record: [0] nonzero, [1] character type low and palette high,
	 * [2] state low and direction high, [3] tile x low and y high, [4] left and top bounds, [5]
	 * right and bottom bounds, [6] script address. Positions are signed tile bytes times 16. The
	 * record's address is kept as the sprite ID, and nothing is added past 16 sprites.
	 */
	private final void rpg_addNPC(int ptr) {
		if (rpg_iSpriteCount >= 16 || iData[ptr] == '\0')
			return;

		rpg_setSpriteType(rpg_iSpriteCount, (iData[ptr + 1] & 0xff));
		rpg_iSpriteID[rpg_iSpriteCount] = (short) ptr;
		rpg_iSpritePal[rpg_iSpriteCount] = (((iData[ptr + 1] >> 8) & 255)) << 4;
		rpg_iSpriteDIR[rpg_iSpriteCount] = (iData[ptr + 2] >> 8) & 255;
		rpg_iSpriteSP[rpg_iSpriteCount] = -1;
		rpg_setFrameType(rpg_iSpriteCount, 0);
		rpg_setFrame(rpg_iSpriteCount, 0);
		rpg_iSpriteVisible[rpg_iSpriteCount] = true;
		rpg_iSpriteL[rpg_iSpriteCount] = (byte) iData[ptr + 4] << 4;
		rpg_iSpriteR[rpg_iSpriteCount] = (byte) iData[ptr + 5] << 4;
		rpg_iSpriteT[rpg_iSpriteCount] = (byte) (iData[ptr + 4] >> 8) << 4;
		rpg_iSpriteB[rpg_iSpriteCount] = (byte) (iData[ptr + 5] >> 8) << 4;
		rpg_iSpriteState[rpg_iSpriteCount] = iData[ptr + 2] & 255;
		rpg_iSpriteX[rpg_iSpriteCount] = (byte) iData[ptr + 3] << 4;
		rpg_iSpriteY[rpg_iSpriteCount] = (byte) (iData[ptr + 3] >> 8) << 4;
		rpg_iSpriteCall[rpg_iSpriteCount] = iData[ptr + 6] & 0xffff;
		rpg_drawOrder[rpg_iSpriteCount] = rpg_iSpriteCount;
		rpg_iSpriteCount++;
	}

	private final void rpg_addNPCs(int ptr) {
		int n = iData[ptr];
		for (int i = 0; i < n; i++)
			rpg_addNPC(ptr + 1 + i * 7);

	}

	/**
	 * iMode 0 shows three logos in turn for 20 frames each; iMode -1 runs the title sequence; any
	 * other mode draws the map.
	 */
	private final void rpg_drawScreen() {
		if( iMode==0 )
		{
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, SCR_WIDTH, SHEIGHT);
			if (iGameTime >= 0 && iGameTime < 20) {
				graphics.drawImage(Mlogo, 88,90, Graphics.HCENTER|Graphics.VCENTER);
			} else if (iGameTime >= 20 && iGameTime < 40) {
				graphics.drawImage(Splogo, 88,90, Graphics.HCENTER|Graphics.VCENTER);
			} else if (iGameTime >= 40 && iGameTime < 60) {
				graphics.drawImage(Mobgame, 88,90, Graphics.HCENTER|Graphics.VCENTER);
			}
		}
		else if( iMode == -1 )//logo
		{
			// The first 9 frames show a loading screen and frame 9 scatters the flakes: 16 columns
			// 11 pixels apart plus 0-15 jitter, each up to 103 pixels above the top.
			Mlogo = null; Splogo = null; Mobgame = null;
			graphics.setClip(0, 0, SCR_WIDTH, SHEIGHT);
			if(iFadeTime<9)
			{
				iFadeTime++;
				graphics.setColor(0);
				graphics.fillRect(0, 0, SCR_WIDTH, SHEIGHT);
				graphics.setColor(0xffffff);
				graphics.drawString("数据读取中……", (SCR_WIDTH - font.stringWidth("数据读取中……"))>>1, 90, 0);          
				return;
			}
			else if(iFadeTime==9)
			{
				iFadeTime++;
				for(int i=0;i<32;i++)
				{
					int rnd=iRnd.nextInt();

					if(i<16)   snowArrayX[i] =(rnd & 0xf )+11*i;
					else       snowArrayX[i] = (rnd & 0xf )+11*(i-16);

					rnd=Math.abs(iRnd.nextInt());
					snowArrayY[i]=-(rnd%104);
					snowMode[i]=(byte)(rnd&3);
				}
				return;
			}
			else //动画
			{
				// The upper background scrolls down 1 pixel per frame and stops at 0 when
				// iFadeTime reaches 484, which matches the prelogoTime set by the script; the
				// lower background repeats below it.
				int bgUpY=-474+(iFadeTime-10)*1;
				if(bgUpY>0)bgUpY=0;
				graphics.drawImage(bgUp, 0, bgUpY, 0);
				int y=bgUpY+bgUp.getHeight();
				while (y < SCR_HEIGHT) {
					graphics.drawImage(bgDown, 0, y, 0);
					y += bgDown.getHeight();
				}

				for (int i = 0; i < 16; i++) {
					snowArrayY[i] += 3;
					if (snowArrayY[i] > SHEIGHT ||
						snowArrayX[i] < 0 ||
						snowArrayX[i] > SCR_WIDTH)
					{
						snowArrayY[i] =-(Math.abs(iRnd.nextInt())%104);
						snowArrayX[i] = ( Math.abs(iRnd.nextInt()) & 0xf )+11*i;
					}
					switch (snowMode[i]) {
						case 0:
							graphics.drawImage(snow[1], snowArrayX[i]-iFadeTime*1, snowArrayY[i], 0);
							break;
						case 1:
							graphics.drawImage(snow[1], snowArrayX[i]+iFadeTime*1, snowArrayY[i], 0);
							break;
						case 2:
							graphics.drawImage(snow[1], snowArrayX[i], snowArrayY[i], 0);
							break;
						case 3:
							graphics.drawImage(snow[1],snowArrayX[i]-((iFadeTime)>>1), snowArrayY[i], 0);
							break;
					}
				}

				//tree
				int rh=tree.getHeight();
				// Copies of the tree are placed at 172+2y, stepping y back by 128 each time until
				// y+height is no longer positive.
				y=iFadeTime&255;
				while(y<256) {
					if(y+rh<=0)break;
					graphics.drawImage(tree, 0,172+y*2, 0);
					y-=128;
				}

				for (int i = 16; i < 32; i++) {
					snowArrayY[i] += 5;
					if (snowArrayY[i] > SHEIGHT ||
						snowArrayX[i] < 0 ||
						snowArrayX[i] > SCR_WIDTH) {
						snowArrayY[i] = -(Math.abs(iRnd.nextInt())%104);
						snowArrayX[i] = (Math.abs(iRnd.nextInt()) & 0xf )+11*(i-16);
					}
					switch (snowMode[i]) {
						case 0:
							graphics.drawImage(snow[0], snowArrayX[i]-iFadeTime*1, snowArrayY[i], 0);
							break;
						case 1:
							graphics.drawImage(snow[0], snowArrayX[i]+iFadeTime*1, snowArrayY[i], 0);
							break;
						case 2:
							graphics.drawImage(snow[0], snowArrayX[i], snowArrayY[i], 0);
							break;
						case 3:
							graphics.drawImage(snow[0], snowArrayX[i]-(iFadeTime>>1), snowArrayY[i], 0);
							break;
					}
				}

				int wzy=SCR_HEIGHT-(iFadeTime-10);
				if( wzy > -wz.getHeight())graphics.drawImage(wz, 0, wzy, 0);
				// While the scroll runs, iGameTime is held equal to iFadeTime. Afterwards
				// iFadeTime stays fixed and the difference counts frames since the end, bringing
				// in the title pieces at 20, 24, 27 and 29 frames and revealing wzBBDY 8 pixels
				// per frame from frame 8 by growing the clip.
				if( iFadeTime < prelogoTime )
				{
					iFadeTime++;
					iGameTime=iFadeTime;
					return;
				}
				if(iGameTime-iFadeTime>=20)graphics.drawImage(titleWenzi[0], 61, 46, 0);
				if(iGameTime-iFadeTime>=24)graphics.drawImage(titleWenzi[1], 78, 70, 0);
				if(iGameTime-iFadeTime>=27)graphics.drawImage(titleWenzi[2], 59, 101, 0);
				if(iGameTime-iFadeTime>=29)
				{
					graphics.drawImage(titleWenzi[3], 81, 121, 0);
					graphics.drawImage(wzWJP, 139, 100, 0);
				}
				if( iGameTime-iFadeTime>=8 ) {
					graphics.setClip(78, 7, 26,8*(iGameTime-iFadeTime-8));
					graphics.drawImage(wzBBDY, 78, 7, 0);//动画位置
					graphics.setClip(0, THEIGHT, SCR_WIDTH, SHEIGHT);
				}
			}
		}
		else
		{
			// Draws 13 rows of 12 tiles from the tile under the camera, offset by its sub-tile
			// remainder. Tile 0 is empty, indices at or past the layer size are skipped, and the
			// upper layer goes over the sprites.
			int tx = rpg_iMapX >> 4;
			int ty = rpg_iMapY >> 4;
			int block = -(rpg_iMapX & 15);
			int line = -(rpg_iMapY & 15);
			int wt = rpg_iMapWidth;
			int dlt = wt * rpg_iMapHeight;
			graphics.setClip(0, 0, SCR_WIDTH, SHEIGHT);
			graphics.setColor(0);
			graphics.fillRect(0, 0, SCR_WIDTH, SHEIGHT);
			for (int y = 0; y < 208; y+=16) {
				int x = ty * wt + tx;
				for (int x1 = 0; x1 < 180; x1+=16) {
					//　绘制底层地图
					if (x < dlt) {
						byte t = rpg_iMap0[x];
						if (t != 0)
							dgraphics.drawPixels(rpg_iMapImageBuffer, true, (t & 127) << 8, 16, block + x1, line + y, 16, 16, t < 0 ? 8192:0, 4444);
					}
					x++;
				}
				ty++;
			}

			rpg_drawSprites();//绘制人物
			wt = rpg_iMapWidth1;
			dlt = wt * rpg_iMapHeight1;
			ty = rpg_iMapY >> 4;
			for (int y = 0; y < 208; y += 16) {
				int x = ty * wt + tx;
				for (int x1 = 0; x1 < 180; x1 += 16) {
					//　绘制上层地图
					if (x < dlt) {
						byte t = rpg_iMap1[x];
						if (t != 0)
							dgraphics.drawPixels(rpg_iMapImageBuffer, true, (t & 127) << 8, 16, block + x1,line + y, 16, 16, t < 0 ? 8192 : 0,4444);
					}
					x++;
				}
				ty++;
			}
		}

	}

	private final void rpg_drawSprites() {

		// Bubble sort of the draw order by bottom edge (Y plus height) over indices 1 to count-1;
		// sprite 0 is never sorted or drawn.
		for (boolean f = true; f;) {
			int y = rpg_iSpriteCount - 1;
			f = false;

			for (int i = 1; i < y; i++) {
				int n1 = rpg_drawOrder[i];
				int n2 = rpg_drawOrder[i + 1];
				if (rpg_iSpriteY[n1] + rpg_iSpriteH[n1] > rpg_iSpriteY[n2]
					+ rpg_iSpriteH[n2]) {
					f = true;
					int n = rpg_drawOrder[i];
					rpg_drawOrder[i] = rpg_drawOrder[i + 1];
					rpg_drawOrder[i + 1] = n;
				}
			}

			y--;
		}

		for (int i = 1; i < rpg_iSpriteCount; i++)
			rpg_paintSprite(rpg_drawOrder[i]);
	}

	/**
	 * Returns the sprite touching sprite n exactly edge to edge in direction dir and overlapping
	 * it on the other axis, or 0 if there is none. Y is a sprite's feet and EH the collision
	 * height above them. With solidcheck set and state bit 0x100 on sprite n, every candidate is
	 * skipped.
	 */
	private final int rpg_getSpr(int n, int dir, boolean solidcheck) {
		switch (dir) {
			case 1:
				for (int i = 1; i < rpg_iSpriteCount; i++) {
					if (i == n || (solidcheck && (rpg_iSpriteState[n] & 0x100) != 0))
						continue;
					if (rpg_iSpriteX[n] < rpg_iSpriteX[i] + rpg_iSpriteW[i]
						&& rpg_iSpriteX[n] + rpg_iSpriteW[n] > rpg_iSpriteX[i]) {
						if (rpg_iSpriteY[n] - rpg_iSpriteEH[n] == rpg_iSpriteY[i])
							return i;
					}
				}
				break;
				
			case 2:
				for (int j = 1; j < rpg_iSpriteCount; j++) {
					if (j == n || (solidcheck && (rpg_iSpriteState[n] & 0x100) != 0))
						continue;
					if (rpg_iSpriteX[n] < rpg_iSpriteX[j] + rpg_iSpriteW[j]
						&& rpg_iSpriteX[n] + rpg_iSpriteW[n] > rpg_iSpriteX[j]) {
						if (rpg_iSpriteY[n] == rpg_iSpriteY[j] - rpg_iSpriteEH[j])
							return j;
					}
				}
				break;
				
			case 3:
				for (int k = 1; k < rpg_iSpriteCount; k++) {
					if (k == n || (solidcheck && (rpg_iSpriteState[n] & 0x100) != 0))
						continue;
					if (rpg_iSpriteY[n] - rpg_iSpriteEH[n] < rpg_iSpriteY[k]
						&& rpg_iSpriteY[n] > rpg_iSpriteY[k] - rpg_iSpriteEH[k]) {
						if (rpg_iSpriteX[n] == rpg_iSpriteX[k]
							+ rpg_iSpriteW[k])
							return k;
					}
				}
				break;
				
			case 4:
				for (int l = 1; l < rpg_iSpriteCount; l++) {
					if (l == n || (solidcheck && (rpg_iSpriteState[n] & 0x100) != 0))
						continue;
					if (rpg_iSpriteY[n] - rpg_iSpriteEH[n] < rpg_iSpriteY[l]
						&& rpg_iSpriteY[n] > rpg_iSpriteY[l] - rpg_iSpriteEH[l]) {
						if (rpg_iSpriteX[n] + rpg_iSpriteW[n] == rpg_iSpriteX[l])
							return l;
					}
				}
				break;

			default:
				break;
		}
		return 0;
	}

	/**
	 * Converts a pixel position to a tile; outside the map is blocked, and inside, bit 0 of the
	 * lower-layer tile's attribute means walkable.
	 */
	private final boolean rpg_ifMapMoveable(int n1, int n2) {
		int x = n1 >> 4;
		int y = n2 >> 4;
		if (x < 0 || y < 0 || x >= rpg_iMapWidth || y >= rpg_iMapHeight)
			return false;
		return (this.rpg_iMapAttr[this.rpg_iMap0[y * this.rpg_iMapWidth + x] & 0x7f] & 0x1) != 0;
	}

	/**
	 * Sixteen sprite slots; slot 0 is the camera with the all-zero image map, and the first sprite
	 * the script adds becomes slot 1, the player.
	 */
	private final boolean rpg_initSpriteSystem() {
		rpg_iSpriteX = new int[16];
		rpg_iSpriteY = new int[16];
		rpg_iSpriteDIR = new int[16];
		rpg_iSpriteState = new int[16];
		rpg_iSpriteCurFrame = new int[16];
		rpg_iSpriteSP = new int[16];
		rpg_iSpriteSStack = new int[16][];

		for (int i = 0; i < 16; i++)
			rpg_iSpriteSStack[i] = new int[16];

		rpg_iSpritePal = new int[16];
		rpg_iSpriteW = new int[16];
		rpg_iSpriteH = new int[16];
		rpg_iSpriteFrameIdx = new int[16];
		rpg_iSpriteFrames = new int[16][];
		rpg_iSpriteVisible = new boolean[16];
		rpg_iSpriteCall = new int[16];

		rpg_iSpriteL = new int[16];
		rpg_iSpriteR = new int[16];
		rpg_iSpriteT = new int[16];
		rpg_iSpriteB = new int[16];

		rpg_iSpriteEH = new int[16];
		rpg_iSpriteMap = new int[16][];
		rpg_iSpriteID = new short[16];
		rpg_iSpriteCount = 1;
		rpg_iSpriteSP[0] = -1;
		rpg_iSpriteMap[0] = rpg_iCharMapList[0];
		rpg_setFrameType(0, 0);
		rpg_iSpriteVisible[0] = true;
		rpg_iSpriteState[0] = 0;
		rpg_drawOrder = new int[16];
		for (int i = 0; i < rpg_iSpriteCount; i++)
			rpg_drawOrder[i] = i;
		return true;
	}

	/**
	 * Resource c: a type count, then per type 3 bytes of size info and 12 little-endian image
	 * indices.
	 */
	private final void rpg_loadCharList() throws Exception {
		InputStream inputStream = getClass().getResourceAsStream("/c");
		
		int n = inputStream.read() & 0xff;
		rpg_iCharMapList = new int[n + 1][];
		rpg_iCharMapList[0] = new int[12];
		for (int i = 0; i < rpg_iCharMapList[0].length; i++)
			rpg_iCharMapList[0][i] = 0;
		rpg_iCharInfo = new int[(n+1) * 3];//每项3个参数：宽度、高度、伪高度
		for (int i = 1; i <= n; i++) {
			for(int j=0;j<3;j++)
				rpg_iCharInfo[i*3+j] = inputStream.read() & 0xff;
		
			rpg_iCharMapList[i] = new int[12];
			for (int j = 0; j < rpg_iCharMapList[i].length; j++)
				rpg_iCharMapList[i][j] = readShort(inputStream);
		}


	}


	/**
	 * Resource i starts with a count that also includes the 5 interface images read after the
	 * sprites. Sprite pixels come two per byte, low nibble first, and are decoded through the map
	 * palette into one buffer. A 0 nibble is left transparent.
	 */
	private final void rpg_loadImage() throws Exception {
		InputStream is = getClass().getResourceAsStream("/i");

		int n = is.read() & 0xff;

		n-=5;
		iImageBuffer = new short[38176];
		iImageBufferIndex = 0;
		//每项4个参数：对应调色板起始点、宽度、高度、缓存起点
		iImageInfo = new int[(n+1) * 4];
		for (int i = 1; i <= n; i++) {
			int palDefPtr = i * 4;
			int width = is.read() & 0xff;
			int height = is.read() & 0xff;
			int palNum = is.read() & 0xff;

			iImageInfo[palDefPtr + 1] = width;
			iImageInfo[palDefPtr + 2] = height;
			iImageInfo[palDefPtr + 0] = palNum << 4;
			iImageInfo[palDefPtr + 3] = iImageBufferIndex;


			for (int j = width * height / 2; j > 0; j--) {
				int b = is.read();

				int col = b & 0xf;
				if (col != 0)
					iImageBuffer[iImageBufferIndex] = rpg_iMapPalette[(palNum << 4) + col];
				col = (b >>4) & 0xf;
				if (col != 0)
					iImageBuffer[iImageBufferIndex + 1] = rpg_iMapPalette[(palNum << 4) + col];

				iImageBufferIndex += 2;
			}
		}
		
		iExtImage=new short[5][];

		for(int i=0;i<iExtImage.length;i++)
		{
			int width=is.read();
			int height=is.read();
			int palNum =is.read();
			int start = 0;
			iExtImage[i]=new short[width*height];
			for(int k=width*height/2;k>0;k--)
			{
				int b = is.read();
				int col = b & 0xf;
				if (col != 0)
					iExtImage[i][start] = rpg_iMapPalette[(palNum << 4) + col];
				col = (b >>4) & 0xf;
				if (col != 0)
					iExtImage[i][start + 1] = rpg_iMapPalette[(palNum << 4) + col];
				start+=2;
			}
		}
		is.close();
     
		// Portraits use palette block 1, and resource h keeps their pixels packed for drawImage.
		rpg_iSpritePalette=new short[256];//生成精灵调色板
     
		int palNum = 1;
		rpg_loadPal(1,palNum);
		
		InputStream inputStream = getClass().getResourceAsStream("/h");		
		n = inputStream.read() & 0xff;//以当前图片索引数为循环基准
		iImageInfoH = new int[(n + 1) * 4];
		iImageBufferH = new byte[11163];
		int bufIndex = 0;
		for (int i = 1; i <= n; i++) {
			int palDefPtr = i * 4;
			int width = inputStream.read() & 0xff;
			int height = inputStream.read() & 0xff;

			iImageInfoH[palDefPtr + 1] = width;
			iImageInfoH[palDefPtr + 2] = height;
			palNum = inputStream.read() & 0xff;
			iImageInfoH[palDefPtr + 0] = palNum << 4;
			iImageInfoH[palDefPtr + 3] = bufIndex;

			for (int j = (width * height) / 2; j > 0; j--) {
				int b = inputStream.read() & 0xff;
				iImageBufferH[bufIndex] = (byte) b;
				bufIndex++;
			}
		}
		inputStream.close();
	}

	/**
	 * Layer 0 or 1; -1 clears it. Resource m has a map count, then a 16-bit absolute offset per
	 * map. After reading entries 0 to n, 1+2(n+1) bytes have been consumed, and the skip lands on
	 * map n's width byte.
	 */
	private final void rpg_loadMap(int flag, int n) throws Exception {
		byte[] map = (flag == 0 ? rpg_iMap0 : rpg_iMap1);

		if (n == -1) {
			for (int i = 0; i < map.length; i++)
				map[i] = 0;
			return;
		}

		InputStream inputStream = getClass().getResourceAsStream("/m");
		
		byte ms = (byte) inputStream.read();
		if (n >= 0 && n < ms) {
			short skipLen = 0;
			for (int i = 0; i < ms; i++) {
				skipLen = readShort(inputStream);
				if (i == n)
					break;
			}

			//去除已跳过的空间
			inputStream.skip(skipLen - 1 - 2 * (n + 1));

			if (flag == 0) {
				rpg_iMapWidth = inputStream.read() & 0xff;
				rpg_iMapHeight = inputStream.read() & 0xff;
			} else {
				rpg_iMapWidth1 = inputStream.read() & 0xff;
				rpg_iMapHeight1 = inputStream.read() & 0xff;
			}

			for (int i = 0; i < (flag == 0 ? rpg_iMapWidth * rpg_iMapHeight : rpg_iMapWidth1 * rpg_iMapHeight1); i++)
				map[i] = (byte) inputStream.read();
			inputStream.close();
		} else
			inputStream.close();
	}

	/**
	 * Each palette block is 256 little-endian colours (512 bytes); the top nibble is forced to
	 * 0xF, so every entry is opaque ARGB 4444.
	 */
	private final void rpg_loadPal(int i, int pnum) throws Exception {
		short[] pm = (i == 0 ? rpg_iMapPalette : rpg_iSpritePalette);
		InputStream inputStream = getClass().getResourceAsStream("/p");
		inputStream.skip(pnum * (0x100 * 2));
		for (int n = 0; n < 0x100; n++)
			pm[n] = (short) (readShort(inputStream) | 0xf000);
		inputStream.close();
	}

	private int curTileGroup = -1;

	/**
	 * Reloads only when the tile group changes. Each tile has a palette byte and 128 bytes of
	 * pixels, with colour 0 made fully transparent; one attribute byte per tile follows.
	 */
	private final void rpg_loadTile(int tpno) throws Exception {
		if (curTileGroup == tpno) return;
		curTileGroup = tpno;
		InputStream is = getClass().getResourceAsStream("/t" + tpno);
		
		int tn = is.read() & 0xff;
		rpg_iMapImageBuffer = null;
		rpg_iMapImageBuffer = new short[tn * 16 * 16];
		int bufList = 0;
		for (int i = 0; i < tn; i++) {
			int ci = (is.read() & 0xff) << 4;
			for (int n = 0; n < 256; n += 2) {
				int b = is.read();
				int col = b & 0xf;
				rpg_iMapImageBuffer[bufList + n] = (short) ((rpg_iMapPalette[col + ci] & 0xfff) | (col == 0 ? 0 : 0xf000));
				col = (b>>4) & 0xf;
				rpg_iMapImageBuffer[bufList + n + 1 ] =	(short) ((rpg_iMapPalette[col + ci] & 0xfff) | (col == 0 ? 0 : 0xf000));
			}
			bufList += 16 * 16;
		}

		for (int i = 0; i < tn; i++)
			rpg_iMapAttr[i] = (byte) is.read();
		is.close();
	}

	/**
	 * Probes the two map points just past the leading edge. The player (n==1) may be blocked on
	 * one side only when aligned 8 or 24 pixels into a 32-pixel span; p_dx/p_dy then get a -8 or
	 * +8 nudge toward the open side. The move also fails when another sprite touches that edge.
	 */
	private final boolean rpg_moveAble(int n, int dir) {
		if (n == 0)
			return true;

		boolean mxNW = false;
		boolean mxNE = false;
		int pfraction = 0;

		switch (dir) {
			case 1:
		
				int N2 = rpg_iSpriteY[n] - rpg_iSpriteEH[n] - 1;
				mxNW = rpg_ifMapMoveable(rpg_iSpriteX[n], N2);
				mxNE = rpg_ifMapMoveable(rpg_iSpriteX[n]
											 + rpg_iSpriteW[n] - 1, N2);
				pfraction = rpg_iSpriteX[n]  &31;//N
				break;

			case 2:
				
				mxNW = rpg_ifMapMoveable(rpg_iSpriteX[n], rpg_iSpriteY[n]);
				mxNE = rpg_ifMapMoveable(rpg_iSpriteX[n]
											 + rpg_iSpriteW[n] - 1,
											 rpg_iSpriteY[n]);
				pfraction = rpg_iSpriteX[n]&31;//S
				break;

			case 3:
				
				int W2 = rpg_iSpriteX[n] - 1;
				mxNW = rpg_ifMapMoveable(W2, rpg_iSpriteY[n]
											 - rpg_iSpriteEH[n]);
				mxNE = rpg_ifMapMoveable(W2,rpg_iSpriteY[n] - 1);
				pfraction=(rpg_iSpriteY[n] - rpg_iSpriteEH[n]) &31;//W
				break;

			case 4:
				
				int E2 = rpg_iSpriteX[n] + rpg_iSpriteW[n];
				mxNW = rpg_ifMapMoveable(E2, rpg_iSpriteY[n]
											 - rpg_iSpriteEH[n]);
				mxNE = rpg_ifMapMoveable(E2, rpg_iSpriteY[n] - 1);
				pfraction = (rpg_iSpriteY[n] - rpg_iSpriteEH[n])&31;//E
				break;
		}

		if (n == 1) {
			p_dx = 0;
			p_dy = 0;
			if (!mxNW || !mxNE) {
				if (pfraction == 8 && mxNW) {
					if(dir==1||dir==2)p_dx = -8;
					else
					p_dy = -8;
				}
				else if (pfraction == 24 && mxNE) {  
					if(dir==1||dir==2)p_dx = 8;
					else
					p_dy = 8;
				}
				else
					return false;
			}
		} else if (!mxNW || !mxNE)
			return false;

		return (rpg_getSpr(n, dir, true) == 0);
	}

	/**
	 * Moves the sprite step pixels along its facing: 1 up, 2 down, 3 left, 4 right.
	 */
	private final void rpg_moveSprite(int n, int step) {
		switch (rpg_iSpriteDIR[n]) {
			case 1:
				rpg_iSpriteY[n] = rpg_iSpriteY[n] - step;
				break;

			case 2:
				rpg_iSpriteY[n] = rpg_iSpriteY[n] + step;
				break;

			case 3:
				rpg_iSpriteX[n] = rpg_iSpriteX[n] - step;
				break;

			case 4:
				rpg_iSpriteX[n] = rpg_iSpriteX[n] + step;
				break;
		}
	}

	private final void rpg_nextFrame(int n) {
		int cf = rpg_iSpriteFrameIdx[n];
		if (cf >= rpg_iSpriteFrames[n].length - 1)
			cf = 0;
		else
			cf++;

		rpg_setFrame(n, cf);
	}

	/**
	 * A negative image index means the frame is drawn mirrored. The sprite's feet sit at its Y, so
	 * it is drawn h pixels above, and it is skipped when wholly off screen.
	 */
	private final void rpg_paintSprite(int n) {
		if (!rpg_iSpriteVisible[n] || n == 0)
			return;

		int ti = rpg_iSpriteCurFrame[n];
		int cf = 0;
		if (ti < 0) {
			ti = -ti;
			cf = 0x2000;
		}

		int w = iImageInfo[ti * 4 + 1];
		int h = iImageInfo[ti * 4 + 2];
		int dx = rpg_iSpriteX[n] - rpg_iMapX;
		int dy = rpg_iSpriteY[n] - rpg_iMapY - h;

		if (dx > SCR_WIDTH - 1 || dy > 191 || (dx + w) < 0 || (dy + h) < 0)
			return;

		int ptr = iImageInfo[ti * 4 + 3];
		
		dgraphics.drawPixels(iImageBuffer, true, ptr, w, dx, dy, w, h, cf, 4444);

	}

	private final void rpg_popMotion(int n) {
		if (rpg_iSpriteSP[n] >= 3)
			rpg_iSpriteSP[n] -= 4;
	}

	/**
	 * Each entry takes four ints, with the tick count on top: ss[sp] count, ss[sp-1] motion type,
	 * ss[sp-2] p1, ss[sp-3] p2. From SP -1, pushes land at 3, 7, 11 and 15, so four entries fit
	 * and a fifth is ignored.
	 */
	private final void rpg_pushMotion(int n, int t, int m, int p1, int p2) {
		int sp = rpg_iSpriteSP[n];
		int[] ss = rpg_iSpriteSStack[n];
		if (sp < 12) {
			ss[sp + 1] = p2;
			ss[sp + 2] = p1;
			ss[sp + 3] = m;
			ss[sp + 4] = t;
			rpg_iSpriteSP[n] = sp + 4;
		}
	}

	/**
	 * Record: sprite ID (0 means the camera sprite), tick count, motion type, p1, p2; an ID that
	 * matches no sprite is ignored.
	 */
	private final void rpg_pushMotionPtrID(int ptr) {
		int sn = 0;
		short id = (short) iData[ptr + 0];

		if (id > 0) {
			boolean found = false;
			for (int n = 1; n < rpg_iSpriteCount; n++) {
				if (rpg_iSpriteID[n] == id) {
					sn = n;
					found = true;
					break;
				}

			}
			if (!found)
				return;
		}

		int t = iData[ptr + 1];
		int m = iData[ptr + 2];
		int p1 = iData[ptr + 3];
		int p2 = iData[ptr + 4];
		rpg_pushMotion(sn, t, m, p1, p2);
	}

	/**
	 * Goes from sequence position to character map entry to image index, which may be negative for
	 * a mirrored image.
	 */
	private final void rpg_setFrame(int n, int f) {
		rpg_iSpriteFrameIdx[n] = f;
		int cf = rpg_iSpriteFrames[n][f];
		cf = rpg_iSpriteMap[n][cf];
		rpg_iSpriteCurFrame[n] = cf;
	}

	private void rpg_setFrameType(int n, int t) {
		int d = rpg_iSpriteDIR[n];

		if (d < 1)
			d = 1;

		rpg_setFrames(n, FRAMES[t][d - 1]);
	}

	/**
	 * Setting the same sequence again is ignored so the walk cycle is not restarted every tick.
	 */
	private final void rpg_setFrames(int n, int[] f) {
		if (rpg_iSpriteFrames[n] == f)
			return;
		rpg_iSpriteFrames[n] = f;
		rpg_setFrame(n, 0);
	}

	/**
	 * Unknown character types fall back to type 0.
	 */
	private final void rpg_setSpriteType(int n, int csType) {
		if (csType < 0 || csType >= rpg_iCharMapList.length)
			csType = 0;
		int t=csType * 3;
		rpg_iSpriteW[n] = rpg_iCharInfo[t+0];
		rpg_iSpriteH[n] = rpg_iCharInfo[t+1];
		rpg_iSpriteEH[n] = rpg_iCharInfo[t+2];
		rpg_iSpriteMap[n] = rpg_iCharMapList[csType];
	}

	private final void rpg_updateAllSprites() {
		for (int i = 0; i < rpg_iSpriteCount; i++)
			rpg_updateSprite(i);
	}

	/**
	 * A sprite with no pending motion chooses one: the player from keys, and some NPCs at random.
	 * Then the top motion runs for one tick and is popped when its count runs out. Walking is 4
	 * pixels per tick, so one 16-pixel tile takes four ticks.
	 */
	private final void rpg_updateSprite(int n) {
		int sp = rpg_iSpriteSP[n];
		int[] ss = rpg_iSpriteSStack[n];
		if (sp < 0) {
			if (n == 1) {
				switch (iKey) {
					case 1:
					case 2:
					case 3:
					case 4:

						// A new direction only turns the player. Walking with a corner nudge
						// pushes a snap (type 7, in 8-pixel units) last, so it runs first.
						if (rpg_iSpriteDIR[1] != iKey) {
							rpg_iSpriteDIR[n] = iKey;
							rpg_pushMotion(1, 1, 2, 0, 0);
						}
						else if (rpg_moveAble(1, iKey)) {
							rpg_pushMotion(1, 1, 3, 0, 0);
							if(p_dx != 0 || p_dy != 0) {
								int x=(rpg_iSpriteX[1]+p_dx)>>3;
								int y=(rpg_iSpriteY[1]+p_dy)>>3;
								rpg_pushMotion(1, 1, 7, x, y);
							}
						}
						else
							rpg_setFrameType(1, 0);
						break;

					default:
						rpg_setFrameType(1, 0);
						break;
				}

				// Key 6 talks to the sprite faced; indices 0 and 1 are the camera and the player.
				// Turning to face the player is optional, and the current script address is pushed
				// as a return address before jumping to the NPC's script.
				if (iPressedKey == 6) {
					int sn = rpg_getSpr(1, rpg_iSpriteDIR[1], true);
					if (sn > 1) {
						int p = rpg_iSpriteCall[sn];
						if (p > 0) {

							// State bit 0 makes the NPC turn to face the player. opposite maps each
							// direction to its opposite (1<->2, 3<->4).
							if ((rpg_iSpriteState[sn] & 0x1) != 0) {
								int opposite[] =
									{
										0, 2, 1, 4, 3
									};
								int nd = opposite[rpg_iSpriteDIR[1]];
								if (rpg_iSpriteDIR[sn] != nd) {
									rpg_iSpriteDIR[sn] = nd;
								}
							}
							rpg_setFrameType(sn, 0);
							pushVal(iVMPC);
							iVMPC = p;
						}
					}
				}
			} else if ((rpg_iSpriteState[n] & 0xff00) != 0x300) {
				// State low byte 2 or 3 (bit 0 ignored) makes an NPC wander unless the high byte
				// is 3: sometimes it stands for 0-31 ticks, otherwise it steps forward when it
				// can.
				int dir = rpg_iSpriteDIR[n];
				switch (rpg_iSpriteState[n] & 0xfe) {
					case 2:
					{
						int rand=iRnd.nextInt();
						if ((rand & 0xf) < 4) {
							int x = (rand & 0x1f0) >> 4;
							rpg_pushMotion(n, x, 5, 0, 0);
						} else if ((rand & 0xf) <= 2) {
							int x = (rand & 0x300) >> 8;
							rpg_pushMotion(n, 1, 1, x + 1, 0);
						} else if (rpg_moveAble(n, dir))
							rpg_pushMotion(n, 1, 3, 0, 0);
						else if (((rand & 0xf000) >> 24) < 6) {
							int x = (rand & 0x300) >> 8;
							rpg_pushMotion(n, 1, 1, x + 1, 0);
						} else
							rpg_setFrameType(n, 0);
						break;

					}
					default:
						break;
				}
			}
		}
		if ((sp = rpg_iSpriteSP[n]) >= 3) {
			rpg_nextFrame(n);
			switch (ss[sp - 1]) {
				case 1:
					rpg_iSpriteDIR[n] = ss[sp - 2];
					break;

				case 2:
					rpg_setFrameType(n, 0);
					break;

				case 3:
					rpg_setFrameType(n, 1);
					rpg_moveSprite(n, 4);
					break;

				case 5:
					rpg_setFrameType(n, 0);
					break;

				case 6:
					rpg_iSpriteVisible[n] = (ss[sp - 2] == 1);
					break;

				// Motion 7 places the sprite at p1*8, p2*8, so a snap value of 25 is pixel 200.
				case 7:
					rpg_iSpriteX[n] = (ss[sp - 2] & 255) << 3;
					rpg_iSpriteY[n] = (ss[sp - 3] & 255) << 3;
					break;

				case 4:
				default:
					break;
			}
			ss[sp]--;
			if (ss[sp] <= 0)
				rpg_popMotion(n);
		}
		// The camera follows the player unless iCamera is set.
		if (n == 1 && iCamera == 0) {
			rpg_iSpriteX[0] = rpg_iSpriteX[1];
			rpg_iSpriteY[0] = rpg_iSpriteY[1];
		}
	}

	/**
	 * Stack-machine loop: opcodes that fall through to the bottom step one byte. It returns false
	 * to let the map update and draw, and true to make paint re-run the new state at once.
	 */
	private boolean runVM() {
		int c;
		int x;
		while (true) {
			switch (iCode[iVMPC]) {
				case 14:
					pushVal(0);
					break;

				case 15:
					pushVal(1);
					break;

				case 16:
					pushVal(-1);
					break;

				case 17:
					pushVal(iCode[iVMPC + 1]);
					iVMPC++;
					break;

				// Sign-extended 16-bit immediate; the loop's step plus this adds up to the 3-byte
				// instruction.
				case 18:
					pushVal(getVal16(iVMPC + 1));
					iVMPC += 2;
					break;

				case 19:
					pushVal(iData[popVal()]);
					break;

				// Pops the address first, then the value to store.
				case 20:
					c = popVal();
					iData[c] = (char) popVal();
					break;

				case 41:
					pushVal(iData[popVal()] & 0xff);
					break;

				case 40:
					pushVal((iData[popVal()] >> 8) & 0xff);
					break;

				case 42:
					c = popVal();
					x = popVal();
					iData[c] = (char) ((x << 8) & 0xff00
									   | (iData[c] & 0xff));
					break;

				case 43:
					c = popVal();
					x = popVal();
					iData[c] = (char) ((x & 0xff)
									   | (iData[c] & 0xff00));
					break;

				case 21:
					pushVal(iReg);
					break;

				case 22:
					iReg = popVal();
					break;

				case 23:
					pushVal(iVMReg[iVMRegIdx]);
					break;

				case 24:
					iVMRegIdx--;
					break;

				// Binary operations pop the right operand and update the left in place: push 5,
				// push 3, op 2 leaves 2.
				case 1:
					x = popVal();
					iVMReg[iVMRegIdx] += x;
					break;

				case 2:
					x = popVal();
					iVMReg[iVMRegIdx] -= x;
					break;

				case 11:
					x = popVal();
					iVMReg[iVMRegIdx] <<= x;
					break;

				case 12:
					x = popVal();
					iVMReg[iVMRegIdx] >>= x;
					break;

				case 13:
					x = popVal();
					iVMReg[iVMRegIdx] >>>= x;
					break;

				// Table jump: a count byte and that many 16-bit offsets relative to the opcode;
				// the index is popped, and an out-of-range index moves 1+2*count forward.
				case 38:
					c = iCode[iVMPC + 1] & 255;
					x = popVal();
					if (x >= 0 && x < c)
						iVMPC += getVal16(iVMPC + (1 + x) * 2);
					else
						iVMPC += 1 + (c * 2);
					continue;

				// Call pushes the address after the 3-byte instruction and jumps to an absolute
				// address; opcode 28 pops it back, which is also how NPC scripts return.
				case 27:
					pushVal(iVMPC + 3);
					iVMPC = getVal16(iVMPC + 1);
					continue;

				case 28:
					iVMPC = popVal();
					continue;

				// Conditional and plain jumps add a signed offset to the opcode's own address;
				// when not taken, they skip the 3-byte instruction.
				case 33:
					x = popVal();
					if (x == 0) {
						iVMPC += getVal16(iVMPC + 1);
						continue;
					}
					iVMPC += 3;
					continue;

				case 32:
					x = popVal();
					if (x != 0) {
						iVMPC += getVal16(iVMPC + 1);
						continue;
					}
					iVMPC += 3;
					continue;

				case 31:
					iVMPC += getVal16(iVMPC + 1);
					continue;

				// Yields to paint; the next frame resumes at the following opcode.
				case 25:
					iVMPC++;
					return false;

				// System call selected by the next byte. Subcalls that return advance past that
				// byte themselves; the rest reach the loop's step. An exception is dropped and
				// execution carries on after the call.
				case 26:
				{
					int sub = iCode[iVMPC + 1] & 255;
					iVMPC++;

					try {
						switch (sub) {
							case 1:
								menu_New(1, popVal());
								iVMPC++;
								return false;

							case 2:
								menu_New(1, popVal());
								menu_iCur = bSoundON ? 0 : 1;
								iVMPC++;
								return false;

							case 4:
								saveGame(popVal());
								break;

							case 5:
								loadGame(popVal());
								break;

							// Opens a dialog on the string at the popped address. A head image of
							// -1 makes the first speaker code always load a portrait.
							case 6:
								x = popVal();
								c = iData[x];
								iHeadImage = -1;
								dialog_iTextCur = 0;
								dialog_iWidth = SCR_WIDTH;
								dialog_iHeight = 48;
								dialog_iX = 0;
								dialog_iY = 132;
								dialog_iMaxLines = 3;
								calcTextLines(iData, x + 1, c, DIALOG_TEXT_WIDTH);
								iVMPC++;
								pushState(STATE_DIALOG);
								return true;

							case 7:
								x = popVal();
								playSound(x);
								break;

							case 10:
								iFullTextPtr = popVal();
								x = iData[iFullTextPtr];
								calcTextLines(iData,iFullTextPtr + 1, x, 168);
								dialog_iTextCur = 0;
								pushState(STATE_TEXT);
								iVMPC++;
								return false;

							case 13:
								c = popVal();
								rpg_addNPCs(c);
								break;

							case 14:
							case 18:
								rpg_loadMap(sub == 14 ? 0 : 1, popVal());
								break;

							case 16:
								c = popVal();
								rpg_loadTile(c);
								break;

							case 17:
								x = popVal();
								rpg_pushMotionPtrID(x);
								break;

							case 19:
								rpg_iSpriteCount = 1;
								rpg_iSpriteX[0] = rpg_iSpriteY[0] = 0;
								for (int i = 0; i < 16; i++)
									rpg_drawOrder[i] = i;
								iKey = 0;
								break;

							case 20:
								pushVal(iPressedKey);
								break;

							case 21:
								bGameRunning = false;
								return false;

							// Pops a rectangle pointer, then a sprite index. Word p2 holds the
							// left tile (low byte) and top tile (high byte), and p2+1 the right
							// and bottom. Pushes 1 if the sprite's position lies inside in pixels.
							case 24:
							{
								int p2 = popVal();
								int p1 = popVal();
								int sx = rpg_iSpriteX[p1];
								int sy = rpg_iSpriteY[p1];
								if (sx >= ((iData[p2] & 0xff) << 4)
									&& sx <= ((iData[p2 + 1] & 0xff) << 4)
									&& sy >= ((iData[p2] & 0xff00) >> 4)
									&& sy <= ((iData[p2 + 1] & 0xff00) >> 4))
									pushVal(1);
								else
									pushVal(0);
								break;
							}

							case 25:
								popVal();
								break;

							case 26:
								iFadeTime = 8;
								pushState(STATE_DELAY);
								iVMPC++;
								return true;

							// Mode 1 draws the title-bar image; mode -1 starts the title sequence
							// and draws at once.
							case 27:
								iMode = popVal();
								if (iMode == 1) {
									graphics.setClip(0, -THEIGHT, SCR_WIDTH, THEIGHT);
									graphics.drawImage(tt_image, 0, -THEIGHT, 0);	
									graphics.setClip(0, 0, SCR_WIDTH, SHEIGHT);
									menu_delay = true;												  
								} else if(iMode==-1)
								{
									Mlogo = null; Splogo = null; Mobgame = null;
									graphics.setClip(0, -THEIGHT, SCR_WIDTH, THEIGHT);
									graphics.drawImage(tt_image, 0, -THEIGHT, 0);	
									graphics.setClip(0, 0, SCR_WIDTH,SHEIGHT);
									
									prelogoTime=484;
									
									iFadeTime = 0;
									iVMPC++;
									return true;
								}
								break;

							case 28:
								bSoundON = (popVal() == 1);
								break;

							case 29:
							{
								int p2 = popVal() & 0xffff;
								c = popVal();
								menu_New(c, p2);
								iVMPC++;
								return false;
							}

							case 30:
								x = popVal();
								c = popVal();
								setFlag(c, x, true);
								break;

							case 31:
								x = popVal();
								c = popVal();
								setFlag(c, x, false);
								break;

							case 32:
								x = popVal();
								c = popVal();
								pushVal(checkFlag(c, x) ? 1 : 0);
								break;

							// Pops the last flag, the first flag and the table, then sets (33) or
							// clears (34) every flag in between, both ends included.
							case 33:
							case 34:
							{
								x = popVal();
								c = popVal();
								int d = popVal() & 0xffff;
								for (int i = c; i <= x; i++)
									setFlag(d, i, (sub == 33));
								break;
							}

							// 查找与填入的四个格子相符的Conclusion
							case 35:
							{
								// Pops the conclusion table, then the 4 filled slots u. Table
								// layout: count, flag pointer, then count pointers, each to a
								// length-prefixed list of required values.
								c = popVal() & 0xffff;
								// A match needs each required value in some slot, in any order.
								// When fewer than 4 are required, the number of empty slots must
								// equal the shortfall; with 3 required, slots a, b, c, 0 qualify.
								// The first enabled entry that fails this count ends the whole
								// search with -1.
								int u = popVal() & 0xffff;
								int count = iData[c];
								int flagPtr = iData[c + 1];
								c += 2;

								conpSearch: {
									for (int i = 0; i < count; i++) {
										if (checkFlag(flagPtr, i)) {
											int cur = iData[c + i];
											int cont = iData[cur];
											cur++;

											// 填入的数量必须一致
											if (cont < 4) {
												int n = 4 - cont;
												for (int j = 0; j < 4; j++)
													if (iData[u + j] == 0)
														n--;
												if (n != 0) {
													pushVal(-1);
													playSound(2);
													break conpSearch;
												}
											}

											boolean all_found = true;
											outerloop:
											for (int j = 0; j < cont; j++) {
												for (int k = 0; k < 4; k++)
													if (iData[u + k] == iData[cur + j])
														continue outerloop;
												all_found = false;
												break;
											}
											// A match clears the four slots and pushes the
											// conclusion's index.
											if (all_found) {
												for (int k = 0; k < 4; k++)
													iData[u + k] = 0;
												pushVal(i);
												playSound(0);
												break conpSearch;
											}
										}
									}
									pushVal(-1);
									playSound(2);
								}
								break;
							}

							case 36:
								iMsgTime = 10;
								c = popVal();
								iMsgPtr = c & 0xffff;
								iVMPC++;
								return true;

							case 37:
								x = popVal();
								iPlayerHP = iPlayerHP + x;
								iVMPC++;
								return false;

							case 38:
								iPlayerHP = popVal();
								iVMPC++;
								return false;

							case 39:
								pushVal(iPlayerHP);
								break;

							case 40:
								x = popVal();
								iPlayTime=0;
								clrSave(x);
								break;

							case 41:
								pushState(popVal());
								iVMPC++;
								return true;

							case 42:
								x=popVal();
								iSina = x != 0;
								break;
							  
							default:
								break;
						}
					} catch (Exception ca) {
					}
					break;
				}

				default:
					break;
			}
			// Steps past an opcode that did not jump.
			iVMPC++;
		}

	}
	long ot;
	/**
	 * Frames run at least 120 ms apart, yielding while waiting. The random generator is reseeded
	 * when the low byte of the clock is under 200. Play time and iGameTime advance only while not
	 * paused, and the loop ends when system call 21 clears bGameRunning.
	 */
	public final void run() {
		try{
			tt_image = Image.createImage("/tt.png");
		}catch(Exception e){}
		 
		ot=System.currentTimeMillis();
		while (bGameRunning) {
			long rt = System.currentTimeMillis();
			
			if( (rt&0xff) < 200)
			   iRnd.setSeed(rt^0x12348675L);
			if (!bGamePaused) {
				//做过程时间统计
				iPlayTime+=rt-ot;     		
				iGameTime++;
				ot=rt;
			}
			 
			repaint();
			serviceRepaints();
			while (System.currentTimeMillis() - rt < 120)
				Thread.yield();
		}
		M.quitApp();
	}

	/**
	 * Writes the sound flag, hit points, play time and every save-table word into record 1 of
	 * store g, in the order loadGame reads them. A new store gets the data by addRecord, whose
	 * first record gets ID 1. Failures close the store and are otherwise ignored.
	 */
	private final void saveGame(int ptr) {
		RecordStore recordStore = null;
		boolean create = false;
	
		try {
			try {
				recordStore = RecordStore.openRecordStore("g", false);
			} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
				recordStore = RecordStore.openRecordStore("g", true);
				create = true;
			}

			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream c = new DataOutputStream(b);
			c.writeBoolean(bSoundON);
			c.writeInt(iPlayerHP);
			c.writeLong(iPlayTime);
		  
			int idx;
			idx = iData[ptr++];
			for (int i = 0; i < idx; i++) {
				int p = iData[ptr + (i << 1)] & 0xffff;
				int cc = iData[ptr + (i << 1) + 1];
				for (int j = 0; j < cc; j++)
					c.writeShort(iData[p + j]);
			}
			
			
			if(create)recordStore.addRecord(b.toByteArray(), 0, b.size());
			else recordStore.setRecord(1, b.toByteArray(), 0, b.size());
			c.close();
			c = null;
			b.close();
			b = null;
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception exception) {
			if (recordStore != null)
				try {
					recordStore.closeRecordStore();
				} catch (Exception exception1) {
				}
		}
	}

	private final void setButtMsg(String left, String right) {
		iLeftTextStr = left;
		iRightTextStr = right;

	}

	/**
	 * Uses the same word and bit addressing as checkFlag, but without its special case for ptr 0.
	 */
	private void setFlag(int ptr, int n, boolean b) {

		if (b)
			iData[ptr + (n >> 4)] |= (1 << (n & 0xf));
		else
			iData[ptr + (n >> 4)] &= ~(1 << (n & 0xf));

	}

}
