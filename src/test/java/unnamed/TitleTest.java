/*
 * Shared title helpers and a test of the title menu's entries. Screens are recognised by the game
 * method that GameDriver.where() reports for the game's thread, and press and waitFor poll that
 * for up to 20 seconds. Platform wraps the emulator so a test can see the URLs the game opens and
 * when it ends. It must be installed after GameDriver.start(), because it captures the emulator
 * present when it is made.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

public class TitleTest
{
	/** The emulator, recording the URLs the MIDlet hands to the platform and its end. */
	static class Platform implements MicroEmulator
	{
		/**
		 * Captured once when the wrapper is made; every call that is not recorded here is
		 * forwarded to it.
		 */
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		final Vector urls = new Vector();
		/**
		 * Volatile because it is set on the game's thread and polled from the test thread.
		 */
		volatile boolean destroyed;

		static Platform install()
		{
			Platform platform = new Platform();
			MIDletBridge.setMicroEmulator(platform);
			return platform;
		}

		public boolean platformRequest(String url)
		{
			urls.addElement(url);
			return real.platformRequest(url);
		}

		public void notifyDestroyed(MIDletContext context)
		{
			destroyed = true;
			real.notifyDestroyed(context);
		}

		public RecordStoreManager getRecordStoreManager() { return real.getRecordStoreManager(); }
		public Launcher getLauncher() { return real.getLauncher(); }
		public String getAppProperty(String key) { return real.getAppProperty(key); }
		public InputStream getResourceAsStream(String name) { return real.getResourceAsStream(name); }
		public void destroyMIDletContext(MIDletContext context) { real.destroyMIDletContext(context); }
		public int checkPermission(String permission) { return real.checkPermission(permission); }
	}

	/** True while the game's thread is inside the named method, i.e. shows that screen. */
	static boolean onScreen(String method)
	{
		// The dot and the trailing space keep a name from matching inside a longer method name.
		return GameDriver.where().indexOf("." + method + " ") >= 0;
	}

	static Callable<Boolean> on(final String method, final boolean shown)
	{
		return () -> onScreen(method) == shown;
	}

	/** Presses key once and waits until the screen (a method of the game) is shown, or with shown false, left. */
	static void press(int key, String screen, boolean shown) throws Exception
	{
		GameDriver.press(key);
		waitFor(screen, shown);
	}

	static void waitFor(String screen, boolean shown) throws Exception
	{
		GameDriver.waitFor(screen, on(screen, shown), 20000);
	}

	/** The title: skips the opening, then waits for the menu loop. */
	static void toTitleMenu() throws Exception
	{
		GameDriver.pressUntil(GameDriver.SOFT_RIGHT, "the title menu", () -> !GameMenu.titleRunning && onScreen("drawIntroBackground"), 20000);
	}

	/** From the title menu: New Game, straight to the first map (the opening played before the title), until its frame loop runs. */
	static void newGame() throws Exception
	{
		toTitleMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the first map", () -> {
			// Checked on every poll, so a replay of the opening after New Game fails the wait.
			assertFalse("the opening plays once", onScreen("playIntro"));
			return GameData.level == 1 && MapTest.idle();
		}, 20000);
	}

	@Test
	public void titleEntriesHelpAboutSettingsContinueAndMoreGames() throws Exception
	{
		GameDriver.start();
		Platform platform = Platform.install();
		toTitleMenu();
		// The JAD's X6GAME is TRUE: More games (6) stands before Exit (5).
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 6, 5 }, GameMenu.titleMenuOrder);

		// Positions follow titleMenuOrder: two RIGHTs reach entry 2, whose text page is opened and
		// closed; one more reaches entry 3, which hands a URL to the platform.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		press(GameDriver.FIRE, "showTextPage", true);
		press(GameDriver.SOFT_RIGHT, "showTextPage", false);

		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("About's URL", () -> !platform.urls.isEmpty(), 20000);
		assertEquals(GameMIDlet.getMoreGamesUrl(), platform.urls.elementAt(0));

		// Settings: music's one value keeps it off; effects turned off, kept in the settings record that the next start reads.
		GameDriver.press(GameDriver.RIGHT);
		press(GameDriver.FIRE, "showSettings", true);
		// FIRE on music, DOWN to effects, then FIRE turns effects off.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		press(GameDriver.SOFT_RIGHT, "showSettings", false);
		assertFalse(GameData.soundOn || GameData.animationsOn);
		RecordStore store = RecordStore.openRecordStore("game", false);
		// Record 2 holds the settings as two booleans, both expected false; record 1, the game
		// save, is still empty.
		DataInputStream settings = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
		assertFalse(settings.readBoolean() || settings.readBoolean());
		assertEquals("no game save", 0, store.getRecordSize(1));
		store.closeRecordStore();

		// Continue without a save says so and stays on the title.
		for (int i = 0; i < 3; i++)
			GameDriver.press(GameDriver.LEFT);
		// Three LEFTs from the settings at position 4 bring the cursor to Continue at position 1.
		press(GameDriver.FIRE, "saveOrLoad", true);
		waitFor("saveOrLoad", false);
		assertTrue(GameData.currentMap.running && onScreen("showTitleMenu"));

		// Four RIGHTs from position 1 reach position 5, which is entry 6, More games: it hands the
		// second URL to the platform and ends the MIDlet.
		for (int i = 0; i < 4; i++)
			GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the MIDlet's end", () -> platform.destroyed, 20000);
		assertEquals(2, platform.urls.size());
		assertEquals("http://wap.gamesite.example", platform.urls.lastElement());
	}
}
