/*
 * Drives one running game through every billing point, recording each billing text the message
 * object shows and each item index it tries to charge. SMSChargeProxy.setPaid decides the outcome.
 * Unpaid runs check that each purchase shows its text and grants nothing. Paid runs check the
 * rewards and the bonus chain of money purchases, and the last test covers unpaid offers in
 * battle. The tests share the game, the recordings and seen, so each starts from the state the one
 * before it left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.FIRE;
import static unnamed.GameDriver.SOFT_RIGHT;
import static unnamed.SaveTest.systemMenu;
import static unnamed.TitleTest.press;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.belranex.t11.SMSChargeProxy;

/**
 * Name order is the run order: paidPurchasesGrantTheirRewards leaves stealLearned set, which the
 * exp bonus in refusalsAtTheLimits relies on, and refusalsAtTheLimits leaves the SMS proxy paid,
 * so the battle test sets it back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest
{
	// What the game's message class was asked: the billing texts it showed, the items it charged.
	static final Vector texts = new Vector();
	static final Vector charged = new Vector();
	/**
	 * How many recorded texts billing() has already matched; each call waits for one past this and
	 * then counts it, so a billing text shown without a billing() call would be taken by the next
	 * one.
	 */
	static int seen;

	@BeforeClass
	public static void newGame() throws Exception
	{
		GameDriver.start();
		TitleTest.newGame();
		// The subclass records and then defers to the normal behaviour; loadState is called after
		// the swap so it runs on the recording instance.
		GameData.message = new GameMessage()
		{
			public boolean runMenu(String text, String[] buttons, int index)
			{
				texts.addElement(text);
				return super.runMenu(text, buttons, index);
			}

			public boolean canSend(int index)
			{
				charged.addElement(new Integer(index));
				return super.canSend(index);
			}
		};
		GameConfig.initMessages();
		GameData.message.loadState();
	}

	/** Waits for item id's billing dialog, answers it with 点播 and waits for the purchase's end. */
	static void billing(int id) throws Exception
	{
		GameDriver.waitFor("the billing text of " + id, () -> texts.size() > seen, 20000);
		seen++;
		assertEquals(GameData.message.buildLabel(id), texts.lastElement());
		// After FIRE takes the default answer and handleChoice leaves the stack, exactly one
		// charge attempt must have been made, and it must be for id itself.
		int charges = charged.size();
		GameDriver.pressUntil(FIRE, "the purchase's end", TitleTest.on("handleChoice", false), 20000);
		assertEquals(charges + 1, charged.size());
		assertEquals(new Integer(id), charged.lastElement());
	}

	/** Goes to the map with the hero at x, y facing up, and talks to the one in front. */
	static void talkAt(int map, int x, int y) throws Exception
	{
		GameMap old = GameData.currentMap;
		GameData.changeMap(map, x, y, 3);
		SaveTest.waitForMap(map, old);
		// FIRE repeats until the talk opens, then one more FIRE closes it; callers then wait for
		// the billing dialog that follows.
		GameDriver.pressUntil(FIRE, "a talk", TitleTest.on("showTalk", true), 20000);
		press(FIRE, "showTalk", false);
	}

	/** The system menu's money purchase (its bonus notice let go), answered with 点播; back on the map. */
	static void buyMoney() throws Exception
	{
		systemMenu(0);
		// Repeated FIRE lets any notice before the billing text go, such as the bonus notice after
		// a paid purchase; the first test, still unpaid, calls billing(1) straight away.
		GameDriver.pressUntil(FIRE, "the billing text", () -> texts.size() > seen, 20000);
		billing(1);
		GameDriver.pressUntil(SOFT_RIGHT, "the map", TitleTest.on("showSystemMenu", false), 20000);
	}

	@Test
	public void everyPurchasePointShowsItsBillingAndEndsUnpaid() throws Exception
	{
		final Party party = GameData.playerParty;
		int gold = party.gold;
		systemMenu(0);
		billing(1);
		GameDriver.pressUntil(SOFT_RIGHT, "the map", TitleTest.on("showSystemMenu", false), 20000);
		systemMenu(2);
		billing(4);
		TitleTest.waitFor("showSystemMenu", false);
		assertTrue(GameData.dialogTrace.contains("-->脚踏实地也很好"));
		assertEquals(0, Sprite.viewMode);
		// The thief's steal skill; the town's shop with no gold (money); the field's gatekeeper (story).
		talkAt(1, 260, 340);
		billing(8);
		// With no gold, buying in the shop offers the money purchase, billing 1, instead; unpaid,
		// the count of item 1 stays at 3.
		party.gold = 0;
		talkAt(1, 60, 250);
		GameDriver.pressUntil(FIRE, "the shop's list", TitleTest.on("showShopList", true), 20000);
		press(FIRE, "showBuyDialog", true);
		GameDriver.press(FIRE);
		billing(1);
		assertEquals(3, party.getItemCount(1, 0));
		press(SOFT_RIGHT, "showShopList", false);
		press(SOFT_RIGHT, "showShop", false);
		party.gold = gold;
		GameData.setVariable(40, 1);
		talkAt(2, 240, 136);
		billing(3);
		TitleTest.waitFor("showTalk", true);
		assertEquals(0, GameData.getVariable(50));
		assertEquals(gold, party.gold);
		assertFalse(GameData.firstPurchaseDone || GameData.flyLearned || GameData.stealLearned || GameData.firstUnlocked);
		press(FIRE, "showTalk", false);
	}

	@Test
	public void paidPurchasesGrantTheirRewards() throws Exception
	{
		SMSChargeProxy.setPaid(true);
		Party party = GameData.playerParty;
		int gold = party.gold;
		buyMoney();
		assertEquals(gold + 8000, party.gold);
		assertTrue(GameData.firstPurchaseDone && GameData.stealLearned);
		systemMenu(2);
		billing(4);
		TitleTest.waitFor("showSystemMenu", false);
		assertTrue(GameData.flyLearned);
		assertEquals(2, Sprite.viewMode);
		talkAt(2, 240, 136);
		billing(3);
		TitleTest.waitFor("showTalk", true);
		assertTrue(GameData.firstUnlocked);
		assertEquals(1, GameData.getVariable(51));
		press(FIRE, "showTalk", false);
	}

	@Test
	public void refusalsAtTheLimits() throws Exception
	{
		// Paid money brings a bonus: after the steal skill double exp, then three levels, which
		// are held back while the leader is at level 28 to 30.
		SMSChargeProxy.setPaid(true);
		// Forced, with stealLearned left by the paid test, so this purchase's bonus is the double
		// exp: expRate goes from 1 to 2.
		GameData.firstPurchaseDone = true;
		GameData.expRate = 1;
		Party party = GameData.playerParty;
		Hero leader = (Hero) party.members[0];
		int gold = party.gold;
		buyMoney();
		assertEquals(2, GameData.expRate);
		// refreshStats takes a level change: 28 - level puts the leader at 28, inside the held
		// range, so the three-level bonus is refused and the trace line below is shown.
		leader.refreshStats(28 - leader.level);
		buyMoney();
		assertTrue(GameData.dialogTrace.contains("-->由于剧情原因|本次不升三级"));
		assertEquals(28, leader.level);
		// 28 - 20 = 8 is below the held range, so the bonus raises the leader to 11.
		leader.refreshStats(-20);
		buyMoney();
		assertEquals(11, leader.level);
		assertEquals(gold + 3 * 8000, party.gold);
	}

	/** Walks into the field's monster (battle group 0) and fights with FIRE until a billing text shows. */
	static void battleUntilBilling() throws Exception
	{
		GameData.setVariable(40, 1);
		GameData.setVariable(42, 0);
		GameMap old = GameData.currentMap;
		GameData.changeMap(2, 120, 284, 3);
		SaveTest.waitForMap(2, old);
		GameDriver.pressUntil(GameDriver.UP, "a battle", TitleTest.on("runBattle", true), 20000);
		GameDriver.pressUntil(FIRE, "the billing text", () -> texts.size() > seen, 60000);
	}

	@Test
	public void unpaidInBattleLevelCapAndRevive() throws Exception
	{
		// A won battle with the leader's exp full at the level cap offers the cap; unpaid, the
		// level stays. A wiped party is offered the revive; unpaid, the battle is lost.
		SMSChargeProxy.setPaid(false);
		Hero leader = (Hero) GameData.playerParty.members[0];
		// A change of maxLevel - level puts the leader exactly at the cap from above or below, and
		// the expTable entry fills the exp, so the next win is expected to offer billing 5.
		leader.refreshStats(GameData.maxLevel - leader.level);
		leader.experience = GameData.expTable[leader.level];
		battleUntilBilling();
		billing(5);
		GameDriver.pressUntil(FIRE, "the map", TitleTest.on("runBattle", false), 60000);
		assertEquals(10, leader.level);
		assertEquals(10, GameData.maxLevel);
		// With 1 HP the party is expected to be wiped, which brings the revive offer, billing 6;
		// unpaid, the wait ends when variable 41 drops to 0.
		leader.battleHp = 1;
		battleUntilBilling();
		billing(6);
		GameDriver.waitFor("the lost battle", () -> GameData.getVariable(41) == 0, 20000);
	}
}
