/*
 * Keeps a fighter's stats and per-battle state, and carries out the battle steps BattleScene calls
 * on it. readFrom stores base values, resetStats copies them into the working stats, and init then
 * fills hp and clears battle state. In a turn the scene chooses an action (chooseAction or the
 * menu) and targets (findTargets). It then runs prepareMove and either startAttack/receiveAttack
 * or beginSkill, applySkillEffect, finishHit and completeSkill, showing hp changes through
 * changeHpAndShow and setPose. Several methods are empty hooks here for subclasses to override.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A fighter, the base of Hero and of Enemy: its stats and their recomputation, its battle state,
 * and the battle steps BattleScene runs on it. luck is the hit rate and magic the crit rate, both
 * times 100 (8550 is 85.5%). A battle binds a body sprite (view), an effect sprite (sprite) and
 * the skill effect sprites indexed by skill id (sprites).
 */
public class Unit {

    /**
     * The battle field is drawn as seen from (VIEW_X, VIEW_Y): Hero.BATTLE_POSITIONS stands the
     * party at x 282-308, y 201-265, so the field is shifted to bring it onto the 240x320 screen
     * above the bottom panel.
     */
    public static final int VIEW_X = 90;
    public static final int VIEW_Y = 40;

    public byte id;
    public String name = "";
    /** Body sprite of the unit in battle, e.g. "/f_role01". */
    public String spriteName = "";
    /**
     * readFrom sets both level and savedLevel to the stored level, and copyFrom carries both.
     */
    public int level = 0;
    public int savedLevel = 0;
    public int experience = 0;
    /**
     * Every hp change in this class keeps battleHp within 0..battleMaxHp; resetStats takes
     * battleMaxHp from baseHp.
     */
    public int battleHp = 0;
    public int battleMaxHp = 0;
    public int baseHp = 0;
    public int attack = 0;
    public int defense = 0;
    public int speed = 0;
    public int luck = 0;
    public int magic = 0;
    public int spirit = 0;
    public int baseAttack = 0;
    public int baseDefense = 0;
    public int baseSpeed = 0;
    public int baseLuck = 0;
    public int baseMagic = 0;
    public int baseSpirit = 0;
    /**
     * initiative and initiativeDivisor are read, reset and copied here, but no battle step of this
     * class uses them.
     */
    public int initiative = 0;
    public int baseInitiative = 0;
    public int initiativeDivisor = 0;
    /** Rows of (value, level), rebuilt from baseAttributes by resetStats. */
    public int[][] attributeTable = new int[0][];
    /**
     * readFrom sizes it like attributeTable and copyFrom copies it; nothing in this class fills
     * it.
     */
    public int[][] attributeSnapshot = new int[0][];
    public int[][] baseAttributes = new int[0][];
    /**
     * Starts empty; copyFrom duplicates it into a new array.
     */
    public int[] counters = new int[0];
    public int weaponRank = 0;
    public int shownAttack = 0;
    public int shownDefense = 0;
    public int shownLuck = 0;
    public int shownSpeed = 0;
    public int shownMagic = 0;
    public int shownSpirit = 0;
    public int shownInitiative = 0;
    public int shownDivisor = 0;
    /**
     * The hp the last item would restore, set by useHpItem.
     */
    public int healAmount = 0;
    public boolean isAlive = true;
    public boolean skipTurn = false;
    public boolean cannotAct = false;
    /**
     * The action the unit chose: a BattleScene.actionState value, or for a hero the battle menu
     * index GameMenu.battleCommand stores; 128 skips the death checks.
     */
    public int actionFlags = 0;
    public short[] skillIds = new short[0];

