/*
 * Builds small map scripts from int arrays and runs each through a fresh actor's trigger on one
 * shared GameMap, then reads the results back from game variables. A script is a condition, an
 * action count and the actions. Values are (type, value) pairs: type 0 is a constant, 2 a variable
 * and 1 the map's own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the map script machine, run on small scripts as an actor's trigger runs its own. */
public class ScriptRulesTest
{
	/**
	 * A combinator of kind 1 over no conditions, which holds; FALSE is kind 2 over none, which
	 * fails.
	 */
	static final int[] TRUE = { 1, 0 };
	static final int[] FALSE = { 2, 0 };
	static GameMap map;

	@BeforeClass
	public static void loadTheGame() throws Exception
	{
		GameDriver.start();
		map = new GameMap();
	}

	static int[] join(int[]... parts)
	{
		int n = 0;
		for (int i = 0; i < parts.length; i++)
			n += parts[i].length;
		int[] all = new int[n];
		n = 0;
		for (int i = 0; i < parts.length; i++)
		{
			System.arraycopy(parts[i], 0, all, n, parts[i].length);
			n += parts[i].length;
		}
		return all;
	}

	/** An action: its length in bytes, its code, its operands. */
	static int[] act(int code, int... operands)
	{
		// The length word counts the code and every operand at 2 bytes each, nested ones included:
		// act(1, 2, 201, 0, 7) gives 10, 1, 2, 201, 0, 7.
		return join(new int[] { 2 * (1 + operands.length), code }, operands);
	}

	static int[] compare(int left, int op, int right)
	{
		return new int[] { 0, 0, left, op, 0, right };
	}

	static int[] all(int kind, int[]... conditions)
	{
		return join(new int[] { kind, conditions.length }, join(conditions));
	}

	/** Variable v becomes 1 when the condition holds, else 2. */
	static int[] test(int v, int[] condition)
	{
		// Action 4 with a 0, the condition, then two branches, each a 0, 1 pair and one
		// assignment; the first branch is for true.
		return act(4, join(new int[] { 0 }, condition, new int[] { 0, 1 }, act(1, 2, v, 0, 1), new int[] { 0, 1 },
				act(1, 2, v, 0, 2)));
	}

	static void run(int[]... actions)
	{
		int[] body = join(TRUE, new int[] { actions.length }, join(actions));
		Sprite actor = new Sprite(map);
		actor.script = new short[body.length];
		for (int i = 0; i < body.length; i++)
			actor.script[i] = (short) body[i];
		actor.trigger(false);
	}

	static int var(int i)
	{
		return GameData.getVariable(i);
	}

	@Test
	public void valuesAreConstantsVariablesOrTheMapsOwn() throws Exception
	{
		GameData.setVariable(200, 42);
		map.slot1 = 5;
		// Type 1 on the target side writes no variable, so 206 stays 0; the final assignment to
		// 207 shows the script ran to its end.
		run(act(1, 2, 201, 0, 7), act(1, 2, 202, 2, 200), act(1, 2, 203, 1, 1), act(1, 2, 204, 1, 24),
				act(1, 2, 205, 1, 99), act(1, 1, 206, 0, 9), act(1, 2, 207, 0, 1));
		assertEquals(7, var(201));
		assertEquals(42, var(202));
		assertEquals(5, var(203));
		assertEquals(240, var(204));
		assertEquals(99, var(205));
		assertEquals(0, var(206));
		assertEquals(1, var(207));
	}

	@Test
	public void conditionsCompareAndCombine() throws Exception
	{
		run(test(300, compare(3, 0, 5)), test(301, compare(3, 1, 5)), test(302, compare(3, 2, 5)),
				test(303, compare(3, 3, 5)), test(304, compare(5, 4, 5)), test(305, compare(3, 5, 5)),
				test(306, compare(5, 6, 5)), test(307, all(1, TRUE, FALSE)), test(308, TRUE),
				test(309, all(2, FALSE, TRUE)), test(310, FALSE), test(311, all(1, all(2, FALSE, TRUE), compare(1, 0, 1))));
		// Kind 1 needs all its conditions and kind 2 any one: TRUE and FALSE give 2 under kind 1
		// and 1 under kind 2.
		int[] expected = { 2, 1, 1, 2, 1, 2, 2, 2, 1, 1, 2, 1 };
		for (int i = 0; i < expected.length; i++)
			assertEquals("condition " + i, expected[i], var(300 + i));
	}

	@Test
	public void arithmeticAddsSubtractsMultipliesAndTruncates() throws Exception
	{
		run(act(3, 2, 320, 0, 7, 0, 0, 0, 2), act(3, 2, 321, 0, 7, 0, 1, 0, 2), act(3, 2, 322, 0, 7, 0, 2, 0, 2),
				act(3, 2, 323, 0, -7, 0, 3, 0, 2), act(3, 2, 324, 0, 7, 0, 9, 0, 2), act(3, 0, 325, 0, 7, 0, 0, 0, 2),
				act(1, 2, 326, 0, 1));
		// -7 with operator 3 and 2 gives -3, truncated toward zero as Java's int division does,
		// not -4; the unknown operator 9 gives 9, the same as adding.
		int[] expected = { 9, 5, 14, -3, 9, 0, 1 };
		for (int i = 0; i < expected.length; i++)
			assertEquals("result " + i, expected[i], var(320 + i));
	}

	@Test
	public void itemAndMoneyActionsRefuseWhatIsNotThere() throws Exception
	{
		Party party = GameData.playerParty;
		party.gold = 100;
		int potions = party.getItemCount(1, 0);
		// Taking potions + 1, and taking from the other item, are refused and write 0; with gold
		// at 100, -101 is refused and -100 allowed. The last action runs after one potion is gone,
		// so it asks about potions while potions - 1 remain.
		run(act(52, 0, 1, 0, 0, 0, -(potions + 1), 0, 340), act(52, 0, 1, 0, 0, 0, -1, 0, 341),
				act(52, 0, 0, 0, 1, 0, -1, 0, 342), act(66, 0, 343, 0, -101), act(66, 0, 344, 0, -100),
				act(51, 0, 345, 0, 1, 0, 0, 0, potions));
		assertEquals(0, var(340));
		assertEquals(1, var(341));
		assertEquals(potions - 1, party.getItemCount(1, 0));
		assertEquals(0, var(342));
		assertEquals(0, var(343));
		assertEquals(1, var(344));
		assertEquals(0, party.gold);
		assertEquals(0, var(345));
	}
}
