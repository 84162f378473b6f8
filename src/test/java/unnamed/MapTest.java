/*
 * Plays the shipped town (map 1) and field (map 2) after one new game. The hero is moved by keys
 * and screen taps, and the effects of the scripts are read back from GameData and the maps'
 * actors. idle() and in() read the game thread's stack to tell when the map loop runs freely or a
 * given screen waits. Every helper waits on one of them after pressing, so the next key lands on
 * the expected screen. All tests share the one game, so each sets its variables, party, gold and
 * position itself.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Playing a map on the shipped data: walking, talking, chests, doors, the shop, the party, a cutscene, flying. */
public class MapTest
{
	@BeforeClass
	public static void reachTheTown() throws Exception
	{
		GameDriver.start();
		TitleTest.newGame();
	}

	/** The map's own frame loop runs: no map loading, script, dialog or menu is under way. */
	static boolean idle()
	{
		String w = GameDriver.where();
		// Any of these on the stack means a menu, script or map change owns the game thread.
		String[] busy = { "GameMenu.", "Sprite.trigger", "GameMap.runAction", "GameMap.runEvents", "GameMap.enterMap",
				"GameMap.startMap", "GameMap.exitMap" };
		for (int i = 0; i < busy.length; i++)
			if (w.indexOf(busy[i]) >= 0)
				return false;
		GameMap map = GameData.currentMap;
		return map != null && map.running && w.indexOf("GameMap.run ") >= 0;
	}

