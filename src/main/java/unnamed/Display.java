/*
 * Owns the single 240 x 320 off-screen frame that all drawing goes through, the full-screen canvas
 * that shows it, and the input state that the canvas's event callbacks feed. The callbacks only
 * record key bits and pointer flags under lock. Each frame the game loop calls pollKeys to latch
 * them into this frame's presses, taps and drags, draws into the shared Graphics with the static
 * helpers, then calls flush. flush points shown at the frame or at a filtered copy and repaints
 * synchronously. Colour, clip and translation live in that one Graphics, so helpers that narrow
 * the clip restore it, and resetGraphics returns to the defaults between layers.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * The game's screen: the full-screen canvas, the off-screen frame every screen loop draws into,
 * the key state and the drawing helpers. flush() shows the frame on the canvas.
 *
 * Key mask bits, with the keypad keys that press them: 1 up (UP, 2), 2 (3), 4 right (RIGHT, 6),
 * 8 fire: confirm, talk (SELECT, 5), 16 down (DOWN, 8), 32 task hint (0), 64 left (LEFT, 4),
 * 128 (1), 256 (7), 512 (9), 1024 fly (*), 2048 custom key (#), 4096 left soft key, 8192 right
 * soft key. A tap in a 60x40 screen corner presses 1024 (top left), 32 (top right), 4096 (bottom
 * left) or 8192 (bottom right), as the help page tells the player.
 */
