/*
 * Loads three binary tables (equipment, items and skills) into parallel static arrays indexed by
 * record number, then turns a selected record into an Item and a text description. loadTable reads
 * a record count and calls allocatePool to create the pool arrays. It then has loadRecord fill one
 * slot per record, and activateGroup points that category's group arrays at the pool. selectItem
 * points the current* fields at one record's rows, and buildItem copies values from fixed
 * positions chosen by category and the record's subtype byte. describeItem returns the stored
 * description, or builds one with the append helpers when it is blank. All state is static, so
 * each selectItem overwrites the previous selection, and the pool fields keep pointing at the last
 * loaded table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 物品数据表
 * 按类别保存装备表(0)、物品表(1)、技能表(2)
 */
public class ItemTable {
    
    public static ItemTable instance;
    
    public static final int KIND_ARTIFACT = 0;
    public static final int KIND_SKILL = 1;
    public static final int TABLE_SKILLS = 2;
    
    /**
     * TABLE_* values are the category codes passed to loadTable, activateGroup, selectItem,
     * buildItem and lookupName; in activateGroup and lookupName any other value matches no case.
     */
    public static final int TABLE_EQUIPMENT = 0;
    public static final int TABLE_ITEMS = 1;
    
    public static final int SLOT_0 = 0;
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;
    public static final int SLOT_3 = 3;
    public static final int SLOT_4 = 4;
    public static final int SLOT_5 = 5;
    /**
     * Number of trailing text slots a skill record reserves in its name row; loadRecord fills them
     * last and buildItem copies them into extraTexts.
     */
    private static final int LIST_SIZE = 4;

    public static final int TIER_ONE             = 1;
    public static final int TIER_TWO             = 2;
    
    public static final int TARGET_SELF                   = 0;
    public static final int TARGET_ENEMY                  = 0;
    public static final int TARGET_ALL                    = 0;

    public static final int RANGE_NEAR     = 1;
    public static final int RANGE_MID  = 2;
    public static final int RANGE_FAR    = 3;
    public static final int RANGE_WIDE         = 4;

    
    public static final int STYLE_A    = 0;
    public static final int STYLE_B     = 1;
    public static final int STYLE_C     = 2;

    public static final int ELEMENT_A      = 0;
    public static final int ELEMENT_B       = 1;
    public static final int ELEMENT_C       = 2;
    
    // 当前选中 单个short数组
    public static short[] currentStats = null;
    // 当前选中 单个int数组
    public static int[] currentIntValues = null;
    // 当前选中 单个boolean数组
    public static boolean[] currentFlags = null;
    // 当前选中 单个short表格
    public static short[][] currentStatTable = null;
    // 当前选中 单个byte数组
    public static byte[] currentByteValues = null;
    // 当前选中 单个字符串数组
    public static String[] currentNames = null;
    // 当前选中 单个byte表格
    public static byte[][] currentByteTable = null;
    // 当前选中 单个byte栏
    public static byte[] currentByteList = null;
    
    
    private static int loadedTables = 0;
    // 物品表（类别1）
    public static int  itemCount = 0;
    /**
     * Each group array is indexed by record number and shares that index with its seven siblings;
     * activateGroup replaces all eight of a category at once, so they stay in step.
     */
    public static short[][] group1Stats = null;
    public static int[][] group1IntValues = null;
    public static boolean[][] group1Flags = null;
    public static short[][][] group1StatTable = null;
    public static byte[][] group1ByteValues = null;
    public static String[][] group1Names = null;
    public static byte[][][] group1ByteTable = null;
    public static byte[][] group1ByteList = null;
    
    // 装备表（类别0）
    // 装备数量
    public static int  artifactCount = 0;
    /**
     * Row layout from loadRecord: Stats[0] is the price short read after the texts, ByteValues[0]
     * is the subtype byte, and Names[0] and Names[1] are name and description. File values start
     * at index 1 in Stats and ByteValues and at index 2 in Names, while IntValues, Flags,
     * StatTable, ByteTable and ByteList start at 0.
     */
    public static short[][] group0Stats = null;
    public static int[][] group0IntValues = null;
    public static boolean[][] group0Flags = null;
    public static short[][][] group0StatTable = null;
    public static byte[][] group0ByteValues = null;
    public static String[][] group0Names = null;
    public static byte[][][] group0ByteTable = null;
    public static byte[][] group0ByteList = null;
    
    // 技能表（类别2）
    // 技能数量
    public static int  skillCount = 0;
    /**
     * Skill rows are longer than the other two tables: Names ends in LIST_SIZE extra texts and
     * ByteTable ends in one extra row, both read after the byte list.
     */
    public static short[][] group2Stats = null;
    public static int[][] group2IntValues = null;
    public static boolean[][] group2Flags = null;
    public static short[][][] group2StatTable = null;
    public static byte[][] group2ByteValues = null;
    public static String[][] group2Names = null;
    public static byte[][][] group2ByteTable = null;
    public static byte[][] group2ByteList = null;
    
    // 额外命名池
    public static String[][] extraPoolNames = null;
    // 额外数字池
    public static byte[]  extraPoolBytes = null;

