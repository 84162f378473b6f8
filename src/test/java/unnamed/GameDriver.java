/*
 * Starts the game in MicroEmulator's headless runner and waits until GameData reports a started
 * game with a map. press and pressUntil then feed it key events, and waitFor polls a condition
 * from the test thread. where() reads the game thread's stack, which the tests use to tell which
 * screen the game waits in. Everything is static, and one game runs per JVM.
 */
package unnamed;

import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator without a window, as the README's headless run does, and presses its keys. */
public class GameDriver
{
	/**
	 * The device's key codes, passed unchanged to keyPressed and keyReleased.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static void start() throws Exception
	{
		// The record store is kept in memory, so saves never outlast a run. The system class
		// loader means the game runs on the test's own classes, so tests can read and set
		// GameData's static fields.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
				"device240/device.xml", "unnamed.GameMIDlet", "--propertiesjad", "unnamed.jad" });
		waitFor("the game loop", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameData.isStarted() && GameData.currentMap != null;
			}
		}, 10000);
	}

	/** The game thread's stack, innermost first, as "Class.method " names, or "" while it doesn't run. */
	public static String where()
	{
		// The game thread is taken to be the one whose stack contains GameData.run; names drop
		// their package, as in "GameMenu.showDialog ".
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
		{
			StringBuffer b = new StringBuffer();
			for (StackTraceElement s : st)
				b.append(s.getClassName().substring(s.getClassName().lastIndexOf('.') + 1)).append('.').append(s.getMethodName()).append(' ');
			if (b.indexOf("GameData.run ") >= 0)
				return b.toString();
		}
		return "";
	}

	/** Presses and releases one key, then leaves the game a few frames to read it. */
	public static void press(int keyCode) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// The key is held 100 ms and then given 150 ms after release, so the game's frame loop
		// reads each press once.
		Thread.sleep(100);
		display.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Presses keyCode until the condition holds; fails after the time is up. */
	public static void pressUntil(int keyCode, String what, Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each press, so nothing is pressed if it already holds.
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			press(keyCode);
		}
	}

	public static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
