/*
 * Saves a game, then changes the position, gold, level, goods, members, a variable and a setting,
 * loads, and checks that all but the setting came back. It then leaves to the title, continues
 * from the save and exits. systemMenu and waitForMap are shared with the other tests: row 4 saves,
 * 5 loads, 7 exits to the title, and 0 and 2 lead to purchases.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.SOFT_LEFT;
import static unnamed.TitleTest.press;

import org.junit.Test;

public class SaveTest
{
	/** Opens the system menu and confirms its entry at row. */
	static void systemMenu(int row) throws Exception
	{
		press(SOFT_LEFT, "showSystemMenu", true);
		for (int i = 0; i < row; i++)
			GameDriver.press(DOWN);
		GameDriver.press(FIRE);
	}

	/** Waits for a new run of map id after the run old, until its frame loop runs. */
	static void waitForMap(final int id, final GameMap old) throws Exception
	{
		// old must differ from currentMap, so reloading map 1 while already on map 1 still waits
		// for the new run instead of passing at once.
		GameDriver.waitFor("map " + id, () -> GameData.currentMap != old && GameData.level == id && MapTest.idle(), 20000);
	}

	@Test
	public void saveLoadRoundTripContinueAndExit() throws Exception
	{
		GameDriver.start();
		TitleTest.Platform platform = TitleTest.Platform.install();
		TitleTest.newGame();
		Party party = GameData.playerParty;
		Hero leader = (Hero) party.members[0];
		GameData.setVariable(77, 3);
		leader.bonusSpirit = 5; // as script action 104 sets them
		leader.bonusCharm = 7;
		// refreshStats(0) works the bonuses into the derived stats before they are captured for
		// the comparison after loading.
		leader.refreshStats(0);
		Sprite hero = GameData.currentMap.heroActor;
		int x = hero.x, y = hero.y, gold = party.gold, level = leader.level, battleMaxHp = leader.battleMaxHp, maxHp = leader.maxHp;
		systemMenu(4);
		TitleTest.waitFor("saveOrLoad", true);
		// Waiting for saveOrLoad to appear and then to go makes sure the save has run before
		// anything is changed.
		TitleTest.waitFor("saveOrLoad", false);
		press(GameDriver.SOFT_RIGHT, "showSystemMenu", false);

		// Move, spend, level up, use goods, take in a member, change a variable and a setting.
		for (int i = 0; i < 3; i++)
			GameDriver.press(DOWN);
		party.gold -= 500;
		leader.bonusSpirit = leader.bonusCharm = 0;
		leader.refreshStats(2);
		party.consumeItem(0, 1);
		party.addActive((short) 1);
		GameData.setVariable(77, 9);
		GameData.animationsOn = false;
		GameData.saveSettings();
		// The hero must really have moved, or the position checks after loading would pass without
		// the save.
		assertFalse(y == hero.y);

		GameMap old = GameData.currentMap;
		systemMenu(5);
		waitForMap(1, old);
		assertEquals(x, GameData.currentMap.heroActor.x);
		assertEquals(y, GameData.currentMap.heroActor.y);
		assertEquals(gold, party.gold);
		assertEquals(level, leader.level);
		assertEquals(battleMaxHp, leader.battleMaxHp);
		assertEquals(maxHp, leader.maxHp);
		assertEquals(3, party.getItemCount(1, 0));
		assertEquals(1, party.memberCount);
		assertEquals(3, GameData.getVariable(77));
		assertFalse("settings are not in the game save", GameData.animationsOn);

		// Exit to the title, Continue brings the save back; Exit ends the MIDlet.
		systemMenu(7);
		TitleTest.toTitleMenu();
		// RIGHT from New Game picks Continue; LEFT from New Game, below, goes to the last entry,
		// Exit (5).
		GameDriver.press(GameDriver.RIGHT);
		old = GameData.currentMap;
		GameDriver.press(FIRE);
		waitForMap(1, old);
		assertEquals(y, GameData.currentMap.heroActor.y);
		systemMenu(7);
		TitleTest.toTitleMenu();
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(FIRE);
		GameDriver.waitFor("the MIDlet's end", () -> platform.destroyed, 20000);
	}
}