    // 属性池
    public static short[][] poolStats = null;
    // 整数池
    public static int[][] poolIntValues = null;
    // 标记池
    public static boolean[][] poolFlags = null;
    // 属性表池
    public static short[][][] poolStatTable = null;
    // byte池
    public static byte[][] poolByteValues = null;
    // 命名池
    public static String[][] poolNames = null;
    // byte表池
    public static byte[][][] poolByteTable = null;
    // byte栏池
    public static byte[][] poolByteList = null;
    
    /**
     * Maps the current* arrays set by selectItem onto Item fields. category selects the table and
     * type selects the subtype stored in byte 0. A subtype with no case gets only the shared
     * fields set after the switch. Arrays such as statTable are assigned by reference, so changing
     * them on the Item changes the loaded table.
     */
    public static Item buildItem(int category, int type) {
        Item item = new Item();
        

        // Every index read below must exist in the selected record. For example, equipment subtype
        // 2 reads currentStats[12], so its short block needs a count of at least 12 (array length
        // 13), or this throws ArrayIndexOutOfBoundsException.
        switch (category) {
        case TABLE_EQUIPMENT:
            switch (type) {
            // Byte fields start at index 1 because index 0 holds the subtype that chose this case.
            case 0:
                item.effectId = currentByteValues[1];
                item.level = currentByteValues[2];
                item.buyPrice = currentStats[1];
                item.sellPrice = currentStats[2];
                item.attackMin = currentStats[3];
                item.attackMax = currentStats[4];
                item.accuracy = currentStats[5];
                item.critical = currentStats[6];
                item.weaponStats = currentStatTable[0];
                // Names index 2 is the first text read from the file's name block, since 0 and 1
                // hold name and description.
                item.weaponText = currentNames[2];
                item.element = currentByteList[0];
                item.equipType = currentByteList[1];
                item.rangeType = currentByteList[2];
                item.styleType = currentByteList[3];
                item.qualityType = currentByteList[4];
                item.soundId = currentByteList[5];
                break;
            case 1:
                item.level = currentByteValues[1];
                item.buyPrice = currentStats[1];
                item.sellPrice = currentStats[2];
                item.defense = currentStats[3];
                item.magicDefense = currentStats[4];
                item.dodge = currentStats[5];
                item.critical = currentStats[6];
                item.maxHpBonus = currentStats[7];
                item.maxMpBonus = currentStats[8];
                // Defensive subtypes read two short rows, so the record's short table needs at
                // least two rows.
                item.statTable = currentStatTable[0];
                item.statLimits = currentStatTable[1];
                item.equipType = currentByteList[0];
                item.rangeType = currentByteList[1];
                item.styleType = currentByteList[2];
                item.qualityType = currentByteList[3];
                break;
            case 2:
                item.level = currentByteValues[1];
                item.subType = currentByteValues[2];
                item.buyPrice = currentStats[1];
                item.sellPrice = currentStats[2];
                item.attackMin = currentStats[3];
                item.attackMax = currentStats[4];
                item.defense = currentStats[5];
                item.dodge = currentStats[6];
                item.critical = currentStats[7];
                item.maxHpBonus = currentStats[8];
                item.maxMpBonus = currentStats[9];
                item.speed = currentStats[10];
                item.luck = currentStats[11];
                item.magicDefense = currentStats[12];
                item.statTable = currentStatTable[0];
                item.statLimits = currentStatTable[1];
                item.treasureText = currentNames[2];
                item.styleType = currentByteList[0];
                item.rangeType = currentByteList[1];
                item.qualityType = currentByteList[2];
                item.soundId = currentByteList[3];
                break;
            }
            
            break;
        case TABLE_ITEMS:
            switch (type) {
            case 0:
                item.effectType = currentByteValues[1];
                item.mpPercent = currentByteValues[2];
                item.hpPercent = currentByteValues[3];
                item.effectValue = currentByteValues[4];
                item.buyPrice = currentStats[1];
                item.sellPrice = currentStats[2];
                item.mpBonus = currentStats[3];
                item.hpBonus = currentStats[4];
                item.effectAmount = currentStats[5];
                // Flags start at index 0 because loadRecord reserves no leading slot in the
                // boolean block.
                item.special = currentFlags[0];
                item.revive = currentFlags[1];
                item.useArea = currentByteList[0];
                break;
            case 1:
                item.level = currentByteValues[1];
                item.buyPrice = currentStats[1];
                item.sellPrice = currentStats[2];
                item.learnSkillId = currentStats[3];
                item.useArea = currentByteList[0];
                item.exclusiveRole = currentByteList[1];
                break;
            case 2:
                item.effectType = currentByteValues[1];
                item.buyPrice = currentStats[1];
                item.sellPrice = currentStats[2];
                item.cureFreeze = currentFlags[0];
                item.cureBurn = currentFlags[1];
                item.cureConfusion = currentFlags[2];
                item.escapeBattle = currentFlags[3];
                item.special = currentFlags[4];
                item.useArea = currentByteList[0];
                break;
            case 3:
                item.buyPrice = currentStats[1];
                item.sellPrice = currentStats[2];
                item.keyItem = currentFlags[0];
                item.note = currentNames[2];
                item.otherKind = currentByteList[0];
                break;
            // This subtype needs at least six shorts after the price and at least one text in the
            // name block.
            case 4:
                item.buyPrice = currentStats[1];
                item.sellPrice = currentStats[2];
                item.mapX = currentStats[3];
                item.mapY = currentStats[4];
                item.mapWidth = currentStats[5];
                item.mapHeight = currentStats[6];
                item.path = currentNames[2];
                break;
            }
            
            break;
        case TABLE_SKILLS:
            switch (type) {
            // Subtype 0 reads currentByteList[8], so its byte list needs a count of at least 9,
            // and it reads currentNames[3], so at least two file texts.
            case 0:
                item.castAnimation = currentByteValues[1];
                item.hitAnimation = currentByteValues[2];
                item.castSound = currentByteValues[3];
                item.effectType = currentByteValues[4];
                item.effectId = currentByteValues[5];
                item.hitSound = currentByteValues[6];
                item.mpCost = currentStats[1];
                item.hpCost = currentStats[2];
                item.cooldown = currentStats[3];
                item.damagePercent = currentStats[4];
                item.damageBonus = currentStats[5];
                item.hitCount = currentStats[6];
                item.skillRange = currentStats[7];
                item.canMiss = currentFlags[0];
                item.ignoreDefense = currentFlags[1];
                item.fieldUsable = currentFlags[2];
                item.battleUsable = currentFlags[3];
                item.learnable = currentFlags[4];
                item.castText = currentNames[2];
                item.hitText = currentNames[3];
                item.useArea = currentByteList[0];
                item.rangeType = currentByteList[1];
                item.element = currentByteList[2];
                item.hitEffect = currentByteList[3];
                item.ultimate = currentByteList[4];
                item.statusEffect = currentByteList[5];
                item.statusChance = currentByteList[6];
                item.statusRounds = currentByteList[7];
                item.comboType = currentByteList[8];
                break;
            case 1:
                item.healPercent = currentByteValues[1];
                item.healType = currentByteValues[2];
                item.castAnimation = currentByteValues[3];
                item.hitAnimation = currentByteValues[4];
                item.castSound = currentByteValues[5];
                item.effectType = currentByteValues[6];
                item.buffPercent = currentByteValues[7];
                item.buffRounds = currentByteValues[8];
                item.healBonus = currentStats[1];
                item.healLimit = currentStats[2];
                item.mpCost = currentStats[3];
                item.hpCost = currentStats[4];
                item.cooldown = currentStats[5];
                item.buffBonus = currentStats[6];
                item.hitCount = currentStats[7];
                item.skillRange = currentStats[8];
                item.revive = currentFlags[0];
                item.capture = currentFlags[1];
                item.canMiss = currentFlags[2];
                item.ignoreDefense = currentFlags[3];
                item.fieldUsable = currentFlags[4];
                item.battleUsable = currentFlags[5];
                item.learnable = currentFlags[6];
                item.castText = currentNames[2];
                item.hitText = currentNames[3];
                item.useArea = currentByteList[0];
                item.buffType = currentByteList[1];
                item.ultimate = currentByteList[2];
                item.statusEffect = currentByteList[3];
                item.statusChance = currentByteList[4];
                item.statusRounds = currentByteList[5];
                item.comboType = currentByteList[6];
                break;
            case 2:
                item.passiveLevel = currentByteValues[1];
                item.passiveTrigger = currentByteValues[2];
                item.passiveChance = currentByteValues[3];
                item.passiveTarget = currentByteValues[4];
                item.attackMin = currentStats[1];
                item.attackMax = currentStats[2];
                item.defense = currentStats[3];
                item.dodge = currentStats[4];
                item.critical = currentStats[5];
                item.luck = currentStats[6];
                item.maxHpBonus = currentStats[7];
                item.maxMpBonus = currentStats[8];
                item.speed = currentStats[9];
                item.skillRange = currentStats[10];
                item.statTable = currentStatTable[0];
                item.passiveTable = currentStatTable[1];
                item.castText = currentNames[2];
                item.hitText = currentNames[3];
                item.element = currentByteList[0];
                item.ultimate = currentByteList[1];
                break;
            }
            
            // Runs for every skill subtype, including ones with no case above; the last byte-table
            // row is the extra row loadRecord reads after the byte list.
            item.extraBytes = currentByteTable[currentByteTable.length - 1];
            item.extraTexts = new String[LIST_SIZE];
            // Copies the last LIST_SIZE names. With two file texts the row has 2+2+4=8 slots, so i
            // from 0 to 3 reads slots 4 to 7.
            for (int i = 0; i < item.extraTexts.length; i++) {
                item.extraTexts[i] = currentNames[currentNames.length - item.extraTexts.length + i];
            }
            
            break;
        }
        
        // Shared fields are set after the switch so they apply to every category and subtype. With
        // an unknown category, current* still holds whatever an earlier selectItem left there.
        item.type = currentByteValues[0];
        item.name = currentNames[0];
        
        item.description = currentNames[1];
        item.premiumPrice = currentStats[0];
        
        return item;
    }
    
