/*
 * Holds one side's fighters for a battle and picks who acts next. The members array holds the
 * units, and only the first rosterCount entries count as the side. bindSprites must run before
 * placeMembers, because placeMembers moves each member's view sprite, which bindSprites creates.
 * release undoes bindSprites. The three pick methods split the members still to act into freely
 * chosen, restrained and confused.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One side of a battle: the player's Party or an enemy group (EnemyGroup). members[0..rosterCount)
 * fight; activeIds are the ids the members were taken from.
 */
public class PartyBase {
	/**
	 * The entries from rosterCount onward are not part of the side, and loops over live members
	 * stop at rosterCount.
	 */
	public Unit[] members = new Unit[0];
	public int rosterCount;
	public short[] activeIds = new short[0];

	/**
	 * Layout: short n, n x short active id.
	 */
	public void load(DataInputStream in) throws IOException {
		// Replaces only the id array; members and rosterCount are left as they were.
		activeIds = GameData.readShorts(in);
	}

	public void copyFrom(PartyBase source) {
		// Copies the count and builds a new id array. The members are not copied, so this side
		// keeps its own Unit objects.
		rosterCount = source.rosterCount;
		activeIds = new short[source.activeIds.length];
		ArrayUtil.copy(source.activeIds, 0, activeIds, 0, activeIds.length);
	}

	public void removeMemberAt(int slot) {
		// Shifts the later members down one slot. For example, removing slot 1 of [A, B, C] leaves
		// A, C as the side with a count of 2. slot must be below rosterCount.
		for (int i = slot; i < rosterCount - 1; i++)
			members[i] = members[i + 1];
		rosterCount--;
	}

	public void reset() {
		// A reset only clears each live member's battle state.
		clearBattleState();
	}

	/** Hook for a changed member; Party leaves it empty too. */
	public void onUpdate(Unit unit) {}

	/** Places member i at positions[slotOrder[i]]. */
	public void placeMembers(short[][] positions, byte[] slotOrder) {
		for (int i = 0; i < rosterCount; i++) {
			// slotOrder[i] picks a row of positions, and each row holds x and then y. The home
			// point and the drawn point are set together, so view must already be bound.
			members[i].homeX = positions[slotOrder[i]][0];
			members[i].homeY = positions[slotOrder[i]][1];
			members[i].view.x = members[i].homeX;
			members[i].view.y = members[i].homeY;
		}
	}

	public void clearBattleState() {
		for (int i = 0; i < rosterCount; i++)
			members[i].clearBattleState();
	}

	/**
	 * Binds the members to the battle: each gets its body sprite and its own copies of the scene's
	 * effect sprites.
	 */
	public void bindSprites(BattleScene scene) {
		for (int i = 0; i < rosterCount; i++) {
			Unit unit = members[i];
			// Each member gets a new body sprite from its own spriteName with palette 0.
			unit.view = new Sprite(unit.spriteName, 0, true);
			// Copies let each member play the scene's effects on its own, while the scene keeps
			// its templates.
			unit.sprite = scene.effectSprite.copy();
			// The copies stay stopped until a skill plays them.
			unit.sprite.playing = false;
			unit.sprites = new Sprite[scene.skillSprites.length];
			for (int j = 0; j < unit.sprites.length; j++) {
				// A null template in the scene stays null in the member's array.
				if (scene.skillSprites[j] != null) {
					unit.sprites[j] = scene.skillSprites[j].copy();
					unit.sprites[j].playing = false;
				}
			}
		}
	}

	public void release() {
		// Walks every slot of members, including those at or past rosterCount, and skips null
		// slots.
		for (int i = 0; i < members.length; i++) {
			Unit unit = members[i];
			if (unit == null)
				continue;
			if (unit.view != null)
				unit.view.release();
			if (unit.sprite != null)
				unit.sprite.release();
			// unit.sprites must not be null here. It is left as an empty array, so a later release
			// finds nothing to free.
			for (int j = 0; j < unit.sprites.length; j++) {
				if (unit.sprites[j] != null)
					unit.sprites[j].release();
			}
			unit.view = null;
			unit.sprite = null;
			unit.sprites = new Sprite[0];
		}
	}

	/**
	 * The player picks which of the members still to act this round acts next (neither restrained
	 * nor confused); null when none is left.
	 */
	public Unit pickPlayerActor(BattleScene scene) {
		Vector ready = new Vector();
		for (int i = 0; i < rosterCount; i++) {
			Unit unit = members[i];
			// Restrained and confused members are left out here because they act through
			// pickRestrainedMember and pickConfusedMember.
			if (unit.isAlive && unit.hasTurn && !unit.restricted && !unit.confused)
				ready.addElement(unit);
		}
		// The scene asks for a choice only when at least one member is ready.
		return ready.size() == 0 ? null : scene.selectTarget(ready, 0, false);
	}

	/** A restrained member still to act, who stands by. */
	public Unit pickRestrainedMember() {
		for (int i = 0; i < rosterCount; i++) {
			// The first match in slot order is returned.
			if (members[i].isAlive && members[i].hasTurn && members[i].restricted)
				return members[i];
		}
		return null;
	}

	/** A confused member still to act, who attacks its own side. */
	public Unit pickConfusedMember() {
		for (int i = 0; i < rosterCount; i++) {
			if (members[i].isAlive && members[i].hasTurn && members[i].confused)
				return members[i];
		}
		return null;
	}
}
