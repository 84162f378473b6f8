/*
 * Holds all global game state as statics and runs the main loop. run loads messages, settings,
 * data tables and the party, then plays one map after another until quit is set. changeMap stores
 * the next map and stops the running map, and onMapExit makes that map the level for the next pass
 * of the loop. Screen loops pace themselves with beginFrame and endFrame, and endFrame also steps
 * the cached palette animations. Saves and settings go into two records of one RMS store, and
 * onPurchased applies paid rewards and writes the settings at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's state and its main loop: the data tables, the party and the script variables, the
 * image cache, the game flow from map to map, saves and settings (MIDP RMS) and the purchases.
 * Everything is static; the one instance is the Runnable the MIDlet starts.
 */
public class GameData implements Runnable {
	// Record ids in the record store: the game save, and the settings with the purchases, which
	// outlive a new game.
	private static final int RECORD_GAME = 1;
	private static final int RECORD_SETTINGS = 2;
	private static final String STORE_NAME = "game";
	/**
	 * This is the size of the script variable array; clearStory and readGame both rebuild
	 * variables at this length.
	 */
	private static final int VAR_COUNT = 512;
	// Each game speed step takes this many milliseconds off GameConfig's frame time.
	private static final int SPEED_STEP = 10;

	public static Party playerParty;
	public static Hero[] allRoles = new Hero[0];
	public static GameMap currentMap;
	// Id of the current map; 0 is the title.
	public static int level;
	public static String taskText = "";
	public static int taskIndex;
	public static com.belranex.t11.XMessage message;

	public static boolean soundOn;
	public static boolean animationsOn = true;
	public static boolean useScreenBuffer;
	public static boolean separateRoleFrames;
	public static boolean unlimitedMp;
	public static boolean flyLearned;
	public static boolean stealLearned;
	public static boolean firstUnlocked;
	public static boolean secondUnlocked;
	public static boolean firstPurchaseDone;
	// Experience multiplier (2 with double exp) and battle money multiplier (4 after purchase 100).
	public static int expRate = 1;
	public static int moneyRate = 1;
	/**
	 * This starting value comes from GameConfig; readSettings and purchase 5 replace it.
	 */
	public static int maxLevel = GameConfig.getMaxLevel();

	public static int[] expTable = new int[0];
	public static short[][][] comboTable = new short[0][][];
	public static short[][][] shops = new short[0][][];
	public static short[] battleShopItems = new short[0];
	public static int[] bgIds = new int[0];
	public static String[] bgImageIds = new String[0];
	public static byte[] levelBgIndex = new byte[0];
	public static String[] galleryTexts = new String[0];
	public static String[] unlockedTitles = new String[0];
	public static String[] lockedTitles = new String[0];
	private static short[] galleryVars = new short[0];
	public static short[] defaultItemIds;
	public static short[] defaultItemCounts;
	public static short[] defaultStockIds;
	public static short[] defaultStockCounts;
	public static short[] defaultStockSubtypes;

	// Traces the debug menu exports: maps entered, each variable's values, dialog lines.
	public static Vector sceneTrace = new Vector();
	/**
	 * There is one Vector per script variable, created in the static block, so setVariable can
	 * append without a null check.
	 */
	public static Vector[] varTrace = new Vector[VAR_COUNT];
	public static Vector dialogTrace = new Vector();

	private static int[] variables = new int[VAR_COUNT];
	private static boolean started;
	private static boolean quit;
	// Set by destroy: the MIDlet ends once the main loop has left the current map.
	private static boolean exiting;
	private static int frameCount;
	/**
	 * This is a step count from 0 upward, multiplied by SPEED_STEP in startClock; it is stored
	 * with the game save and cleared by clearStory.
	 */
	private static int gameSpeed;
	// Where the next map starts: its id and the hero's position and direction (-1: as the map has it).
	private static int nextLevel;
	private static int nextX = -1;
	private static int nextY = -1;
	private static int nextDir = -1;
	/**
	 * Keys are "path#palette" for plain images and animationKey's string for animations; values
	 * are CachedImage entries.
	 */
	private static final Hashtable images = new Hashtable();

	static {
		for (int i = 0; i < VAR_COUNT; i++)
			varTrace[i] = new Vector();
	}