    /**
     * Returns the stored description unless it is null, empty, or only the character 无 after
     * trimming; in that case category and usage pick an append helper for a fresh buffer. Pairs
     * with no branch, such as category 0 with usage 3, return an empty string. The append helpers
     * read fields that buildItem set for one subtype, so usage has to match that layout.
     */
    public static String describeItem(Item item, int category, int usage) {
        String desc = item.description;
        
        // null is tested first, so trim is never called on a null description.
        if (null == desc|| "无".equals(desc.trim())|| "".equals(desc.trim())) 
        {
            StringBuffer sbuf = new StringBuffer();
            
            if (1 == category) {
                if (usage == 0) {
                    sbuf = ItemTable.appendBaseInfo(item, sbuf);
                    
                } else if (1 == usage) {
                    sbuf = ItemTable.appendManualInfo(item, sbuf);
                } else if (2 == usage) {
                    sbuf = ItemTable.appendStatus(item, sbuf);
                } else if (3 == usage) {
                    // These usage values throw instead of building text, so records described this
                    // way must carry a written description.
                    throw new IllegalArgumentException("其他物品不许写无!想累死我啊! name = " + item.name);
                } else if (4 == usage) {
                    throw new IllegalArgumentException("图志不许写无!想累死我啊! name = " + item.name);
                }
            } else if (category == 0) {
                
                if (usage == 0) {
                    sbuf = ItemTable.appendArtifactStats(item, sbuf);
                } else if (1 == usage) {
                    sbuf = ItemTable.appendArmorStats(item, sbuf);
                } else if (2 == usage) {
                    sbuf = ItemTable.appendTreasureStats(item, sbuf);
                }
            } else if (2 == category) {

                if (usage == 0) {
                    sbuf = ItemTable.appendSkillDamage(item, sbuf);
                } else if (1 == usage) {
                    sbuf = ItemTable.appendSkillEffect(item, sbuf);
                } else if (2 == usage) {
                    throw new IllegalArgumentException("被动技能不许写无!想累死我啊!七界没有被动技能! name = " + item.name);
                }
            }
            // Only a generated text replaces desc; a written description is returned as stored.
            desc = sbuf.toString();
        }
        return desc;
    }
    