	/** The game waits in this screen (the innermost GameMenu or billing method on its stack). */
	static Callable<Boolean> in(final String method)
	{
		return new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The method must be the innermost GameMenu or XMessage frame. With
				// "GameMenu.showBuyDialog GameMenu.showShopList" on the stack, showShopList fails,
				// because the pattern cannot pass the inner GameMenu frame. The trailing space
				// keeps showShop from matching showShopList.
				return GameDriver.where().matches("^((?!GameMenu\\.|XMessage\\.).)*" + method.replace(".", "\\.") + " .*");
			}
		};
	}

	static final Callable<Boolean> IDLE = new Callable<Boolean>()
	{
		public Boolean call()
		{
			return idle();
		}
	};

	/** Starts map id with the hero at x, y facing dir, as a door script does. */
	static GameMap goTo(final int id, final int x, final int y, int dir) throws Exception
	{
		// Waiting for idle first keeps changeMap from landing in the middle of a script or map
		// change.
		GameDriver.waitFor("the map loop", IDLE, 20000);
		final GameMap old = GameData.currentMap;
		GameData.changeMap(id, x, y, dir);
		SaveTest.waitForMap(id, old);
		return GameData.currentMap;
	}

	/** Presses the key, then waits for the game to show the screen (a GameMenu or billing method). */
	static void press(int key, String screen) throws Exception
	{
		GameDriver.press(key);
		GameDriver.waitFor(screen, in(screen), 10000);
	}

	/** Presses the key once, then waits for the map's own frame loop. */
	static void toMap(int key) throws Exception
	{
		GameDriver.press(key);
		GameDriver.waitFor("the map", IDLE, 10000);
	}

	static void tap(int x, int y) throws InterruptedException
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
		Thread.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
		Thread.sleep(150);
	}

	/** Walks with the key until the hero stops. */
	static Sprite walk(int key) throws Exception
	{
		final Sprite hero = GameData.currentMap.heroActor;
		final int[] last = { -1, -1 };
		// Two checks in a row must see the same position; last starts at -1, so the first check
		// never counts as still.
		GameDriver.pressUntil(key, "the hero to stop", new Callable<Boolean>()
		{
			public Boolean call()
			{
				boolean still = hero.x == last[0] && hero.y == last[1];
				last[0] = hero.x;
				last[1] = hero.y;
				return still;
			}
		}, 30000);
		return hero;
	}

	static String lastLine()
	{
		// The newest line the game has shown.
		return (String) GameData.dialogTrace.lastElement();
	}

	@Test
	public void talkingToTheElderAsksAndAnswersByTheChoice() throws Exception
	{
		goTo(1, 122, 140, 1);
		press(GameDriver.FIRE, "GameMenu.showDialog");
		assertEquals("村长:少侠，村外的田野近来不太平。", lastLine());
		// DOWN picks the second answer; variable 10 becomes 1 and 11 stays 0.
		press(GameDriver.FIRE, "GameMenu.selectFromList");
		GameDriver.press(GameDriver.DOWN);
		press(GameDriver.FIRE, "GameMenu.showDialog");
		assertEquals("村长:想好了再来找我。", lastLine());
		assertEquals(1, GameData.getVariable(10));
		toMap(GameDriver.FIRE);
		assertEquals(0, GameData.getVariable(11));
	}

	@Test
	public void theChestGivesItsGoodsAndMoneyOnce() throws Exception
	{
		GameMap town = goTo(1, 240, 238, 2);
		Party party = GameData.playerParty;
		int gold = party.gold;
		int potions = party.getItemCount(1, 0);
		press(GameDriver.FIRE, "GameMenu.showHint");
		GameDriver.waitFor("the end of the script", IDLE, 10000);
		assertEquals(gold + 500, party.gold);
		assertEquals(potions + 2, party.getItemCount(1, 0));
		assertEquals(1, GameData.getVariable(20));
		// The chest's actor 4 is left in state 1, and the second FIRE below gives nothing more.
		assertEquals(1, town.actors[4].state);
		press(GameDriver.FIRE, "GameMenu.showHint");
		GameDriver.waitFor("the end of the script", IDLE, 10000);
		assertEquals(gold + 500, party.gold);
		assertEquals(potions + 2, party.getItemCount(1, 0));
		// Reloading the town from another spot keeps actor 4 in state 1.
		assertEquals(1, goTo(1, 160, 300, 0).actors[4].state);
	}

	@Test
	public void theDoorsLeadToTheFieldAndBack() throws Exception
	{
		// With variable 40 at 1, the field's cutscene does not interrupt the walk.
		GameData.setVariable(40, 1);
		goTo(1, 160, 370, 0);
		// Walking down from (160, 370) leaves the town until the field, level 2, is loaded.
		GameDriver.pressUntil(GameDriver.DOWN, "the field", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameData.level == 2;
			}
		}, 20000);
		GameDriver.waitFor("the field", IDLE, 20000);
		Sprite hero = GameData.currentMap.heroActor;
		assertEquals("田野", GameData.currentMap.name);
		assertTrue(hero.x == 240 && hero.y == 420 && hero.direction == 3);
		GameDriver.pressUntil(GameDriver.DOWN, "the town", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameData.level == 1;
			}
		}, 20000);
		GameDriver.waitFor("the town", IDLE, 20000);
		hero = GameData.currentMap.heroActor;
		assertTrue(hero.x == 160 && hero.y == 350 && hero.direction == 3);
		assertEquals("the town's task text follows 冷谦's step", "打败田野里的山贼", GameData.taskText);
	}

	/**
	 * The screen shows a pixel of the colour (洛阳 is drawn in 0x3CA0DC). The game draws into the
	 * image it shows, so it is read only while the game waits out a frame that it has drawn.
	 */
	static boolean shows(int rgb) throws Exception
	{
		Image screen = Image.createImage(240, 320);
		GameDriver.waitFor("a whole frame", () -> {
			// The image counts only if the game sleeps in throttleFrame and the frame count is the
			// same after painting. Then no new frame was being drawn during the paint, so the
			// capture is one whole frame; otherwise the check is retried.
			int frame = GameData.getFrameCount();
			if (!GameDriver.where().startsWith("Thread.sleep ArrayUtil.sleep GameConfig.throttleFrame "))
				return false;
			MIDletBridge.getMIDletAccess().getDisplayAccess().paint(screen.getGraphics());
			return frame == GameData.getFrameCount();
		}, 5000);
		int[] pixels = new int[240 * 320];
		screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xFFFFFF) == rgb)
				return true;
		return false;
	}

	/**
	 * Opens the character menu on its tab (0 party, 1 equipment). The menu opens on the tab it was
	 * closed on: the party page here, as the shop test, the last to open it, is the only one to leave it.
	 */
	static void openMenu(int tab) throws Exception
	{
		press(GameDriver.SOFT_RIGHT, "GameMenu.handleMainMenu");
		// Each RIGHT moves one tab.
		for (int i = 0; i < tab; i++)
			press(GameDriver.RIGHT, "GameMenu.selectItemCategory");
	}

	/** Opens the character menu's party page and tells whether it shows 洛阳. */
	static boolean menuShowsLuoyang() throws Exception
	{
		openMenu(0);
		boolean shown = shows(0x3CA0DC);
		// SOFT_RIGHT closes the menu and waits for the map, so the caller is back on the map.
		toMap(GameDriver.SOFT_RIGHT);
		return shown;
	}

	@Test
	public void luoyangJoinsAndLeavesAndTheMenuFollows() throws Exception
	{
		GameMap town = goTo(1, 220, 155, 3);
		Party party = GameData.playerParty;
		press(GameDriver.FIRE, "GameMenu.showDialog");
		assertEquals("洛阳:带上我一起走吧！", lastLine());
		toMap(GameDriver.FIRE);
		// A joining hero is appended last in activeIds.
		assertEquals(1, party.activeIds[party.memberCount - 1]);
		// Depending on who else is in the party, 洛阳 follows the hero directly or behind one
		// follower.
		assertTrue(town.heroActor.follower == town.actors[1] || town.heroActor.follower.follower == town.actors[1]);
		assertTrue(menuShowsLuoyang());
		press(GameDriver.FIRE, "GameMenu.selectFromList");
		GameDriver.press(GameDriver.DOWN);
		press(GameDriver.FIRE, "GameMenu.showDialog");
		assertEquals("洛阳:那我在村里等你。", lastLine());
		toMap(GameDriver.FIRE);
		assertTrue(party.activeIds[party.memberCount - 1] != 1 && town.actors[1].follower == null);
		assertFalse(menuShowsLuoyang());
	}

	@Test
	public void theFlyKeyTakesOffAndLandsOnlyWithTheSkill() throws Exception
	{
		GameData.setVariable(40, 1);
		Sprite hero = goTo(2, 300, 200, 2).heroActor;
		// The top-left tap is the fly key. Without the skill it only shows the tip, and the view
		// stays on the ground.
		tap(10, 10);
		GameDriver.waitFor("the tip", in("GameMenu.showMessage"), 10000);
		assertEquals("-->打开系统菜单，购买飞行技能。", lastLine());
		GameDriver.waitFor("the map", IDLE, 10000);
		assertEquals(0, Sprite.viewMode);
		// On the ground, the hero stops at x 312, which flying passes beyond 416.
		assertEquals(312, walk(GameDriver.RIGHT).x);
		GameData.flyLearned = true;
		tap(10, 10);
		GameDriver.waitFor("the flight", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Sprite.viewMode == 2;
			}
		}, 5000);
		assertTrue(walk(GameDriver.RIGHT).x > 416 && hero.state == 8 + 2);
		tap(10, 10);
		GameDriver.waitFor("the landing", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Sprite.viewMode == 0;
			}
		}, 5000);
		// Set back so that other tests walk on the ground.
		GameData.flyLearned = false;
	}

	@Test
	public void theFieldsCutscenePlaysToItsEndAndTheTaskHintShowsTheTask() throws Exception
	{
		// Variable 40 at 0 makes the field's cutscene play on entry.
		GameData.setVariable(40, 0);
		goTo(1, 160, 300, 0);
		// changeMap is called directly, and the test waits for 冷谦's dialog instead of the idle map
		// loop while the cutscene runs.
		GameData.changeMap(2, 240, 420, 3);
		GameDriver.waitFor("冷谦's words", in("GameMenu.showDialog"), 30000);
		Sprite lengQian = GameData.currentMap.actors[2];
		assertTrue(lengQian.x == 240 && lengQian.y == 360);
		assertEquals("冷谦:在下冷谦，愿助一臂之力。", lastLine());
		toMap(GameDriver.FIRE);
		assertEquals(1, GameData.getVariable(40));
		assertEquals(2, GameData.playerParty.activeIds[GameData.playerParty.memberCount - 1]);
		assertEquals("冷谦 fights too", GameData.playerParty.memberCount, GameData.playerParty.rosterCount);
		assertEquals(2, GameData.taskIndex);
		// The top-right tap shows the current task.
		tap(230, 10);
		GameDriver.waitFor("the task", in("GameMenu.showDialog"), 10000);
		assertEquals("任务:打败田野里的山贼", lastLine());
		toMap(GameDriver.FIRE);
	}

	@Test
	public void theLeaderWalksIntoWhatBlocksWithTheCameraAndAFollowerBehind() throws Exception
	{
		GameData.setVariable(40, 1);
		// Both join, so the chain of followers can be checked behind the leader.
		GameData.playerParty.addActive((short) 1);
		GameData.playerParty.addActive((short) 2);
		GameMap field = goTo(2, 240, 420, 3);
		assertTrue(field.showTitle);
		Sprite hero = walk(GameDriver.UP);
		// Walking up stops at y 124, with the camera at the map's top.
		assertEquals(124, hero.y);
		assertEquals(0, field.cameraY);
		for (Sprite leader = hero; leader.follower != null; leader = leader.follower)
			assertTrue(leader.follower.y > leader.y && leader.follower.y <= leader.y + 20 && leader.follower.x == 240);
		assertFalse(field.showTitle);
		field = goTo(2, 280, 200, 2);
		hero = walk(GameDriver.RIGHT);
		assertEquals(312, hero.x);
		// The camera keeps the hero 120 pixels from the left edge: 312 - 120 = 192.
		assertEquals(hero.x - 120, field.cameraX);
		GameData.playerParty.removeActive((short) 1);
	}

	@Test
	public void theShopSellsGoodsAndEquipmentAndTheMenuSellsBack() throws Exception
	{
		Party party = GameData.playerParty;
		goTo(1, 80, 238, 1);
		// Gold is set, so the prices can be read off it: 1000 less a 50 salve is 950, less 80
		// clothes is 870, plus 50 for a sold sword is 920.
		party.gold = 1000;
		int potions = party.getItemCount(1, 0);
		int clothes = party.getItemCount(0, 1);
		press(GameDriver.FIRE, "GameMenu.showDialog");
		assertEquals("掌柜:客官看看吧。", lastLine());
		press(GameDriver.FIRE, "GameMenu.selectFromList");
		press(GameDriver.FIRE, "GameMenu.showShop");
		press(GameDriver.FIRE, "GameMenu.showShopList");
		press(GameDriver.FIRE, "GameMenu.showBuyDialog");
		press(GameDriver.FIRE, "GameMenu.showShopList");
		assertEquals(950, party.gold);
		assertEquals(potions + 1, party.getItemCount(1, 0));
		press(GameDriver.SOFT_RIGHT, "GameMenu.showShop");
		toMap(GameDriver.SOFT_RIGHT);
		press(GameDriver.FIRE, "GameMenu.showDialog");
		press(GameDriver.FIRE, "GameMenu.selectFromList");
		// DOWN picks the shop's second list, where the second entry (after the DOWN below) is the
		// clothes.
		GameDriver.press(GameDriver.DOWN);
		press(GameDriver.FIRE, "GameMenu.showShop");
		press(GameDriver.FIRE, "GameMenu.showShopList");
		GameDriver.press(GameDriver.DOWN);
		press(GameDriver.FIRE, "GameMenu.showBuyDialog");
		press(GameDriver.FIRE, "GameMenu.showShopList");
		assertEquals(870, party.gold);
		assertEquals(clothes + 1, party.getItemCount(0, 1));
		press(GameDriver.SOFT_RIGHT, "GameMenu.showShop");
		toMap(GameDriver.SOFT_RIGHT);
		openMenu(1);
		press(GameDriver.FIRE, "GameMenu.showItemList");
		press(GameDriver.FIRE, "GameMenu.showItemActions");
		// DOWN moves from the first action to selling.
		GameDriver.press(GameDriver.DOWN);
		press(GameDriver.FIRE, "GameMenu.sellItem");
		press(GameDriver.FIRE, "GameMenu.showItemList");
		assertEquals(920, party.gold);
		// The stock's only sword is gone after the sale.
		assertEquals(0, party.getItemCount(0, 0));
		press(GameDriver.SOFT_RIGHT, "GameMenu.selectItemCategory");
		toMap(GameDriver.SOFT_RIGHT);
	}
}
