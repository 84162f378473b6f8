/*
 * Gathers the static helpers the game calls from everywhere. They cover resource streams and
 * images, colour filters that Display also applies to whole-screen effects, random and fixed-point
 * numbers, and array copies. They also split text and wrap it to a pixel width with Display's menu
 * font, play music, and hand purchases to GameData.message. The only shared state is the random
 * generator and the music player with its current track. playMusic closes and replaces that player
 * as tracks change, and Display.dispose stops it by asking for a negative track.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;


/**
 * The game's helpers: resources and images, numbers, arrays, text, sound and the purchase call.
 * Music track n is the resource /m<n>.mid.
 */
public class ArrayUtil
{
	/** Size of an inventory slot. */
	public static final int slotWidth = 24;
	public static final int slotHeight = 24;

	/**
	 * One generator shared by random and randomRange.
	 */
	private static final Random random = new Random();
	private static Player player;
	/**
	 * The track last requested, -1 before any; playMusic compares against it to leave a playing
	 * track alone.
	 */
	private static int musicTrack = -1;

	private ArrayUtil()
	{
	}

	// ---- resources and images ----

	/** The resource as a data stream, or null when there is none. */
	public static DataInputStream openStream(String path)
	{
		InputStream in = MIDPHelper.b(ArrayUtil.class, path);
		// A missing resource yields null, so callers must check before reading.
		return in == null ? null : new DataInputStream(in);
	}

	/** The PNG resource as an image, or null when it is missing or unreadable. */
	public static Image loadImage(String path)
	{
		InputStream in = MIDPHelper.b(ArrayUtil.class, path);
		try {
			// Image.createImage throws IOException for data it cannot decode; that is reported and
			// turned into null below.
			return in == null ? null : Image.createImage(in);
		} catch (IOException e) {
			System.err.println("image " + path + ": " + e);
			return null;
		}
	}

	/** The image in colour variant variant (see filter); variant 0 is the image itself. */
	public static Image loadImageVariant(String path, int variant)
	{
		Image img = loadImage(path);
		// Variant 0 returns the loaded image itself, without copying its pixels.
		if (img == null || variant == 0) {
			return img;
		}
		int[] argb = pixels(img);
		filter(argb, variant);
		// Alpha processing is on, so the transparency that filter leaves in place is kept.
		return createRgbImage(argb, img.getWidth(), img.getHeight(), true);
	}

	/** Variant 1 turns the colours grey; a higher variant n divides them by n (darker). */
	static void filter(int[] argb, int variant)
	{
		for (int i = 0; i < argb.length; i++) {
			int c = argb[i];
			int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
			if (variant == 1) {
				// A weighted grey of 30, 59 and 11 percent: pure red (255, 0, 0) becomes 76 in
				// every channel.
				r = g = b = (r * 30 + g * 59 + b * 11) / 100;
			} else {
				// Variant 2 halves each channel, so 200 becomes 100.
				r /= variant;
				g /= variant;
				b /= variant;
			}
			// The alpha byte is copied unchanged, so transparent pixels stay transparent.
			argb[i] = c & 0xFF000000 | r << 16 | g << 8 | b;
		}
	}

	private static int[] pixels(Image img)
	{
		int w = img.getWidth(), h = img.getHeight();
		int[] argb = new int[w * h];
		// Scan length w stores the pixels row by row without gaps.
		img.getRGB(argb, 0, w, 0, 0, w, h);
		return argb;
	}

	/** A blank (white) image to draw into. */
	public static Image createImage(int w, int h)
	{
		return Image.createImage(w, h);
	}

	public static Image createRgbImage(int[] argb, int w, int h, boolean alpha)
	{
		return Image.createRGBImage(argb, w, h, alpha);
	}

	/** A copy of the image at percent of its opacity. */
	public static Image createAlphaImage(Image img, int percent)
	{
		int[] argb = pixels(img);
		for (int i = 0; i < argb.length; i++) {
			// The unsigned shift reads opaque alpha as 255 rather than a negative number; at 50
			// percent it becomes 127.
			argb[i] = ((argb[i] >>> 24) * percent / 100) << 24 | argb[i] & 0xFFFFFF;
		}
		return createRgbImage(argb, img.getWidth(), img.getHeight(), true);
	}