    /**
     * Builds the recovery text for a category 1, subtype 0 item: an optional special marker, the
     * target area, then HP and MP parts. For example, hpPercent 30, hpBonus 50 and mpPercent 0
     * give area text, then 30%+50 and the HP word. useArea 1, 3, 4 and 5 throw; values outside 0
     * to 5 add no area text.
     */
    public static StringBuffer appendBaseInfo(Item art, StringBuffer sbuf) {
        
        if (art.special) {
            sbuf.append("特?");
        }
        if (art.useArea == 0) {
            sbuf.append("单体回复");
        } else if (art.useArea == 1) {
            throw new IllegalArgumentException("unit.usearea == 1. name = " + art.name);
        } else if (art.useArea == 2) {
            sbuf.append("全体回复");
        } else if (art.useArea == 3) {
            throw new IllegalArgumentException("unit.usearea == 3. name = " + art.name);
        } else if (art.useArea == 4) {
            throw new IllegalArgumentException("unit.usearea == 4. name = " + art.name);
        } else if (art.useArea == 5) {
            throw new IllegalArgumentException("unit.usearea == 5. name = " + art.name);
        }
        
        if (art.hpPercent > 0) {
            sbuf.append(art.hpPercent);
            sbuf.append("%");
            // The flat bonus is printed only beside a positive percentage, so a bonus with
            // hpPercent 0 adds nothing.
            if (art.hpBonus > 0) {
                sbuf.append("+");
                sbuf.append(art.hpBonus);
            }
            sbuf.append("生命");
        }
        if (art.mpPercent > 0) {
            sbuf.append(art.mpPercent);
            sbuf.append("%");
            if (art.mpBonus > 0) {
                sbuf.append("+");
                sbuf.append(art.mpBonus);
            }
            sbuf.append("精气");
        }
        return sbuf;
    }
    