    /**
     * view must be bound before draw or playAnimation. draw also paints sprite while it plays, and
     * every non-null entry of sprites that plays.
     */
    public Sprite view;
    public Sprite sprite;
    public Sprite[] sprites = new Sprite[0];
    /**
     * Battle spot that the idle pose of playAnimation returns the body to.
     */
    public int homeX = 0;
    public int homeY = 0;
    /**
     * Body height from the stream; draw places numbers and the cursor this far above view.y.
     */
    public int height = 0;
    /**
     * Accumulated burn damage; finishHit adds to it, and a burn cure or clearBattleState empties
     * it.
     */
    public int burnPool = 0;
    /** 1 restrained, 2 confused, 3 burning, -1 none; stateTimer counts its rounds. */
    public int stateKind = -1;
    public int stateTimer = -1;
    /**
     * Absolute defense while the bonus lasts. currentDefense adds it minus baseDefense, e.g. base
     * 20 with buffPercent 50 gives defBonus 30, which adds 10.
     */
    public int defBonus = 0;
    public int defBonusTurns = 0;
    /** Rounds until the unit may choose a skill again. */
    public int cooldown = 0;
    /** True while the unit still has its turn this round. */
    public boolean hasTurn = false;
    public boolean selected = false;
    public boolean isEnemy = false;
    /** A critical attack or skill, rolled at its start. */
    public boolean criticalHit = false;
    public boolean restricted = false;
    public boolean confused = false;
    public boolean burning = false;
    /**
     * Signed hp change of the last change; draw shows its absolute value while changeShown is set.
     */
    private int lastChange = 0;
    private boolean changeShown = false;
    /**
     * Status rolled by applySkillEffect and held until finishHit applies it; pendingBurn is the
     * damage of that hit.
     */
    private int pendingState = 0;
    private int pendingRounds = 0;
    private int pendingBurn = 0;

    /**
     * Layout: UTF name; UTF body sprite; short level; short hp; short attack, defense,
     * speed, luck, magic, spirit; short initiative; short initiative divisor; short height;
     * short n, n x short skill id; short a, a x (short value, short level) attribute rows.
     */
    public void readFrom(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.spriteName = in.readUTF();
        this.level = in.readShort();
        this.savedLevel = this.level;
        this.baseHp = in.readShort();
        this.baseAttack = in.readShort();
        this.baseDefense = in.readShort();
        this.baseSpeed = in.readShort();
        this.baseLuck = in.readShort();
        this.baseMagic = in.readShort();
        this.baseSpirit = in.readShort();
        this.baseInitiative = in.readShort();
        this.initiativeDivisor = in.readShort();
        this.height = in.readShort();
        this.skillIds = GameData.readShorts(in);
        int rows = in.readShort();
        // All three tables get the same row count. Only baseAttributes is filled from the stream;
        // resetStats later copies it into attributeTable.
        this.baseAttributes = new int[rows][2];
        this.attributeTable = new int[rows][2];
        this.attributeSnapshot = new int[rows][2];
        for (int i = 0; i < rows; i++) {
            this.baseAttributes[i][0] = in.readShort();
            this.baseAttributes[i][1] = in.readShort();
        }
    }

    /**
     * Restores working stats to their base values and copies the attribute rows. baseAttributes
     * needs at least as many rows as attributeTable, which readFrom and copyFrom ensure. battleHp
     * is left as it is.
     */
    public void resetStats() {
        this.attack = this.baseAttack;
        this.defense = this.baseDefense;
        this.speed = this.baseSpeed;
        this.luck = this.baseLuck;
        this.magic = this.baseMagic;
        this.spirit = this.baseSpirit;
        this.initiative = this.baseInitiative;
        this.battleMaxHp = this.baseHp;
        for (int i = 0; i < this.attributeTable.length; i++) {
            this.attributeTable[i][0] = this.baseAttributes[i][0];
            this.attributeTable[i][1] = this.baseAttributes[i][1];
        }
    }

    /** Full heal, alive, no battle state. */
    public void init() {
        // Uses battleMaxHp, so it gives full hp only after resetStats has set the maximum.
        this.battleHp = this.battleMaxHp;
        this.isAlive = true;
        this.cooldown = 0;
        clearBattleState();
    }