	// ---- numbers ----

	/** 0 to n - 1 (0 when n is not positive). */
	public static int random(int n)
	{
		// Random.nextInt rejects a non-positive bound, hence the guard.
		return n > 0 ? random.nextInt(n) : 0;
	}

	/** min to max, both included. */
	public static int randomRange(int min, int max)
	{
		// randomRange(3, 5) asks random(3) for 0 to 2 and adds 3; a max below min gives min.
		return min + random(max - min + 1);
	}

	public static int clamp(int value, int min, int max)
	{
		return value < min ? min : value > max ? max : value;
	}

	/** value brought into min..max by wrapping around: max + 1 gives min, min - 1 gives max. */
	public static int wrap(int value, int min, int max)
	{
		int n = max - min + 1;
		// Java's % keeps the dividend's sign, so n is added and the remainder taken again:
		// wrap(-1, 0, 4) gives (-1 + 5) % 5 = 4, and wrap(6, 0, 4) gives 1. An empty range gives
		// min.
		return n <= 0 ? min : min + ((value - min) % n + n) % n;
	}

	/**
	 * steps values going evenly from from to to; the last is to, the first is from when
	 * includeStart, else one step past it.
	 */
	public static int[] interpolate(int steps, int from, int to, boolean includeStart)
	{
		int[] values = new int[steps];
		// interpolate(4, 0, 30, true) divides by 3 and gives 0, 10, 20, 30; with false it divides
		// by 4 and gives 7, 15, 22, 30, rounded down. One step with includeStart gives just to,
		// and zero steps give an empty array.
		int n = includeStart ? steps - 1 : steps;
		for (int i = 0; i < steps; i++) {
			values[i] = n == 0 ? to : from + (to - from) * (includeStart ? i : i + 1) / n;
		}
		return values;
	}