    /**
     * Reads one record into slot i of the pool arrays. Layout: type byte, name and desc as UTF,
     * rmb short, then eight blocks, each led by a count read as a signed byte, so every count must
     * be 0..127. Category 2 records also carry an extra byte row, one skipped byte and LIST_SIZE
     * texts after the last block.
     */
    private static void loadRecord(int i, DataInputStream dis, int category) throws IOException {
        // activeOffset reserves trailing name slots and offset reserves one trailing byte-table
        // row. Both stay 0 except for TABLE_SKILLS, whose tails are filled at the end of this
        // method.
        int activeOffset = 0;
        int offset = 1;
        if (category == ItemTable.TABLE_SKILLS) {
            activeOffset = LIST_SIZE;
        } else {
            offset = 0;
        }

        // Fields are read in strict order with no markers, so one wrong count shifts every later
        // read in the stream, including those of the following records.
        byte type = dis.readByte();
        String name = dis.readUTF();
        String desc = dis.readUTF();
        short rmb = dis.readShort();
        
        // 读取byte数组
        byte len = dis.readByte();
        // Slot 0 holds type, so stream bytes land at 1..len, where buildItem reads its subtype
        // fields. Example: len 2 gives length 3, holding type and two file bytes.
        poolByteValues[i] = new byte[len + 1];
        for (int j = 1; j < poolByteValues[i].length; j++) {
            poolByteValues[i][j] = dis.readByte();
        }
        poolByteValues[i][0] = type;
        
        // 读取属性数组
        len = dis.readByte();
        // Same layout as the byte block: rmb goes to index 0 and file shorts go to 1..len.
        poolStats[i] = new short[len + 1];
        for (int j = 1; j < poolStats[i].length; j++) {
            poolStats[i][j] = dis.readShort();
        }
        poolStats[i][0] = rmb;
        
        // 读取整数值数组
        len = dis.readByte();
        // The int and boolean blocks reserve no slot, so a count of 0 gives an empty array.
        poolIntValues[i] = new int[len + 0];
        for (int j = 0; j < poolIntValues[i].length; j++) {
            poolIntValues[i][j] = dis.readInt();
        }
        
        // 读取布尔数组
        len = dis.readByte();
        poolFlags[i] = new boolean[len + 0];
        for (int j = 0; j < poolFlags[i].length; j++) {
            poolFlags[i][j] = dis.readBoolean();
        }
        
        // 读取名字
        len = dis.readByte();
        // Example: a skill record with three file texts gets 3+2+4=9 slots; the loop fills 2 to 4,
        // name and desc take 0 and 1, and slots 5 to 8 stay null until the tail is read.
        poolNames[i] = new String[len + 2 + activeOffset];
        for (int j = 2; j < poolNames[i].length - activeOffset; j++) {
            poolNames[i][j] = dis.readUTF();
        }
        poolNames[i][0] = name;
        poolNames[i][1] = desc;

        // 读取表格
        len = dis.readByte();
        // For skills the row count is len+1, and the loop stops one short, leaving the last row
        // null for the tail read below.
        poolByteTable[i] = new byte[len + 0 + offset][];
        for (int r = 0; r < poolByteTable[i].length - offset; r++) {
            // Each row carries its own length byte, read as signed, so a row holds 0 to 127 bytes,
            // and a negative length throws NegativeArraySizeException.
            poolByteTable[i][r] = new byte[dis.readByte()];

            for (int h = 0; h < poolByteTable[i][r].length; h++) {
                poolByteTable[i][r][h] = dis.readByte();
            }
        }

        // 读取表格
        len = dis.readByte();
        poolStatTable[i] = new short[len + 0][];
        for (int r = 0; r < poolStatTable[i].length; r++) {
            // Short-table rows also take their length from a signed byte, followed by that many
            // shorts.
            poolStatTable[i][r] = new short[dis.readByte()];

            for (int h = 0; h < poolStatTable[i][r].length; h++) {
                poolStatTable[i][r][h] = dis.readShort();
            }
        }

        // 读取栏
        len = dis.readByte();
        poolByteList[i] = new byte[len + 0];
        
        for (int h = 0; h < poolByteList[i].length; h++) {
            poolByteList[i][h] = dis.readByte();
        }
        
        // The tail runs only after all eight blocks, so the extra row and texts sit at the end of
        // a skill record in the stream.
        if (category == ItemTable.TABLE_SKILLS) {
            // 读取附加表
            poolByteTable[i][poolByteTable[i].length - 1] = new byte[dis.readByte()];
            for (int h = 0; h < poolByteTable[i][poolByteTable[i].length - 1].length; h++) {
                poolByteTable[i][poolByteTable[i].length - 1][h] = dis.readByte();
            }
            
            // One byte between the extra row and the extra texts is discarded.
            dis.skip(1);
            
            // 读取附加文本
            for (int q = 0; q < LIST_SIZE; q++) {
                // Fills the LIST_SIZE slots that were reserved at the end of the names row.
                poolNames[i][poolNames[i].length - LIST_SIZE + q] = dis.readUTF();
            }
        }
    }

    /**
     * 批量构建物品数组
     * 
     * @param groupID
     * @param itemIDs
     */
    public static Item[] buildItems(int groupID, short[] itemIDs) {
        // Each selectItem call overwrites current*, so after the loop they refer to the last id.
        // An empty id array returns an empty array and leaves the selection unchanged.
        Item[] result = new Item[itemIDs.length];

        for (int i = 0; i < itemIDs.length; i++) {
            result[i] = selectItem(groupID, itemIDs[i]);
        }

        return result;
    }

