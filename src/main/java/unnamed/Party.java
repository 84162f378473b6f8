/*
 * Keeps the party's inventory in two pools of parallel arrays: goods in itemIds and itemCounts
 * (pool type 1), and equipment stock in stockIds, stockCounts and stockSubtypes (pool type 0). It
 * also holds gold and a roster of Hero members built from activeIds entries in GameData.allRoles.
 * Adding to a pool either merges into a matching entry or appends a new one, clamping counts to
 * 0..MAX_COUNT. Consuming shifts later entries left and shrinks the arrays once a count reaches
 * zero. Purchases pass through spendGold, and applyReward accumulates drops, gold and experience
 * until reset clears them. load snapshots the default pools for restoreInitial, and save and read
 * share one byte layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Party extends PartyBase {
	public static final int DEFAULT_STAT = 0x78;
	public static final int SLOT_SPACING = 0x14;
	private static final int MAX_PARTY_SIZE = 4;
	public static final int MAX_ACTIVE = 3;
	/**
	 * Ceiling, 99, that every add clamps a count to; maxBuyCount also measures the remaining room
	 * against it.
	 */
	public static final int MAX_COUNT = 0x63;
	public static final int[] SLOT_LIMITS = { 0, 0, 5, 5, 10, 10 };
	/**
	 * Goods ids dropped in the current battle; applyReward grows this array and reset empties it.
	 */
	public int[] dropItemIds = new int[0];
	/**
	 * Equipment ids dropped in the current battle; applyReward grows this array and reset empties
	 * it.
	 */
	public int[] dropEquipIds = new int[0];
	/**
	 * Gold won in the current battle, already scaled by GameData.moneyRate; it is not added to
	 * gold here, and reset zeroes it.
	 */
	public int totalGold;
	public int mapId;
	/**
	 * Integer mean level of the roster, set by updateAverageLevel and read by the gold formula in
	 * applyReward.
	 */
	public int averageLevel;
	/**
	 * itemIds and itemCounts are index-aligned, and every resize rebuilds both together.
	 */
	public short[] itemIds;
	public short[] itemCounts;
	/**
	 * The three stock arrays are index-aligned; addStock treats an id and subtype pair as one
	 * entry, so one id can occupy several entries.
	 */
	public short[] stockIds;
	public short[] stockCounts;
	public short[] stockSubtypes;
	public int gold;
	/**
	 * Length of activeIds, the chosen roles; rosterCount from the base class bounds the members
	 * loops instead, and read keeps it no larger than this.
	 */
	public int memberCount;
	/**
	 * Copies of the default pools taken in load; restoreInitial copies them back into the live
	 * arrays.
	 */
	private short[] initialItemIds;
	private short[] initialItemCounts;
	private short[] initialStockIds;
	private short[] initialStockCounts;
	private short[] initialStockSubtypes;

	/**
	 * Starts with 2000 gold, map 1, empty pools and four placeholder Heroes, so every members slot
	 * holds a Hero before load or read replaces them.
	 */
	public Party() {
		mapId = 1;
		averageLevel = 1;
		itemIds = new short[0];
		itemCounts = new short[0];
		stockIds = new short[0];
		stockCounts = new short[0];
		stockSubtypes = new short[0];
		gold = 0x7d0;
		memberCount = 0;
		initialItemIds = new short[0];
		initialItemCounts = new short[0];
		initialStockIds = new short[0];
		initialStockCounts = new short[0];
		initialStockSubtypes = new short[0];
		members = new Hero[4];
		for (int i = 0; i < members.length; i++)
			members[i] = new Hero();
	}

	/**
	 * Matches by reference within the first rosterCount slots and replaces only the first hit;
	 * leaves members unchanged when the hero is absent.
	 */
	private void replaceMember(Hero missing, Hero incoming) {
		for (int i = 0; i < rosterCount; i++) {
			if (missing == members[i]) {
				members[i] = incoming;
				break;
			}
		}
	}

	private void useStock(short id, short subtype) {
		consumeStock(id, subtype, 1);
	}

	/**
	 * A subtype of -1 matches any subtype, but only the first matching entry is examined: if its
	 * count is below amount, nothing changes and false comes back. Example: count 3 with amount 3
	 * drops to 0, the entry is removed and true is returned.
	 */
	private boolean consumeStock(short id, short subtype, int amount) {
		boolean result = false;
		for (int i = 0; i < stockIds.length; i++) {
			if (id != stockIds[i] || subtype != -1 && subtype != stockSubtypes[i])
				continue;
			if (stockCounts[i] >= amount) {
				stockCounts[i] -= amount;
				result = true;
				if (stockCounts[i] < 0)
					result = false;
				if (stockCounts[i] <= 0) {
					// Shifting left from the emptied index leaves a duplicate in the last slot,
					// which the copy into arrays one shorter then drops.
					for (; i < stockIds.length - 1; i++) {
						stockIds[i] = stockIds[i + 1];
						stockSubtypes[i] = stockSubtypes[i + 1];
						stockCounts[i] = stockCounts[i + 1];
					}
					short[] newIds = new short[stockIds.length - 1];
					short[] newCounts = new short[newIds.length];
					short[] newSubtypes = new short[newIds.length];
					ArrayUtil.copy(stockCounts, 0, newCounts, 0, newCounts.length);
					ArrayUtil.copy(stockIds, 0, newIds, 0, newIds.length);
					ArrayUtil.copy(stockSubtypes, 0, newSubtypes, 0, newIds.length);
					stockIds = newIds;
					stockCounts = newCounts;
					stockSubtypes = newSubtypes;
				}
			}
			// Stops after the first id and subtype match, whether or not it could be consumed.
			break;
		}
		return result;
	}

	@Override
	public void load(DataInputStream in) throws IOException {
		// The base class reads its fields first, so the stream is positioned at the map id.
		super.load(in);
		mapId = in.readShort();
		int count = in.readShort();
		// Each of these four length-prefixed short lists is skipped by count*2 bytes; the pools
		// take their values from GameData instead.
		in.skip(count * 2);
		count = in.readShort();
		in.skip(count * 2);
		// itemIds refers to the GameData array itself until a grow or shrink replaces it;
		// initialItemIds is a separate copy.
		itemIds = GameData.defaultItemIds;
		initialItemIds = new short[itemIds.length];
		ArrayUtil.copy(itemIds, 0, initialItemIds, 0, itemIds.length);
		itemCounts = GameData.defaultItemCounts;
		initialItemCounts = new short[itemCounts.length];
		ArrayUtil.copy(itemCounts, 0, initialItemCounts, 0, itemCounts.length);
		count = in.readShort();
		in.skip(count * 2);
		count = in.readShort();
		in.skip(count * 2);
		stockIds = GameData.defaultStockIds;
		initialStockIds = new short[stockIds.length];
		ArrayUtil.copy(stockIds, 0, initialStockIds, 0, stockIds.length);
		stockCounts = GameData.defaultStockCounts;
		initialStockCounts = new short[stockCounts.length];
		ArrayUtil.copy(stockCounts, 0, initialStockCounts, 0, stockCounts.length);
		stockSubtypes = GameData.defaultStockSubtypes;
		initialStockSubtypes = new short[stockCounts.length];
		ArrayUtil.copy(stockSubtypes, 0, initialStockSubtypes, 0, stockSubtypes.length);
		// The party starts with one member, the role named by activeIds[0], and marks it leader.
		memberCount = 1;
		rosterCount = 1;
		for (int i = 0; i < memberCount; i++) {
			members[i] = GameData.allRoles[activeIds[i]];
			if (i == 0)
				((Hero) members[i]).isLeader = true;
		}
	}

	/**
	 * Appends after the current roster without touching activeIds or memberCount.
	 */
	public void addMember(Hero member) {
		members[rosterCount] = member;
		rosterCount++;
	}

	@Override
	public void copyFrom(PartyBase source) {
		super.copyFrom(source);
		Party other = (Party) source;
		averageLevel = other.averageLevel;
		mapId = other.mapId;
		gold = other.gold;
		memberCount = other.memberCount;
		itemIds = new short[other.itemIds.length];
		ArrayUtil.copy(other.itemIds, 0, itemIds, 0, other.itemIds.length);
		itemCounts = new short[other.itemCounts.length];
		ArrayUtil.copy(other.itemCounts, 0, itemCounts, 0, other.itemCounts.length);
		stockIds = new short[other.stockIds.length];
		ArrayUtil.copy(other.stockIds, 0, stockIds, 0, other.stockIds.length);
		stockSubtypes = new short[other.stockSubtypes.length];
		ArrayUtil.copy(other.stockSubtypes, 0, stockSubtypes, 0, other.stockSubtypes.length);
		stockCounts = new short[other.stockCounts.length];
		ArrayUtil.copy(other.stockCounts, 0, stockCounts, 0, other.stockCounts.length);
		for (int i = 0; i < memberCount; i++) {
			members[i] = (Hero) ((Hero) other.members[i]).clone();
			members[i].homeX = 0x78;
			members[i].homeY = (short) (0x14 + i * 30);
		}
	}

	public void addStock(short id, short subtype, int amount) {
		// Returns without change for a non-positive amount or an id or subtype of -1; id also
		// indexes ItemTable.group0ByteValues, so it must lie in that table's range.
		if (amount <= 0 || id == -1 || subtype == -1)
			return;
		// some entries always carry a fixed subtype from the item table
		if (ItemTable.group0ByteValues[id][0] == 2)
			subtype = (short) ItemTable.group0ByteList[id][1];
		for (int i = 0; i < stockIds.length; i++) {
			if (id == stockIds[i] && subtype == stockSubtypes[i]) {
				stockCounts[i] += amount;
				// Example: 95 held plus 10 added gives 105, which is clamped to 99.
				stockCounts[i] = (short) ArrayUtil.clamp(stockCounts[i], 0, MAX_COUNT);
				return;
			}
		}

		// New entries go at the end, so existing indexes stay valid.
		short[] newIds = new short[stockIds.length + 1];
		short[] newCounts = new short[stockCounts.length + 1];
		short[] newSubtypes = new short[stockSubtypes.length + 1];
		ArrayUtil.copy(stockCounts, 0, newCounts, 0, stockCounts.length);
		newCounts[newIds.length - 1] = (short) amount;
		newCounts[newIds.length - 1] = (short) ArrayUtil.clamp(newCounts[newIds.length - 1], 0, MAX_COUNT);
		ArrayUtil.copy(stockIds, 0, newIds, 0, stockIds.length);
		ArrayUtil.copy(stockSubtypes, 0, newSubtypes, 0, stockSubtypes.length);
		newIds[newIds.length - 1] = id;
		newSubtypes[newIds.length - 1] = subtype;
		stockIds = newIds;
		stockCounts = newCounts;
		stockSubtypes = newSubtypes;
	}

	@Override
	public void onUpdate(Unit unit) {}

	/**
	 * Takes one of the source (a subtype of -1 matches any) and adds one of the target; addStock
	 * runs whether or not useStock found the source.
	 */
	public void transferStock(short fromId, short fromSubtype, short toId, short toSubtype) {
		useStock(fromId, fromSubtype);
		addStock(toId, toSubtype, 1);
	}

	/**
	 * Passing null ids returns every goods entry. Otherwise an item's type must appear in ids and,
	 * when flags is non-null, its category must appear in flags. Each Item from
	 * ItemTable.selectItem gets its count set from itemCounts.
	 */
	public Item[] getItemsMatching(int[] ids, short[] flags) {
		Vector<Item> matches = new Vector<Item>();
		for (int i = 0; i < itemIds.length; i++) {
			Item item = ItemTable.selectItem(1, itemIds[i]);
			item.count = itemCounts[i];
			if (ids == null) {
				matches.addElement(item);
				continue;
			}
			if (ArrayUtil.contains(item.type, ids)) {
				if (flags == null)
					matches.addElement(item);
				else if (ArrayUtil.contains((short) item.category, flags))
					matches.addElement(item);
			}
		}
		Item[] results = new Item[matches.size()];
		for (int i = 0; i < results.length; i++)
			results[i] = matches.elementAt(i);
		return results;
	}

	/**
	 * Pool type 0 returns the count of the first stock entry with that id, regardless of subtype,
	 * and pool type 1 searches goods; any other type, or a missing id, gives 0.
	 */
	public int getItemCount(int poolType, int id) {
		if (poolType == 0) {
			for (int i = 0; i < stockIds.length; i++) {
				if (stockIds[i] == id)
					return stockCounts[i];
			}
		} else if (poolType == 1) {
			for (int i = 0; i < itemIds.length; i++) {
				if (itemIds[i] == id)
					return itemCounts[i];
			}
		}
		return 0;
	}

	public boolean consumeStockById(int id, int amount) {
		// A subtype of -1 lets the first entry with this id match, whatever its subtype.
		return consumeStock((short) id, (short) -1, amount);
	}

	/**
	 * Same merge, clamp and append rules as addStock, with no subtype and no table lookup.
	 */
	public void addItem(int id, int amount) {
		if (amount <= 0)
			return;
		for (int i = 0; i < itemIds.length; i++) {
			if (id == itemIds[i]) {
				itemCounts[i] += amount;
				itemCounts[i] = (short) ArrayUtil.clamp(itemCounts[i], 0, MAX_COUNT);
				return;
			}
		}

		short[] newIds = new short[itemIds.length + 1];
		short[] newCounts = new short[newIds.length];
		ArrayUtil.copy(itemCounts, 0, newCounts, 0, itemCounts.length);
		newCounts[newIds.length - 1] = (short) amount;
		newCounts[newIds.length - 1] = (short) ArrayUtil.clamp(newCounts[newIds.length - 1], 0, MAX_COUNT);
		ArrayUtil.copy(itemIds, 0, newIds, 0, itemIds.length);
		newIds[newIds.length - 1] = (short) id;
		itemIds = newIds;
		itemCounts = newCounts;
	}

	/**
	 * Same rules as consumeStock: only the first matching entry counts, and a shortfall leaves it
	 * untouched and returns false.
	 */
	public boolean consumeItem(int id, int amount) {
		boolean result = false;
		for (int i = 0; i < itemIds.length; i++) {
			if (id != itemIds[i])
				continue;
			if (itemCounts[i] >= amount) {
				itemCounts[i] -= amount;
				result = true;
				if (itemCounts[i] < 0)
					result = false;
				if (itemCounts[i] <= 0) {
					for (; i < itemIds.length - 1; i++) {
						itemIds[i] = itemIds[i + 1];
						itemCounts[i] = itemCounts[i + 1];
					}
					short[] newIds = new short[itemIds.length - 1];
					short[] newCounts = new short[newIds.length];
					ArrayUtil.copy(itemCounts, 0, newCounts, 0, newCounts.length);
					ArrayUtil.copy(itemIds, 0, newIds, 0, newIds.length);
					itemCounts = newCounts;
					itemIds = newIds;
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Looks up id among the first memberCount activeIds and swaps both members and activeIds
	 * between that index and slot. If slot equals rosterCount, the roster grows to include it. An
	 * unknown id changes nothing.
	 */
	public void swapActive(int slot, int id) {
		int index = -1;
		for (int i = 0; i < memberCount; i++) {
			if (activeIds[i] == id) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			if (slot == rosterCount)
				rosterCount++;
			Unit temp = members[slot];
			members[slot] = members[index];
			members[index] = temp;
			short tempId = activeIds[slot];
			activeIds[slot] = activeIds[index];
			activeIds[index] = tempId;
		}
	}

	/**
	 * Returns the room left under 99: 40 held gives 59, and an id not held or an unknown pool type
	 * gives 99.
	 */
	public int maxBuyCount(int id, int poolType) {
		int cap = MAX_COUNT;
		switch (poolType) {
		case 0:
			for (int i = 0; i < stockIds.length; i++) {
				if (id == stockIds[i])
					return cap - stockCounts[i];
			}
			break;
		case 1:
			for (int i = 0; i < itemIds.length; i++) {
				if (id == itemIds[i])
					return cap - itemCounts[i];
			}
			break;
		}
		return cap;
	}

	public void removeMember(Hero target) {
		for (int i = 0; i < rosterCount; i++) {
			if (target == members[i]) {
				removeMemberAt(i);
				break;
			}
		}
	}

	// mode 1 buys (paying gold), any other mode sells
	public boolean tradeEquip(Item spec, int amount, int mode) {
		// The purchase uses equipLevel as the stock subtype, and spendGold shows its own message
		// on failure. A sale credits gold before consumeStock and whatever consumeStock returns.
		boolean result = true;
		if (mode == 1) {
			if (spendGold(spec.buyPrice * amount))
				addStock(spec.itemId, spec.equipLevel, amount);
			else
				result = false;
		} else {
			gold += spec.sellPrice * amount;
			consumeStock(spec.itemId, spec.equipLevel, amount);
		}
		return result;
	}

	@Override
	public void removeMemberAt(int slot) {
		// The last roster slot keeps its old reference, but it lies outside the shrunken
		// rosterCount.
		for (int i = slot; i < rosterCount - 1; i++)
			members[i] = members[i + 1];
		rosterCount--;
	}

	@Override
	public void bindSprites(BattleScene scene) {
		// After base binding, marks each roster member's main sprite and every non-null extra
		// sprite dirty.
		super.bindSprites(scene);
		for (int h = 0; h < rosterCount; h++) {
			members[h].sprite.dirty = true;
			for (int i = 0; i < members[h].sprites.length; i++) {
				if (members[h].sprites[i] != null)
					members[h].sprites[i].dirty = true;
			}
		}
	}

	public void applyReward(Enemy enemy) {
		// Sized for every enemy drop succeeding; only oldLength + droppedCount entries are copied
		// back.
		int[] droppedItems = new int[dropItemIds.length + enemy.itemIds.length];
		ArrayUtil.copy(dropItemIds, 0, droppedItems, 0, dropItemIds.length);
		int droppedCount = 0;
		for (int i = 0; i < enemy.itemIds.length; i++) {
			// An entry drops when randomRange(0, 99) falls below its rate. A successful roll at
			// any rate other than 100 ends the scan, so each list gains at most one such drop,
			// while rate-100 successes do not stop it.
			if (ArrayUtil.randomRange(0, 0x63) < enemy.itemRates[i]) {
				droppedItems[dropItemIds.length + droppedCount] = enemy.itemIds[i];
				droppedCount++;
				if (enemy.itemRates[i] != 100)
					break;
			}
		}
		int oldLength = dropItemIds.length;
		dropItemIds = null;
		dropItemIds = new int[oldLength + droppedCount];
		ArrayUtil.copy(droppedItems, 0, dropItemIds, 0, dropItemIds.length);

		droppedItems = new int[dropEquipIds.length + enemy.stockIds.length];
		ArrayUtil.copy(dropEquipIds, 0, droppedItems, 0, dropEquipIds.length);
		droppedCount = 0;
		for (int i = 0; i < enemy.stockIds.length; i++) {
			if (ArrayUtil.randomRange(0, 0x63) < enemy.stockRates[i]) {
				droppedItems[dropEquipIds.length + droppedCount] = enemy.stockIds[i];
				droppedCount++;
				if (enemy.stockRates[i] != 100)
					break;
			}
		}
		oldLength = dropEquipIds.length;
		dropEquipIds = null;
		dropEquipIds = new int[oldLength + droppedCount];
		ArrayUtil.copy(droppedItems, 0, dropEquipIds, 0, dropEquipIds.length);

		// Gold rises 33% of base per level the enemy is above averageLevel, then is clamped
		// to 0..baseGold. Example: base 50, enemy level 1, average 3 gives 50 - 33 = 17. Above
		// average it caps at 50.
		int goldGain = enemy.baseGold + enemy.baseGold * (enemy.level - averageLevel) * 0x21 / 0x64;
		goldGain = ArrayUtil.clamp(goldGain, 0, enemy.baseGold * 1);
		// totalGold accumulates over calls until reset.
		totalGold += goldGain * GameData.moneyRate;

		// Living members among the first memberCount gain expReward plus 20% per level the enemy
		// is above them, clamped to 0..expReward, then scaled by expRate and divided by
		// memberCount. Example: reward 100, enemy level 2, hero level 5 gives 100 - 60 = 40; with
		// expRate 1 and 2 members, 20 is added. Dead members get 0.
		for (int i = 0; i < memberCount; i++) {
			Hero unit = (Hero) members[i];
			if (unit.isAlive) {
				int levelDelta = enemy.level - unit.level;
				int expGain = enemy.expReward;
				expGain += levelDelta * expGain * 0x14 / 0x64;
				expGain = ArrayUtil.clamp(expGain, 0, enemy.expReward * 1);
				int tally = unit.battleExp;
				tally += expGain * GameData.expRate / memberCount;
				unit.battleExp = tally;
			} else {
				unit.battleExp = 0;
			}
		}
	}

	/**
	 * Ignores an id already active; otherwise it appends the id to activeIds and rebuilds
	 * members[0..memberCount) from GameData.allRoles. A retired role is then moved by swapActive
	 * to slot rosterCount, which extends the roster.
	 */
	public void addActive(short id) {
		for (int i = 0; i < memberCount; i++) {
			if (activeIds[i] == id)
				return;
		}
		members[memberCount] = GameData.allRoles[id];
		memberCount++;
		short[] newActive = new short[memberCount];
		ArrayUtil.copy(activeIds, 0, newActive, 0, memberCount - 1);
		newActive[memberCount - 1] = id;
		activeIds = null;
		activeIds = newActive;
		for (int i = 0; i < activeIds.length; i++)
			members[i] = GameData.allRoles[activeIds[i]];
		if (GameData.allRoles[id].isRetired)
			swapActive(rosterCount, id);
	}

	/**
	 * Same buy and sell flow as tradeEquip, but on the goods pool.
	 */
	public boolean tradeItem(Item spec, int amount, int mode) {
		boolean result = true;
		if (mode == 1) {
			if (spendGold(spec.buyPrice * amount))
				addItem(spec.itemId, amount);
			else
				result = false;
		} else {
			gold += spec.sellPrice * amount;
			consumeItem(spec.itemId, amount);
		}
		return result;
	}

	@Override
	public Object clone() {
		Party copy = new Party();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * Layout: goods count, then id and count pairs; stock count, then id, count and subtype
	 * triples; gold as an int; memberCount and rosterCount as bytes; memberCount active ids as
	 * bytes; then each role's state in allRoles order. read expects this order.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeShort(itemIds.length);
		for (int i = 0; i < itemIds.length; i++) {
			out.writeShort(itemIds[i]);
			out.writeShort(itemCounts[i]);
		}
		out.writeShort(stockIds.length);
		for (int i = 0; i < stockIds.length; i++) {
			out.writeShort(stockIds[i]);
			out.writeShort(stockCounts[i]);
			out.writeShort(stockSubtypes[i]);
		}
		out.writeInt(gold);
		out.writeByte(memberCount);
		out.writeByte(rosterCount);
		for (int i = 0; i < memberCount; i++)
			out.writeByte(activeIds[i]);
		for (int i = 0; i < GameData.allRoles.length; i++)
			GameData.allRoles[i].writeTo(out);
	}

	/**
	 * Decrements memberCount, and also rosterCount when the removed role is retired, and clears
	 * its leader flag. It then closes the gap in activeIds and rebuilds members from
	 * GameData.allRoles. An id not present changes nothing.
	 */
	public void removeActive(short id) {
		for (int i = 0; i < memberCount; i++) {
			if (activeIds[i] != id)
				continue;
			memberCount--;
			if (((Hero) members[i]).isRetired)
				rosterCount--;
			((Hero) members[i]).isLeader = false;
			for (; i < memberCount; i++)
				activeIds[i] = activeIds[i + 1];
			short[] newActive = new short[memberCount];
			ArrayUtil.copy(activeIds, 0, newActive, 0, memberCount);
			activeIds = newActive;
			for (i = 0; i < activeIds.length; i++)
				members[i] = GameData.allRoles[activeIds[i]];
			break;
		}
	}

	public void consumeStockAny(short id) {
		consumeStock(id, (short) -1, 1);
	}

	/**
	 * slot must index an existing entry; both arrays shrink by one after the later entries shift
	 * left.
	 */
	public void removeItemAt(int slot) {
		for (int i = slot; i < itemIds.length - 1; i++) {
			itemIds[i] = itemIds[i + 1];
			itemCounts[i] = itemCounts[i + 1];
		}
		short[] newItems = new short[itemIds.length - 1];
		ArrayUtil.copy(itemIds, 0, newItems, 0, newItems.length);
		itemIds = null;
		itemIds = newItems;
		short[] newCounts = new short[newItems.length];
		ArrayUtil.copy(itemCounts, 0, newCounts, 0, newCounts.length);
		itemCounts = null;
		itemCounts = newCounts;
	}

	public void addOneItem(int id) {
		addItem(id, 1);
	}

	/**
	 * Deducts only when gold covers the amount: 100 gold spending 100 leaves 0 and returns true.
	 * Otherwise gold is unchanged, false is returned and a message is shown.
	 */
	public boolean spendGold(int amount) {
		boolean result = true;
		if (amount <= gold)
			gold -= amount;
		else {
			StringBuffer sb = new StringBuffer();
			// Message level 0 shows a fixed message. Other levels show the amount, then call
			// GameMenu.useBonusItem(1) between Display.translate and Display.flush.
			if (GameConfig.getMessageLevel(1) == 0)
				GameMenu.showMessage("\u91d1\u94b1\u4e0d\u8db3,\u65e0\u6cd5\u4f7f\u7528", 3, 10, true, false);
			else {
				GameMenu.showMessage(sb.append("\u91d1\u94b1\u4e0d\u591f").append(amount).append("\u94f6").toString(),
						-1, 15, true, false);
				Display.translate(0, 0);
				GameMenu.useBonusItem(1);
				Display.flush();
			}
			result = false;
		}
		return result;
	}

	public void setGold(int value) {
		gold = value;
	}

	/**
	 * ids must be non-null; a subtype of -1 matches every subtype. An entry is added once for each
	 * time its type appears in ids.
	 */
	public Item[] getStockMatching(int[] ids, int subtype) {
		Vector<Item> matches = new Vector<Item>();
		for (int i = 0; i < stockIds.length; i++) {
			Item item = ItemTable.selectItem(0, stockIds[i]);
			item.equipLevel = (byte) stockSubtypes[i];
			item.count = stockCounts[i];
			for (int j = 0; j < ids.length; j++) {
				if (ids[j] == item.type && (subtype == -1 || subtype == item.equipLevel))
					matches.addElement(item);
			}
		}
		Item[] results = new Item[matches.size()];
		for (int i = 0; i < results.length; i++)
			results[i] = matches.elementAt(i);
		return results;
	}

	public void read(DataInputStream in) throws IOException {
		readInventory(in);
		gold = in.readInt();
		memberCount = in.readByte();
		rosterCount = in.readByte();
		// Caps rosterCount at memberCount; for example, 3 read with 2 members gives 2.
		rosterCount = rosterCount < memberCount ? rosterCount : memberCount;
		activeIds = new short[memberCount];
		for (int i = 0; i < memberCount; i++) {
			activeIds[i] = in.readByte();
			members[i] = GameData.allRoles[activeIds[i]];
		}
		// Roles read their state in allRoles order, matching save.
		for (int i = 0; i < GameData.allRoles.length; i++)
			GameData.allRoles[i].readState(in);
	}

	/**
	 * The goods, short n then n x (id, count), and the equipment stock, short n then n x (id, count,
	 * subtype), as a save and the start data "/p" hold them.
	 */
	public void readInventory(DataInputStream in) throws IOException {
		short count = in.readShort();
		itemIds = new short[count];
		itemCounts = new short[count];
		for (int i = 0; i < itemIds.length; i++) {
			itemIds[i] = in.readShort();
			itemCounts[i] = in.readShort();
		}
		count = in.readShort();
		stockIds = new short[count];
		stockCounts = new short[count];
		stockSubtypes = new short[count];
		for (int i = 0; i < stockIds.length; i++) {
			stockIds[i] = in.readShort();
			stockCounts[i] = in.readShort();
			stockSubtypes[i] = in.readShort();
		}
	}

	public void removeUnavailable() {
		for (int i = 0; i < rosterCount; i++) {
			if (!members[i].isAlive)
				removeMemberAt(i--);
		}
	}

	@Override
	public void reset() {
		dropItemIds = new int[0];
		dropEquipIds = new int[0];
		totalGold = 0;
		updateAverageLevel();
	}

	/**
	 * Integer mean, so levels 3, 4 and 6 give 13 / 3 = 4. rosterCount must be positive or the
	 * division throws.
	 */
	public void updateAverageLevel() {
		averageLevel = 0;
		for (int i = 0; i < rosterCount; i++)
			averageLevel += members[i].level;
		averageLevel /= rosterCount;
	}

	/**
	 * Drops roles 1, 2 and 3 from the active list, doing nothing for those absent, zeroes gold and
	 * copies the load-time snapshots into fresh arrays.
	 */
	public void restoreInitial() {
		removeActive((short) 1);
		removeActive((short) 2);
		removeActive((short) 3);
		gold = 0;
		itemIds = new short[initialItemIds.length];
		ArrayUtil.copy(initialItemIds, 0, itemIds, 0, initialItemIds.length);
		itemCounts = new short[initialItemCounts.length];
		ArrayUtil.copy(initialItemCounts, 0, itemCounts, 0, initialItemCounts.length);
		stockIds = new short[initialStockIds.length];
		ArrayUtil.copy(initialStockIds, 0, stockIds, 0, initialStockIds.length);
		stockCounts = new short[initialStockCounts.length];
		ArrayUtil.copy(initialStockCounts, 0, stockCounts, 0, initialStockCounts.length);
		stockSubtypes = new short[initialStockSubtypes.length];
		ArrayUtil.copy(initialStockSubtypes, 0, stockSubtypes, 0, initialStockSubtypes.length);
	}

	public int getGold() {
		return gold;
	}

	/**
	 * Unlike consumeItem and consumeStock, subtracts without a sufficiency check and ignores
	 * subtype, acting on the first id match only. Example: 5 held with 7 taken leaves -2, so the
	 * entry is removed.
	 */
	public void consumeOfType(int poolType, int id, int amount) {
		switch (poolType) {
		case 0:
			for (int i = 0; i < stockIds.length; i++) {
				if (id == stockIds[i]) {
					stockCounts[i] -= amount;
					if (stockCounts[i] <= 0) {
						for (; i < stockIds.length - 1; i++) {
							stockIds[i] = stockIds[i + 1];
							stockCounts[i] = stockCounts[i + 1];
							stockSubtypes[i] = stockSubtypes[i + 1];
						}
						short[] newIds = new short[stockIds.length - 1];
						short[] newCounts = new short[newIds.length];
						short[] newSubtypes = new short[newIds.length];
						ArrayUtil.copy(stockCounts, 0, newCounts, 0, newCounts.length);
						ArrayUtil.copy(stockIds, 0, newIds, 0, newIds.length);
						ArrayUtil.copy(stockSubtypes, 0, newSubtypes, 0, newSubtypes.length);
						stockIds = newIds;
						stockCounts = newCounts;
						stockSubtypes = newSubtypes;
					}
					break;
				}
			}
			break;
		case 1:
			for (int i = 0; i < itemIds.length; i++) {
				if (id == itemIds[i]) {
					itemCounts[i] -= amount;
					if (itemCounts[i] <= 0) {
						for (; i < itemIds.length - 1; i++) {
							itemIds[i] = itemIds[i + 1];
							itemCounts[i] = itemCounts[i + 1];
						}
						short[] newIds = new short[itemIds.length - 1];
						short[] newCounts = new short[newIds.length];
						ArrayUtil.copy(itemCounts, 0, newCounts, 0, newCounts.length);
						ArrayUtil.copy(itemIds, 0, newIds, 0, newIds.length);
						itemCounts = newCounts;
						itemIds = newIds;
					}
					break;
				}
			}
			break;
		}
	}
}
