/*
 * Walks the system menu and the character menu's tabs after one new game. Keys go through
 * TitleTest's press and waitFor, each naming the screen method expected to come up (true) or go
 * away (false). The tests run in name order, so the system menu test runs first on an untouched
 * game. The character menu test then adds 洛阳, moves the sword, uses and sells salves, and sets
 * variable 40, each step relying on the state the one before left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.DOWN;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.RIGHT;
import static unnamed.GameDriver.SOFT_RIGHT;
import static unnamed.TitleTest.press;
import static unnamed.TitleTest.waitFor;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void newGame() throws Exception
	{
		GameDriver.start();
		TitleTest.newGame();
	}

	static void until(String what, Callable<Boolean> condition) throws Exception
	{
		GameDriver.waitFor(what, condition, 20000);
	}

	@Test
	public void systemMenuQuestHintSettingsAndContinue() throws Exception
	{
		SaveTest.systemMenu(1);
		waitFor("showTalk", true);
		// Before any step of the story, the task is talking to the elder.
		assertEquals("和村长谈谈", GameData.taskText);
		press(FIRE, "showSystemMenu", false);

		SaveTest.systemMenu(6);
		waitFor("showSettings", true);
		press(SOFT_RIGHT, "showSettings", false);
		// After three UP presses, FIRE leaves the system menu and the map runs again.
		for (int i = 0; i < 3; i++)
			GameDriver.press(GameDriver.UP);
		press(FIRE, "showSystemMenu", false);
		assertTrue(GameData.currentMap.running);
	}

	@Test
	public void characterMenuTabs() throws Exception
	{
		final Hero leader = (Hero) GameData.playerParty.members[0];
		final Party party = GameData.playerParty;
		// Saved so the sword's effect on attack can be compared.
		int attack = leader.attack;
		party.addActive((short) 1); // 洛阳 joins, without skills
		// An empty skill list is what gives 洛阳's sub menu no skills page later.
		GameData.allRoles[1].skillIds = new short[0];
		// Role tab: the leader's weapon slot, equipped from stock and taken off again.
		press(SOFT_RIGHT, "handleMainMenu", true);
		press(FIRE, "handleRoleMenu", true);
		press(FIRE, "handleRoleSubMenu", true);
		press(FIRE, "showRoleEquip", true);
		press(FIRE, "equipSlot", true);
		GameDriver.press(DOWN);
		GameDriver.press(FIRE);
		// Slot 0 holding id 0 means the sword is on, and -1 means the slot is empty; the stock
		// count moves between 0 and 1 with it.
		until("the sword on", () -> leader.equippedIds[0] == 0);
		assertTrue(leader.attack > attack);
		assertEquals(0, party.getItemCount(0, 0));
		waitFor("showMessage", false);
		GameDriver.press(FIRE);
		until("the sword off", () -> leader.equippedIds[0] == -1);
		assertEquals(attack, leader.attack);
		assertEquals(1, party.getItemCount(0, 0));
		waitFor("showMessage", false);
		press(SOFT_RIGHT, "equipSlot", false);
		// On to 洛阳's equipment, back: her sub menu has no skills page to open.
		GameDriver.press(RIGHT);
		press(SOFT_RIGHT, "showRoleEquip", false);
		GameDriver.press(DOWN);
		// FIRE on 洛阳's second sub menu entry gives only a message, with no skills page.
		press(FIRE, "showMessage", true);
		waitFor("showMessage", false);
		assertFalse(TitleTest.onScreen("showRoleSkills"));
		// The leader's skills page, then on to 洛阳: no page for her, back to her sub menu.
		press(SOFT_RIGHT, "handleRoleSubMenu", false);
		GameDriver.press(RIGHT);
		press(FIRE, "handleRoleSubMenu", true);
		GameDriver.press(DOWN);
		press(FIRE, "showRoleSkills", true);
		GameDriver.pressUntil(RIGHT, "洛阳's sub menu", () -> !TitleTest.onScreen("showRoleSkills") && TitleTest.onScreen("handleRoleSubMenu"), 20000);
		press(SOFT_RIGHT, "handleRoleSubMenu", false);
		press(SOFT_RIGHT, "handleRoleMenu", false);

		// Equipment tab: a sword like the worn one changes no stat, so it goes on with no effect shown.
		leader.equippedIds[0] = 0;
		press(RIGHT, "selectItemCategory", true);
		press(FIRE, "showItemList", true);
		press(FIRE, "showItemActions", true);
		press(FIRE, "selectRole", true);
		GameDriver.press(FIRE);
		waitFor("showItemActions", false);
		assertEquals(1, party.getItemCount(0, 0));
		// The sword from stock onto the bare-handed leader.
		leader.equippedIds[0] = -1;
		press(FIRE, "showItemActions", true);
		press(FIRE, "selectRole", true);
		press(FIRE, "showItemEffect", true);
		GameDriver.press(FIRE);
		until("the sword on", () -> leader.equippedIds[0] == 0);
		waitFor("showMessage", false);
		press(SOFT_RIGHT, "showItemList", false);

		// Goods tab: a wound salve on the hurt leader, then one sold.
		GameDriver.press(RIGHT);
		// With 1 hp the salve has something to heal.
		leader.battleHp = 1;
		press(FIRE, "showItemList", true);
		press(FIRE, "showItemActions", true);
		press(FIRE, "selectRole", true);
		GameDriver.press(FIRE);
		// Three salves before, so one use leaves 2.
		until("a salve used", () -> party.getItemCount(1, 0) == 2);
		assertTrue(leader.battleHp > 1);
		int gold = party.gold;
		press(FIRE, "showItemActions", true);
		GameDriver.press(DOWN);
		press(FIRE, "sellItem", true);
		press(FIRE, "sellItem", false);
		// One salve sells for 25.
		assertEquals(gold + 25, party.gold);
		assertEquals(1, party.getItemCount(1, 0));
		waitFor("showItemActions", false);
		press(SOFT_RIGHT, "showItemList", false);

		// Story tab: the prologue is open, 冷谦's entry locked until he has joined (var 40).
		press(RIGHT, "showGalleryMenu", true);
		// The first entry is open and the second is locked.
		assertArrayEquals(new boolean[] { true, false }, GameData.getUnlockFlags());
		press(FIRE, "showUnlockList", true);
		press(FIRE, "showHelpPage", true);
		press(SOFT_RIGHT, "showHelpPage", false);
		GameDriver.press(DOWN);
		press(FIRE, "showMessage", true);
		// The locked entry gives a message instead of its page.
		assertFalse(TitleTest.onScreen("showHelpPage"));
		waitFor("showMessage", false);
		press(SOFT_RIGHT, "showUnlockList", false);
		press(SOFT_RIGHT, "runMenu", false);
		// Setting variable 40 opens the second entry, which the steps below then read.
		GameData.setVariable(40, 1);
		press(SOFT_RIGHT, "showGalleryMenu", true);
		press(FIRE, "showUnlockList", true);
		GameDriver.press(DOWN);
		press(FIRE, "showHelpPage", true);
		press(SOFT_RIGHT, "showHelpPage", false);
		press(SOFT_RIGHT, "showUnlockList", false);
		press(SOFT_RIGHT, "runMenu", false);
	}
}
