/*
 * Represents a player hero: growth rates, equipment slots, learned skills and permanent bonus
 * fields, from which the live battle stats are rebuilt. refreshStats does the rebuild in a fixed
 * order: level change through setLevel, base values through resetStats, then equipment through
 * applyEquipment, then passive skills (type 2) through applyPassiveSkill, then the stored bonus
 * fields, and finally the shown* copies and clamped pools. readFrom loads fixed definition data,
 * while writeTo and readState exchange the changing save state and must keep one byte order.
 * learnSkill, equip, setLevelTo and addExperience call refreshStats so derived values follow every
 * change, and item data comes from ItemTable.selectItem with 0 for equipped ids and 2 for skill
 * ids.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Hero extends Unit {

    public static final int SKILL_SLOT_COUNT = 5;
    public static final short[][] BATTLE_POSITIONS = {{282, 201}, {295, 233}, {308, 265}};
    /**
     * Level-1 base value: resetStats copies it into maxHp, and setLevel adds hpGrowthPerLevel for
     * each level gained.
     */
    public int baseMaxHp = 0;
    public int baseMaxMp = 0;
    /**
     * readFrom stores the file value plus one, so it lines up with item.genderRequirement, where 0
     * means any gender in canUse.
     */
    public int gender = 0;
    public int baseMaxRage = 0;
    public int hpGrowthPerLevel = 0;
    public int attackGrowthPerLevel = 0;
    public int defenseGrowthPerLevel = 0;
    public int speedGrowthPerLevel = 0;
    public int luckGrowthPerLevel = 0;
    public int magicGrowthPerLevel = 0;
    public int spiritGrowthPerLevel = 0;
    /**
     * Kept within 0..maxHp by refreshStats, addBonuses and applyRecovery.
     */
    public int currentHp = 0;
    public int currentMp = 0;
    public int currentRage = 0;
    public int maxHp = 0;
    public int maxMp = 0;
    public int maxRage = 0;
    public int battleExp = 0;
    /**
     * writeTo stores it with writeByte and readState reads it back signed, so only values
     * -128..127 round-trip.
     */
    public int reserveByte = 0;
    public Item[] items = new Item[0];
    public int[] itemCounts = new int[0];
    public String title = "";
    public boolean isRetired = false;
    public short[] unlockedSkills = new short[0];
    public boolean isLeader = false;
    /**
     * A value of -1 marks an empty slot. readFrom creates six slots, slot 0 sets weaponRank, and
     * getEquippedItems reads only the first five.
     */
    public short[] equippedIds = new short[0];
    /**
     * Parallel to equippedIds: an entry is the level of the item in the same slot, and 0 when the
     * slot is empty.
     */
    public short[] equippedLevels = new short[0];
    /**
     * The bonus fields are permanent gains. addBonuses adds to them, refreshStats adds them on
     * again after every rebuild, and writeTo/readState persist them.
     */
    public short bonusAttack = 0;
    public short bonusDefense = 0;
    public short bonusSpeed = 0;
    public short bonusLuck = 0;
    public short bonusBattleMaxHp = 0;
    public short bonusMaxHp = 0;
    public short bonusMagic = 0;
    public short bonusSpirit = 0;
    public short bonusCharm = 0;
    /**
     * Only canUse writes this, and only when it refuses an item, so after a successful check it
     * still holds the previous refusal text.
     */
    public String lastMessage = "";
    public boolean statsChanged = false;

    /**
     * The flat bonus is added before the percentage scales it. With attack 100, attackMin 20 and
     * combatPercent 10 this gives (120 * 110) / 100 = 132. Integer division truncates.
     */
    private void applyPassiveSkill(Item item) {
        // refreshStats calls this after all equipment, so the percentages here also scale the
        // bonuses that equipment added.
        this.battleMaxHp += item.hpBonus;
        this.maxHp += item.maxHpBonus;
        this.battleMaxHp = (this.battleMaxHp * (item.hpPercent + 100)) / 100;
        this.maxHp = (this.maxHp * (item.maxHpPercent + 100)) / 100;
        this.attack += item.attackMin;
        this.defense += item.defense;
        this.attack = (this.attack * (item.combatPercent + 100)) / 100;
        this.defense = (this.defense * (item.combatPercent + 100)) / 100;
        // Luck, magic and spirit get only flat additions and no percentage step.
        this.speed += item.speed;
        this.speed = (this.speed * (item.speedPercent + 100)) / 100;
        this.luck += item.luck;
        this.magic += item.magicBonus;
        this.spirit += item.spiritBonus;
    }

    /**
     * For type 0, attrIndex is 1-based and 0 means no attribute. Other types add per-entry
     * bonuses, so statTable and statLimits must be at least as long as attributeTable and
     * counters.
     */
    private void applyEquipment(Item item) {
        // The flat bonuses apply to every item type. Only the attributeTable and counters handling
        // below depends on item.type.
        this.maxHp += item.maxHpBonus;
        this.battleMaxHp += item.hpBonus;
        this.attack += item.attackMin;
        this.defense += item.defense;
        this.speed += item.speed;
        this.luck += item.luck;
        this.magic += item.magicBonus;
        this.spirit += item.spiritBonus;
        this.initiative += item.initiativeBonus;
        switch (item.type) {
            case 0:
                if (item.attrIndex != 0) {
                    // Type 0 changes column 1 of a single row. Example: attrIndex 3 adds
                    // levelBonus to attributeTable[2][1].
                    this.attributeTable[item.attrIndex - 1][1] += item.levelBonus;
                    return;
                }
                return;
            default:
                // Other types add statTable[i] to column 0 of every row of attributeTable.
                for (int i = 0; i < this.attributeTable.length; i++) {
                    this.attributeTable[i][0] = this.attributeTable[i][0] + item.statTable[i];
                }
                int i = 0;
                while (true) {
                    if (i >= this.counters.length) {
                        return;
                    }
                    // refreshStats zeroes counters before its equipment loop, so each counter ends
                    // up as the sum of statLimits over all equipped items.
                    this.counters[i] = this.counters[i] + item.statLimits[i];
                    i++;
                }
        }
    }

    /**
     * A null item stands for an empty slot and maps to id -1, matching the empty marker in
     * equippedIds.
     */
    private short idOf(Item item) {
        return item == null ? (short) -1 : item.itemId;
    }

    /**
     * A null item maps to level 0, the level stored for empty slots.
     */
    private short levelOf(Item item) {
        return item == null ? (short) 0 : item.equipLevel;
    }

    /**
     * Returns the text to show, or null when nothing changed. An upgrade swaps out the skill it
     * replaces, and a new skill is appended at the end.
     */
    public String learnSkill(short skillId) {
        StringBuffer message;
        StringBuffer stringBuffer = new StringBuffer();
        Item skill = ItemTable.selectItem(2, skillId);
        // A non-negative upgradeSlot names the skill id this one replaces. If the hero does not
        // know that skill, the method returns null and skillIds stays unchanged.
        if (skill.upgradeSlot >= 0) {
            int i = 0;
            while (true) {
                if (i >= this.skillIds.length) {
                    return null;
                }
                if (skill.upgradeSlot == this.skillIds[i]) {
                    // The upgrade keeps its position in skillIds. Unlike a newly learned passive,
                    // this path does not call refreshStats.
                    this.skillIds[i] = skillId;
                    message = stringBuffer.append(skill.name).append("提升");
                    break;
                }
                i++;
            }
        } else {
            int i = 0;
            while (true) {
                if (i >= this.skillIds.length) {
                    // The loop found no duplicate, so the array grows by one and the new id goes
                    // last. Example: {4, 7} learning 9 becomes {4, 7, 9}.
                    short[] grown = new short[this.skillIds.length + 1];
                    ArrayUtil.copy(this.skillIds, 0, grown, 0, this.skillIds.length);
                    grown[this.skillIds.length] = skillId;
                    this.skillIds = grown;
                    message = stringBuffer.append("学会").append(skill.name);
                    // Only a passive skill (type 2) changes stats, so only then are they rebuilt.
                    if (skill.type == 2) {
                        refreshStats(0);
                    }
                    break;
                } else if (skillId == this.skillIds[i]) {
                    message = null;
                    break;
                } else {
                    i++;
                }
            }
        }
        // an already known skill yields no message
        return message == null ? null : message.toString();
    }

    public void previewSkill(int value, int slot, short[] skillIds) {
        if (slot != 0) {
            value = skillIds[slot - 1];
        }
    }

    /**
     * The slot arrays are written before transferStock gets the new and old id/level pairs.
     * refreshStats then rebuilds stats with the new item, and a null item means the slot becomes
     * or was empty.
     */
    public void equip(int slot, Item oldItem, Item newItem) {
        this.equippedIds[slot] = idOf(newItem);
        this.equippedLevels[slot] = levelOf(newItem);
        GameData.playerParty.transferStock(this.equippedIds[slot], this.equippedLevels[slot], idOf(oldItem), levelOf(oldItem));
        refreshStats(0);
    }

    @Override
    public void readFrom(DataInputStream dataInputStream) throws IOException {
        // Unit reads its part first. Every field here is a short in fixed order, so one missing or
        // extra read shifts all later fields.
        super.readFrom(dataInputStream);
        this.baseMaxHp = dataInputStream.readShort();
        this.baseMaxMp = dataInputStream.readShort();
        if (GameData.unlimitedMp) {
            this.baseMaxMp = 300;
        }
        this.gender = dataInputStream.readShort() + 1;
        this.baseMaxRage = dataInputStream.readShort();
        this.hpGrowthPerLevel = dataInputStream.readShort();
        // This short follows hpGrowthPerLevel in the data and is read only to keep the stream
        // aligned.
        dataInputStream.readShort();
        this.attackGrowthPerLevel = dataInputStream.readShort();
        this.defenseGrowthPerLevel = dataInputStream.readShort();
        this.speedGrowthPerLevel = dataInputStream.readShort();
        this.luckGrowthPerLevel = dataInputStream.readShort();
        this.magicGrowthPerLevel = dataInputStream.readShort();
        this.spiritGrowthPerLevel = dataInputStream.readShort();
        // skipped entries
        short skipCount = dataInputStream.readShort();
        for (int i = 0; i < skipCount; i++) {
            dataInputStream.readShort();
        }
        // Definition data holds no equipment, so the six slots start empty (id -1, level 0).
        // readState replaces them later from the save.
        this.equippedIds = new short[6];
        for (int i3 = 0; i3 < this.equippedIds.length; i3++) {
            this.equippedIds[i3] = -1;
        }
        this.equippedLevels = new short[this.equippedIds.length];
        for (int i4 = 0; i4 < this.equippedLevels.length; i4++) {
            this.equippedLevels[i4] = 0;
        }
        // The array is one longer than the stored count, and index 0 is fixed at 0. Example: a
        // stored count of 3 gives length 4, with entries 1 to 3 read from the stream.
        this.counters = new int[dataInputStream.readShort() + 1];
        this.counters[0] = 0;
        for (int i5 = 1; i5 < this.counters.length; i5++) {
            this.counters[i5] = dataInputStream.readShort();
        }
        // The title is the last field and is read as a modified-UTF-8 string.
        this.title = dataInputStream.readUTF();
    }

    @Override
    public void event(Party party, EnemyGroup enemyGroup) {
    }

    /**
     * A skipped turn sets actionFlags 0 and a disabled hero sets -1. Both return true without going
     * through the menu.
     */
    @Override
    public boolean chooseAction(BattleScene battleScene) {
        boolean checkAction;
        if (this.skipTurn) {
            this.actionFlags = 0;
            battleScene.actionState = this.actionFlags;
            checkAction = true;
        } else if (this.cannotAct) {
            this.actionFlags = -1;
            battleScene.actionState = this.actionFlags;
            checkAction = true;
        } else {
            // A hero that can act goes to the battle command menu, and that menu's result is
            // returned unchanged.
            checkAction = GameMenu.battleCommand(this, battleScene);
        }
        return checkAction;
    }

    /**
     * The checks run in order: dead without a revive item, exclusiveRole, factionRequirement,
     * level, gender. The first failure writes its refusal text to lastMessage and returns false.
     */
    public boolean canUse(Item item) {
        boolean usable = false;
        if (this.isAlive || item.revive) {
            // Requirements compare against id + 1, so 0 means no restriction and requirement 1
            // matches the hero with id 0.
            if (item.exclusiveRole != 0 && this.id + 1 != item.exclusiveRole) {
                // Only requirement values 1 to 3 have a text. Any other mismatch still refuses but
                // leaves lastMessage as it was.
                switch (item.exclusiveRole - 1) {
                    case 0:
                        this.lastMessage = "牧云枫专用";
                        break;
                    case 1:
                        this.lastMessage = "洛阳专用";
                        break;
                    case 2:
                        this.lastMessage = "冷谦专用";
                        break;
                }
            } else if (item.factionRequirement != 0 && this.id + 1 != item.factionRequirement) {
                switch (item.factionRequirement - 1) {
                    case 0:
                        this.lastMessage = "牧云枫专属";
                        break;
                    case 1:
                        this.lastMessage = "洛阳专属";
                        break;
                    case 2:
                        this.lastMessage = "冷谦专属";
                        break;
                }
            } else if (this.level < item.level) {
                this.lastMessage = "使用级别不够";
            } else if (item.genderRequirement == 0 || this.gender == item.genderRequirement) {
                usable = true;
            } else {
                this.lastMessage = "性别不对";
            }
        } else {
            this.lastMessage = "角色已经死亡";
        }
        return usable;
    }

    public void setSkillAt(int index, int skillId) {
        // The int is narrowed to short, so ids outside the short range wrap.
        this.skillIds[index] = (short) skillId;
    }

    /**
     * Takes the party stock of one type and keeps the items this hero can use. For type 2 it also
     * requires a matching subType, and other types ignore subType.
     */
    public Item[] getItemsOfType(int type, int subType) {
        Item[] selectStock = GameData.playerParty.getStockMatching(new int[]{type}, -1);
        Vector vector = new Vector();
        for (int i4 = 0; i4 < selectStock.length; i4++) {
            // canUse writes lastMessage for each rejected item, so afterwards it holds the reason
            // for the last rejection.
            if (canUse(selectStock[i4])) {
                if (type == 2) {
                    if (subType == selectStock[i4].subType) {
                        vector.addElement(selectStock[i4]);
                    }
                } else {
                    vector.addElement(selectStock[i4]);
                }
            }
        }
        // Copies the Vector into an array and keeps the stock order.
        Item[] result = new Item[vector.size()];
        for (int i5 = 0; i5 < result.length; i5++) {
            result[i5] = (Item) vector.elementAt(i5);
        }
        return result;
    }

    @Override
    public Vector getBattleSkills(BattleScene battleScene) {
        // getSkillItems gives one entry per learned id. Passive skills (type 2) are left out,
        // since they only affect stats through refreshStats.
        Item[] skillItems = getSkillItems();
        Vector vector = new Vector();
        for (int i2 = 0; i2 < skillItems.length; i2++) {
            if (skillItems[i2] != null) {
                if (skillItems[i2].type != 2) {
                    vector.addElement(skillItems[i2]);
                }
            }
        }
        return vector;
    }

    @Override
    public void finishAction(Party party, EnemyGroup enemyGroup) {
    }

    /**
     * Only positive ids are removed. The first match is shifted out and the array shrinks by one.
     * With no match, skillIds is left unchanged.
     */
    public void forgetSkill(short skillId) {
        if (skillId > 0) {
            int i = 0;
            while (true) {
                if (i >= this.skillIds.length) {
                    break;
                }
                if (skillId == this.skillIds[i]) {
                    int j = i;
                    while (true) {
                        if (j >= this.skillIds.length - 1) {
                            break;
                        }
                        // Shifts the later entries left over the match before the last slot is
                        // dropped. Example: {3, 5, 8} forgetting 5 becomes {3, 8, 8}, then {3, 8}.
                        this.skillIds[j] = this.skillIds[j + 1];
                        j++;
                    }
                    short[] shrunk = new short[this.skillIds.length - 1];
                    ArrayUtil.copy(this.skillIds, 0, shrunk, 0, shrunk.length);
                    this.skillIds = null;
                    this.skillIds = shrunk;
                    return;
                } else {
                    i++;
                }
            }
        }
    }

    @Override
    public Object clone() {
        // Copies through copyFrom, which allocates fresh arrays, so the clone's slots and skills
        // are separate from the original's.
        Hero hero = new Hero();
        hero.copyFrom(this);
        return hero;
    }

    @Override
    public void refreshAfterLoad() {
        super.refreshAfterLoad();
        // Only an occupied weapon slot (slot 0) sets weaponRank, from its stored level. Otherwise
        // it stays 0.
        this.weaponRank = 0;
        if (this.equippedIds[0] != -1) {
            this.weaponRank = this.equippedLevels[0];
        }
    }

    /**
     * Save layout: slot count byte, then id and level shorts per slot, skill count byte, skill
     * ids, level byte, currentMp short, experience int, seven bonus shorts, battleHp, currentHp,
     * reserveByte, isLeader, bonusSpirit, bonusCharm. readState reads the same order.
     */
    public void writeTo(DataOutputStream dataOutputStream) throws IOException {
        // Counts and level are written as single bytes, and readState reads them signed, so they
        // must stay below 128 to round-trip.
        dataOutputStream.writeByte(this.equippedIds.length);
        for (int i = 0; i < this.equippedIds.length; i++) {
            dataOutputStream.writeShort(this.equippedIds[i]);
            dataOutputStream.writeShort(this.equippedLevels[i]);
        }
        dataOutputStream.writeByte(this.skillIds.length);
        for (int i = 0; i < this.skillIds.length; i++) {
            dataOutputStream.writeShort(this.skillIds[i]);
        }
        dataOutputStream.writeByte(this.level);
        dataOutputStream.writeShort(this.currentMp);
        dataOutputStream.writeInt(this.experience);
        dataOutputStream.writeShort(this.bonusAttack);
        dataOutputStream.writeShort(this.bonusDefense);
        dataOutputStream.writeShort(this.bonusSpeed);
        dataOutputStream.writeShort(this.bonusLuck);
        dataOutputStream.writeShort(this.bonusBattleMaxHp);
        dataOutputStream.writeShort(this.bonusMaxHp);
        dataOutputStream.writeShort(this.bonusMagic);
        dataOutputStream.writeShort(this.battleHp);
        dataOutputStream.writeShort(this.currentHp);
        dataOutputStream.writeByte(this.reserveByte);
        dataOutputStream.writeBoolean(this.isLeader);
        dataOutputStream.writeShort(this.bonusSpirit);
        dataOutputStream.writeShort(this.bonusCharm);
    }

    /**
     * Changes only base stats, by growth times the level difference. A negative difference lowers
     * them. Example: level 5 to 8 with attackGrowthPerLevel 4 adds 12 to baseAttack. Callers need
     * refreshStats to see the effect.
     */
    public void setLevel(int newLevel) {
        this.baseAttack += this.attackGrowthPerLevel * (newLevel - this.level);
        this.baseDefense += this.defenseGrowthPerLevel * (newLevel - this.level);
        this.baseSpeed += this.speedGrowthPerLevel * (newLevel - this.level);
        this.baseLuck += this.luckGrowthPerLevel * (newLevel - this.level);
        this.baseMagic += this.magicGrowthPerLevel * (newLevel - this.level);
        this.baseSpirit += this.spiritGrowthPerLevel * (newLevel - this.level);
        this.baseMaxHp += (newLevel - this.level) * this.hpGrowthPerLevel;
        // level is updated last because every line above uses the old level to get the difference.
        this.level = newLevel;
    }

    public void setLevelTo(int targetLevel) {
        // Turns the target into a difference, so a target equal to the current level only rebuilds
        // stats.
        refreshStats(targetLevel - this.level);
    }

    public void refreshStats(int levelDelta) {
        // A difference of 0 skips setLevel and only rebuilds stats from the current level.
        if (levelDelta != 0) {
            setLevel(this.level + levelDelta);
        }
        resetStats();
        // The guard skips the speed-based initiative when the divisor is 0, avoiding division by
        // zero.
        if (this.initiativeDivisor != 0) {
            this.initiative += this.speed / this.initiativeDivisor;
        }
        this.weaponRank = 0;
        // applyEquipment adds statLimits into counters, so they must be zeroed or each rebuild
        // would pile up the old totals.
        for (int i3 = 0; i3 < this.counters.length; i3++) {
            this.counters[i3] = 0;
        }
        for (int i4 = 0; i4 < this.equippedIds.length; i4++) {
            if (this.equippedIds[i4] != -1) {
                applyEquipment(ItemTable.selectItem(0, this.equippedIds[i4]));
                // weaponRank is taken from slot 0 only, the same rule as refreshAfterLoad.
                if (i4 == 0) {
                    this.weaponRank = this.equippedLevels[i4];
                }
            }
        }
        // Active skills are looked up too but skipped, and only type 2 changes stats.
        for (int i = 0; i < this.skillIds.length; i++) {
            Item skill = ItemTable.selectItem(2, this.skillIds[i]);
            if (skill.type == 2) {
                applyPassiveSkill(skill);
            }
        }
        // Each stored bonus field feeds the stat that addBonuses pairs it with (bonusAttack into
        // attack, bonusBattleMaxHp and bonusSpirit into battleMaxHp, and so on). Both places must
        // change together.
        this.attack += this.bonusAttack;
        this.defense += this.bonusDefense;
        this.speed += this.bonusSpeed;
        this.luck += this.bonusLuck;
        this.magic += this.bonusMagic;
        this.battleMaxHp += this.bonusBattleMaxHp + this.bonusSpirit;
        this.maxHp += this.bonusMaxHp + this.bonusCharm;
        // The shown* fields take the finished values only after all equipment, passives and
        // bonuses are in.
        this.shownAttack = this.attack;
        this.shownDefense = this.defense;
        this.shownLuck = this.luck;
        this.shownSpeed = this.speed;
        this.shownMagic = this.magic;
        // Pools are clamped last because maxHp, maxMp and battleMaxHp may have gone down since the
        // last rebuild.
        this.battleHp = ArrayUtil.clamp(this.battleHp, 0, this.battleMaxHp);
        this.currentHp = ArrayUtil.clamp(this.currentHp, 0, this.maxHp);
        this.currentMp = ArrayUtil.clamp(this.currentMp, 0, this.maxMp);
        this.shownSpirit = this.spirit;
        this.shownInitiative = this.initiative;
        this.shownDivisor = this.initiativeDivisor;
        // Copies attributeTable element by element after equipment has changed it, so later
        // changes to the table do not alter the snapshot.
        for (int i6 = 0; i6 < this.attributeSnapshot.length; i6++) {
            for (int i7 = 0; i7 < this.attributeSnapshot[i6].length; i7++) {
                this.attributeSnapshot[i6][i7] = this.attributeTable[i6][i7];
            }
        }
    }

    /**
     * Returns null for an empty slot. Otherwise it returns the table item with equipLevel set from
     * the stored level, cast to byte.
     */
    public Item getEquipped(int slot) {
        Item item;
        if (this.equippedIds[slot] == -1) {
            item = null;
        } else {
            item = ItemTable.selectItem(0, this.equippedIds[slot]);
            item.equipLevel = (byte) this.equippedLevels[slot];
        }
        return item;
    }

    @Override
    public void playAnimation(int animation) {
        // Case 0 plays at the home position with the fourth flag set. Every other case plays at
        // the view's current position.
        switch (animation) {
            case 0:
                if (this.isAlive) {
                    this.view.play(animation, false, false, true, false, this.homeX, this.homeY);
                    // Below one third of battleMaxHp, animation 6 is also played. Example:
                    // battleMaxHp 300 and battleHp 99 is under 100, so it plays.
                    if (this.battleHp < this.battleMaxHp / 3) {
                        this.view.play(6, false, false, true, false, this.homeX, this.homeY);
                        return;
                    }
                    return;
                }
                // A dead hero plays animation 7 instead of animation 0.
                this.view.play(7, false, false, true, false, this.homeX, this.homeY);
                return;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                this.view.play(animation, false, false, false, false, this.view.x, this.view.y);
                return;
            case 3:
            case 10:
                this.view.play(animation, false, false, false, false, this.view.x, this.view.y);
                return;
        }
    }

    /**
     * Nothing is gained once level reaches the end of expTable. The message shows amount divided
     * by expRate, then "*", then expRate: 300 with expRate 3 shows "100*3".
     */
    public void addExperience(int amount) {
        if (this.level < GameData.expTable.length) {
            this.experience += amount;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(this.name);
            stringBuffer.append("经验增长");
            stringBuffer.append(amount / GameData.expRate);
            stringBuffer.append("*");
            stringBuffer.append(GameData.expRate);
            GameMenu.showMessage(stringBuffer.toString(), 3, 30, true, true);
            // The loop allows several levels from one gain, and each level subtracts its own
            // threshold. Example: with 250 experience, a threshold of 100 leaves 150, and a next
            // threshold of 120 leaves 30 after two level-ups.
            while (this.experience >= GameData.expTable[this.level]) {
                if (this.level >= GameData.maxLevel) {
                    // At maxLevel, useBonusItem(5) gets one call. If the level is still at the cap
                    // afterwards, the method returns and the leftover experience is kept.
                    GameMenu.useBonusItem(5);
                    if (this.level >= GameData.maxLevel) {
                        return;
                    }
                } else {
                    this.experience -= GameData.expTable[this.level];
                    refreshStats(1);
                    // refreshStats(1) raises maxHp first, so resetHp refills to the new maximum.
                    resetHp();
                    stringBuffer.delete(0, stringBuffer.length());
                    stringBuffer.append("升到");
                    stringBuffer.append(this.level);
                    stringBuffer.append("级");
                    GameMenu.showMessage(stringBuffer.toString(), 3, 30, true, true);
                }
                // Stops before expTable[this.level] would be read past the end of the table.
                if (this.level >= GameData.expTable.length) {
                    return;
                }
            }
        }
    }

    @Override
    public void notifyChanged(int change) {
        UiRenderer.drawUnitInfo(this);
    }

    @Override
    public void copyFrom(Unit role) {
        super.copyFrom(role);
        // The cast requires the source to be a Hero, or a ClassCastException is thrown.
        Hero hero = (Hero) role;
        this.baseMaxHp = hero.baseMaxHp;
        this.baseMaxMp = hero.baseMaxMp;
        this.gender = hero.gender;
        this.baseMaxRage = hero.baseMaxRage;
        this.hpGrowthPerLevel = hero.hpGrowthPerLevel;
        this.attackGrowthPerLevel = hero.attackGrowthPerLevel;
        this.defenseGrowthPerLevel = hero.defenseGrowthPerLevel;
        this.speedGrowthPerLevel = hero.speedGrowthPerLevel;
        this.luckGrowthPerLevel = hero.luckGrowthPerLevel;
        this.magicGrowthPerLevel = hero.magicGrowthPerLevel;
        this.spiritGrowthPerLevel = hero.spiritGrowthPerLevel;
        this.currentHp = hero.currentHp;
        this.currentMp = hero.currentMp;
        this.currentRage = hero.currentRage;
        this.maxHp = hero.maxHp;
        this.maxMp = hero.maxMp;
        this.maxRage = hero.maxRage;
        this.battleExp = hero.battleExp;
        this.reserveByte = hero.reserveByte;
        // The arrays are copied, so equipping or learning on one hero leaves the other as it was.
        this.items = new Item[hero.items.length];
        ArrayUtil.copy(hero.items, 0, this.items, 0, this.items.length);
        this.itemCounts = new int[hero.itemCounts.length];
        ArrayUtil.copy(hero.itemCounts, 0, this.itemCounts, 0, this.itemCounts.length);
        this.title = hero.title;
        this.isRetired = hero.isRetired;
        this.unlockedSkills = new short[hero.unlockedSkills.length];
        ArrayUtil.copy(hero.unlockedSkills, 0, this.unlockedSkills, 0, this.unlockedSkills.length);
        this.isLeader = hero.isLeader;
        this.equippedIds = new short[hero.equippedIds.length];
        ArrayUtil.copy(hero.equippedIds, 0, this.equippedIds, 0, this.equippedIds.length);
        this.equippedLevels = new short[hero.equippedLevels.length];
        ArrayUtil.copy(hero.equippedLevels, 0, this.equippedLevels, 0, this.equippedLevels.length);
        this.bonusAttack = hero.bonusAttack;
        this.bonusDefense = hero.bonusDefense;
        this.bonusSpeed = hero.bonusSpeed;
        this.bonusLuck = hero.bonusLuck;
        this.bonusBattleMaxHp = hero.bonusBattleMaxHp;
        this.bonusMaxHp = hero.bonusMaxHp;
        this.bonusMagic = hero.bonusMagic;
        this.bonusSpirit = hero.bonusSpirit;
        this.bonusCharm = hero.bonusCharm;
        this.lastMessage = hero.lastMessage;
    }

    /**
     * battleHp is clamped to at least 1, so a recovery item always leaves the hero with battleHp
     * above zero. With maxHp 200, mpPercent 25 and mpBonus 10, currentHp gains 60
     * before clamping.
     */
    @Override
    public void applyRecovery(Item item) {
        // currentHp is driven by the fields mpPercent and mpBonus, with the percentage taken of
        // maxHp.
        this.currentHp += (item.mpPercent * this.maxHp) / 100 + item.mpBonus;
        // The MP gain is a percentage of maxMp plus a flat amount, clamped below to 0 and above to
        // maxMp.
        this.currentMp += (item.mpRecoverPercent * this.maxMp) / 100 + item.mpRecoverFlat;
        this.battleHp += (item.hpPercent * this.battleMaxHp) / 100 + item.hpBonus;
        this.battleHp = ArrayUtil.clamp(this.battleHp, 1, this.battleMaxHp);
        this.currentHp = ArrayUtil.clamp(this.currentHp, 0, this.maxHp);
        this.currentMp = ArrayUtil.clamp(this.currentMp, 0, this.maxMp);
    }

    @Override
    public int getRank(Unit role) {
        return 2;
    }

    @Override
    public int computeDamage(Item item) {
        // Example: damagePercent 10, maxHp 200 and damageBonus 5 give 20 + 5 = 25.
        return ((item.damagePercent * this.maxHp) / 100) + item.damageBonus;
    }

    /**
     * healAmount is the real gain after capping at maxHp. With currentHp 180, maxHp 200 and
     * mpPercent 20, the value is capped at 200, so the gain is 20. The notice shows the
     * running healTotal.
     */
    @Override
    public void useHpItem(Item item) {
        this.healAmount = ArrayUtil.clamp(ArrayUtil.clamp(this.currentHp + ((item.mpPercent * this.maxHp) / 100), 0, this.maxHp) + item.mpBonus, 0, this.maxHp) - this.currentHp;
        // Only healAmount and the shared BattleScene.healTotal change here. currentHp itself is
        // not updated by this method.
        BattleScene.healTotal += this.healAmount;
        GameMenu.setMessage(new StringBuffer().append("使用").append(item.name).append("回复").append(BattleScene.healTotal).append("点精气").toString());
    }

    public void useMpItem(Item item) {
        // Works like useHpItem on currentMp. Example: currentMp 90, maxMp 100, mpHealPercent 20
        // gives 110, capped at 100; adding mpHealFlat 5 gives 105, capped at 100; the gain is 10.
        this.healAmount = ArrayUtil.clamp(ArrayUtil.clamp(this.currentMp + ((item.mpHealPercent * this.maxMp) / 100), 0, this.maxMp) + item.mpHealFlat, 0, this.maxMp) - this.currentMp;
        BattleScene.healTotal += this.healAmount;
        GameMenu.setMessage(new StringBuffer().append("使用").append(item.name).append("回复").append(BattleScene.healTotal).append("点怒气").toString());
    }

    @Override
    public void init() {
        // Only battleExp is reset. Pools and stats keep their values.
        this.battleExp = 0;
    }

    /**
     * Reads what writeTo wrote, in the same order. refreshStats folds the bonus fields into the
     * live stats, so it runs again once the last two are read.
     */
    public void readState(DataInputStream dataInputStream) throws IOException {
        byte slotCount = dataInputStream.readByte();
        this.equippedIds = new short[slotCount];
        for (int i = 0; i < slotCount; i++) {
            this.equippedIds[i] = dataInputStream.readShort();
            // Writes into the existing equippedLevels array, so that array needs at least
            // slotCount entries.
            this.equippedLevels[i] = dataInputStream.readShort();
        }
        byte skillCount = dataInputStream.readByte();
        this.skillIds = new short[skillCount];
        for (int i = 0; i < skillCount; i++) {
            this.skillIds[i] = dataInputStream.readShort();
        }
        // Rebases the base stats from the level set by readFrom to savedLevel, so the level
        // difference applied by the next refreshStats starts from there.
        setLevel(this.savedLevel);
        byte storedLevel = dataInputStream.readByte();
        short storedMp = dataInputStream.readShort();
        this.experience = dataInputStream.readInt();
        this.isAlive = true;
        this.bonusAttack = dataInputStream.readShort();
        this.bonusDefense = dataInputStream.readShort();
        this.bonusSpeed = dataInputStream.readShort();
        this.bonusLuck = dataInputStream.readShort();
        this.bonusBattleMaxHp = dataInputStream.readShort();
        this.bonusMaxHp = dataInputStream.readShort();
        this.bonusMagic = dataInputStream.readShort();
        // Example: savedLevel 1 and a stored level of 10 give a difference of 9, so growth for
        // nine levels is added before the rebuild.
        refreshStats(storedLevel - this.savedLevel);
        // Fills currentHp, which the stored value read two lines below then overwrites.
        resetHp();
        this.battleHp = dataInputStream.readShort();
        this.currentHp = dataInputStream.readShort();
        // Assigned after refreshStats has clamped currentMp, so the stored value replaces it.
        this.currentMp = storedMp;
        this.reserveByte = dataInputStream.readByte();
        this.isLeader = dataInputStream.readBoolean();
        this.bonusSpirit = dataInputStream.readShort();
        this.bonusCharm = dataInputStream.readShort();
        // The second rebuild is needed because bonusSpirit and bonusCharm come only at the end of
        // the record.
        refreshStats(0);
        // The hero with id 0 is always leader, whatever was stored.
        if (this.id == 0) {
            this.isLeader = true;
        }
        // A stored battleHp of 0 or less loads the hero as dead, although isAlive was set true
        // above.
        if (this.battleHp <= 0) {
            this.isAlive = false;
        }
    }

    @Override
    public void onEquip(Item item) {
        super.onEquip(item);
        if (item.type == 0) {
            // Only a type 0 item updates weaponRank, taken from that item's equipLevel.
            this.weaponRank = item.equipLevel;
        }
    }

    public void resetRage() {
        // After Unit's init, fills currentHp and currentRage to their maxima and clears battleExp.
        // currentMp is left as it was.
        super.init();
        this.currentHp = this.maxHp;
        this.currentRage = this.maxRage;
        this.battleExp = 0;
    }

    /**
     * With unlimitedMp set, maxMp is fixed at 300 regardless of baseMaxMp.
     */
    @Override
    public void resetStats() {
        super.resetStats();
        // maxHp and maxRage are reset to their base values before refreshStats adds equipment,
        // passives and bonuses.
        this.maxHp = this.baseMaxHp;
        if (GameData.unlimitedMp) {
            this.maxMp = 300;
        } else {
            this.maxMp = this.baseMaxMp;
        }
        this.maxRage = this.baseMaxRage;
    }

    public void resetHp() {
        // maxHp must already be up to date, so callers run refreshStats first, as addExperience
        // does.
        super.init();
        this.currentHp = this.maxHp;
    }

    public Item[] getEquippedItems() {
        // Only the first five slots are returned. The sixth slot created by readFrom is not
        // included.
        Item[] result = new Item[5];
        for (int i2 = 0; i2 < 5; i2++) {
            if (this.equippedIds[i2] == -1) {
                result[i2] = null;
            } else {
                result[i2] = ItemTable.selectItem(0, this.equippedIds[i2]);
                result[i2].equipLevel = (byte) this.equippedLevels[i2];
            }
        }
        return result;
    }

    /**
     * Slots 2 to 4 map to result indices 0 to 2. Like getEquippedItems, this needs at least five
     * slots.
     */
    public Item[] getEquippedAccessories() {
        Item[] result = new Item[3];
        for (int i2 = 2; i2 < 5; i2++) {
            if (this.equippedIds[i2] == -1) {
                result[i2 - 2] = null;
            } else {
                result[i2 - 2] = ItemTable.selectItem(0, this.equippedIds[i2]);
                result[i2 - 2].equipLevel = (byte) this.equippedLevels[i2];
            }
        }
        return result;
    }

    public Item[] getSkillItems() {
        // Returns one entry per learned id, in the same order, passives included.
        Item[] result = new Item[this.skillIds.length];
        for (int i2 = 0; i2 < result.length; i2++) {
            result[i2] = ItemTable.selectItem(2, this.skillIds[i2]);
        }
        return result;
    }

    public Item[] getActiveSkills() {
        Vector vector = new Vector();
        for (int i = 0; i < this.skillIds.length; i++) {
            Item selectItem = ItemTable.selectItem(2, this.skillIds[i]);
            // Passive skills (type 2) are left out. Unlike getBattleSkills, there is no null check
            // here.
            if (selectItem.type != 2) {
                vector.addElement(selectItem);
            }
        }
        Item[] result = new Item[vector.size()];
        for (int i3 = 0; i3 < result.length; i3++) {
            result[i3] = (Item) vector.elementAt(i3);
        }
        return result;
    }

    @Override
    public void onDeath() {
        super.onDeath();
        // Runs after Unit's death handling. If the hero is still dead, it shows a notice, plays
        // animation 7 and waits two frames; otherwise it returns to animation 0.
        if (!this.isAlive) {
            GameMenu.setMessage(new StringBuffer().append(this.name).append("死亡").toString());
            playAnimation(7);
            BattleScene.currentInstance.waitFrames(2);
            return;
        }
        playAnimation(0);
    }

    @Override
    public void regenMp() {
        // A fixed gain of 10 per call. Example: maxMp 100 and currentMp 95 end at 100.
        this.currentMp += 10;
        this.currentMp = ArrayUtil.clamp(this.currentMp, 0, this.maxMp);
    }

    @Override
    public void addBonuses(int attackBonus, int defenseBonus, int battleMaxHpBonus, int maxHpBonus, int luckBonus, int magicBonus, int speedBonus) {
        // The bonus is stored and applied to live stats at once, so no refreshStats is needed. The
        // bonus fields are shorts, and compound assignment narrows the sum silently, so totals
        // beyond 32767 wrap.
        this.bonusAttack += attackBonus;
        this.bonusDefense += defenseBonus;
        this.bonusSpeed += speedBonus;
        // Luck and magic bonuses are multiplied by 100 both in storage and in the live stat.
        // Example: luckBonus 2 adds 200.
        this.bonusLuck += luckBonus * 100;
        this.bonusBattleMaxHp += battleMaxHpBonus;
        this.bonusMaxHp += maxHpBonus;
        this.bonusMagic += magicBonus * 100;
        this.attack += attackBonus;
        this.defense += defenseBonus;
        this.speed += speedBonus;
        this.luck += luckBonus * 100;
        this.battleMaxHp += battleMaxHpBonus;
        this.maxHp += maxHpBonus;
        this.magic += magicBonus * 100;
        this.shownAttack = this.attack;
        this.shownDefense = this.defense;
        this.shownLuck = this.luck;
        this.shownSpeed = this.speed;
        this.shownMagic = this.magic;
        // Only battleHp and currentHp are clamped here, since neither maxMp nor currentMp changes.
        this.battleHp = ArrayUtil.clamp(this.battleHp, 0, this.battleMaxHp);
        this.currentHp = ArrayUtil.clamp(this.currentHp, 0, this.maxHp);
    }
}