    /**
     * Clears statuses, buffs, selection and the pending status; hp, isAlive, cooldown, hasTurn and
     * actionFlags are kept.
     */
    public void clearBattleState() {
        this.selected = false;
        this.criticalHit = false;
        this.restricted = false;
        this.confused = false;
        this.burning = false;
        this.stateKind = -1;
        this.stateTimer = -1;
        this.burnPool = 0;
        this.defBonus = 0;
        this.defBonusTurns = 0;
        this.changeShown = false;
        this.pendingState = 0;
    }

    /**
     * Copies identity, stats and tables from role into fresh arrays, so later changes to one
     * unit's arrays do not reach the other. Battle state, sprites, hp display fields and
     * actionFlags are not copied.
     */
    public void copyFrom(Unit role) {
        this.id = role.id;
        this.name = role.name;
        this.spriteName = role.spriteName;
        this.level = role.level;
        this.savedLevel = role.savedLevel;
        this.experience = role.experience;
        this.battleHp = role.battleHp;
        this.battleMaxHp = role.battleMaxHp;
        this.baseHp = role.baseHp;
        this.attack = role.attack;
        this.defense = role.defense;
        this.speed = role.speed;
        this.luck = role.luck;
        this.magic = role.magic;
        this.spirit = role.spirit;
        this.baseAttack = role.baseAttack;
        this.baseDefense = role.baseDefense;
        this.baseSpeed = role.baseSpeed;
        this.baseLuck = role.baseLuck;
        this.baseMagic = role.baseMagic;
        this.baseSpirit = role.baseSpirit;
        this.initiative = role.initiative;
        this.baseInitiative = role.baseInitiative;
        this.initiativeDivisor = role.initiativeDivisor;
        this.attributeTable = copyRows(role.attributeTable);
        this.attributeSnapshot = copyRows(role.attributeSnapshot);
        this.baseAttributes = copyRows(role.baseAttributes);
        this.counters = new int[role.counters.length];
        ArrayUtil.copy(role.counters, 0, this.counters, 0, this.counters.length);
        this.weaponRank = role.weaponRank;
        this.isAlive = role.isAlive;
        this.skillIds = new short[role.skillIds.length];
        ArrayUtil.copy(role.skillIds, 0, this.skillIds, 0, this.skillIds.length);
        this.height = role.height;
    }

