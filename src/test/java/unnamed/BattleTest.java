/*
 * Plays real battles in the headless emulator by pressing keys, and reads the game thread's stack
 * to learn which screen it waits in. loop() finds the innermost listed screen method and at()
 * turns it into a wait condition. command, ring, skill, target and attack chain those waits into
 * menu choices, each waiting for its screen before pressing. The tests run in name order on one
 * shared game: ready() starts it only once, and battle() walks into the field's monster again each
 * time. Watch samples messages and states on its own thread, because they pass faster than a
 * test's waits can notice.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.belranex.t11.SMSChargeProxy;

/** Battles from the field's battle event (map 2, action 57: 山贼 and 野狼), played by keys with all three heroes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
	/**
	 * Only these method names count as screens; other frames on the stack are ignored.
	 */
	static final String[] LOOPS = { "selectTarget", "battleCommand", "selectTargets", "selectSkill", "selectBattleItem",
			"selectShopItem", "showBuyDialog", "runMessage", "showMessage", "showHint" };

	/** The innermost of these screen loops the game thread waits in, or "". */
	static String loop()
	{
		// where() lists frames innermost first, so the smaller index is the inner screen. For
		// "…showMessage … battleCommand …" the result is showMessage. The leading dot and the
		// trailing space stop "selectTarget" from matching inside "selectTargets".
		String w = GameDriver.where(), inner = "";
		for (String l : LOOPS)
			if (w.indexOf("." + l + " ") >= 0 && (inner.equals("") || w.indexOf("." + l + " ") < w.indexOf("." + inner + " ")))
				inner = l;
		return inner;
	}

	static Callable<Boolean> at(final String l)
	{
		return new Callable<Boolean>()
		{
			public Boolean call()
			{
				return loop().equals(l);
			}
		};
	}

	static Hero hero(int i)
	{
		return (Hero) GameData.playerParty.members[i];
	}

	/** Notes every battle message, every "unit:actionState" and every "@loop" while it runs. */
	static class Watch extends Thread
	{
		/**
		 * Each distinct sample is kept once, in the order it was first seen. Vector's synchronized
		 * methods let the test thread read while this thread adds.
		 */
		final Vector seen = new Vector();
		/**
		 * Tests clear this to stop sampling; volatile makes the change visible to the watcher
		 * thread.
		 */
		volatile boolean on = true;

		Watch()
		{
			// As a daemon, a watcher left running never keeps the JVM from exiting.
			setDaemon(true);
			start();
		}

		public void run()
		{
			while (on)
			{
				// Read once, so the null checks and the reads below see the same scene.
				BattleScene s = BattleScene.currentInstance;
				// The "@" prefix keeps a screen name apart from message text. A sample such as
				// "山贼:3" is what test d looks for.
				String[] now = { String.join("|", GameMenu.messageLines),
						s == null || s.activeUnit == null ? "" : s.activeUnit.name + ":" + s.actionState, s == null ? "" : "@" + loop() };
				for (int i = 0; i < now.length; i++)
					if (!seen.contains(now[i]))
						seen.addElement(now[i]);
				try
				{
					sleep(10);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	/** On a map of a new game (the game started once), with 洛阳 and 冷谦 joined and fighting. */
	static void ready() throws Exception
	{
		// The game starts once per JVM, and the test classes share it. Heroes 1 and 2 are added on
		// every call because other tests take them out of the party.
		if (!GameData.isStarted())
		{
			GameDriver.start();
			TitleTest.newGame();
		}
		for (short id = 1; id <= 2; id++)
			GameData.playerParty.addActive(id);
	}

	/** Walks into the field's monster. The heroes always hit and never strike critically, so damage is exact. */
	static BattleScene battle() throws Exception
	{
		for (int i = 0; i < 3; i++)
		{
			// Reset before every battle, so a change a test made to luck or magic never carries
			// into the next battle.
			hero(i).luck = 10000;
			hero(i).magic = 0;
		}
		// Variable 40 is set to 1, as after the field's cutscene, so entering the field does not
		// replay it.
		GameData.setVariable(40, 1);
		GameData.setVariable(42, 0);
		// Kept so that waitForMap can tell the new map from the one being left.
		GameMap old = GameData.currentMap;
		GameData.changeMap(2, 120, 290, 3);
		SaveTest.waitForMap(2, old);
		// Pressing UP walks the hero into the monster until a BattleScene exists.
		GameDriver.pressUntil(GameDriver.UP, "the battle", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return BattleScene.currentInstance != null;
			}
		}, 20000);
		return BattleScene.currentInstance;
	}

	/** In the player phase: the cursor to the hero, its command ring turned to command (0-4), confirmed. */
	static void command(final Hero h, final int command) throws Exception
	{
		// Up to 60 s, because enemy turns and their animations can run before the choice comes
		// back.
		GameDriver.waitFor("the choice of who acts", at("selectTarget"), 60000);
		// pressUntil checks before each press, so no key is sent if h is already selected.
		GameDriver.pressUntil(GameDriver.DOWN, h.name, new Callable<Boolean>()
		{
			public Boolean call()
			{
				return h.selected;
			}
		}, 10000);
		GameDriver.press(GameDriver.FIRE);
		ring(GameDriver.LEFT, command);
	}

	/** On the command ring: turned with key to command (0-4), confirmed. */
	static void ring(int key, final int command) throws Exception
	{
		GameDriver.waitFor("the ring", at("battleCommand"), 5000);
		GameDriver.pressUntil(key, "command " + command, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The ring holds five commands. Pressing stops as soon as the wanted index is
				// selected, whatever it started on.
				return GameMenu.selectedIndex == command;
			}
		}, 10000);
		GameDriver.press(GameDriver.FIRE);
	}

	/** The hero's skill at index, on the target steps down the list. */
	static void skill(Hero h, int index, int steps) throws Exception
	{
		command(h, 4);
		GameDriver.waitFor("the skills", at("selectSkill"), 5000);
		// Presses DOWN blindly index times, so this relies on the skill list opening at its first
		// entry.
		for (int i = 0; i < index; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		target(steps);
	}

	static void target(int steps) throws Exception
	{
		GameDriver.waitFor("the targets", at("selectTargets"), 5000);
		for (int i = 0; i < steps; i++)
			GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
	}

	static void attack(Hero h, int steps) throws Exception
	{
		command(h, 0);
		target(steps);
	}

	/** Attacks with everyone, confirming every message and offer, until the map runs again. */
	static void finish() throws Exception
	{
		// The loop ends only when no scene remains, the map runs, and no listed screen is on the
		// stack. That also covers victory messages, level-ups and offers after the scene closes.
		long end = System.currentTimeMillis() + 300000;
		while (BattleScene.currentInstance != null || !GameData.currentMap.running || !loop().equals(""))
		{
			assertTrue("the battle ends", System.currentTimeMillis() < end);
			// On the ring, RIGHT turns it until command 0, the attack, is selected; elsewhere FIRE
			// confirms. So every hero attacks and every message and offer is accepted or passed.
			GameDriver.press(loop().equals("battleCommand") && GameMenu.selectedIndex != 0 ? GameDriver.RIGHT : GameDriver.FIRE);
		}
	}

	static int swords()
	{
		int n = 0;
		// Adds the counts of every stock slot holding id 0.
		for (int i = 0; i < GameData.playerParty.stockIds.length; i++)
			n += GameData.playerParty.stockIds[i] == 0 ? GameData.playerParty.stockCounts[i] : 0;
		return n;
	}

	@Test
	public void a_theRingOffersFiveCommandsAndTheKeysChooseTheTarget() throws Exception
	{
		ready();
		BattleScene s = battle();
		// Command 1 is refused here; the test waits for the refusal line in dialogTrace.
		command(hero(0), 1); // the soul strike: not in a first battle
		GameDriver.waitFor("the refusal", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return GameData.dialogTrace.contains("-->此战斗无法使用");
			}
		}, 5000);
		// The ring is still open on command 1 after the refusal.
		ring(GameDriver.LEFT, 0); // the attack, four on
		target(1);
		GameDriver.waitFor("the attack", new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The active hero being hero(0) with actionState 0 means its attack is under way,
				// so targetUnits is already set.
				return s.actionState == 0 && s.activeUnit == hero(0);
			}
		}, 5000);
		assertEquals("野狼", s.targetUnits[0].name);
		assertTrue(s.targetUnits[0].isEnemy);
		// Each unit's home point, less the view offsets, must lie within the 240 x 320 screen and
		// above its bottom 68 rows.
		for (Unit u : new Unit[] { hero(0), hero(1), hero(2), s.targetUnits[0] }) // all in sight
			assertTrue(u.homeX - Unit.VIEW_X > 0 && u.homeX - Unit.VIEW_X < 240 && u.homeY - Unit.VIEW_Y < 320 - 68);
		finish();
		// A battleResult of 0 is the win that test e also checks; defeat in test g gives 1.
		assertEquals(0, s.battleResult);
	}

	@Test
	public void b_skillsCostAndHitAndHealAndLeaveStatusesThatRunOutAndTwoMakeACombo() throws Exception
	{
		ready();
		// The leader starts hurt, so the heal below has room to show.
		hero(0).battleHp = 50;
		BattleScene s = battle();
		Watch w = new Watch();
		assertEquals(5, hero(0).defense - hero(0).baseDefense); // 金钟罩, passive
		// currentHp is what the skills spend here; it is saved to check each hero's cost at the
		// end.
		int[] spirit = { hero(0).currentHp, hero(1).currentHp, hero(2).currentHp };
		skill(hero(0), 0, 0); // 破空斩 on 山贼: restrained for a round
		Unit bandit = s.targetUnits[0];
		skill(hero(1), 1, 1); // 迷魂咒 on 野狼: confused for two
		Unit wolf = s.targetUnits[0];
		wolf.magic = 0; // confused, it may hit itself, but never critically: it stays over a third of its hp and acts (and burns) in round 2
		attack(hero(2), 0);
		GameDriver.waitFor("round 2", at("selectTarget"), 60000);
		assertTrue(w.seen.contains("山贼限制行动") && w.seen.contains("野狼处于混乱"));
		assertFalse(w.seen.contains("合体触发：合击")); // 破空斩 alone
		assertFalse(bandit.restricted);
		assertTrue(wolf.confused && wolf.stateTimer == 1);
		assertEquals(240, hero(1).battleHp + hero(2).battleHp); // neither could hit the party
		skill(hero(1), 0, 0); // 回春术 on 牧云枫: 30% + 10, defense up for two rounds
		GameDriver.waitFor("the next hero", at("selectTarget"), 30000);
		// 96 = 50 + 36 + 10, where 36 is 30% of the leader's 120; test c's 106 = 50 + 36 + 20
		// agrees.
		assertEquals(96, hero(0).battleHp);
		assertEquals(2, hero(0).defBonusTurns);
		skill(hero(0), 0, 1); // 破空斩 on 野狼
		skill(hero(2), 0, 0); // 烈焰掌 on both: burning; with 破空斩 the combo 合击
		GameDriver.waitFor("round 3", at("selectTarget"), 60000);
		w.on = false;
		assertTrue(w.seen.contains("合体触发：合击"));
		assertTrue(w.seen.contains("山贼被灼烧") && w.seen.contains("野狼被灼烧"));
		assertTrue(bandit.burning && bandit.stateTimer == 1);
		// The costs over both rounds are 20 for two 破空斩, 25 for 迷魂咒 plus 回春术, and 20 for one 烈焰掌.
		assertEquals(spirit[0] - 20, hero(0).currentHp);
		assertEquals(spirit[1] - 25, hero(1).currentHp);
		assertEquals(spirit[2] - 20, hero(2).currentHp);
		finish();
	}

	@Test
	public void c_goodsHealAndAreUsedUpAndTheBattleShopSellsAndTheSoulStrikeIsOfferedUnpaidAndPaidWins() throws Exception
	{
		ready();
		hero(0).battleHp = 50;
		Party party = GameData.playerParty;
		party.gold = 1000;
		// Goods are offered only while battleItemAllowed allows them.
		GameMenu.battleItemAllowed = 100; // as after a first battle
		int potions = party.getItemCount(1, 0);
		int swords = swords();
		BattleScene s = battle();
		command(hero(1), 2); // 金创药 on 牧云枫: 30% + 20
		GameDriver.waitFor("the goods", at("selectBattleItem"), 5000);
		GameDriver.press(GameDriver.FIRE);
		target(0);
		GameDriver.waitFor("the next hero", at("selectTarget"), 30000);
		assertEquals(106, hero(0).battleHp);
		assertEquals(potions - 1, party.getItemCount(1, 0));
		command(hero(2), 3); // the battle shop: one 金创药 for 50
		GameDriver.waitFor("the shop", at("selectShopItem"), 5000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the count", at("showBuyDialog"), 5000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the shop again", at("selectShopItem"), 5000);
		// 1000 less one salve at 50.
		assertEquals(950, party.gold);
		assertEquals(potions, party.getItemCount(1, 0));
		// SOFT_RIGHT leaves the shop and goes back to the ring.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		ring(GameDriver.RIGHT, 1); // the soul strike
		GameDriver.waitFor("its offer", at("runMessage"), 5000);
		// SOFT_RIGHT declines the unpaid offer until the ring is back. The check after it shows
		// that declining leaves battleItemAllowed as it was.
		GameDriver.pressUntil(GameDriver.SOFT_RIGHT, "the ring", at("battleCommand"), 10000);
		assertEquals(100, GameMenu.battleItemAllowed);
		// SMSChargeProxy now reports the purchase as paid; it is set back at once, so no other
		// test sees a paid state.
		SMSChargeProxy.setPaid(true);
		ring(GameDriver.RIGHT, 1); // bought: 2000 silver, and the strike ends both enemies at once
		GameDriver.waitFor("its offer", at("runMessage"), 5000);
		GameDriver.pressUntil(GameDriver.FIRE, "the purchase's end", TitleTest.on("handleChoice", false), 20000);
		SMSChargeProxy.setPaid(false);
		// 950 plus the 2000 that the paid offer brings.
		assertEquals(2950, party.gold);
		GameDriver.waitFor("the victory", () -> s.battleResult == 0, 30000);
		finish();
		assertEquals(2950 + party.totalGold, party.gold);
		// One salve was used and one bought, so the net gain of one is 山贼's drop.
		assertEquals(potions + 1, party.getItemCount(1, 0)); // 山贼's drops
		assertEquals(swords + 1, swords());
	}

	@Test
	public void d_eachEnemyChoosesItsActionAndAWoundedOneDefends() throws Exception
	{
		ready();
		BattleScene s = battle();
		Watch w = new Watch();
		attack(hero(0), 0);
		GameDriver.waitFor("the next hero", at("selectTarget"), 30000);
		Unit bandit = s.targetUnits[0];
		// 20 is under a third of 150, so on its turn the bandit defends instead of attacking.
		bandit.battleHp = 20; // under a third of 150
		attack(hero(1), 1);
		attack(hero(2), 1);
		GameDriver.waitFor("round 2", at("selectTarget"), 60000);
		w.on = false;
		// actionState 3 is the defend action, shown by the "提升50%防御" message.
		assertTrue(w.seen.contains("山贼行动中") && w.seen.contains("山贼:3") && w.seen.contains("提升50%防御"));
		assertEquals(1, bandit.defBonusTurns);
		// The bonus is 150% of the bandit's base defense of 3, computed as 3 x 150 / 100 = 4 in
		// integer arithmetic.
		assertEquals(3 * 150 / 100, bandit.defBonus);
		assertTrue(w.seen.contains("野狼行动中") && w.seen.contains("野狼:0"));
		finish();
	}

	@Test
	public void e_victoryPaysGoldDropsAndExperienceAndTheLevelCapIsOfferedUnpaid() throws Exception
	{
		ready();
		Party party = GameData.playerParty;
		// The leader sits at the level cap with the cap's experience, so the gain brings up the
		// cap's offer instead of a level.
		hero(0).setLevelTo(GameData.maxLevel);
		hero(0).experience = GameData.expTable[GameData.maxLevel];
		hero(1).setLevelTo(1); // as at the start: the earlier battles raised them
		hero(2).setLevelTo(1);
		// Hero 1 is one point short of the first threshold, and hero 2 is one point short of
		// passing two thresholds.
		hero(1).experience = GameData.expTable[1] - 1;
		hero(2).experience = GameData.expTable[1] + GameData.expTable[2] - 1;
		int gold = party.gold;
		int potions = party.getItemCount(1, 0);
		int swords = swords();
		BattleScene s = battle();
		Watch w = new Watch();
		finish();
		w.on = false;
		assertEquals(0, s.battleResult);
		// Variable 41 is 1 after this win and 0 after the defeat in test g.
		assertEquals(1, GameData.getVariable(41));
		assertTrue(party.totalGold > 0);
		assertEquals(gold + party.totalGold, party.gold);
		assertEquals(potions + 1, party.getItemCount(1, 0)); // 山贼 drops both
		assertEquals(swords + 1, swords());
		assertEquals(2, hero(1).level);
		assertTrue(GameData.dialogTrace.contains("-->升到2级"));
		// From the same gain g, hero 1 ends with expTable[1] - 1 + g - expTable[1], and hero 2
		// with both thresholds taken off. Both keep g - 1, so their experience must be equal.
		assertEquals(3, hero(2).level); // the same gain passes two thresholds
		assertEquals(hero(1).experience, hero(2).experience);
		assertTrue(w.seen.contains("@runMessage")); // the level cap's offer
		assertEquals(GameData.maxLevel, hero(0).level);
		assertEquals(GameData.expTable[GameData.maxLevel], hero(0).experience);
	}

	@Test
	public void f_aComboNeedsAllItsSkillsInOneRound() throws Exception
	{
		ready();
		battle();
		Watch w = new Watch();
		// Each command waits for the choice screen, so these three orders fill round 1 and the
		// next three fill round 2.
		skill(hero(0), 0, 1); // 破空斩 in round 1
		attack(hero(1), 0);
		attack(hero(2), 0);
		skill(hero(2), 0, 0); // 烈焰掌 in round 2
		attack(hero(0), 0);
		attack(hero(1), 0);
		GameDriver.waitFor("round 3", at("selectTarget"), 60000);
		w.on = false;
		// 冷谦 acted in actionState 1, yet 破空斩 and 烈焰掌 in different rounds gave no combo.
		assertTrue(w.seen.contains("冷谦:1") && !w.seen.contains("合体触发：合击"));
		finish();
	}

	@Test
	public void g_defeatOffersTheReviveUnpaidThenTheTitle() throws Exception
	{
		ready();
		for (int i = 0; i < 3; i++)
			hero(i).battleHp = 1;
		BattleScene s = battle();
		for (int i = 0; i < 3; i++)
			hero(i).luck = 0; // they always miss: with the leader at the level cap since e, the party could win when the enemies miss
		Watch w = new Watch();
		// FIRE confirms every turn and message, including the unpaid revive offer, until the scene
		// is gone.
		GameDriver.pressUntil(GameDriver.FIRE, "the battle's end", () -> BattleScene.currentInstance == null, 300000);
		// Level 0 with the title menu on the stack means the defeat ended at the title.
		GameDriver.waitFor("the title", () -> GameData.level == 0 && TitleTest.onScreen("showTitleMenu"), 60000);
		w.on = false;
		assertTrue(w.seen.contains("@runMessage")); // the revive offer
		assertEquals(1, s.battleResult);
		assertTrue(GameData.dialogTrace.contains("-->战斗失败"));
		assertEquals(0, GameData.getVariable(41));
	}
}
