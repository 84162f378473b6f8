/*
 * Enemy is the battle-side unit that adds drops, gold and experience to Unit. readFrom parses one
 * enemy record after the Unit fields, then resets stats and calls init. clone builds a new Enemy
 * and fills it through copyFrom, which lets Unit copy its part before taking over the drop arrays
 * and rewards. onDeath hides the view of a unit that stays dead.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy in battle (the map scripts' enemy), with the loot and experience Party.applyReward
 * reads. GameData reads the enemy table with readFrom; each battle fights clones.
 */
public class Enemy extends Unit {

    /** Battle positions (x, y) of the enemy side on the field (see Unit.VIEW_X), indexed by BattleScene's slot order. */
    public static final short[][] BATTLE_POSITIONS = {{190, 190}, {175, 225}, {160, 260}, {135, 205}, {120, 245}};
    /** Item drops and their chances in percent. */
    public short[] itemIds = new short[0];
    public short[] itemRates = new short[0];
    /** Equipment drops and their chances in percent. */
    public short[] stockIds = new short[0];
    public short[] stockRates = new short[0];
    public int baseGold = 0;
    public int expReward = 0;

    /**
     * Layout: the Unit part, then short baseGold; short expReward; byte n, n x (short item id,
     * short rate); byte m, m x (short equipment id, short rate).
     */
    @Override
    public void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        // readShort is signed and widened to int, so baseGold and expReward range from -32768 to
        // 32767.
        this.baseGold = in.readShort();
        this.expReward = in.readShort();
        // The drop count is a single byte, and id and rate are read as pairs, so itemRates always
        // has the same length as itemIds.
        this.itemIds = new short[in.readByte()];
        this.itemRates = new short[this.itemIds.length];
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = in.readShort();
            this.itemRates[i] = in.readShort();
        }
        this.stockIds = new short[in.readByte()];
        this.stockRates = new short[this.stockIds.length];
        for (int i = 0; i < this.stockIds.length; i++) {
            this.stockIds[i] = in.readShort();
            this.stockRates[i] = in.readShort();
        }
        // resetStats and init run only after the whole record has been consumed, so the stream is
        // already positioned at the next record.
        resetStats();
        init();
    }

    @Override
    public void copyFrom(Unit role) {
        super.copyFrom(role);
        // The cast means copyFrom only accepts an Enemy; any other Unit throws ClassCastException.
        Enemy enemy = (Enemy) role;
        // The arrays are assigned, not copied, so all clones of one table enemy share the same
        // drop arrays.
        this.itemIds = enemy.itemIds;
        this.itemRates = enemy.itemRates;
        this.stockIds = enemy.stockIds;
        this.stockRates = enemy.stockRates;
        this.baseGold = enemy.baseGold;
        this.expReward = enemy.expReward;
    }

    @Override
    public Object clone() {
        Enemy enemy = new Enemy();
        enemy.copyFrom(this);
        return enemy;
    }

    /** A dead enemy leaves the field. */
    @Override
    public void onDeath() {
        super.onDeath();
        // isAlive is checked after super.onDeath, so the view is hidden only if the unit is still
        // dead once Unit's own handling is done.
        if (!this.isAlive) {
            this.view.drawable = false;
        }
    }
}