    /**
     * Copies a table of rows row by row into new arrays; each row keeps its own length.
     */
    private static int[][] copyRows(int[][] rows) {
        int[][] result = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = new int[rows[i].length];
            ArrayUtil.copy(rows[i], 0, result[i], 0, rows[i].length);
        }
        return result;
    }

    /** The known skill with this id, or null. */
    public Item findSkill(short skillId) {
        // A skill is looked up in table 2 of ItemTable only when its id is among skillIds.
        return ArrayUtil.contains(skillId, this.skillIds) ? ItemTable.selectItem(2, skillId) : null;
    }

    /** The skills that can be chosen in battle: every known one but the passive (type 2) ones. */
    public Vector getBattleSkills(BattleScene battleScene) {
        Vector skills = new Vector();
        for (int i = 0; i < this.skillIds.length; i++) {
            Item skill = ItemTable.selectItem(2, this.skillIds[i]);
            if (skill.type != 2) {
                skills.addElement(skill);
            }
        }
        return skills;
    }

    /**
     * The computer's choice: under a third of its hp it defends; otherwise a random usable skill
     * on one turn in two while the cooldown allows, else an attack. Sets the scene's actionState
     * (and currentSkill for a skill).
     */
    public boolean chooseAction(BattleScene battleScene) {
        Vector skills = getBattleSkills(battleScene);
        // Example: battleMaxHp 90 gives a threshold of 30, so a unit with hp 29 defends.
        if (this.battleHp < this.battleMaxHp / 3) {
            this.actionFlags = BattleScene.ACTION_DEFEND;
        } else if (this.cooldown <= 0 && skills.size() > 0 && ArrayUtil.random(2) == 0) {
            BattleScene.currentSkill = (Item) skills.elementAt(ArrayUtil.random(skills.size()));
            this.actionFlags = BattleScene.ACTION_SKILL;
        } else {
            this.actionFlags = BattleScene.ACTION_MOVE;
        }
        // The scene reads the choice from actionState; this method always returns true.
        battleScene.actionState = this.actionFlags;
        return true;
    }

    /**
     * Candidates are the living members of group (dead members of the unit's own side too while
     * the current skill or item revives), or the unit itself when group is null. With auto false
     * the player picks count of them, otherwise count are drawn at random. includeSelf adds the
     * unit to a non-empty result.
     */
    public Unit[] findTargets(BattleScene battleScene, int count, boolean auto, PartyBase group, boolean includeSelf) {
        Vector candidates = new Vector();
        if (group == null) {
            candidates.addElement(this);
        } else {
            // Revival is checked on both the current skill and the current item action.
            boolean revives = (BattleScene.currentSkill != null && BattleScene.currentSkill.revive)
                    || (BattleScene.currentAction != null && BattleScene.currentAction.revive);
            // The unit counts as its own side when it is among the first rosterCount members, so
            // dead members are offered only for a revive on its own side.
            boolean ownSide = false;
            for (int i = 0; i < group.rosterCount; i++) {
                ownSide |= group.members[i] == this;
            }
            for (int i = 0; i < group.rosterCount; i++) {
                if (group.members[i].isAlive || (ownSide && revives)) {
                    candidates.addElement(group.members[i]);
                }
            }
        }
        Unit[] result;
        if (candidates.size() == 0) {
            result = new Unit[0];
        } else if (!auto) {
            result = GameMenu.selectTargets(battleScene, this, candidates, count);
        } else {
            // Draws without repeats by removing each pick; asking for more than exist returns all
            // of them in random order.
            result = new Unit[Math.min(count, candidates.size())];
            for (int i = 0; i < result.length; i++) {
                int pick = ArrayUtil.random(candidates.size());
                result[i] = (Unit) candidates.elementAt(pick);
                candidates.removeElementAt(pick);
            }
        }
        // Self is added only when it was not already picked, so it never appears twice; an empty
        // result stays empty.
        if (includeSelf && result.length > 0) {
            for (int i = 0; i < result.length; i++) {
                if (result[i] == this) {
                    return result;
                }
            }
            Unit[] grown = new Unit[result.length + 1];
            System.arraycopy(result, 0, grown, 0, result.length);
            grown[result.length] = this;
            result = grown;
        }
        return result;
    }

    /** Ticks the defense bonus of the defend command and of buffs. */
    public void startTurn() {
        if (this.defBonusTurns > 0) {
            this.defBonusTurns--;
        }
    }

    /** Ends the unit's turn; a confusion or burn runs out after its rounds. */
    public void endAction() {
        this.hasTurn = false;
        if (this.confused || this.burning) {
            tickStatus();
        }
    }

    /** Counts the status rounds down; at 0 every status ends and the timer rests at -1. */
    public void tickStatus() {
        // Example: stateTimer 2 ends the status after two ticks. With no status, -1 drops to -2
        // and is set back to -1.
        this.stateTimer--;
        if (this.stateTimer <= 0) {
            this.restricted = false;
            this.burning = false;
            this.confused = false;
            this.stateKind = -1;
            this.stateTimer = -1;
        }
    }

    /** Defense, raised by the defend command or a buff while defBonusTurns lasts. */
    private int currentDefense() {
        return this.defBonusTurns > 0 ? this.defense + this.defBonus - this.baseDefense : this.defense;
    }

    /** Steps in front of the first target. */
    public void prepareMove() {
        // Stands 40 pixels from the first target on the attacker's side, at the same y; a
        // self-target or an empty list leaves the unit where it is.
        Unit[] targets = BattleScene.currentInstance.targetUnits;
        if (targets.length > 0 && targets[0] != this) {
            this.view.x = targets[0].view.x + (targets[0].view.x < this.view.x ? 40 : -40);
            this.view.y = targets[0].view.y;
        }
    }

    public void startAttack() {
        // Example: magic 1500 gives a 15% chance of a critical.
        this.criticalHit = ArrayUtil.random(10000) < this.magic;
    }

    /** A hit lands by the attacker's hit rate; a critical one doubles the damage. */
    public void receiveAttack(Unit attacker) {
        if (!this.isAlive) {
            return;
        }
        // A miss still calls changeHp(0), so a zero change is recorded and shown.
        if (ArrayUtil.random(10000) >= attacker.luck) {
            changeHp(0);
            return;
        }
        // Attack is scaled by a random 90 to 110 percent and defense is taken off, with at least
        // 1; e.g. attack 50 at 100% against defense 20 gives 30, or 60 on a critical.
        int damage = Math.max(1, attacker.attack * ArrayUtil.randomRange(90, 110) / 100 - currentDefense());
        changeHp(attacker.criticalHit ? -2 * damage : -damage);
    }

    /** The caster pays the skill's hp cost (and a hero its spirit cost) and rolls a critical. */
    public void beginSkill(Item skill) {
        startAttack();
        // The cost is added to hp, and hp is kept at 1 or more, so paying it never kills the
        // caster.
        this.battleHp = ArrayUtil.clamp(this.battleHp + skill.hpCost, 1, this.battleMaxHp);
        if (this instanceof Hero) {
            Hero hero = (Hero) this;
            hero.currentHp = ArrayUtil.clamp(hero.currentHp + skill.mpCost, 0, hero.maxHp);
        }
    }

    /**
     * Support skills (type 1) heal, revive and raise defense; the others deal damage and may leave
     * a status, which finishHit applies.
     */
    public void applySkillEffect(Unit caster, Item skill) {
        if (skill.type == 1) {
            if (!this.isAlive) {
                if (!skill.revive) {
                    return;
                }
                this.isAlive = true;
            }
            // Heals a percent of max hp plus a flat bonus, e.g. max 200 with 25% and bonus 10
            // restores 60, capped at the maximum.
            changeHp(this.battleMaxHp * skill.healPercent / 100 + skill.healBonus);
            if (skill.buffRounds > 0) {
                this.defBonus = this.baseDefense * (100 + skill.buffPercent) / 100;
                this.defBonusTurns = skill.buffRounds;
            }
            return;
        }
        if (!this.isAlive) {
            return;
        }
        // Only skills marked canMiss use the caster's hit roll.
        if (skill.canMiss && ArrayUtil.random(10000) >= caster.luck) {
            changeHp(0);
            return;
        }
        // ignoreDefense skips the defense subtraction; the minimum of 1 applies before the
        // critical doubling.
        int damage = Math.max(1, caster.computeDamage(skill) - (skill.ignoreDefense ? 0 : currentDefense()));
        if (caster.criticalHit) {
            damage *= 2;
        }
        changeHp(-damage);
        // The status is only stored here, and finishHit applies it later.
        if (skill.statusEffect > 0 && ArrayUtil.random(100) < skill.statusChance) {
            this.pendingState = skill.statusEffect;
            this.pendingRounds = skill.statusRounds;
            this.pendingBurn = damage;
        }
    }

    /** Applies the status the last skill left: a burn adds that hit's damage to burnPool. */
    public void finishHit() {
        // A target that died in the meantime gets no status. pendingState is cleared in every
        // case, so a status never carries over to a later hit.
        if (this.pendingState > 0 && this.isAlive) {
            this.stateKind = this.pendingState;
            this.stateTimer = this.pendingRounds;
            this.restricted = this.pendingState == 1;
            this.confused = this.pendingState == 2;
            this.burning = this.pendingState == 3;
            if (this.burning) {
                this.burnPool += this.pendingBurn;
            }
        }
        this.pendingState = 0;
    }

    /** After the skill the caster waits its cooldown before choosing a skill again. */
    public void completeSkill(Item skill) {
        this.cooldown = skill.cooldown;
    }

    public int computeDamage(Item item) {
        // Example: attack 40, damagePercent 150 and damageBonus 5 give 65.
        return this.attack * item.damagePercent / 100 + item.damageBonus;
    }

    /** Using an item takes the user's turn. */
    public void applyItem(Item item) {
        this.criticalHit = false;
        this.hasTurn = false;
    }

    /**
     * An item on this unit: a revive brings it back, then it recovers, loses the statuses the
     * item cures, and an escape item ends the battle where escape is allowed.
     */
    public void takeItemEffect(Unit user, Item item) {
        if (!this.isAlive) {
            if (!item.revive) {
                return;
            }
            this.isAlive = true;
        }
        // useHpItem must run before applyRecovery because it measures from the hp before the item.
        // lastChange spans both steps, so the shown number is the net recovery.
        int before = this.battleHp;
        useHpItem(item);
        applyRecovery(item);
        this.lastChange = this.battleHp - before;
        if (item.cureFreeze) {
            this.restricted = false;
        }
        if (item.cureBurn) {
            this.burning = false;
            this.burnPool = 0;
        }
        if (item.cureConfusion) {
            this.confused = false;
        }
        // stateKind and the timer are cleared only once no status remains.
        if (!this.restricted && !this.confused && !this.burning) {
            this.stateKind = -1;
            this.stateTimer = -1;
        }
        // Escape items end the battle and the turn only where BattleScene.allowEscape permits,
        // setting the scene's result to 2.
        if (item.escapeBattle && BattleScene.allowEscape) {
            BattleScene.currentInstance.battleResult = 2;
            BattleScene.currentInstance.battleOver = true;
            BattleScene.currentInstance.turnEnded = true;
        }
    }

    /** The hp an item would restore, added to the scene's running total. */
    public void useHpItem(Item item) {
        // Example: hp 80 of 100 with 50% and bonus 0 clamps to 100, so healAmount is 20; battleHp
        // itself is not changed here.
        this.healAmount = ArrayUtil.clamp(this.battleHp + this.battleMaxHp * item.hpPercent / 100 + item.hpBonus, 0, this.battleMaxHp) - this.battleHp;
        BattleScene.healTotal += this.healAmount;
    }

    public void applyRecovery(Item item) {
        this.battleHp = ArrayUtil.clamp(this.battleHp + this.battleMaxHp * item.hpPercent / 100 + item.hpBonus, 0, this.battleMaxHp);
    }

    /** Changes hp by amount and shows it. */
    private void changeHp(int amount) {
        // The clamp makes lastChange the real change, e.g. hp 10 taking -25 records -10.
        int after = ArrayUtil.clamp(this.battleHp + amount, 0, this.battleMaxHp);
        this.lastChange = after - this.battleHp;
        this.battleHp = after;
    }

    /** An hp change (a burn tick passes -damage) shown with the given pose. */
    public void changeHpAndShow(int amount, int pose) {
        changeHp(amount);
        setPose(pose);
    }

    /** Shows the last hp change over the unit; damage plays the hurt pose (2 when pose is not 0). */
    public void setPose(int pose) {
        // A heal or a zero change shows only the number; only a loss plays a pose.
        this.changeShown = true;
        if (this.lastChange < 0) {
            playAnimation(pose == 0 ? 1 : 2);
        }
    }

    public void resetPose() {
        this.changeShown = false;
        playAnimation(0);
    }

    /** A unit out of hp dies and loses its battle state. */
    public void onDeath() {
        // hp changes are clamped at 0, so a value of 0 or less is the dead case; clearing battle
        // state also drops any pending status.
        if (this.battleHp <= 0) {
            this.battleHp = 0;
            this.isAlive = false;
            clearBattleState();
        }
    }

    /** Counts the skill cooldown down after each action. */
    public void regenMp() {
        if (this.cooldown > 0) {
            this.cooldown--;
        }
    }

    /** Body pose: 0 is the idle pose at home (7, dead, for a dead unit), the rest play in place once. */
    public void playAnimation(int animation) {
        if (animation == 0) {
            // The idle pose sends the body back to homeX/homeY, while other poses play at its
            // current spot.
            this.view.play(this.isAlive ? 0 : 7, false, false, true, false, this.homeX, this.homeY);
        } else {
            this.view.play(animation, false, false, false, false, this.view.x, this.view.y);
        }
    }

    /**
     * Draws and animates the unit for one battle frame: body, playing effects, the hp change
     * shown, the defense bonus icon, and the cursor while selected.
     */
    public void draw(int frame) {
        // Each sprite is painted and then advanced one step, so the next call shows the following
        // frame.
        this.view.paint(VIEW_X, VIEW_Y);
        this.view.updateAnimation();
        if (this.sprite.playing) {
            this.sprite.paint(VIEW_X, VIEW_Y);
            this.sprite.updateAnimation();
        }
        for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i] != null && this.sprites[i].playing) {
                this.sprites[i].paint(VIEW_X, VIEW_Y);
                this.sprites[i].updateAnimation();
            }
        }
        if (this.changeShown) {
            // Digits come from the absolute value; the last argument of drawNumberRow is 1 for a
            // loss and 0 otherwise.
            String text = Integer.toString(Math.abs(this.lastChange));
            short[] digits = new short[text.length()];
            for (int i = 0; i < digits.length; i++) {
                digits[i] = (short) (text.charAt(i) - '0');
            }
            UiRenderer.drawNumberRow((short) (this.view.x - VIEW_X), this.view.y - VIEW_Y - this.height, digits, this.lastChange < 0 ? 1 : 0);
        }
        if (this.defBonusTurns > 0 && this.isAlive) {
            // Null digits with style 2 draw the defense bonus marker 12 pixels above the hp
            // number's row.
            UiRenderer.drawNumberRow((short) (this.view.x - VIEW_X), this.view.y - VIEW_Y - this.height - 12, null, 2);
        }
        if (this.selected) {
            drawCursor(frame);
        }
    }

    /** The scene's pointer over the unit, at the given step of its animation. */
    public void drawCursor(int step) {
        // Uses the scene's single shared pointer sprite, moving it over this unit on each call.
        Sprite pointer = BattleScene.currentInstance.pointSprite;
        pointer.x = this.view.x;
        pointer.y = this.view.y - this.height;
        pointer.setActionFrame(0, step);
        pointer.paint(VIEW_X, VIEW_Y);
    }

    /** Hook for lasting stat bonuses; only Hero keeps them. */
    public void addBonuses(int attackBonus, int defenseBonus, int battleMaxHpBonus, int maxHpBonus, int luckBonus, int magicBonus, int speedBonus) {
    }

    /** After a saved state is read, a unit without hp is dead. */
    public void refreshAfterLoad() {
        this.isAlive = this.battleHp > 0;
    }

    /** Hook for an equipped item; Hero takes its weapon rank from it. */
    public void onEquip(Item item) {
    }

    /** Hook run when the unit's shown state changed; Hero redraws its info. */
    public void notifyChanged(int change) {
    }

    /** Hooks of a side's event and of its finished action; Hero leaves them empty too. */
    public void event(Party party, EnemyGroup enemyGroup) {
    }

    public void finishAction(Party party, EnemyGroup enemyGroup) {
    }

    /** Rank against another unit: heroes rank 2, other units 0. */
    public int getRank(Unit role) {
        return 0;
    }
}