	/** Sine of the angle in degrees, fixed point with 4096 as 1. */
	public static int sin(int degrees)
	{
		// Adding 0.5 before floor rounds to the nearest value: sin(90) is 4096 and sin(30) is
		// 2048.
		return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 4096 + 0.5);
	}

	public static int cos(int degrees)
	{
		// The cosine is the sine shifted by 90 degrees.
		return sin(degrees + 90);
	}

	// ---- arrays ----

	/** System.arraycopy for the game's arrays. */
	public static void copy(Object src, int srcPos, Object dst, int dstPos, int length)
	{
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	/** Copies length entries; those past the end of src are fill. */
	public static void copyInts(int[] src, int srcPos, int[] dst, int dstPos, int length, int fill)
	{
		for (int i = 0; i < length; i++) {
			// Entries beyond src's end take fill, so dst can be padded past the end of the source.
			dst[dstPos + i] = srcPos + i < src.length ? src[srcPos + i] : fill;
		}
	}

	public static void copyStrings(String[] src, int srcPos, String[] dst, int dstPos, int length, String fill)
	{
		for (int i = 0; i < length; i++) {
			dst[dstPos + i] = srcPos + i < src.length ? src[srcPos + i] : fill;
		}
	}

	public static boolean contains(int value, int[] array)
	{
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}

	public static boolean contains(int value, short[] array)
	{
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}

	/** The values of ids without repeats, in first-seen order or sorted. */
	public static int[] distinct(int[] ids, boolean sort)
	{
		// Sized for the case where every value differs, then trimmed to n.
		int[] values = new int[ids.length];
		int n = 0;
		for (int i = 0; i < ids.length; i++) {
			boolean seen = false;
			for (int j = 0; j < n; j++) {
				// A quadratic scan, fine for short lists: {3, 1, 3, 2} gives {3, 1, 2}, or {1, 2,
				// 3} when sorted.
				seen |= values[j] == ids[i];
			}
			if (!seen) {
				values[n++] = ids[i];
			}
		}
		int[] result = new int[n];
		copy(values, 0, result, 0, n);
		if (sort) {
			sortInts(result);
		}
		return result;
	}

	/** Sorts ascending, in place. */
	public static void sortInts(int[] values)
	{
		// Insertion sort: each value shifts the larger ones before it one place right, then drops
		// into the gap.
		for (int i = 1; i < values.length; i++) {
			int v = values[i], j = i - 1;
			for (; j >= 0 && values[j] > v; j--) {
				values[j + 1] = values[j];
			}
			values[j + 1] = v;
		}
	}

	// ---- text ----

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}

	/** The parts of text from start between separators, trimmed when trim. */
	public static String[] split(String text, char separator, int start, boolean trim)
	{
		Vector parts = new Vector();
		for (int from = start;;) {
			int to = text.indexOf(separator, from);
			// Each separator ends one part: "a,,b" gives "a", "", "b", and an empty text gives one
			// empty part. Characters before start are skipped.
			String part = to < 0 ? text.substring(from) : text.substring(from, to);
			parts.addElement(trim ? part.trim() : part);
			if (to < 0) {
				break;
			}
			from = to + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** The numbers of "1,2,3". */
	public static int[] splitInts(String text, char separator)
	{
		String[] parts = split(text, separator, 0, true);
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Integer.parseInt throws NumberFormatException for a part that is empty or not a
			// number, even after the trim.
			values[i] = Integer.parseInt(parts[i]);
		}
		return values;
	}

	/**
	 * The lines of text: a new line at each separator, and wherever the next character would go
	 * past width pixels in the game font (each line keeps at least one character).
	 */
	public static String[] wrapText(String text, char separator, int width)
	{
		Vector lines = new Vector();
		String[] parts = split(text, separator, 0, false);
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			int start = 0;
			do {
				// A line always starts with one character, even one wider than width, so the loop
				// always advances.
				int end = start + 1;
				while (end < part.length()
						&& Display.menuFont.substringWidth(part, start, end + 1 - start) <= width) {
					end++;
				}
				// An empty part, from two separators in a row, yields one empty line here.
				end = Math.min(end, part.length());
				lines.addElement(part.substring(start, end));
				start = end;
			} while (start < part.length());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Pixel width of the widest string. */
	public static int maxTextWidth(String[] texts)
	{
		int max = 0;
		for (int i = 0; i < texts.length; i++) {
			max = Math.max(max, Display.stringWidth(texts[i]));
		}
		return max;
	}

	// ---- time and sound ----

	public static void sleep(long ms)
	{
		// An interrupt ends the sleep early and is ignored.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Plays music track (/m<track>.mid), looping or once; the track already playing goes on, a
	 * negative track stops the music. Without an audio device the game goes on silently.
	 */
	public static void playMusic(int track, boolean loop)
	{
		// A finished one-shot track is no longer STARTED, so asking for it again replays it.
		if (track == musicTrack && player != null && player.getState() == Player.STARTED) {
			return;
		}
		try {
			if (player != null) {
				player.close();
			}
			player = null;
			// Set before the player is created; because player stays null on failure, the next
			// call with the same track tries again.
			musicTrack = track;
			// A negative track opens nothing, so the old player is closed and the music stays off.
			InputStream in = track < 0 ? null : MIDPHelper.b(ArrayUtil.class, "/m" + track + ".mid");
			if (in != null) {
				player = Manager.createPlayer(in, "audio/midi");
				// A loop count of -1 repeats forever.
				player.setLoopCount(loop ? -1 : 1);
				player.start();
			}
		} catch (Exception e) {
			System.err.println("music " + track + ": " + e);
			player = null;
		}
	}

	/** After a save with sound on: a short tone. */
	public static void onSaveWithSound()
	{
		try {
			// MMAPI playTone takes a note, a duration in milliseconds and a volume: here 150 ms at
			// volume 80; failures are logged and ignored.
			Manager.playTone(84, 150, 80);
		} catch (Exception e) {
			System.err.println("tone: " + e);
		}
	}

	/** After a save with sound off: a short vibration, when vibration is on. */
	public static void onSaveSilent()
	{
		if (Display.isVibrateEnabled()) {
			// Vibrates for 150 ms on the MIDlet's display.
			GameMIDlet.getDisplay().vibrate(150);
		}
	}

	// ---- purchases ----

	/** Buys item id through the billing layer; true when it is paid for. */
	public static boolean pay(int id)
	{
		// The purchase runs synchronously: the caller resumes only once handleChoice returns.
		return GameData.message.handleChoice(id);
	}
}
