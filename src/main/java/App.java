import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: the game's state, its screens, and the drawing helpers the screens share. */
public final class App extends MIDlet {
	public static App instance;
	public static Profile profile;
	public static int screenWidth;
	public static int screenHeight;
	/** the string table, one entry per line of /texts.txt */
	public static String[] texts;
	public static World world;
	public static Graphics3D graphics3D;
	public static int viewportX;
	public static int viewportY;
	public static int viewportWidth;
	public static int viewportHeight;
	public static boolean soundEnabled;
	public static Image backgroundImage;
	public static Image logoTopImage;
	public static Image logoBottomImage;
	public static Image flagScreenImage;
	public static String version;
	public static int[] aiConfig;
	private static Node cameraTarget;

	/** the string table indices of the soft-key labels: none, select, back, exit, -, -, OK, skip */
	public static final int[] softKeyTexts = {-1, 185, 186, 187, -1, -1, 188, 189};
	/** text colours by style: 5 normal, 6 selected, 7 disabled, 8 highlighted, 9 alert */
	public static final int[] styleColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
		0xFFFFFF, 0x7F6200, 0x808080, 0xFFC600, 0xFF4040};

	public GlRenderer canvas;
	public Graphics g;
	public boolean introFinished;
	public RaceSetup raceSetup = new RaceSetup();
	public MainMenuScreen menuScreen;
	public TitleScreen titleScreen;
	public RaceScreen raceScreen;
	public Screen screen;
	public int leftSoftKey;
	public int rightSoftKey;
	/** key codes a device uses besides RaceScreen.keyCodes, per action */
	public int[] keyBindings = new int[20];
	public Fonts textFont;
	public Fonts menuFont;
	/** the soft-key bar, as tall as the text font its labels are drawn in */
	public Fonts bottomPanel;
	public boolean showDebug;
	public int scrollX;
	public int scrollY;
	public int scrollPosition;

	public App() {
		instance = this;
	}

	protected void startApp() {
		DeviceUtil.suspended = false;
		// A second startApp after pauseApp finds the canvas already built and only shows the
		// current screen again, which clears the keys and resets that screen.
		if (canvas != null) {
			showScreen(screen);
			return;
		}
		canvas = new GlRenderer(this);
		Display.getDisplay(this).setCurrent(canvas);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		textFont = new Fonts(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		menuFont = new Fonts(Fonts.menuFont);
		bottomPanel = textFont;
		texts = loadTexts("/texts.txt");
		// A profile that cannot be read is logged and replaced by defaults, so start-up goes on.
		try {
			profile = Profile.load();
		} catch (Exception e) {
			DeviceUtil.log("App.startApp load profile", e);
			profile = new Profile();
		}
		version = getAppProperty("MIDlet-Version");
		// Sound is on only where the media Player class exists; Class.forName throws when it is
		// absent.
		try {
			Class.forName("javax.microedition.media.Player");
			soundEnabled = true;
		} catch (Exception e) {
			soundEnabled = false;
		}
		graphics3D = Graphics3D.getInstance();
		// the rivals' pace in percent of the reference rival, cars 1..5
		aiConfig = new int[] {100, 97, 94, 91, 88};
		world = new World();
		menuScreen = new MainMenuScreen(this);
		showScreen(menuScreen);
		// The canvas starts last, once the fonts, texts, profile, world and first screen are all
		// set.
		canvas.start();
	}

	protected void pauseApp() {
		DeviceUtil.suspended = true;
		// Only the menu and the race react to a pause; other screens keep their state.
		if (screen == menuScreen) {
			menuScreen.onLeave();
		} else if (screen == raceScreen) {
			raceScreen.pause();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
	}

	public static final void quit() {
		// The canvas is stopped before the MIDlet reports itself destroyed.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/** The string table: one entry a line, "\n" standing for a line break inside an entry. */
	public static final String[] loadTexts(String path) {
		Vector lines = new Vector();
		try {
			// getResourceAsStream gives null for a missing file, so the read throws and is caught,
			// and the table comes back empty rather than null.
			InputStream in = App.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			// All bytes are read before decoding, so a multi-byte UTF-8 character is never split.
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			// A final line break adds no empty entry, but empty lines inside the file do, keeping
			// entry i on file line i+1; "a\n\nb\n" gives "a", "", "b".
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				StringBuffer line = new StringBuffer();
				for (int i = start; i < end; i++) {
					char c = all.charAt(i);
					// Only a backslash followed by n is turned into a line break; a lone backslash
					// is kept and every '\r' is dropped, so CRLF files give the same entries.
					if (c == '\\' && i + 1 < end && all.charAt(i + 1) == 'n') {
						line.append('\n');
						i++;
					} else if (c != '\r') {
						line.append(c);
					}
				}
				lines.addElement(line.toString());
				start = end + 1;
			}
		} catch (Exception e) {
			DeviceUtil.log("App.loadTexts " + path, e);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ---- screens and settings

	public final void showScreen(Screen pScreen) {
		screen = pScreen;
		// Key state is cleared before the reset, so a key held on the old screen does not act on
		// the new one.
		GlRenderer.resetKeys();
		pScreen.reset();
	}

	public final void setSoftKeys(int left, int right) {
		leftSoftKey = left;
		rightSoftKey = right;
	}

	public final void saveProfile() {
		try {
			// A failed save is only logged; the value stays set in memory for this run.
			profile.save();
		} catch (Exception e) {
			DeviceUtil.log("App.saveProfile", e);
		}
	}

	public final void resetProfile() {
		// The defaults are saved at once, replacing the stored profile.
		profile = new Profile();
		saveProfile();
	}

	public final void setSupport(boolean on) {
		profile.support = on;
		saveProfile();
	}

	public final void setTutorial(boolean on) {
		profile.tutorial = on;
		saveProfile();
	}

	public final void setTraining(boolean on) {
		profile.training = on;
		saveProfile();
	}

	public final void setDifficulty(int level) {
		profile.difficulty = level;
		saveProfile();
	}

	public final void setTechLevel(int level) {
		profile.techLevel = level;
		saveProfile();
	}

	public final void setEngineLevel(int level) {
		profile.engineLevel = level;
		saveProfile();
	}

	public final void setChassisLevel(int level) {
		profile.chassisLevel = level;
		saveProfile();
	}

	public final void setTyreLevel(int level) {
		profile.tyreLevel = level;
		saveProfile();
	}

	/** The sound level, 0 (off) to 3. */
	public final void setVolume(int level) {
		profile.volume = level;
		saveProfile();
	}

	public final void resetInput() {
		GlRenderer.resetKeys();
	}

	public final void setIntroCamera(Camera camera) {
		cameraTarget = camera;
	}

	/** The node the 3D view follows: the intro's camera, else the world's active camera. */
	public static final Node getCameraTarget() {
		return cameraTarget != null ? cameraTarget : world.getActiveCamera();
	}

	/** Forgets the scene the 3D view showed (the caller drops App.world; JSR-184 takes no null active camera). */
	public static final void clearScene() {
		cameraTarget = null;
	}

	public static final long freeMemory() {
		// The collector runs first, so the figure leaves out garbage that could be freed.
		System.gc();
		return Runtime.getRuntime().freeMemory();
	}

	public static final void flushResources() {
		freeMemory();
	}

	/** The menu background's scroll step. */
	public final void setScrollOffset(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	/** Moves the menu background on by the scroll step, speed pixels a frame. */
	public final void refreshScroll(int speed) {
		scrollPosition += speed;
	}

	// ---- text

	public static final String formatTime(int ms) {
		// Minutes are not wrapped into hours: 83456 ms gives "1:23.45" and 3600000 ms gives
		// "60:00.00".
		int hundredths = ms % 1000 / 10;
		int seconds = ms / 1000 % 60;
		return (ms / 60000) + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (hundredths < 10 ? "0" : "") + hundredths;
	}

	public static final int stringWidth(Font font, String text) {
		return font.stringWidth(text);
	}

	/**
	 * The length of the first line of text that fits maxWidth, breaking at a line break or the last space;
	 * rest[0] gets what follows (null at the end). -1 when there is no text left.
	 */
	public static final int wrapLine(Fonts font, String text, int maxWidth, String[] rest) {
		// rest needs at least one element; only rest[0] is written.
		if (text == null) {
			return -1;
		}
		int end = text.indexOf('\n');
		if (end < 0) {
			end = text.length();
		}
		// A line ended by '\n' drops the break from what follows.
		int skip = end < text.length() ? 1 : 0;
		if (font.font.stringWidth(text.substring(0, end)) > maxWidth) {
			int fit = 0;
			// fit ends as the number of leading characters whose prefix fits; it stays below end
			// because the whole line did not fit.
			while (fit < end && font.font.stringWidth(text.substring(0, fit + 1)) <= maxWidth) {
				fit++;
			}
			// The space may sit at index fit itself, since a space at the break does not have to
			// fit.
			int space = text.lastIndexOf(' ', fit);
			// A space at index 0 would give an empty line, so then the text is cut at fit
			// characters instead.
			if (space > 0) {
				end = space;
				skip = 1;
			} else {
				end = fit;
				skip = 0;
			}
		}
		// null also when the text ends right after the break.
		rest[0] = end + skip < text.length() ? text.substring(end + skip) : null;
		return end;
	}

	// ---- drawing on the current frame's Graphics

	public final void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** Anchors of the text helpers: 1 left, 2 right, 4 centred on x; 16 (top) is the default. */
	private static int anchorOf(int anchor) {
		// The centre bit wins over the right bit when both are set.
		if ((anchor & 4) != 0) {
			return Graphics.TOP | Graphics.HCENTER;
		}
		if ((anchor & 2) != 0) {
			return Graphics.TOP | Graphics.RIGHT;
		}
		return Graphics.TOP | Graphics.LEFT;
	}

	public final void drawFontText(Font font, int color, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchorOf(anchor));
	}

	public final void drawTextColored(String text, int x, int y, int anchor, int style) {
		drawFontText(textFont.font, styleColors[style], text, x, y, anchor);
	}

	public final void drawTextStyled(String text, int x, int y, int anchor, int style) {
		drawTextColored(text, x, y, anchor, style);
	}

	public final void drawText(String text, int x, int y, int anchor) {
		drawTextColored(text, x, y, anchor, 5);
	}

	/** Text centred on the screen. */
	public final void drawText(String text, int y, Font font, int color) {
		drawFontText(font, color, text, screenWidth / 2, y, 4);
	}

	public final void drawTextOutlined(String text, int x, int y, int anchor, int style, int color) {
		// Nine copies in the style colour, moved by up to one pixel each way, make a one-pixel
		// outline; the text in color must be drawn after them.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				drawFontText(menuFont.font, styleColors[style], text, x + dx, y + dy, anchor);
			}
		}
		drawFontText(menuFont.font, color, text, x, y, anchor);
	}

	public final void drawLabel(String text, int x, int y, int anchor, int style) {
		drawFontText(menuFont.font, styleColors[style], text, x, y, anchor);
	}

	/** A label on a bar of the style's colour, height pixels tall. */
	public final void drawHighlightedLabel(String text, int x, int y, int anchor, int style, int color, int height) {
		g.setColor(styleColors[style]);
		// The bar reaches 4 pixels beyond the text on each side when the text is left-anchored at
		// x.
		g.fillRect(x - 4, y, menuFont.font.stringWidth(text) + 8, height);
		// Centred in the bar: a bar 20 tall with a font 14 tall puts the text 3 pixels down.
		drawFontText(menuFont.font, color, text, x, y + (height - menuFont.height) / 2, anchor);
	}

	public final void drawTitleBar(int x, int y, int w, int style) {
		g.setColor(0);
		g.fillRect(x, y, w, menuFont.height + 5);
		g.setColor(0xFFC600);
		g.drawRect(x, y, w - 1, menuFont.height + 5);
	}

	/** A title on its bar, centred on the screen. */
	public final void drawTitle(String text, int y, Font font, int color) {
		// 28 leaves 14 pixels of bar on each side of the title.
		int w = font.stringWidth(text) + 28;
		drawTitleBar((screenWidth - w) / 2, y, w, 0);
		drawFontText(font, color, text, screenWidth / 2, y + 3, 4);
	}

	// ---- panels, bars and images

	public final void drawPanel(int x, int y, int w, int h) {
		drawPanel(g, x, y, w, h);
	}

	/** A panel's frame; what it holds is drawn before or after it. */
	public final void drawPanel(Graphics pGfx, int x, int y, int w, int h) {
		pGfx.setColor(0xFFC600);
		// drawRect covers width+1 pixels, so w-1 makes the frame exactly w by h.
		pGfx.drawRect(x, y, w - 1, h - 1);
		pGfx.setColor(0x7F6200);
		// The inner, darker outline sits one pixel inside the outer one.
		pGfx.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** The soft-key labels along a panel's bottom edge, bottomMargin pixels above the screen's bottom. */
	public final void drawPanelButtons(int style, int x, int bottomMargin) {
		int y = screenHeight - bottomMargin - textFont.height;
		drawSoftKey(leftSoftKey, x, y, 1, style);
		drawSoftKey(rightSoftKey, screenWidth - x, y, 2, style);
	}

	private void drawSoftKey(int key, int x, int y, int anchor, int style) {
		// Entries of -1 and keys beyond the table draw nothing.
		if (key < softKeyTexts.length && softKeyTexts[key] >= 0) {
			drawTextColored(texts[softKeyTexts[key]], x, y, anchor, style);
		}
	}

	/** The soft-key labels at the bottom of the screen; ends a menu frame. */
	public final void finishFrame() {
		// The clip is widened first so that a clip left by the screen cannot cut the labels off.
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = screenHeight - bottomPanel.height - 1;
		drawSoftKey(leftSoftKey, 3, y, 1, 5);
		drawSoftKey(rightSoftKey, screenWidth - 3, y, 2, 5);
	}

	public final void drawScrollBar(int x, int y, int h, int position, int size, boolean upHeld, boolean downHeld) {
		drawScrollBar(g, x, y, h, position, size, upHeld, downHeld);
	}

	/** A scroll bar h tall, its arrows at its ends; position and size in percent of the text. */
	public final void drawScrollBar(Graphics pGfx, int x, int y, int h, int position, int size, boolean upHeld, boolean downHeld) {
		// 12 pixels at each end hold the arrows.
		int track = h - 24;
		pGfx.setColor(0x7F6200);
		pGfx.fillRect(x + 3, y + 12, 3, track);
		pGfx.setColor(0xFFC600);
		// The min keeps the thumb inside the track: with track 76, position 30 and size 50 it
		// starts 22 pixels down and is 38 long; position 80 with size 50 gives 15, not 38.
		pGfx.fillRect(x + 2, y + 12 + position * track / 100, 5, MathUtil.min(size, 100 - position) * track / 100);
		drawArrow(pGfx, x + 4, y + 5, 0, -1, upHeld);
		drawArrow(pGfx, x + 4, y + h - 5, 0, 1, downHeld);
	}

	/** Arrows at the left and right ends of a box's first row, for pages chosen with left and right. */
	public final void drawArrows(int x, int y, int w, int h, boolean leftHeld, boolean rightHeld) {
		drawArrow(g, x + 4, y + 8, -1, 0, leftHeld);
		drawArrow(g, x + w - 4, y + 8, 1, 0, rightHeld);
	}

	private static void drawArrow(Graphics pGfx, int x, int y, int dx, int dy, boolean held) {
		pGfx.setColor(held ? 0xFFFFFF : 0xFFC600);
		// (dx, dy) is a unit direction: the tip lies 5 pixels ahead of (x, y) and the 8-pixel base
		// 5 pixels behind it.
		pGfx.fillTriangle(x + 5 * dx, y + 5 * dy, x - 5 * dx + 4 * dy, y - 5 * dy + 4 * dx,
			x - 5 * dx - 4 * dy, y - 5 * dy - 4 * dx);
	}

	public final void drawBox(int x, int y, int w, int color) {
		g.setColor(0);
		g.fillRect(x, y, w, textFont.height + 3);
		g.setColor(color);
		g.drawRect(x, y, w - 1, textFont.height + 3);
	}

	public final void drawImage(Image img, int x, int y) {
		if (img != null) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Frame (col, row) of an image cut into frameW x frameH frames. */
	public final void drawFrame(int x, int y, Image img, int frameW, int col, int frameH, int row) {
		drawFrameOffset(x, y, img, frameW, col, frameH, row, 0, 0);
	}

	/** Like drawFrame, with the frame's source moved by (offX, offY) pixels. */
	public final void drawFrameOffset(int x, int y, Image img, int frameW, int col, int frameH, int row, int offX, int offY) {
		if (img == null) {
			return;
		}
		// The caller's clip is saved, because clipRect only narrows it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The frame is clipped to its own cell inside whatever clip is already set.
		g.clipRect(x, y, frameW, frameH);
		// The whole image moves so frame (col, row) lands on (x, y): frameW 16 and col 2 draws it
		// from x - 32.
		g.drawImage(img, x - col * frameW - offX, y - row * frameH - offY, Graphics.TOP | Graphics.LEFT);
		// The caller's clip is restored even though the frame narrowed it.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final void drawFrameClipped(int x, int y, Image img, int frameW, int col, int frameH, int row, int offX, int offY) {
		drawFrameOffset(x, y, img, frameW, col, frameH, row, offX, offY);
	}

	/** Cell index of an image cut into cells cellW wide. */
	public final void drawCell(int x, int y, Image img, int cellW, int index) {
		if (img != null) {
			drawFrame(x, y, img, cellW, index, img.getHeight(), 0);
		}
	}

	/** A number of at least digits digits (zero-padded if asked), cellW pixels a digit, from x. */
	public final void drawNumber(int x, int y, Image font, int cellW, int value, int digits, boolean zeroPad) {
		String text = Integer.toString(value);
		// digits is a minimum; longer numbers are drawn whole.
		while (text.length() < digits) {
			text = (zeroPad ? "0" : " ") + text;
		}
		g.setFont(textFont.font);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < text.length(); i++) {
			// Each character is centred in its own cell of cellW pixels.
			g.drawChar(text.charAt(i), x + i * cellW + cellW / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