    /**
     * 构造item对象
     * 
     * @param category
     * @param index
     */
    public static Item selectItem(int category, int index) {
        // index must be below the count of the chosen table. A category outside the three leaves
        // current* from the previous call, and buildItem then reads that stale record.
        switch (category) {
        case ItemTable.TABLE_EQUIPMENT:
            currentStats = group0Stats[index];
            currentIntValues = group0IntValues[index];
            currentFlags = group0Flags[index];
            
            currentStatTable = group0StatTable[index];

            currentByteValues = group0ByteValues[index];
            currentNames = group0Names[index];
            
            currentByteTable = group0ByteTable[index];
            currentByteList = group0ByteList[index];

            break;
        case ItemTable.TABLE_ITEMS:
            currentStats = group1Stats[index];
            currentIntValues = group1IntValues[index];
            currentFlags = group1Flags[index];
            
            currentStatTable = group1StatTable[index];

            currentByteValues = group1ByteValues[index];
            currentNames = group1Names[index];
            
            currentByteTable = group1ByteTable[index];
            currentByteList = group1ByteList[index];

            break;
        case ItemTable.TABLE_SKILLS:
            currentStats = group2Stats[index];
            currentIntValues = group2IntValues[index];
            currentFlags = group2Flags[index];
            
            currentStatTable = group2StatTable[index];

            currentByteValues = group2ByteValues[index];
            currentNames = group2Names[index];
            
            currentByteTable = group2ByteTable[index];
            currentByteList = group2ByteList[index];


            break;
        }
        
        // The record's first byte picks the field layout in buildItem, so the second argument
        // there is a subtype, not the record index, which is set on the item here.
        Item item = ItemTable.buildItem(category, currentByteValues[0]);
        // Counts are read as shorts, so any valid index fits this cast.
        item.itemId = (short) index;
        return item;
    }

    /**
     * Builds the text for a category 1, subtype 1 item: its level, the name of the skill it
     * teaches and, when exclusiveRole is set, the owner's name. The skill table has to be loaded
     * before this runs, because the skill name comes from selectItem on category 2. useArea 0 adds
     * nothing more, and 1 to 5 throw.
     */
    public static StringBuffer appendManualInfo(Item skill, StringBuffer sbuf) {
        sbuf.append("秘籍 ");
        sbuf.append(skill.level);
        sbuf.append("级");
        sbuf.append(" 习得");
        // This call replaces the current* selection with skill record learnSkillId, so nothing
        // after it can rely on the earlier selection.
        sbuf.append(ItemTable.selectItem(2, skill.learnSkillId).name);
        if (skill.exclusiveRole != 0) {
            // exclusiveRole is a 1-based index into GameData.allRoles, and 0 means no owner.
            sbuf.append(GameData.allRoles[skill.exclusiveRole - 1].name);
            sbuf.append("专属");
        }
        if (skill.useArea != 0) {
            if (skill.useArea == 1) {
                throw new IllegalArgumentException("unit.usearea == 1. name = " + skill.name);
            } else if (skill.useArea == 2) {
                throw new IllegalArgumentException("unit.usearea == 2. name = " + skill.name);
            } else if (skill.useArea == 3) {
                throw new IllegalArgumentException("unit.usearea == 3. name = " + skill.name);
            } else if (skill.useArea == 4) {
                throw new IllegalArgumentException("unit.usearea == 4. name = " + skill.name);
            } else if (skill.useArea == 5) {
                throw new IllegalArgumentException("unit.usearea == 5. name = " + skill.name);
            }
        }
        
        return sbuf;
    }

    
    /**
     * Copies only array references, so the group and the pool share arrays until the next
     * allocatePool gives the pool new ones. Any other category leaves every group unchanged.
     */
    public static void activateGroup(int category) {
        switch (category) {
        case ItemTable.TABLE_EQUIPMENT:
            group0Stats = poolStats;
            group0IntValues = poolIntValues;
            group0Flags = poolFlags;
            
            group0StatTable = poolStatTable;
            group0ByteValues = poolByteValues;
            group0Names = poolNames;
            
            group0ByteTable = poolByteTable;
            group0ByteList = poolByteList;
            break;
        case ItemTable.TABLE_ITEMS:
            group1Stats = poolStats;
            group1IntValues = poolIntValues;
            group1Flags = poolFlags;
            
            group1StatTable = poolStatTable;
            group1ByteValues = poolByteValues;
            group1Names = poolNames;
            
            group1ByteTable = poolByteTable;
            group1ByteList = poolByteList;
            break;
        case ItemTable.TABLE_SKILLS:
            group2Stats = poolStats;
            group2IntValues = poolIntValues;
            group2Flags = poolFlags;
            
            group2StatTable = poolStatTable;
            group2ByteValues = poolByteValues;
            group2Names = poolNames;
            
            group2ByteTable = poolByteTable;
            group2ByteList = poolByteList;
            break;
        }
    }

    /**
     * Creates only the outer arrays; each row stays null until loadRecord fills it. A negative
     * size throws NegativeArraySizeException.
     */
    public static void allocatePool(int size) {
        poolByteValues = new byte[size][];
        poolStats = new short[size][];
        poolIntValues = new int[size][];
        poolFlags = new boolean[size][];
        poolStatTable = new short[size][][];
        poolByteList = new byte[size][];
        poolNames = new String[size][];
        poolByteTable = new byte[size][][];
    }
    