	/** An image in the cache; an animated one also keeps its frames and its timer. */
	private static class CachedImage {
		Image image;
		/**
		 * This counts loadImage and loadAnimatedImage calls not yet released; release drops the
		 * entry once it falls to 0 or below.
		 */
		int refs;
		Image[] frames;
		/**
		 * times[k] is how many endFrame calls frame k stays shown.
		 */
		int[] times;
		boolean loop;
		int frame;
		/**
		 * This counts endFrame calls since the current frame was drawn.
		 */
		int timer;

		CachedImage(Image image) {
			this.image = image;
		}
	}

	private GameData() {
	}

	public static boolean isStarted() {
		return started;
	}

	public static Runnable getMainLoop() {
		// Marked started at once, so a resume before the thread runs does not start a second loop.
		started = true;
		return new GameData();
	}

	public void run() {
		try {
			// The loading screen is drawn before anything is loaded, and again at 5 percent once
			// the tables are in.
			setLoadingProgress(0);
			message = new GameMessage();
			GameConfig.initMessages();
			message.loadState();
			// Settings are read before the tables and the party; a missing or empty settings
			// record leaves the field defaults.
			loadRecord(RECORD_SETTINGS);
			loadTables();
			setLoadingProgress(5);
			loadParty();
			// clearStory sets a fresh story (zeroed variables, no task, normal speed) before the
			// first map; a continued game overwrites it through readGame.
			clearStory();
			// Maps run one after the other; changeMap picks the next and onMapExit moves to it.
			while (!quit) {
				sceneTrace.addElement(new Integer(level));
				currentMap = GameMap.getMap(level, Display.getScreenWidth(), Display.getScreenHeight());
				// nextX below 0 means no stored position, so the map keeps its own start for the
				// hero. This holds after startGame and after loading a save written without a
				// hero.
				if (nextX >= 0 && currentMap.heroActor != null)
					currentMap.placeActor(currentMap.heroActor, nextDir, nextX, nextY);
				// run returns once running is false, which changeMap or dispose sets; the loop
				// then checks quit and starts the map at level.
				currentMap.run();
			}
			// Only destroy sets exiting; dispose alone leaves the loop without ending the MIDlet.
			if (exiting)
				GameMIDlet.destroyInstance();
		} catch (Throwable e) {
			// Any Throwable ends the loop and the thread after its trace is printed.
			e.printStackTrace();
		}
	}

	/** Ends the current map; the main loop then starts map id with the hero at x, y (-1: the map's own place). */
	public static void changeMap(int id, int x, int y, int dir) {
		nextLevel = id;
		nextX = x;
		nextY = y;
		nextDir = dir;
		// Before the first map there is nothing to stop; the target is still stored and used when
		// onMapExit copies nextLevel into level.
		if (currentMap != null)
			currentMap.running = false;
	}

	public static void onMapExit() {
		currentMap = null;
		// level takes the target of the last changeMap; without one since, it takes nextLevel as
		// it stands, which is 0 at start or what readGame read.
		level = nextLevel;
	}

	/** Ends the game: the map stops now, the MIDlet when the main loop is out (so a platformRequest can still go). */
	public static void destroy() {
		exiting = true;
		dispose();
	}

	public static void dispose() {
		quit = true;
		if (currentMap != null)
			currentMap.running = false;
		// Clearing the cache drops every entry whatever its count; images already handed out stay
		// usable by their holders.
		images.clear();
	}

	// Frames: every screen loop runs beginFrame, input, drawing, endFrame. The pacing is
	// GameConfig's: refreshRootGroup notes the start and throttleFrame flushes and sleeps the rest.

	public static void beginFrame() {
		startClock();
		// Keys are polled after the clock starts, so the poll counts toward this frame's time.
		Display.pollKeys();
	}

	public static void endFrame() {
		GameConfig.throttleFrame();
		frameCount++;
		// Animations step once per frame, after the throttle, so their times count frames rather
		// than milliseconds.
		advanceAnimations();
	}

	/** For loops that poll keys and flush the screen themselves: ends this frame and starts the next. */
	public static void nextFrame() {
		endFrame();
		startClock();
	}

	private static void startClock() {
		GameConfig.refreshRootGroup();
		// Moving the noted start time back makes the frame look older, so the throttle sleeps
		// less; speed 3 takes 30 ms off every frame.
		GameConfig.time -= gameSpeed * SPEED_STEP;
	}

	public static int getFrameCount() {
		return frameCount;
	}

	public static void sleep(long ms) {
		ArrayUtil.sleep(ms);
	}

