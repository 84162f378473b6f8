/*
 * EnemyGroup reads its slot list from the group table and sizes the roster to it; the members
 * array starts empty and is filled elsewhere. During a battle, pickNextActor chooses which enemy
 * acts, and removeUnit takes a unit out of the roster through PartyBase.removeMemberAt.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy group, the enemy side of a battle (the map scripts' enemy group). memberIds are the
 * enemy ids of its slots; GameMap fills members with clones of those enemies.
 */
public class EnemyGroup extends PartyBase {
	public int id;
	public int[] memberIds = new int[0];

	/**
	 * Reads group groupId of "/g". Layout: u2 group count, then per group: byte n, n x short enemy
	 * id.
	 */
	public EnemyGroup(int groupId) {
		id = groupId;
		try {
			DataInputStream in = ArrayUtil.openStream("/g");
			int count = in.readUnsignedShort();
			// Groups have variable length, so every group before groupId must be read to reach it,
			// and memberIds ends up holding the last one read. For example, groupId 2 reads groups
			// 0, 1 and 2.
			for (int g = 0; g <= groupId && g < count; g++) {
				memberIds = new int[in.readByte()];
				for (int i = 0; i < memberIds.length; i++)
					memberIds[i] = in.readShort();
			}
			in.close();
			// The range check comes after the reads and the close, so a negative or too-large id
			// still closes the stream before failing as a RuntimeException.
			if (groupId < 0 || groupId >= count)
				throw new IOException("no enemy group " + groupId);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		members = new Unit[memberIds.length];
		rosterCount = memberIds.length;
	}

	/** The living enemy still to act with the highest initiative, or null. */
	public Unit pickNextActor() {
		Unit next = null;
		for (int i = 0; i < rosterCount; i++) {
			Unit unit = members[i];
			// The comparison is a strict greater-than, so on equal initiative the earlier slot
			// wins; a null result means no living enemy still has a turn.
			if (unit.isAlive && unit.hasTurn && (next == null || unit.initiative > next.initiative))
				next = unit;
		}
		return next;
	}

	public void removeUnit(Unit unit) {
		for (int i = 0; i < rosterCount; i++) {
			if (members[i] == unit) {
				removeMemberAt(i);
				// kept past the roster, so release still finds it
				members[rosterCount] = unit;
				return;
			}
		}
	}
}
