/*
 * Checks Unit's damage and status rules and Party's rewards on hand-built objects, with no
 * emulator running. unit() fixes hp at 1000, and hit() resets the target to that before each
 * attack, so each return is exactly one attack's damage. Luck and magic of 10000 force a hit and a
 * critical, and 0 forces a miss or none, which keeps the random rolls inside fixed bounds.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The battle's rules on units and on the party's rewards (no screen needed). */
public class BattleRulesTest
{
	static Unit unit(int attack, int defense, int luck, int magic)
	{
		Unit u = new Unit();
		u.battleMaxHp = u.battleHp = 1000;
		u.attack = attack;
		u.defense = u.baseDefense = defense;
		u.luck = luck;
		u.magic = magic;
		return u;
	}

	/** The hp the target loses to one attack. */
	static int hit(Unit attacker, Unit target)
	{
		target.battleHp = 1000;
		attacker.startAttack();
		target.receiveAttack(attacker);
		return 1000 - target.battleHp;
	}

	@Test
	public void attackDamageHitAndCriticalAndDefend()
	{
		Unit attacker = unit(100, 0, 10000, 0), target = unit(0, 20, 0, 0);
		for (int i = 0; i < 20; i++)
		{
			// Attack 100 at 90 to 110% gives 90 to 110; less defense 20, that is 70 to 90. Twenty
			// tries cover the range instead of one roll.
			int damage = hit(attacker, target); // attack 90-110% less defense
			assertTrue(damage >= 70 && damage <= 90);
		}
		target.defBonus = 30; // the defend command: 150% of the base defense for a turn
		target.defBonusTurns = 1;
		// The bound is the top attack of 110 less 30, which is 150% of the base defense of 20.
		assertTrue(hit(attacker, target) <= 80);
		// startTurn uses up the one bonus turn, so the floor of 90 - 20 = 70 holds again.
		target.startTurn();
		assertTrue(hit(attacker, target) >= 70);
		attacker.magic = 10000; // always critical: double
		// At least twice the plain floor of 70.
		assertTrue(hit(attacker, target) >= 140);
		attacker.luck = 0; // never hits
		// Magic is still 10000, so a miss outranks the critical.
		assertEquals(0, hit(attacker, target));
		// Attack 10 is at most 11 against defense 100, which would go below zero; the damage is
		// floored at 1.
		assertEquals(1, hit(unit(10, 0, 10000, 0), unit(0, 100, 0, 0))); // at least 1
	}

	@Test
	public void statusesLastTheirRounds()
	{
		Unit caster = unit(100, 0, 10000, 0), target = unit(0, 20, 0, 0);
		Item skill = new Item();
		skill.damagePercent = 50;
		skill.statusChance = 100;
		skill.statusRounds = 2;
		skill.statusEffect = 2; // confused
		target.applySkillEffect(caster, skill);
		// applySkillEffect only prepares the status, and finishHit sets it.
		assertFalse(target.confused); // not before the hit is over
		target.finishHit();
		assertTrue(target.confused && target.stateTimer == 2);
		// Each endAction counts stateTimer down: 2, then 1, then 0, which clears the status and
		// sets stateKind back to -1.
		target.endAction();
		assertTrue(target.confused && target.stateTimer == 1);
		target.endAction();
		assertFalse(target.confused);
		assertEquals(-1, target.stateKind);
		skill.statusEffect = 3; // burning: the hit's damage goes into the burn pool
		target.battleHp = 1000;
		target.applySkillEffect(caster, skill);
		target.finishHit();
		// Equality means burnPool holds exactly the hp this hit took from a full 1000.
		assertTrue(target.burning && target.burnPool == 1000 - target.battleHp);
		skill.statusEffect = 1; // restrained: runs out in the scene's standby turn, not by acting
		target.applySkillEffect(caster, skill);
		target.finishHit();
		target.endAction();
		target.endAction();
		assertTrue(target.restricted && !target.burning);
	}

	@Test
	public void rewardsDropsGoldAndExperienceShares()
	{
		Party party = new Party();
		party.memberCount = party.rosterCount = 3;
		party.averageLevel = 2;
		int[] levels = { 1, 4, 1 };
		for (int i = 0; i < 3; i++)
			party.members[i].level = levels[i];
		party.members[2].isAlive = false;
		((Hero) party.members[2]).battleExp = 5;
		Enemy enemy = new Enemy();
		enemy.level = 2;
		enemy.baseGold = 30;
		enemy.expReward = 50;
		enemy.itemIds = new short[] { 3 };
		enemy.itemRates = new short[] { 100 };
		enemy.stockIds = new short[] { 4 };
		enemy.stockRates = new short[] { 0 };
		party.applyReward(enemy);
		assertArrayEquals(new int[] { 3 }, party.dropItemIds);
		// A stock rate of 0 never drops, so no equipment comes.
		assertEquals(0, party.dropEquipIds.length);
		assertEquals(30, party.totalGold); // an enemy of the party's level: its whole gold
		assertEquals(50 / 3, ((Hero) party.members[0]).battleExp); // a lower hero gets at most the reward
		// Level 4 is two above the enemy's level of 2. That takes 2 x 10 (20% of 50 per level) off
		// 50, leaving 30, and three shares give 10.
		assertEquals((50 - 2 * 10) / 3, ((Hero) party.members[1]).battleExp); // 20% less per level above
		assertEquals(0, ((Hero) party.members[2]).battleExp); // the dead lose theirs
		party.averageLevel = 4; // 33% less per level under the party's average
		party.applyReward(enemy);
		// A second reward adds to totalGold. The enemy is two levels under the average of 4, so
		// its 30 loses 30 x 2 x 33 / 100 = 19, giving 30 + 11 = 41 in all.
		assertEquals(30 + 30 - 30 * 2 * 33 / 100, party.totalGold);
	}
}