	/** Speed 0 (normal) to 5: each step shortens the frame time by SPEED_STEP ms. */
	public static void setGameSpeed(int speed) {
		gameSpeed = speed;
	}

	public static void setLoadingProgress(int percent) {
		int w = Display.getScreenWidth();
		int h = Display.getScreenHeight();
		Display.setColor(0);
		Display.fillRect(0, 0, w, h);
		Display.setColor(0xFFFFFF);
		Display.drawString("载入中...", w >> 1, (h >> 1) - 24, Graphics.HCENTER | Graphics.TOP);
		// The bar width scales the space between 20-pixel margins: on a 240-pixel screen, 5
		// percent gives (240 - 40) * 5 / 100 = 10 pixels.
		Display.fillRect(20, h >> 1, (w - 40) * percent / 100, 6);
		Display.flush();
	}

	// ---- script variables ----

	public static int getVarCount() {
		return variables.length;
	}

	public static int getVariable(int index) {
		// Indexes outside 0 to VAR_COUNT - 1 throw ArrayIndexOutOfBoundsException.
		return variables[index];
	}

	public static void setVariable(int index, int value) {
		variables[index] = value;
		// Every write, even of an unchanged value, is appended to that variable's trace.
		varTrace[index].addElement(new Integer(value));
	}

	/** Which gallery entries are open: an entry opens once its script variable is not 0 (-1: always). */
	public static boolean[] getUnlockFlags() {
		boolean[] flags = new boolean[galleryVars.length];
		for (int i = 0; i < flags.length; i++)
			flags[i] = galleryVars[i] < 0 || variables[galleryVars[i]] != 0;
		return flags;
	}

	// ---- data tables ----

	/** short n, then n shorts. */
	static short[] readShorts(DataInputStream in) throws IOException {
		// The count is a signed short, so a list holds at most 32767 values.
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readShort();
		return values;
	}

	/**
	 * Item tables "/i0" (equipment), "/i1" (goods), "/i2" (skills), in ItemTable's layout, then
	 * "/t". Its layout (big-endian, shorts = short n, n shorts):
	 * short n, int[n] expTable (exp to leave level i);
	 * short n, n x (shorts ingredients, shorts {result skill id}) comboTable;
	 * short n, n x (shorts {mode 0 equipment / 1 goods, flag}, shorts item ids) shops;
	 * shorts battleShopItems (goods ids);
	 * short n, n x (int bgId, UTF image path) battle backgrounds;
	 * short n, byte[n] levelBgIndex (background index per map id);
	 * short n, n x (short variable or -1, UTF unlocked title, UTF locked title, UTF text) gallery.
	 */
	private static void loadTables() throws IOException {
		ItemTable.loadTable("/i0", ItemTable.TABLE_EQUIPMENT);
		ItemTable.loadTable("/i1", ItemTable.TABLE_ITEMS);
		ItemTable.loadTable("/i2", ItemTable.TABLE_SKILLS);
		// The "/t" fields carry no markers and are read strictly in the order of the layout above,
		// so a change to the file format must change this order too.
		DataInputStream in = ArrayUtil.openStream("/t");
		expTable = new int[in.readShort()];
		for (int i = 0; i < expTable.length; i++)
			expTable[i] = in.readInt();
		comboTable = new short[in.readShort()][][];
		for (int i = 0; i < comboTable.length; i++)
			comboTable[i] = new short[][] { readShorts(in), readShorts(in) };
		shops = new short[in.readShort()][][];
		for (int i = 0; i < shops.length; i++)
			shops[i] = new short[][] { readShorts(in), readShorts(in) };
		battleShopItems = readShorts(in);
		int n = in.readShort();
		bgIds = new int[n];
		bgImageIds = new String[n];
		for (int i = 0; i < n; i++) {
			bgIds[i] = in.readInt();
			bgImageIds[i] = in.readUTF();
		}
		levelBgIndex = new byte[in.readShort()];
		// readFully fills the whole array or throws EOFException, so a short file fails the load.
		in.readFully(levelBgIndex);
		n = in.readShort();
		galleryVars = new short[n];
		unlockedTitles = new String[n];
		lockedTitles = new String[n];
		galleryTexts = new String[n];
		for (int i = 0; i < n; i++) {
			galleryVars[i] = in.readShort();
			unlockedTitles[i] = in.readUTF();
			lockedTitles[i] = in.readUTF();
			galleryTexts[i] = in.readUTF();
		}
		in.close();
	}

