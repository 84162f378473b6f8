/*
 * Starts the game and presses FIRE through the opening and title until map 1 runs with a hero,
 * then checks that the leader starts at full, nonzero HP.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest
{
	@Test
	public void newGameReachesTheFirstMapWithTheLeader() throws Exception
	{
		GameDriver.start();
		assertEquals(0, GameData.level);
		GameDriver.pressUntil(GameDriver.FIRE, "the first map", new Callable<Boolean>()
		{
			public Boolean call()
			{
				GameMap map = GameData.currentMap; // null while the next map loads
				return GameData.level == 1 && map != null && map.heroActor != null && map.running;
			}
		}, 60000);
		Hero leader = (Hero) GameData.playerParty.members[0];
		assertTrue(leader.maxHp > 0 && leader.currentHp == leader.maxHp);
	}
}