    /**
     * @param category
     * @param index
     * @param useDesc 是否使用道具的描述
     */
    public static String lookupName(int category, int index, boolean useDesc) {
        // Reads a name or description straight from the loaded names row, without building an Item
        // or changing current*; an unknown category returns null.
        String result = null;
        // Index 0 holds the name and index 1 the description, matching the layout loadRecord
        // writes.
        int offset = (useDesc? 1 : 0);
        
        switch (category) {
        case ItemTable.TABLE_EQUIPMENT:
            result = group0Names[index][offset];
            break;
        case ItemTable.TABLE_ITEMS:
            result = group1Names[index][offset];
            break;
        case ItemTable.TABLE_SKILLS:
            result = group2Names[index][offset];
            break;
        }
        return result;
    }

    /**
     * Builds the text for a category 1, subtype 2 item. When escapeBattle is set, only the escape
     * phrase follows the optional special marker. Otherwise it builds cure text: for example,
     * useArea 2 with only cureBurn gives 解除全体灼烧状态, and no cure flags give 解除单体状态. useArea 3, 4 and
     * 5 throw.
     */
    public static StringBuffer appendStatus(Item skill, StringBuffer sbuf) {
        if (skill.special) {
            sbuf.append("特?");
        }
        if (skill.escapeBattle) {
            sbuf.append("立刻脱离战斗");
        } else {
            sbuf.append("解除");
            if (skill.useArea == 0) {
                sbuf.append("单体");
            } else if (skill.useArea == 1) {
                sbuf.append("多人");
            } else if (skill.useArea == 2) {
                sbuf.append("全体");
            } else if (skill.useArea == 3) {
                throw new IllegalArgumentException("unit.usearea == 3. name = " + skill.name);
            } else if (skill.useArea == 4) {
                throw new IllegalArgumentException("unit.usearea == 4. name = " + skill.name);
            } else if (skill.useArea == 5) {
                throw new IllegalArgumentException("unit.usearea == 5. name = " + skill.name);
            }
            
            if (skill.cureFreeze) {
                sbuf.append("冰冻");
            }
            if (skill.cureBurn) {
                sbuf.append("灼烧");
            }
            if (skill.cureConfusion) {
                sbuf.append("混乱");
            }
            
            sbuf.append("状态");
        }
        return sbuf;
    }

    public static StringBuffer appendText(Item skill, StringBuffer sbuf) {
        // StringBuffer appends a null description as the text null.
        sbuf.append(skill.description);
        return sbuf;
    }

    /**
     * Reads a count short, then count records into fresh pool arrays, then hands them to the
     * group. If reading fails, the error goes to the caller. A count of 0 activates empty arrays.
     */
    public static void loadTable(String fname, int groupID) throws IOException {
        // The stream is opened before the try block, so the finally clause runs only once a stream
        // exists.
        DataInputStream dis = ArrayUtil.openStream(fname);

        try {
            // The count field is set before any record is read. If a record fails, the count
            // already holds the new value while the group arrays still hold the previous table.
            short count = dis.readShort();

            switch (groupID) {
            case ItemTable.TABLE_EQUIPMENT:
                artifactCount = count;
                break;
            case ItemTable.TABLE_ITEMS:
                itemCount = count;
                break;
            case ItemTable.TABLE_SKILLS:
                skillCount = count;
                break;
            }

            // Each load gets new pool arrays, so a table activated earlier keeps its own arrays.
            allocatePool(count);

            for (int i = 0; i < count; i++) {
                loadRecord(i, dis, groupID);
             }

            // The group arrays switch over only after every record has been read.
            activateGroup(groupID);
        } finally {
            // Closes the stream on both success and failure.
            dis.close();
        }
    }

    public static StringBuffer appendDetail(Item artifact, StringBuffer sbuf) {
        // StringBuffer appends a null description as the text null.
        sbuf.append(artifact.description);
        return sbuf;
    }

    /**
     * Builds the weapon text. For example, level 3 with attack 10 to 20 appends 3级 攻10-20 and a
     * trailing space. A non-zero exclusiveRole is used as a 1-based index into GameData.allRoles.
     */
    public static StringBuffer appendArtifactStats(Item art, StringBuffer sbuf) {
        sbuf.append(art.level);
        sbuf.append("级 ");
        sbuf.append("攻");
        sbuf.append(art.attackMin);
        sbuf.append("-");
        sbuf.append(art.attackMax);
        sbuf.append(" ");

        if (art.exclusiveRole != 0) {
            sbuf.append(GameData.allRoles[art.exclusiveRole - 1].name);
            sbuf.append("专属");
        }
        return sbuf;
    }
    
    /**
     * Builds the armour text in the same pattern as the weapon text. For example, level 2 with
     * defense 15 appends 铠甲 2级 防+15 and a space.
     */
    public static StringBuffer appendArmorStats(Item art, StringBuffer sbuf) {
        sbuf.append("铠甲 ");
        sbuf.append(art.level);
        sbuf.append("级 ");
        sbuf.append("防+");
        sbuf.append(art.defense);
        sbuf.append(" ");

        if (art.exclusiveRole != 0) {
            sbuf.append(GameData.allRoles[art.exclusiveRole - 1].name);
            sbuf.append("专属");
        }
        return sbuf;
    }