public class Display
{
	/**
	 * The frame is always 240 x 320; corner taps, clears and clips use these sizes, not the canvas
	 * size.
	 */
	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 320;
	/**
	 * Parallel to KEY_BITS: the key code at index i presses KEY_BITS[i], and codes not found fall
	 * back to the game action in keyBits. Both arrays must stay the same length.
	 */
	private static final int[] KEY_CODES = { -1, -2, -3, -4, -5, -6, -7, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' };
	private static final int[] KEY_BITS = { 1, 16, 64, 4, 8, 4096, 8192, 32, 128, 1, 2, 64, 8, 4, 256, 16, 512, 1024, 2048 };
	// Panel colours (ARGB; an alpha below 0xFF draws translucent).
	private static final int FILL = 0xFF3B1E0A;
	private static final int CONTENT = 0xFF4E2A10;
	private static final int SLOT = 0xFF2A1406;
	private static final int SELECTED = 0xFF8A4A12;
	private static final int SHADE = 0x99000000;
	private static final int BORDER = 0xFFC47307;
	private static final int LIGHT = 0xFFFFD27A;
	/**
	 * A fade takes this many fadeStep calls.
	 */
	private static final int FADE_STEPS = 8;
	/**
	 * The cell order of digit sheets: a character's index here is its cell column.
	 */
	private static final String DIGITS = "0123456789/-";

	/** Text colour and outline colour of the game's outlined text. */
	public static final int[] TEXT_COLORS = { 16768189, 3082497 };
	/**
	 * Set on the frame's graphics in the static block; wrapText and the width helpers measure with
	 * it too.
	 */
	public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** Art for the scrolling text bar; null draws a plain bar instead. */
	public static Image textBarImg;
	/** A screen-sized copy of a frame (see captureScreen), allocated while a map runs. */
	public static Image screenBuffer;
	/** A tap (press and release without moving) this frame, outside the screen corners. */
	public static boolean isTapped;
	/** The pointer is held down and has moved. */
	public static boolean isDragging;
	public static boolean vibrateOn = true;
	public static boolean showFps;

	/**
	 * The only image the game draws into; paint shows it directly unless a screen effect is on.
	 */
	private static final Image frame = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
	private static final Graphics g = frame.getGraphics();
	private static final GameCanvas canvas = new GameCanvas();
	/**
	 * What paint draws; flush points it at the frame or at the frame's filtered copy.
	 */
	private static Image shown = frame;
	/**
	 * Guards the input fields shared between the canvas's event callbacks and the game loop's
	 * pollKeys.
	 */
	private static final Object lock = new Object();
	/**
	 * keysHeld is what is down now. keyLatch collects presses since the last poll, so a press and
	 * release between two frames still counts, and keysPressed is this frame's copy of it.
	 * cornerBits are the bits the current pointer press holds down.
	 */
	private static int keysHeld, keyLatch, keysPressed, heldFrames, cornerBits;
	/**
	 * The latch flags carry pointer events to the next pollKeys, the same way keyLatch carries key
	 * presses.
	 */
	private static boolean pointerDown, pointerLatch, pointerHit, tapLatch, moved;
	private static int pointerX, pointerY;
	private static boolean paused;
	private static int background, screenEffect, fadeLevel, fps, fpsFrames;
	private static long fpsStart;
	/**
	 * The translation and clip saved by beginOverlay; null when no overlay is open.
	 */
	private static int[] overlayState;
	/** The frame's pixels while a screen effect is on (Image.createRGBImage copies them). */
	private static int[] effectPixels;

	static {
		// Sets the font once at class load; resetGraphics sets it again in case a screen changed
		// it.
		g.setFont(menuFont);
	}

	private Display()
	{
	}

	/** The game canvas: shows the frame and feeds the key state. */
	static final class GameCanvas extends Canvas
	{
		GameCanvas()
		{
			// Full-screen mode lets the canvas cover the soft-key area; getWidth and getHeight
			// still cope with a smaller canvas.
			setFullScreenMode(true);
		}

		protected void paint(Graphics graphics)
		{
			// Drawn unscaled at the origin, so a canvas larger than 240 x 320 shows the frame in
			// its top left.
			graphics.drawImage(shown, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		protected void keyPressed(int keyCode)
		{
			// Unknown keys map to 0, which changes nothing.
			press(keyBits(keyCode), true);
		}

		protected void keyReleased(int keyCode)
		{
			press(keyBits(keyCode), false);
		}

		protected void pointerPressed(int x, int y)
		{
			pointer(x, y, 0);
		}

		protected void pointerDragged(int x, int y)
		{
			pointer(x, y, 1);
		}

		protected void pointerReleased(int x, int y)
		{
			pointer(x, y, 2);
		}

		protected void hideNotify()
		{
			// While the canvas is hidden, flush returns without showing anything.
			paused = true;
		}

		protected void showNotify()
		{
			paused = false;
		}

		int gameAction(int keyCode)
		{
			try {
				// getGameAction throws IllegalArgumentException for a code that is not a valid
				// key; that counts as no action.
				return getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
				return 0;
			}
		}
	}

	public static Canvas getCanvas()
	{
		return canvas;
	}

	// ---- sizes ----

	public static int getScreenWidth()
	{
		return SCREEN_WIDTH;
	}

	public static int getScreenHeight()
	{
		return SCREEN_HEIGHT;
	}

	/** Width of the part of the screen the canvas shows (the whole screen in full-screen mode). */
	public static int getWidth()
	{
		// Only a canvas narrower than the frame is reported: a 176-pixel canvas gives 176, while a
		// 360-pixel one, or 0, gives 240.
		int w = canvas.getWidth();
		return w > 0 && w < SCREEN_WIDTH ? w : SCREEN_WIDTH;
	}

	public static int getHeight()
	{
		int h = canvas.getHeight();
		return h > 0 && h < SCREEN_HEIGHT ? h : SCREEN_HEIGHT;
	}

	/** True when the canvas shows less than the whole screen. */
	public static boolean hasContentArea()
	{
		return getWidth() != SCREEN_WIDTH || getHeight() != SCREEN_HEIGHT;
	}

	public static int getFontHeight()
	{
		return menuFont.getHeight();
	}

	/** Width of one (CJK) character. */
	public static int charWidth()
	{
		return menuFont.charWidth('\u4e2d');
	}

	public static int stringWidth(String s)
	{
		return menuFont.stringWidth(s);
	}

	// ---- keys and pointer ----

	static int keyBits(int keyCode)
	{
		// The table is searched first, so keypad digits map directly: '2' presses 1 (up), the same
		// as the UP key.
		for (int i = 0; i < KEY_CODES.length; i++) {
			if (KEY_CODES[i] == keyCode) {
				return KEY_BITS[i];
			}
		}
		// Devices whose arrow codes differ from those in the table still reach the direction bits
		// through their game action.
		switch (canvas.gameAction(keyCode)) {
		case Canvas.UP:
			return 1;
		case Canvas.DOWN:
			return 16;
		case Canvas.LEFT:
			return 64;
		case Canvas.RIGHT:
			return 4;
		case Canvas.FIRE:
			return 8;
		default:
			return 0;
		}
	}

	static void press(int bits, boolean down)
	{
		synchronized (lock) {
			if (down) {
				// A press both holds and latches, while a release clears only the held bit, so a
				// press shorter than a frame is still seen by the next pollKeys.
				keysHeld |= bits;
				keyLatch |= bits;
			} else {
				keysHeld &= ~bits;
			}
		}
	}

	/** phase 0 press, 1 drag, 2 release. */
	static void pointer(int x, int y, int phase)
	{
		synchronized (lock) {
			if (phase == 0) {
				pointerX = x;
				pointerY = y;
				pointerDown = true;
				pointerLatch = true;
				moved = false;
				// Corners are 60 x 40 pixels. A press at (10, 300) is at the left and at least 280
				// down, so it presses 4096, the left soft key; a press in the middle band presses
				// nothing.
				boolean top = y < 40, bottom = y >= SCREEN_HEIGHT - 40;
				cornerBits = x < 60 ? (top ? 1024 : bottom ? 4096 : 0) : x >= SCREEN_WIDTH - 60 ? (top ? 32 : bottom ? 8192 : 0) : 0;
				// Pressing the corner bit makes the corner act as a held key until the release.
				press(cornerBits, true);
			} else if (phase == 1) {
				// Once the pointer has gone more than 8 pixels from the press point, counting x
				// and y distance together, it counts as moved until the next press.
				moved |= Math.abs(x - pointerX) + Math.abs(y - pointerY) > 8;
			} else {
				press(cornerBits, false);
				// A tap needs a press, no move and no corner, and is latched for the next
				// pollKeys.
				tapLatch |= pointerDown && !moved && cornerBits == 0;
				pointerDown = false;
				cornerBits = 0;
			}
		}
	}

	/** Takes the key and pointer events since the last call as this frame's input. */
	public static void pollKeys()
	{
		synchronized (lock) {
			// heldFrames counts the frames in which keys stay down without a new press; any new
			// press resets it to 0.
			heldFrames = keysHeld != 0 && keyLatch == 0 ? heldFrames + 1 : 0;
			// The latches are handed over and cleared in one locked step, so an event that arrives
			// mid-poll is kept for the next frame.
			keysPressed = keyLatch;
			keyLatch = 0;
			pointerHit = pointerLatch;
			pointerLatch = false;
			isTapped = tapLatch;
			tapLatch = false;
			// Dragging is live state, not latched: it is true only while the pointer is down and
			// has moved.
			isDragging = pointerDown && moved;
		}
	}

	/** Forgets all input, held keys too: a key still held counts again only once pressed anew. */
	public static void clearKeys()
	{
		synchronized (lock) {
			// Zeroing keysHeld makes a key that is still held look released until it is pressed
			// again.
			keysHeld = keyLatch = keysPressed = heldFrames = cornerBits = 0;
			pointerDown = pointerLatch = pointerHit = tapLatch = moved = false;
			isTapped = isDragging = false;
		}
	}

	/** A key of the mask was pressed this frame. */
	public static boolean isKeyPressed(int mask)
	{
		return (keysPressed & mask) != 0;
	}

	/** A key of the mask is held (or was pressed this frame). */
	public static boolean isKeyDown(int mask)
	{
		return ((keysHeld | keysPressed) & mask) != 0;
	}

	/** Pressed this frame, or held for 8 frames and then every second frame. */
	public static boolean isKeyRepeated(int mask)
	{
		// On the press frame heldFrames is 0 and isKeyPressed answers. While the key is held on,
		// frames with heldFrames 8, 10 and 12 repeat, and 9 and 11 do not.
		return isKeyPressed(mask) || (keysHeld & mask) != 0 && heldFrames >= 8 && (heldFrames & 1) == 0;
	}

	public static boolean isAnyKeyHeld()
	{
		return keysHeld != 0;
	}

	/** Fire or the left soft key. */
	public static boolean isConfirmPressed()
	{
		// Fire (8) and the left soft key (4096) both confirm.
		return isKeyPressed(8 | 4096);
	}

	/** The right soft key. */
	public static boolean isBackPressed()
	{
		return isKeyPressed(8192);
	}

	/** The right soft key, labelled "skip" where skipping is offered. */
	public static boolean isSkipPressed()
	{
		return isKeyPressed(8192);
	}

	/** The '#' key, which runs a map's custom-key scripts. */
	public static boolean isCustomKeyPressed()
	{
		return isKeyPressed(2048);
	}

	public static boolean isPointerPressed()
	{
		return pointerHit;
	}

	/** The pointer was pressed this frame inside the rectangle. */
	public static boolean isPointerInRect(int x, int y, int w, int h)
	{
		// A half-open rectangle, tested against this frame's press position, not against where the
		// pointer is now.
		return pointerHit && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
	}

	/** A key press (when keys) or a pointer press (when pointer) this frame. */
	public static boolean isAnyInput(boolean keys, boolean pointer)
	{
		// && binds tighter than ||, so each flag guards only its own kind of input.
		return keys && keysPressed != 0 || pointer && pointerHit;
	}

	// ---- frame ----

	/** The graphics of the frame the game draws into. */
	public static Graphics getRootGroup()
	{
		return g;
	}

	/**
	 * Back to the default drawing state (at the start of a frame, and between layers): the whole
	 * screen as clip, black, the menu font. The translation stays (a screen may keep one).
	 */
	public static void resetGraphics()
	{
		// resetClip uses the current translation, which this method keeps.
		resetClip();
		g.setColor(0);
		g.setFont(menuFont);
	}

	/** Counts the frame for the frame-rate readout of drawHud; GameConfig paces the frames. */
	public static void throttleFrame()
	{
		long now = System.currentTimeMillis();
		fpsFrames++;
		// fpsStart starts at 0, so the first call lands here and only starts the count. After
		// that, 45 frames over 1500 ms give 30 fps.
		if (now - fpsStart >= 1000) {
			fps = (int) (fpsFrames * 1000 / (now - fpsStart));
			fpsStart = now;
			fpsFrames = 0;
		}
	}

	/** Shows the frame on the canvas, through the screen effect if one is set. */
	public static void flush()
	{
		// While the canvas is hidden the frame is neither shown nor filtered, and drawing into it
		// is unaffected.
		if (paused) {
			return;
		}
		if (screenEffect != 0) {
			if (effectPixels == null) {
				effectPixels = new int[SCREEN_WIDTH * SCREEN_HEIGHT];
			}
			// The frame is read into the reused pixel buffer and filtered there, so the frame
			// itself stays unfiltered for the next draw.
			frame.getRGB(effectPixels, 0, SCREEN_WIDTH, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			ArrayUtil.filter(effectPixels, screenEffect);
			// Alpha is off, so the filtered screen is shown opaque.
			shown = Image.createRGBImage(effectPixels, SCREEN_WIDTH, SCREEN_HEIGHT, false);
		} else {
			shown = frame;
		}
		canvas.repaint();
		// serviceRepaints waits until paint has run, so the next frame's drawing into the frame
		// does not overlap the showing of this one.
		canvas.serviceRepaints();
	}

	/** The frame is shown through the colour variant n of ArrayUtil.filter; 0 turns it off. */
	public static void applyScreenEffect(int n)
	{
		screenEffect = n;
	}

	/** A screen-sized image: reuse when it has that size, else a new one; source is copied in. */
	public static Image createScreenBuffer(Image reuse, Image source)
	{
		// Only an image of exactly the screen size is reused; anything else, or null, gets a new
		// blank image.
		Image buffer = reuse != null && reuse.getWidth() == SCREEN_WIDTH && reuse.getHeight() == SCREEN_HEIGHT
				? reuse : ArrayUtil.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
		if (source != null) {
			buffer.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		return buffer;
	}

	/** Copies the current frame into screenBuffer, when one is allocated. */
	public static void captureScreen()
	{
		if (screenBuffer != null) {
			// Copies into the existing buffer, so no image is allocated per capture.
			createScreenBuffer(screenBuffer, frame);
		}
	}

	/**
	 * One step of a fade over what is drawn: out darkens to the colour, in clears from it (black,
	 * or white). Returns true on the step that completes it.
	 */
	public static boolean fadeStep(boolean out, boolean black)
	{
		fadeLevel++;
		// Level 1 of 8 gives alpha 31, level 4 gives 127 and level 8 gives 255.
		int alpha = 255 * fadeLevel / FADE_STEPS;
		// Fading out shades more each step and fading in shades less; the shade is blended over
		// whatever the frame already holds.
		shade((out ? alpha : 255 - alpha) << 24 | (black ? 0 : 0xFFFFFF), 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (fadeLevel < FADE_STEPS) {
			return false;
		}
		// fadeLevel is shared, so one fade runs at a time; it resets only on the step that
		// completes a fade.
		fadeLevel = 0;
		return true;
	}

	/** Drawing until endOverlay is in screen coordinates over the whole screen. */
	public static void beginOverlay()
	{
		// Overlays do not nest: a second beginOverlay before endOverlay replaces the saved state.
		overlayState = new int[] { g.getTranslateX(), g.getTranslateY(), g.getClipX(), g.getClipY(),
				g.getClipWidth(), g.getClipHeight() };
		translate(0, 0);
		resetClip();
	}

	/** Restores the translation and clip saved by beginOverlay. */
	public static void endOverlay()
	{
		// Without a saved state, endOverlay does nothing.
		if (overlayState != null) {
			translate(overlayState[0], overlayState[1]);
			g.setClip(overlayState[2], overlayState[3], overlayState[4], overlayState[5]);
			overlayState = null;
		}
	}

	/** The frame rate, top left, when showFps is on. */
	public static void drawHud()
	{
		if (showFps) {
			drawTextColors(fps + " fps", 2, 2, Graphics.TOP | Graphics.LEFT, TEXT_COLORS);
		}
	}

	public static void dispose()
	{
		// A negative track closes the music player.
		ArrayUtil.playMusic(-1, false);
		screenBuffer = null;
		clearKeys();
	}

	// ---- settings ----

	public static boolean isMusicEnabled()
	{
		return GameData.soundOn;
	}

	public static boolean isVibrateEnabled()
	{
		return vibrateOn;
	}

	public static boolean isShowFps()
	{
		return showFps;
	}

	/** Paused while the canvas is hidden; flush then draws nothing. */
	public static boolean isPaused()
	{
		return paused;
	}

	public static void setPaused(boolean on)
	{
		paused = on;
	}

	/** The colour clearScreen() fills with. */
	public static void setBackground(int rgb)
	{
		background = rgb;
	}

	/** Feature bits of the device: 1 pointer, 2 pointer drag, 4 key repeat. */
	public static boolean hasFeature(int feature)
	{
		// Queried from the canvas on each call, and every requested bit must be present:
		// hasFeature(3) needs both pointer and drag events.
		int features = (canvas.hasPointerEvents() ? 1 : 0) | (canvas.hasPointerMotionEvents() ? 2 : 0)
				| (canvas.hasRepeatEvents() ? 4 : 0);
		return (features & feature) == feature;
	}

	// ---- state ----

	public static void setColor(int rgb)
	{
		g.setColor(rgb);
	}

	public static void setColorRgb(int r, int gr, int b)
	{
		g.setColor(r, gr, b);
	}

	/** Sets the translation to (x, y), not relative to the current one. */
	public static void translate(int x, int y)
	{
		// Absolute, because Graphics.translate is relative: from a translation of (10, 5),
		// translate(0, 0) shifts by (-10, -5).
		g.translate(x - g.getTranslateX(), y - g.getTranslateY());
	}

	public static void setClip(int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	/** The whole screen as clip. */
	public static void resetClip()
	{
		// The clip is in translated coordinates, so offsetting by the translation puts it at the
		// screen's top left.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	public static int getClipTop()
	{
		return g.getClipY();
	}

	public static int getClipBottom()
	{
		return g.getClipY() + g.getClipHeight();
	}

	/** The drawRegion transform for the flips: none 0, x 2 (mirror), y 1, both 3 (180 degrees). */
	public static int getTransform(boolean flipX, boolean flipY)
	{
		return (flipX ? 2 : 0) ^ (flipY ? 1 : 0);
	}

	// ---- shapes ----

	public static void fillRect(int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	/** Fills the rectangle with the colour. */
	public static void clearRect(int x, int y, int w, int h, int rgb)
	{
		setColor(rgb);
		fillRect(x, y, w, h);
	}

	/** Fills the whole screen with the colour. */
	public static void clearScreen(int rgb)
	{
		// Offset by the translation, like resetClip, so the fill covers the screen wherever the
		// origin was moved.
		clearRect(-g.getTranslateX(), -g.getTranslateY(), SCREEN_WIDTH, SCREEN_HEIGHT, rgb);
	}

	/** Fills the whole screen with the background colour. */
	public static void clearScreen()
	{
		clearScreen(background);
	}

	/** Outline of the w x h rectangle in the colour. */
	public static void drawRect(int x, int y, int w, int h, int rgb)
	{
		setColor(rgb);
		// Graphics.drawRect covers width + 1 pixels, so passing w - 1 outlines exactly w.
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawLine(int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawLineColor(int x1, int y1, int x2, int y2, int rgb)
	{
		setColor(rgb);
		drawLine(x1, y1, x2, y2);
	}

	public static void drawPoint(int x, int y)
	{
		fillRect(x, y, 1, 1);
	}

	/** Fills with an ARGB colour, blending by its alpha. */
	private static void shade(int argb, int x, int y, int w, int h)
	{
		// A non-positive width draws nothing; the check also avoids allocating a negative-length
		// row.
		if (w <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			// One row buffer is drawn h times with alpha processing, which blends the colour over
			// the frame instead of replacing it.
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/** A box: fill is ARGB (opaque, translucent, or 0 for none), border RGB or -1 for none. */
	private static void box(int x, int y, int w, int h, int fill, int border)
	{
		// Opaque fills use fillRect, which ignores alpha; other non-zero fills are blended through
		// shade.
		if (fill >>> 24 == 0xFF) {
			clearRect(x, y, w, h, fill);
		} else if (fill != 0) {
			shade(fill, x, y, w, h);
		}
		// -1 marks no border, since border colours are RGB values without an alpha byte.
		if (border != -1) {
			drawRect(x, y, w, h, border);
		}
	}

	/** Lines of length len side by side, one per colour (a bar when colors has several). */
	public static void drawColorLine(int x, int y, int[] colors, int len, boolean vertical)
	{
		for (int i = 0; i < colors.length; i++) {
			clearRect(vertical ? x + i : x, vertical ? y : y + i, vertical ? 1 : len, vertical ? len : 1, colors[i]);
		}
	}

	/** colors: fill, border, inner top line, inner bottom line. Style 1 rounds the corners. */
	public static void drawGaugeFrame(int style, int x, int y, int w, int h, int[] colors)
	{
		// The fill and the inner lines are drawn first, then the border over their edges. With
		// style 1 the border lines stop one pixel short of each end, leaving the four corner
		// pixels unpainted.
		clearRect(x + 1, y + 1, w - 2, h - 2, colors[0]);
		clearRect(x + 1, y + 1, w - 2, 1, colors[2]);
		clearRect(x + 1, y + h - 2, w - 2, 1, colors[3]);
		int c = style == 1 ? 1 : 0;
		clearRect(x + c, y, w - 2 * c, 1, colors[1]);
		clearRect(x + c, y + h - 1, w - 2 * c, 1, colors[1]);
		clearRect(x, y + c, 1, h - 2 * c, colors[1]);
		clearRect(x + w - 1, y + c, 1, h - 2 * c, colors[1]);
	}

	/** colors: fill, then border. */
	public static void fillPanel(int x, int y, int w, int h, int[] colors)
	{
		// The fill colour is forced opaque, so box takes the fillRect path.
		box(x, y, w, h, 0xFF000000 | colors[0], colors.length > 1 ? colors[1] : -1);
	}

	/** A gradient through the colours, across the width when horizontal, else down the height. */
	public static void fillGradient(int x, int y, int w, int h, boolean horizontal, int[] colors)
	{
		int n = horizontal ? w : h;
		for (int i = 0; i < n; i++) {
			// pos steps through the colour list in 1/256 units. With two colours and three rows,
			// the rows get pos 0, 128 and 256: the first colour, the midpoint and the last colour.
			int pos = n > 1 ? i * (colors.length - 1) * 256 / (n - 1) : 0;
			// b is clamped so that the last row, whose t is 0, does not read past the list.
			int a = colors[pos >> 8], b = colors[Math.min((pos >> 8) + 1, colors.length - 1)], t = pos & 255;
			int rgb = 0;
			for (int s = 0; s <= 16; s += 8) {
				// Blends blue, green and red at shifts 0, 8 and 16; the alpha byte is not carried
				// over.
				rgb |= (((a >> s) & 255) * (256 - t) + ((b >> s) & 255) * t >> 8) << s;
			}
			clearRect(horizontal ? x + i : x, horizontal ? y : y + i, horizontal ? 1 : w, horizontal ? h : 1, rgb);
		}
	}

	public static void drawBox(int x, int y, int w, int h, boolean framed)
	{
		box(x, y, w, h, FILL, framed ? BORDER : -1);
	}

	/** A box with a double border. */
	public static void drawPanelBox(int x, int y, int w, int h, boolean framed)
	{
		drawDialogFrame(x, y, w, h, framed, true);
	}

	/** A dialog box with a double border; without fill it is a translucent shade. */
	public static void drawDialogFrame(int x, int y, int w, int h, boolean border, boolean fill)
	{
		box(x, y, w, h, fill ? FILL : SHADE, border ? BORDER : -1);
		if (border) {
			// The inner border, 2 pixels in, makes the double border.
			drawRect(x + 2, y + 2, w - 4, h - 4, BORDER);
		}
	}

	/** A slot; without fill it is a translucent shade. */
	public static void drawSlot(int x, int y, int w, int h, boolean border, boolean fill)
	{
		box(x, y, w, h, fill ? SLOT : SHADE, border ? BORDER : -1);
	}

	public static void drawSelectedSlot(int x, int y, int w, int h, boolean border, boolean fill)
	{
		// Without fill, the box is LIGHT's colour at about half opacity instead of the selected
		// colour.
		box(x, y, w, h, fill ? SELECTED : 0x80FFD27A, border ? LIGHT : -1);
	}

	/** A translucent light bar; strong is brighter. */
	public static void drawHighlight(int x, int y, int w, int h, boolean strong)
	{
		shade(strong ? 0x90FFD27A : 0x50FFD27A, x, y, w, h);
	}

	public static void drawButton(String label, int x, int y, int w, int h)
	{
		drawSlot(x, y, w, h, true, true);
		drawTextInRect(label, x, y, w, h, TEXT_COLORS);
	}

	/** The menu area under the tabs. */
	public static void drawContentArea(int x, int y, int w, int h)
	{
		box(x, y, w, h, CONTENT, BORDER);
	}

	public static void drawTabFrame(int x, int y, int w, int h)
	{
		box(x, y, w, h, FILL, BORDER);
	}

	/** The outer edge of the tab strip: the left (side 0) or right edge of the tab, h long. */
	public static void drawTabEdge(int x, int y, int w, int h, int side)
	{
		clearRect(side == 0 ? x : x + w - 1, y, 1, h, BORDER);
	}

	/** Tints the whole screen with the menu colour, the scene showing faintly through. */
	public static void drawPanelBackground()
	{
		shade(0xD0281405, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/** Darkens the scene drawn under a panel. */
	public static void drawSceneOverlay()
	{
		shade(0x80000000, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	// ---- text ----

	/** drawString with any anchor: VCENTER, which MIDP rejects for text, is placed here. */
	public static void drawString(String s, int x, int y, int anchor)
	{
		// Graphics.drawString rejects VCENTER, so it becomes TOP half a font height up: HCENTER |
		// VCENTER at y 100 with a 20-pixel font draws with TOP at 90.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= getFontHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		// A missing horizontal or vertical part defaults to LEFT or TOP, so every anchor
		// combination passed in is accepted.
		int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		g.drawString(s, x, y, (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v));
	}

	public static void drawText(String s, int x, int y, int anchor, int rgb)
	{
		setColor(rgb);
		drawString(s, x, y, anchor);
	}

	/** Text in colors[0] outlined in colors[1]. */
	public static void drawTextColors(String s, int x, int y, int anchor, int[] colors)
	{
		// The outline is the text in colors[1] at four one-pixel offsets, drawn before the main
		// text covers its middle; a one-colour array draws plain text.
		if (colors.length > 1) {
			setColor(colors[1]);
			drawString(s, x - 1, y, anchor);
			drawString(s, x + 1, y, anchor);
			drawString(s, x, y - 1, anchor);
			drawString(s, x, y + 1, anchor);
		}
		drawText(s, x, y, anchor, colors[0]);
	}

	/** Outlined text centred in the rectangle. */
	public static void drawTextInRect(String s, int x, int y, int w, int h, int[] colors)
	{
		drawTextColors(s, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER, colors);
	}

	public static void drawColoredTextInRect(String s, int x, int y, int w, int h, int rgb)
	{
		drawText(s, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER, rgb);
	}

	/** Centred on the screen. */
	public static void drawCenteredText(String s, int rgb)
	{
		drawText(s, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER, rgb);
	}

	/**
	 * The text wrapped ('|' breaks lines) to the rectangle less padding on each side, outlined;
	 * centred lines and block, or from the top left corner.
	 */
	public static void drawWrappedText(String text, int x, int y, int w, int h, int[] colors, boolean centered,
			int padding)
	{
		String[] lines = ArrayUtil.wrapText(text, '|', w - 2 * padding);
		int lineHeight = getFontHeight() + 4;
		// Centred blocks are placed by their total height: three 24-pixel lines in a 100-pixel box
		// start 14 pixels down.
		int top = centered ? y + (h - lines.length * lineHeight) / 2 : y + padding;
		for (int i = 0; i < lines.length; i++) {
			drawTextColors(lines[i], centered ? x + w / 2 : x + padding, top + i * lineHeight,
					centered ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP, colors);
		}
	}

	/**
	 * Lines font height + 3 apart, the first at (x + padX, y + padY + offset), clipped to the
	 * rectangle: callers scroll by lowering offset each frame.
	 */
	public static void drawScrollingLines(String[] lines, int x, int y, int w, int h, int offset, int padX, int padY,
			int rgb)
	{
		// Saves the clip, narrows it by intersection, then restores it, so the caller's clip
		// survives.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		setColor(rgb);
		for (int i = 0; i < lines.length; i++) {
			drawString(lines[i], x + padX, y + padY + offset + i * (getFontHeight() + 3), Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** A title bar with the text centred in the current colour. */
	public static void drawTitle(String s, int x, int y, int w, int h)
	{
		// The current colour is read before box changes it, and becomes the text colour.
		int rgb = g.getColor();
		box(x, y, w, h, FILL, BORDER);
		drawTextColors(s, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER, new int[] { rgb, TEXT_COLORS[1] });
	}

	/**
	 * A menu box, centred on the screen or at its right side, the title on top and the selected
	 * item highlighted; long lists show the rows around the selection.
	 */
	public static void drawMenu(String title, String[] items, int index, boolean centered)
	{
		int rowHeight = 24;
		int titleHeight = ArrayUtil.isEmpty(title) ? 0 : rowHeight;
		// Rows that fit in the screen height less 60 and the title: with a title, 236 / 24 gives
		// 9.
		int rows = Math.min(items.length, (SCREEN_HEIGHT - 60 - titleHeight) / rowHeight);
		// Keeps the selection centred where it can: with 20 items and 9 rows, index 15 shows items
		// 11 to 19, and index 2 shows items 0 to 8.
		int first = ArrayUtil.clamp(index - rows / 2, 0, items.length - rows);
		// Wide enough for the widest item or the title, plus 40 pixels.
		int w = Math.max(ArrayUtil.maxTextWidth(items), titleHeight == 0 ? 0 : stringWidth(title)) + 40;
		int h = titleHeight + rows * rowHeight + 16;
		int x = centered ? (SCREEN_WIDTH - w) / 2 : SCREEN_WIDTH - w - 8;
		int y = (SCREEN_HEIGHT - h) / 2;
		drawDialogFrame(x, y, w, h, true, true);
		if (titleHeight > 0) {
			drawTextInRect(title, x, y + 8, w, rowHeight, TEXT_COLORS);
			clearRect(x + 8, y + 8 + rowHeight, w - 16, 1, BORDER);
		}
		for (int i = 0; i < rows; i++) {
			int rowY = y + 8 + titleHeight + i * rowHeight;
			if (first + i == index) {
				drawHighlight(x + 6, rowY + 2, w - 12, rowHeight - 4, true);
			}
			drawTextInRect(items[first + i], x, rowY, w, rowHeight, TEXT_COLORS);
		}
	}

	/** Soft-key labels at the bottom corners of the screen; a null label is left out. */
	public static void drawSoftKeys(String left, String right)
	{
		drawSoftKeysAt(left, right, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
	}

	/** The confirm/back labels of menus. */
	public static void drawSoftKeyBar()
	{
		drawSoftKeys("确定", "返回");
	}

	/**
	 * Soft-key labels at the bottom corners of the rectangle, 4 px in: the left one with anchor,
	 * the right one with it mirrored. Outlined, in the current colour.
	 */
	public static void drawSoftKeysAt(String left, String right, int x, int y, int w, int h, int anchor)
	{
		// Both labels take the current colour, outlined in the standard outline colour.
		int[] colors = { g.getColor(), TEXT_COLORS[1] };
		if (left != null) {
			drawTextColors(left, x + 4, y + h - 4, anchor, colors);
		}
		if (right != null) {
			// Only a LEFT anchor is flipped to RIGHT; any other horizontal part is used as given
			// for the right label too.
			int mirrored = (anchor & Graphics.LEFT) != 0 ? anchor & ~Graphics.LEFT | Graphics.RIGHT : anchor;
			drawTextColors(right, x + w - 4, y + h - 4, mirrored, colors);
		}
	}

	// ---- images ----

	public static void drawImage(Image img, int x, int y, int anchor)
	{
		g.drawImage(img, x, y, anchor);
	}

	public static void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
	{
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	public static void drawTransformedImage(Image img, int transform, int x, int y, int anchor)
	{
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** Cell (col, row) of an image cut into cols x rows equal cells. */
	public static void drawCell(Image img, int cols, int rows, int col, int row, int x, int y, int anchor)
	{
		// Integer division: a sheet whose size does not divide evenly by cols or rows leaves the
		// remainder unused.
		int w = img.getWidth() / cols, h = img.getHeight() / rows;
		drawRegion(img, col * w, row * h, w, h, 0, x, y, anchor);
	}

	/** Centred in the rectangle. */
	public static void drawImageInRect(Image img, int x, int y, int w, int h)
	{
		drawImage(img, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** Tiles the image over the rectangle. */
	public static void fillWithImage(Image img, int x, int y, int w, int h)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// Tiles start at the rectangle's top left, and the clip cuts off the last row and column.
		for (int i = 0; i < w; i += img.getWidth()) {
			for (int j = 0; j < h; j += img.getHeight()) {
				drawImage(img, x + i, y + j, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	public static void drawDigits(Image img, String text, int[] spacing, int x, int y, int anchor)
	{
		drawDigitsSplit(img, text, spacing, x, y, anchor, -1);
	}

	/**
	 * Text from a digit sheet: cells spacing[0] x spacing[1] in the order "0123456789/-", one
	 * every spacing[2] px. Characters up to splitIndex come from the sheet's second row, when it
	 * has one.
	 */
	public static void drawDigitsSplit(Image img, String text, int[] spacing, int x, int y, int anchor, int splitIndex)
	{
		// The total width: with spacing {8, 10, 7}, "12/3" spans 3 × 7 + 8 = 29 pixels.
		int w = (text.length() - 1) * spacing[2] + spacing[0];
		int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
		int top = (anchor & Graphics.VCENTER) != 0 ? y - spacing[1] / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - spacing[1] : y;
		// The second row is used only when the sheet is at least two cells tall.
		boolean twoRows = img.getHeight() >= 2 * spacing[1];
		for (int i = 0; i < text.length(); i++) {
			int cell = DIGITS.indexOf(text.charAt(i));
			// A character outside the set draws nothing but still takes its slot; '/' is cell 10.
			if (cell >= 0) {
				// A splitIndex of -1 puts no character on the second row.
				drawRegion(img, cell * spacing[0], i <= splitIndex && twoRows ? spacing[1] : 0, spacing[0], spacing[1], 0,
						left + i * spacing[2], top, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