	/**
	 * Roles "/r": short n, n x role (Unit.readFrom's fields, then Hero.readFrom's, then a boolean:
	 * the role fights, so Party.addActive puts it in the battle roster when it joins).
	 * Party "/p": the default inventory as Party.readInventory reads it; then the party
	 * (PartyBase.load's fields, short start map id, four skipped short lists as Party.load reads
	 * them).
	 */
	private static void loadParty() throws IOException {
		DataInputStream in = ArrayUtil.openStream("/r");
		allRoles = new Hero[in.readShort()];
		for (int i = 0; i < allRoles.length; i++) {
			allRoles[i] = new Hero();
			// The role id is the role's position in "/r", cut to a byte.
			allRoles[i].id = (byte) i;
			allRoles[i].readFrom(in);
			// This boolean follows each role's own fields, so it is read here rather than in
			// readFrom.
			allRoles[i].isRetired = in.readBoolean();
			allRoles[i].refreshStats(0);
			allRoles[i].resetRage();
		}
		in.close();
		in = ArrayUtil.openStream("/p");
		playerParty = new Party();
		playerParty.readInventory(in);
		// The default inventory keeps the array references readInventory left in the party, taken
		// before Party.load reads the rest of "/p".
		defaultItemIds = playerParty.itemIds;
		defaultItemCounts = playerParty.itemCounts;
		defaultStockIds = playerParty.stockIds;
		defaultStockCounts = playerParty.stockCounts;
		defaultStockSubtypes = playerParty.stockSubtypes;
		playerParty.load(in);
		in.close();
	}

	/**
	 * Enemies "/e": short n, then n records, each short size followed by size bytes (the
	 * Enemy's readFrom fields). Returns an array indexed by enemy id with only ids filled.
	 */
	public static Enemy[] loadEnemies(int[] ids) {
		// last starts at -1, so an empty ids array gives a zero-length result and reads no
		// records.
		int last = -1;
		for (int i = 0; i < ids.length; i++)
			last = Math.max(last, ids[i]);
		// For example, ids {2, 5} give an array of 6 with only slots 2 and 5 filled; records 0 to
		// 5 are walked in order, and the others are skipped by their size.
		Enemy[] enemies = new Enemy[last + 1];
		try {
			DataInputStream in = ArrayUtil.openStream("/e");
			// The enemy count is read and dropped; the walk stops at the highest wanted id
			// instead.
			in.readShort();
			for (int id = 0; id <= last; id++) {
				int size = in.readShort();
				if (ArrayUtil.contains(id, ids)) {
					enemies[id] = new Enemy();
					enemies[id].readFrom(in);
				} else {
					in.skipBytes(size);
				}
			}
			in.close();
		} catch (IOException e) {
			// On a read error, the enemies read so far are still returned and the rest stay null.
			e.printStackTrace();
		}
		return enemies;
	}

	// ---- images ----

	private static CachedImage cached(String path, int palette) {
		// The palette is part of the key, so each palette variant of one path is a separate entry
		// with its own count.
		String key = path + '#' + palette;
		CachedImage cached = (CachedImage) images.get(key);
		if (cached == null) {
			cached = new CachedImage(ArrayUtil.loadImageVariant(path, palette));
			images.put(key, cached);
		}
		return cached;
	}

	/** The image in the given palette, shared and counted; releaseImage gives it back. */
	public static Image loadImage(String path, int palette) {
		CachedImage cached = cached(path, palette);
		cached.refs++;
		return cached.image;
	}

	/** A shared UI image, kept while the cache holds it. */
	public static Image getImage(String path) {
		// getImage does not raise the count, so its entry stays until dispose clears the cache or
		// releases on the same path and palette 0 bring the count to 0.
		return cached(path, 0).image;
	}

	public static void releaseImage(String path, int palette) {
		release(path + '#' + palette);
	}

	private static void release(String key) {
		CachedImage cached = (CachedImage) images.get(key);
		// Releasing a key that is not in the cache does nothing.
		if (cached != null && --cached.refs <= 0)
			images.remove(key);
	}

	private static String animationKey(String path, byte type, int index, int[] frameIds, int[] times) {
		// The key holds every parameter, so two animations of one path that differ in any frame
		// id, time, type or start index are cached apart.
		StringBuffer key = new StringBuffer(path).append('#').append(type).append('#').append(index);
		for (int i = 0; i < frameIds.length; i++)
			key.append('#').append(frameIds[i]).append(':').append(times[i]);
		return key.toString();
	}

