/*
 * One flat record that serves all three ItemTable tables. Each table fills only its own group of
 * fields and leaves the rest at their Java defaults (0, false or null). getStats holds the only
 * logic: it pulls out the five numbers that the equipment screens compare.
 */
package unnamed;

/**
 * One record of an ItemTable table (0 equipment, 1 items, 2 skills), as ItemTable.buildItem fills
 * it. selectItem adds the record's table index, and the inventories add count and equipLevel.
 */
public class Item
{
	/** Table index of the record (set by ItemTable.selectItem). */
	public short itemId;
	/** Record kind, the byte that picks the layout: equipment 0 weapon, 1 armour, 2 treasure; items 0 recovery, 1 manual, 2 cure, 3 other, 4 map; skills 0 damage, 1 support, 2 passive. */
	public byte type;
	/** Treasure slot (0..2, equipment slots 2..4). */
	public byte subType;
	public String name;
	public String description;
	/**
	 * The three prices are stored as shorts.
	 */
	public short premiumPrice;
	public short buyPrice;
	public short sellPrice;
	/** Held count, set by the inventory lists. */
	public int count;
	/** Enhancement level of a held or worn piece of equipment. */
	public byte equipLevel;

	// equipment
	public byte effectId;
	public byte level;
	public short attackMin;
	public short attackMax;
	public short accuracy;
	public short critical;
	public short defense;
	public short magicDefense;
	public short dodge;
	public short maxHpBonus;
	public short maxMpBonus;
	public short speed;
	public short luck;
	/**
	 * These arrays stay null until a table fills them, so code must check for null before indexing
	 * them.
	 */
	public short[] weaponStats;
	public short[] statTable;
	public short[] statLimits;
	public String weaponText;
	public String treasureText;
	public byte element;
	public byte equipType;
	public byte rangeType;
	public byte styleType;
	public byte qualityType;
	public byte soundId;

	// items
	public byte effectType;
	public byte effectValue;
	public byte mpPercent;
	public byte hpPercent;
	public short mpBonus;
	public short hpBonus;
	public short effectAmount;
	public short learnSkillId;
	public short mapX;
	public short mapY;
	public short mapWidth;
	public short mapHeight;
	public boolean special;
	public boolean revive;
	public boolean cureFreeze;
	public boolean cureBurn;
	public boolean cureConfusion;
	public boolean escapeBattle;
	public boolean keyItem;
	public String note;
	public String path;
	/** Target area: 0 one ally, 1 some allies, 2 all allies, 3 one enemy, 4 some enemies, 5 all enemies. */
	public byte useArea;
	/** 1-based owner role, 0 for any. */
	public byte exclusiveRole;
	public byte otherKind;

	// skills
	public byte castAnimation;
	public byte hitAnimation;
	public byte castSound;
	public byte hitSound;
	public short mpCost;
	public short hpCost;
	public short cooldown;
	public short damagePercent;
	public short damageBonus;
	public short hitCount;
	/** Number of targets for the areas that take some of a side. */
	public short skillRange;
	public boolean canMiss;
	public boolean ignoreDefense;
	public boolean fieldUsable;
	public boolean battleUsable;
	public boolean learnable;
	public boolean capture;
	public String castText;
	public String hitText;
	public byte hitEffect;
	public byte ultimate;
	/** 1 restrained, 2 confused, 3 burning. */
	public byte statusEffect;
	public byte statusChance;
	public byte statusRounds;
	public byte comboType;
	public byte healPercent;
	public byte healType;
	public short healBonus;
	public short healLimit;
	public byte buffPercent;
	public byte buffRounds;
	public short buffBonus;
	public byte buffType;
	public byte passiveLevel;
	public byte passiveTrigger;
	public byte passiveChance;
	public byte passiveTarget;
	public short[] passiveTable;
	/** Effect animation of each effect sprite. */
	public byte[] extraBytes;
	/** Effect sprite names. */
	public String[] extraTexts;

	// Read by the game but filled by no table, so they keep these values.
	public int combatPercent;
	public int maxHpPercent;
	public int speedPercent;
	public int magicBonus;
	public int spiritBonus;
	public int initiativeBonus;
	public int attrIndex;
	public int levelBonus;
	public int factionRequirement;
	public int genderRequirement;
	public int mpRecoverPercent;
	public int mpRecoverFlat;
	public int mpHealPercent;
	public int mpHealFlat;
	/** Id of the known skill this one replaces, -1 for none. */
	public int upgradeSlot = -1;
	public int category;
	public boolean permanent;
	public int ragePercent;
	public int rageBonus;
	public int costType;
	public int spiritCostPercent;
	public int rageCost;
	public int rageCostPercent;
	public byte hpCostPercent;
	public boolean needsItemPermit;
	public boolean needsSpecialPermit;
	public int bannerStyle;
	public int bannerOffset;
	public int nextPhase;
	public int phaseArg;
	public int animMode;
	public int poseType;
	public int poseArg;
	public boolean bannerNeeded;
	public boolean highlightAttacker;
	public boolean highlightDefenders;
	public boolean highlightAll;
	public boolean unusedFlag;
	public boolean includeSelf;

	/**
	 * The five stats the equipment screens compare: min attack, max attack, defense, dodge and
	 * crit.
	 */
	public static int[] getStats(Item item)
	{
		// Builds a new array on each call, widening the shorts to int, in a fixed order: min
		// attack, max attack, defense, dodge, crit. For example, 12, 20, 5, 3 and 2 give {12, 20,
		// 5, 3, 2}, and screens compare two pieces index by index.
		return new int[] { item.attackMin, item.attackMax, item.defense, item.dodge, item.critical };
	}
}