    /**
     * Builds the treasure text. Each stat part appears only when its value is positive; the attack
     * part appears when either bound is positive.
     */
    public static StringBuffer appendTreasureStats(Item art, StringBuffer sbuf) {
        sbuf.append("法宝");
        sbuf.append(art.level);
        sbuf.append("级 ");
        
        if (art.attackMin > 0 || art.attackMax > 0) {
            sbuf.append("攻+");
            sbuf.append(art.attackMin);
            sbuf.append("/");
            sbuf.append(art.attackMax);
        }
        if (art.defense > 0) {
            sbuf.append("防+");
            sbuf.append(art.defense);
        }
        if (art.dodge > 0) {
            sbuf.append("闪+");
            // Integer division by 100 truncates, so a dodge of 250 shows 2% and 99 shows 0%, while
            // the label still prints because the test uses the raw value.
            sbuf.append(art.dodge/100);
            sbuf.append("%");
        }
        if (art.critical > 0) {
            sbuf.append("爆+");
            sbuf.append(art.critical/100);
            sbuf.append("%");
        }

        if (art.exclusiveRole != 0) {
            sbuf.append(GameData.allRoles[art.exclusiveRole - 1].name);
            sbuf.append("专属");
        }
        return sbuf;
    }

    /**
     * Builds the damage skill text. useArea 0, 1 and 2 throw, and 3, 4 and 5 name the target
     * count. For example, damagePercent 120 with damageBonus 30 appends 120%+30伤害. Element 1, 2
     * and 3 append an element label; any other value appends nothing.
     */
    public static StringBuffer appendSkillDamage(Item skill, StringBuffer sbuf) {
        if (skill.ultimate == 1) {
            sbuf.append("绝技");
            sbuf.append(" ");
        }

        if (skill.useArea == 0) {
            throw new IllegalArgumentException("unit.usearea == 0. name = " + skill.name);
        } else if (skill.useArea == 1) {
            throw new IllegalArgumentException("unit.usearea == 1. name = " + skill.name);
        } else if (skill.useArea == 2) {
            throw new IllegalArgumentException("unit.usearea == 2. name = " + skill.name);
        } else if (skill.useArea == 3) {
            sbuf.append("单体");
        } else if (skill.useArea == 4) {
            sbuf.append("多体");
        } else if (skill.useArea == 5) {
            sbuf.append("全体");
        }

        if (skill.damagePercent > 0) {
            sbuf.append(skill.damagePercent);
            sbuf.append("%");
            if (skill.damageBonus > 0) {
                sbuf.append("+");
                sbuf.append(skill.damageBonus);
            }
            sbuf.append("伤害");
        }
        if (skill.element != 0) {
            if (skill.element == 1) {
                sbuf.append(" 冰攻");
            } else if (skill.element == 2) {
                sbuf.append(" 火攻");
            } else if (skill.element == 3) {
                sbuf.append(" 雷攻");
            }
        }
        return sbuf;
    }

    /**
     * Builds the support skill text. Every useArea from 0 to 5 has a label, and the capture and
     * revive markers come before the heal part.
     */
    public static StringBuffer appendSkillEffect(Item skill, StringBuffer sbuf) {
        if (skill.ultimate == 1) {
            sbuf.append("绝技");
        }


        if (skill.useArea == 0) {
            sbuf.append(" 我方单体");
        } else if (skill.useArea == 1) {
            sbuf.append(" 我方多体");
        } else if (skill.useArea == 2) {
            sbuf.append(" 我方全体");
        } else if (skill.useArea == 3) {
            sbuf.append(" 敌方单体");
        } else if (skill.useArea == 4) {
            sbuf.append(" 敌方多体");
        } else if (skill.useArea == 5) {
            sbuf.append(" 敌方全体");
        }

        if (skill.capture) {
            sbuf.append("收化");
        }

        if (skill.revive) {
            sbuf.append("复活并");
        }
        
        if (skill.healPercent > 0) {
            sbuf.append("恢复");
            sbuf.append(skill.healPercent);
            sbuf.append("%");
            if (skill.healBonus > 0) {
                sbuf.append("+");
                sbuf.append(skill.healBonus);
            }
            sbuf.append("血");
        }

        // A buffType other than 1 or 2 adds no stat word but still prints the percent, bonus and
        // rounds.
        if (skill.buffType != 0) {
            if (skill.buffType == 1) {
                sbuf.append("攻击");
            } else if (skill.buffType == 2) {
                sbuf.append("防御");
            }
            
            if (skill.buffPercent > 0) {
                sbuf.append("增加");
            } else if (skill.buffPercent < 0) {
                sbuf.append("减少");
            }
            
            // The percent is printed with its sign, so -20 gives the decrease word followed by
            // -20%.
            sbuf.append(skill.buffPercent);
            sbuf.append("%");
            if (skill.buffBonus > 0) {
                sbuf.append("+");
                sbuf.append(skill.buffBonus);
            }
            // The round count follows the bonus directly; for example, 3 rounds appends 3回合.
            sbuf.append(skill.buffRounds);
            sbuf.append("回合");
        }

        return sbuf;
    }

    public static StringBuffer appendNote(Item item, StringBuffer sbuf) {
        // StringBuffer appends a null description as the text null.
        sbuf.append(item.description);
        return sbuf;
    }
}