	/**
	 * A palette animation: one image showing the palette variants frameIds[k] of the image in
	 * turn, each for times[k] frames, starting at frame index; type 0 loops, other types stop on
	 * the last frame. endFrame redraws it; being a mutable image it has no transparency.
	 */
	public static Image loadAnimatedImage(String path, byte type, int index, int[] frameIds, int[] times) {
		String key = animationKey(path, type, index, frameIds, times);
		CachedImage cached = (CachedImage) images.get(key);
		if (cached == null) {
			Image[] frames = new Image[frameIds.length];
			for (int i = 0; i < frames.length; i++)
				frames[i] = ArrayUtil.loadImageVariant(path, frameIds[i]);
			// The handed-out image is a new mutable image sized to the first frame; each frame
			// change draws onto it, so callers keep the same Image object throughout.
			cached = new CachedImage(ArrayUtil.createImage(frames[0].getWidth(), frames[0].getHeight()));
			cached.frames = frames;
			cached.times = times;
			cached.loop = type == 0;
			// The start index wraps: start index 7 over 3 frames begins at frame 1.
			cached.frame = index % frames.length;
			cached.image.getGraphics().drawImage(frames[cached.frame], 0, 0, Graphics.TOP | Graphics.LEFT);
			images.put(key, cached);
		}
		cached.refs++;
		return cached.image;
	}

	public static void releaseAnimatedImage(String path, byte type, int index, int[] frameIds, int[] times) {
		release(animationKey(path, type, index, frameIds, times));
	}

	private static void advanceAnimations() {
		for (Enumeration e = images.elements(); e.hasMoreElements();) {
			CachedImage cached = (CachedImage) e.nextElement();
			// Nothing changes until the timer, counting endFrame calls on the current frame,
			// reaches times[frame].
			if (cached.frames == null || ++cached.timer < cached.times[cached.frame])
				continue;
			// With times {3, 5}, frame 0 shows for 3 frames, then frame 1 for 5. A looping
			// animation then returns to frame 0, while a non-looping one stays on frame 1 as its
			// timer keeps climbing.
			if (cached.frame + 1 < cached.frames.length || cached.loop) {
				cached.timer = 0;
				cached.frame = (cached.frame + 1) % cached.frames.length;
				cached.image.getGraphics().drawImage(cached.frames[cached.frame], 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// ---- game flow ----

	private static void clearStory() {
		// A new zeroed array replaces the variables, while the traces are kept.
		variables = new int[VAR_COUNT];
		GameMap.first_battle = true;
		taskText = "";
		taskIndex = 0;
		gameSpeed = 0;
	}

	/** Starts play at the party's start map; fresh first reloads the roles and the party and clears the story. */
	public static void startGame(boolean fresh) {
		if (fresh) {
			try {
				// A failed reload only prints its trace; the story is still cleared and the game
				// goes to the party's map.
				loadParty();
			} catch (IOException e) {
				e.printStackTrace();
			}
			clearStory();
		}
		// Passing -1 for x, y and direction leaves the hero at the map's own start.
		changeMap(playerParty.mapId, -1, -1, -1);
	}

	public static void newGame() {
		startGame(true);
	}

	/** Loads the game save and goes to its map; false when there is none. */
	public static boolean continueGame() {
		if (!saveOrLoad(false))
			return false;
		// readGame has put the saved map and position into nextLevel, nextX, nextY and nextDir,
		// and reloadScene hands them to changeMap.
		reloadScene();
		return true;
	}

	/** Goes to the map and place the last load read. */
	public static void reloadScene() {
		changeMap(nextLevel, nextX, nextY, nextDir);
	}

	/** After the ending: the story variables and the party's members, goods and gold go back to their start. */
	public static void resetState() {
		clearStory();
		playerParty.restoreInitial();
	}

	/** Rebuilds the members from the roles after the roles were swapped, and marks the leader. */
	public static void refreshParty() {
		for (int i = 0; i < playerParty.memberCount; i++) {
			// activeIds gives the role index for each member slot; slot 0 becomes the leader, and
			// every other slot has isLeader cleared.
			playerParty.members[i] = allRoles[playerParty.activeIds[i]];
			((Hero) playerParty.members[i]).isLeader = i == 0;
		}
	}

	/** Revives every member with life, spirit, rage and MP full. */
	public static void restoreAll() {
		for (int i = 0; i < playerParty.memberCount; i++) {
			Hero hero = (Hero) playerParty.members[i];
			// MP is set to maxMp here; everything else is left to resetRage.
			hero.resetRage();
			hero.currentMp = hero.maxMp;
		}
	}

	/**
	 * The settings screen: GameMenu's settings table, each row showing its value (0 off, 1 on) and
	 * toggling its flag; a row with one value stays off. Back saves them.
	 */
	public static void showSettings() {
		int index;
		do {
			// The flags are copied into a local array on each pass, changed there and written
			// back, so a toggle shows in the labels of the next pass.
			boolean[] on = { soundOn, animationsOn, useScreenBuffer };
			String[] labels = new String[on.length];
			for (int i = 0; i < on.length; i++)
				labels[i] = GameMenu.settingNames[i] + "：" + GameMenu.settingValues[i][on[i] ? 1 : 0];
			index = GameMenu.selectFromList("设置", labels, true, true);
			if (index >= 0)
				on[index] = !on[index] && GameMenu.settingValues[index].length > 1;
			soundOn = on[0];
			animationsOn = on[1];
			useScreenBuffer = on[2];
		} while (index >= 0);
		saveSettings();
	}

	// ---- saves (MIDP RMS) ----

	public static void saveGame() {
		saveRecord(RECORD_GAME);
	}

	public static void saveSettings() {
		saveRecord(RECORD_SETTINGS);
	}

	/** Save (true) or load (false) the game from the system menu; a load only reads the state, reloadScene goes there. */
	public static boolean saveOrLoad(boolean save) {
		if (save) {
			saveGame();
			GameMenu.showMessage("存档成功", 3, 20, true, false);
			return true;
		}
		if (loadRecord(RECORD_GAME))
			return true;
		GameMenu.showMessage("没有存档", 3, 20, true, false);
		return false;
	}

	public static void saveRecord(int id) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The record is built fully in memory before the store opens, so an exception while
			// writing fields leaves the stored record untouched.
			if (id == RECORD_GAME)
				writeGame(out);
			else
				writeSettings(out);
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				// RMS record ids start at 1 and setRecord needs an existing id, so empty records
				// are added up to id; saving settings (2) into a new store first adds records 1
				// and 2.
				while (store.getNextRecordID() <= id)
					store.addRecord(new byte[0], 0, 0);
				store.setRecord(id, data, 0, data.length);
			} finally {
				// finally closes the store even when setRecord throws.
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean loadRecord(int id) {
		try {
			byte[] data = null;
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				// An id the store has not reached yet reads as no data.
				if (id < store.getNextRecordID())
					data = store.getRecord(id);
			} finally {
				store.closeRecordStore();
			}
			// An empty record counts as missing, which covers the empty game record saveRecord
			// adds when only settings have been saved.
			if (data == null || data.length == 0)
				return false;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (id == RECORD_GAME)
				readGame(in);
			else
				readSettings(in);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Game save: short map id, short hero x, y, direction (-1 without a hero), the party block
	 * (Party.save: inventory, gold, members, every hero's writeTo), short n, int[n] variables,
	 * UTF task text, short task index, byte game speed.
	 */
	private static void writeGame(DataOutputStream out) throws IOException {
		// Without a current map or hero the position is written as -1, which run later treats as
		// the map's own start.
		Sprite hero = currentMap != null ? currentMap.heroActor : null;
		out.writeShort(level);
		out.writeShort(hero != null ? hero.x : -1);
		out.writeShort(hero != null ? hero.y : -1);
		out.writeShort(hero != null ? hero.direction : -1);
		playerParty.save(out);
		out.writeShort(variables.length);
		for (int i = 0; i < variables.length; i++)
			out.writeInt(variables[i]);
		out.writeUTF(taskText != null ? taskText : "");
		out.writeShort(taskIndex);
		out.writeByte(gameSpeed);
	}

	private static void readGame(DataInputStream in) throws IOException {
		// The saved map and position are only stored as the next target; nothing moves until
		// reloadScene calls changeMap.
		nextLevel = in.readShort();
		nextX = in.readShort();
		nextY = in.readShort();
		nextDir = in.readShort();
		playerParty.read(in);
		int n = in.readShort();
		// The variables are reset to full size first, so a save with fewer values leaves the rest
		// at 0.
		variables = new int[VAR_COUNT];
		for (int i = 0; i < n; i++)
			variables[i] = in.readInt();
		taskText = in.readUTF();
		taskIndex = in.readShort();
		gameSpeed = in.readByte();
	}

	/**
	 * Settings record: booleans soundOn, animationsOn, useScreenBuffer, flyLearned, stealLearned,
	 * firstUnlocked, secondUnlocked, firstPurchaseDone; byte expRate, byte moneyRate, short
	 * maxLevel, byte endings seen (GameMap.sceneCount).
	 */
	private static void writeSettings(DataOutputStream out) throws IOException {
		out.writeBoolean(soundOn);
		out.writeBoolean(animationsOn);
		out.writeBoolean(useScreenBuffer);
		out.writeBoolean(flyLearned);
		out.writeBoolean(stealLearned);
		out.writeBoolean(firstUnlocked);
		out.writeBoolean(secondUnlocked);
		out.writeBoolean(firstPurchaseDone);
		// expRate and moneyRate go out as bytes and maxLevel as a short; readSettings reads them
		// back in the same order.
		out.writeByte(expRate);
		out.writeByte(moneyRate);
		out.writeShort(maxLevel);
		out.writeByte(GameMap.sceneCount);
	}

	private static void readSettings(DataInputStream in) throws IOException {
		soundOn = in.readBoolean();
		animationsOn = in.readBoolean();
		useScreenBuffer = in.readBoolean();
		flyLearned = in.readBoolean();
		stealLearned = in.readBoolean();
		firstUnlocked = in.readBoolean();
		secondUnlocked = in.readBoolean();
		firstPurchaseDone = in.readBoolean();
		expRate = in.readByte();
		moneyRate = in.readByte();
		maxLevel = in.readShort();
		GameMap.sceneCount = in.readByte();
	}

	// ---- purchases ----

	public static void enableDoubleExp() {
		expRate = 2;
		// The settings are saved at once, so the doubled rate persists without a game save.
		saveSettings();
	}

	/** The soul strike spends this battle's one use; BattleScene's strike action does the rest. */
	public static void useSoulStrike() {
		// battleItemAllowed goes down by one on every call.
		GameMenu.battleItemAllowed--;
	}

	/**
	 * Grants a paid item's reward as GameConfig's texts describe it. Each of the registered items
	 * 1-9 also brings 2000 silver. The permanent rewards go into the settings record at once.
	 */
	public static void onPurchased(int id) {
		Party party = playerParty;
		switch (id) {
		case 1:
			// 6000 silver, and a bonus announced by GameMenu.useBonusItem: first the steal skill,
			// then double exp, then three levels for the party.
			party.gold += 6000;
			// Three stages, chosen by the settings: the first purchase sets firstPurchaseDone and
			// stealLearned, later ones set expRate to 2 while it is not 2, and after that each
			// member gets refreshStats(3), skipped when the leader's level is 28 to 30.
			if (!firstPurchaseDone) {
				firstPurchaseDone = true;
				stealLearned = true;
			} else if (expRate != 2) {
				expRate = 2;
			} else {
				Hero leader = (Hero) party.members[0];
				if (!(leader.level >= 28 && leader.level <= 30)) {
					for (int i = 0; i < party.memberCount; i++)
						((Hero) party.members[i]).refreshStats(3);
				}
			}
			break;
		case 3:
			firstUnlocked = true;
			break;
		case 4:
			flyLearned = true;
			break;
		case 5:
			// The level cap opens up to the end of the exp table, and rage is filled to its cap.
			maxLevel = expTable.length;
			for (int i = 0; i < party.memberCount; i++)
				((Hero) party.members[i]).currentRage = ((Hero) party.members[i]).maxRage;
			break;
		case 6:
			restoreAll();
			break;
		case 7:
			expRate = 2;
			break;
		case 8:
			stealLearned = true;
			break;
		case 99:
			secondUnlocked = true;
			break;
		case 100:
			moneyRate = 4;
			break;
		default:
			// 2 (soul strike) and 9 (three levels) take effect where they are bought.
			break;
		}
		// For example, purchase 1 adds 6000 plus 2000, which is 8000 gold in total, while 99 and
		// 100 add none.
		if (id >= 1 && id <= 9)
			party.gold += 2000;
		// saveSettings runs for every id, unknown ones included; it writes the flags and rates,
		// but not the gold or the party.
		saveSettings();
	}
}
