/*
 * Runs one turn-based battle between the player's party and an enemy group: initBattle loads
 * backgrounds and sprites, then runBattle places units and repeats resetTurn, runTurnLoop and
 * clearPendingEvents until battleOver is set, and finally finishBattle grants rewards and releases
 * resources. Inside a turn, nextActor picks who acts and fills attackerGroup, defenderGroup,
 * actionState and targetUnits, and runTurnLoop dispatches to the move, skill, item, defend or
 * standby routines. Every animation pause goes through waitFrames, which redraws through
 * updateFrame, so shake, flash and unit drawing run during waits. The static currentSkill,
 * currentAction and currentInstance are shared with the rest of the program and hold the skill or
 * item in play and the scene being drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class BattleScene {

  /**
   * Values for actionState; runTurnLoop dispatches on IDLE, MOVE, SKILL, ITEM, DEFEND and the
   * value 4.
   */
  public static final int ACTION_CANCEL = -2;

  public static final int ACTION_IDLE = -1;

  public static final int ACTION_MOVE = 0;

  public static final int ACTION_SKILL = 1;

  public static final int ACTION_ITEM = 2;

  public static final int ACTION_DEFEND = 3;

  public static final int ACTION_ESCAPE = 4;

  public static final int MAX_TURN_DELAY = 50;

  /**
   * Sprite resource paths loaded by initBattle into effectSprite, selectionSprite and pointSprite.
   */
  private static final String EFFECT_RES_PATH = "/f_effect1";

  private static final String BALL_SELECT_RES_PATH = "/ui_ballsel";

  private static final String POINT_RES_PATH = "/ui_point";

  private static final int NO_INDEX = -1;

  private static final int FRAME_DELAY_MS = 60;

  /**
   * Also used in this class as a plain 0: array index, animation id, pose, effect kind, and the
   * battleResult for victory.
   */
  private static final int PHASE_NONE = 0;

  public static final int TARGET_SELF = 0;

  public static final int TARGET_ALLY = 1;

  public static final int TARGET_ENEMY = 2;

  public static final int TARGET_ALL_ALLY = 3;

  public static final int TARGET_ALL_ENEMY = 4;

  public static final int MODE_NORMAL = 0;

  public static final int MODE_ALT = 1;

  public static final int SIDE_PLAYER = 0;

  public static final int SIDE_ENEMY = 1;

  public static final int SIDE_NEUTRAL = 2;

  private static final int ROW_LIMIT = 2;

  private static final int COLUMN_LIMIT = 10;

  private static final int DIR_DOWN = 0;

  private static final int DIR_LEFT = 1;

  private static final int DIR_RIGHT = 2;

  private static final int DIR_UP = 3;

  private static final int STEP_FIRST = 0;

  private static final int STEP_SECOND = 1;

  private static final int STEP_THIRD = 2;

  private static final int POS_A = 0;

  private static final int POS_B = 1;

  private static final int POS_C = 2;

  private static final int POS_D = 3;

  public static final int KIND_0 = 0;

  public static final int KIND_1 = 1;

  public static final int KIND_2 = 2;

  public static final int KIND_3 = 3;

  public static final int KIND_4 = 4;

  public static final int KIND_5 = 5;

  public static final int KIND_6 = 6;

  public static final int EFFECT_17 = 17;

  public static final int EFFECT_18 = 18;

  public static final int EFFECT_19 = 19;

  public static final int EFFECT_20 = 20;

  public static final int EFFECT_21 = 21;

  public static final int EFFECT_22 = 22;

  public static final int EFFECT_23 = 23;

  public static final int EFFECT_0 = 0;

  /**
   * Also used as a plain 1: the flash effect kind, the black clear phase, the critical-hit pose,
   * the defeat battleResult, the params index for flash duration and a shift amount.
   */
  public static final int EFFECT_1 = 1;

  public static final int EFFECT_2 = 2;

  public static final int EFFECT_3 = 3;

  public static final int EFFECT_4 = 4;

  public static final int EFFECT_5 = 5;

  public static final int EFFECT_6 = 6;

  public static final int EFFECT_7 = 7;

  public static final int EFFECT_8 = 8;

  public static final int EFFECT_9 = 9;

  public static final int EFFECT_10 = 10;

  public static final int EFFECT_11 = 11;

  public static final int EFFECT_12 = 12;

  public static final int EFFECT_13 = 13;

  public static final int EFFECT_14 = 14;

  public static final int EFFECT_15 = 15;

  public static final int EFFECT_16 = 16;

  /**
   * Set by the constructor; playStatusAnimation draws through it instead of through this.
   */
  public static BattleScene currentInstance;

  /**
   * Set by initBattle from GameData.bgIds for the current level.
   */
  public static int backgroundId;

  /**
   * The skill being resolved; nextActor, triggerCombo and the skill routines read it, and
   * triggerCombo overwrites it with the combo skill.
   */
  public static Item currentSkill = null;

  /**
   * The item being used; read by resolveActionTargets, applyItemToTargets and consumeItem.
   */
  public static Item currentAction = null;

  /**
   * When true, a full party wipe first tries GameMenu.useBonusItem(6) to revive everyone (see
   * checkBattleEnd).
   */
  public static boolean allowRetry = true;

  public static boolean allowEscape = true;

  public static boolean itemsAllowed = true;

  public static boolean specialAllowed = true;

  public static boolean soundEnabled = true;

  /**
   * Battle-position slots per party size, indexed by member count - 1; two heroes use slots 0 and
   * 2, one hero uses slot 1.
   */
  private static final byte[][] PARTY_SLOT_ORDER = { { 1 }, { 0, 2 }, { 0, 1, 2 } };

  /**
   * Same as PARTY_SLOT_ORDER for the enemy side; four enemies use slots 0, 2, 3 and 4.
   */
  private static final byte[][] ENEMY_SLOT_ORDER = { { 1 }, { 0, 2 }, { 0, 1, 2 }, { 0, 2, 3, 4 },
      { 0, 1, 2, 3, 4 } };

  /**
   * Reset to 0 by applySkillToTargets before any target applies the skill.
   */
  public static int eventIndex = 0;

  /**
   * Reset to 0 by applyItemToTargets before any target takes the item.
   */
  public static int healTotal = 0;

  /**
   * Counts drawn frames; waitFrames resets it to 0 and loops until updateFrame has raised it to
   * the requested count, and units use it when drawing.
   */
  public static int frameCounter = 0;

  /**
   * One pixel offset per frame of a shake phase; renderPhase steps through all 7 and then returns
   * to phase 0.
   */
  public static final int[] SHAKE_OFFSETS = new int[] { 15, 0, -9, 0, 6, 0, -3 };

  /**
   * Drawn in place of the scene by updateFrame while paused.
   */
  public static Image pauseOverlay = null;

  public static int pendingRewards = 0;

  /**
   * The candidates of the last selectTarget call, in Vector order.
   */
  public static Unit[] selectList = null;

  Image backgroundSprite = null;

  /**
   * Ends the outer loop in runBattle; set only by checkBattleEnd.
   */
  public boolean battleOver = false;

  /**
   * Ends runTurnLoop; set by checkBattleEnd or by nextActor when no enemy is left to act.
   */
  public boolean turnEnded = false;

  /**
   * Passed to findTargets; nextActor sets it true for every enemy actor and for restrained or
   * confused players.
   */
  private boolean actionFromPlayer = false;

  /**
   * Chosen action of activeUnit; runTurnLoop switches on it.
   */
  int actionState = ACTION_IDLE;

  public Unit activeUnit = null;

  /**
   * Units hit by the current action; filled by findTargets through nextActor, tryTarget or the
   * resolve methods, and read by every action routine.
   */
  public Unit[] targetUnits = null;

  /**
   * Acting and opposing sides for the current actor; nextActor swaps them for a confused unit so
   * it targets its own side.
   */
  private PartyBase attackerGroup = null;

  private PartyBase defenderGroup = null;

  private boolean needsRedraw = false;

  /**
   * True while player-side actors are still being chosen in nextActor; cleared once the player
   * phase and combo check are done.
   */
  private boolean turnPrepared = false;

  private boolean rebuildFlag = false;

  public Item[] emptyUnits = new Item[0];

  public Sprite effectSprite = null;

  /**
   * Skill sprites indexed by skill id, 60 entries created in initBattle; one sprite is shared by
   * every unit with that skill.
   */
  public Sprite[] skillSprites = null;

  public Sprite selectionSprite = null;

  public Sprite pointSprite = null;

  public Sprite backdropSprite = null;

  /**
   * Players first, then enemies, as built by buildUnitList; sortAndDrawUnits reorders it by y
   * every frame.
   */
  private Unit[] allUnits = new Unit[0];

  /**
   * Unit under the cursor; drawPanels draws its status and cursor while needsFlush is set.
   */
  private Unit pendingTarget = null;

  /**
   * Outcome read by finishBattle: 0 victory, 1 defeat, 2 escape.
   */
  public int battleResult = -1;

  /**
   * Integer ids of skills and items used this round; triggerCombo matches them against
   * GameData.comboTable, and clearPendingEvents empties the queue after each round.
   */
  private Vector eventQueue = new Vector();

  boolean started = true;

  /**
   * Frames elapsed in the current flash effect; reset by setEffect and when the flash ends.
   */
  int effectTimer = 0;

  /**
   * Position in SHAKE_OFFSETS for a shake phase; setPhase resets it to 0.
   */
  int effectIndex = 0;

  int effectPhase = 0;

  int effectKind = 0;

  int effectColor = 16711680;

  int effectDuration = 0;

  int effectInterval = 2;

  /**
   * Phase progress flags; clearPhaseFlags resets all four together.
   */
  boolean phaseActive = false;

  boolean phaseWaiting = false;

  int phaseCounter = 0;

  int waitCounter = 0;

  /**
   * While true, drawPanels refreshes menu state and draws the cursor on pendingTarget;
   * playStatusAnimation clears it.
   */
  boolean needsFlush = false;

  boolean hasSoundEvent = false;

  boolean hasEffectEvent = false;

  boolean commandVisible = false;

  boolean commandActive = false;

  boolean menuVisible = false;

  boolean listVisible = false;

  boolean nameVisible = false;

  boolean extraFlag = false;

  boolean paused = false;

  boolean lockScreen = false;

  private int pendingIndex = 0;

  private Party playerSide;

  private EnemyGroup enemySide;

  public BattleScene() {
  }

  /**
   * Binds the scene to the global player party and the given enemy group; initBattle and runBattle
   * must follow before play.
   */
  public BattleScene(EnemyGroup enemy) {
    playerSide = GameData.playerParty;
    enemySide = enemy;
    // playStatusAnimation draws frames through currentInstance, so the last constructed scene is the
    // one updated.
    currentInstance = this;
  }

  /**
   * Resets the phase counters; the phase argument comes from currentSkill.phaseArg via
   * applySkillEffects.
   */
  private void beginPhase(int phase) {
    phaseActive = true;
    phaseCounter = 0;
    phaseWaiting = true;
    waitCounter = 0;
    switch (phase) {
    case PHASE_NONE:
      clearPhaseFlags();
      break;
    default:
      break;
    }
    clearPhaseFlags();
  }

  /**
   * Bannerstyle 1 or 2 picks the flash colour; the flash lasts duration - bannerOffset frames and
   * toggles every 2 frames, e.g. a 30-frame skill sprite with offset 6 flashes for 24 frames. A
   * non-zero nextPhase then starts that phase. currentSkill must be set.
   */
  private void showEffectBanner(int duration) {
    switch (currentSkill.bannerStyle) {
    case 1:
      setEffect(EFFECT_1, new int[] { 16711680, (duration - currentSkill.bannerOffset), 2 });
      break;
    case 2:
      setEffect(EFFECT_1, new int[] { 16777215, (duration - currentSkill.bannerOffset), 2 });
    default:
      break;
    }
    if (currentSkill.nextPhase != PHASE_NONE) {
      setPhase(currentSkill.nextPhase);
    }
  }

  /**
   * Index 0 keeps the loaded sprite and every later slot gets a copy of it; sprites needs at least
   * one slot.
   */
  private void loadSprites(Sprite[] sprites, String path) {
    Sprite first = new Sprite(path, 0, true);
    for (int i = 1; i < sprites.length; i++) {
      sprites[i] = first.copy();
    }
    sprites[0] = first;
  }

  /**
   * Used by applySkillEffects when highlightAll is set, to stage the actor and targets at fixed
   * points; runSkillResolve and playItemEffects move every unit back to homeX and homeY
   * afterwards.
   */
  private void positionUnit(Unit unit) {
    int i = 0;
    if (unit instanceof Enemy) {
      // An Enemy stands 10 pixels right of Enemy.BATTLE_POSITIONS[1], other units 10
      // pixels left of Hero.BATTLE_POSITIONS[1]. The view, body sprite and effect sprites move
      // together.
      unit.view.x = Enemy.BATTLE_POSITIONS[1][0] + 10;
      unit.view.y = Enemy.BATTLE_POSITIONS[1][1];
      unit.sprite.x = unit.view.x;
      unit.sprite.y = unit.view.y;
      for (; i < unit.sprites.length; i++) {
        if (unit.sprites[i] != null) {
          unit.sprites[i].x = unit.view.x;
          unit.sprites[i].y = unit.view.y;
        }
      }
    } else {
      unit.view.x = Hero.BATTLE_POSITIONS[1][0] - 10;
      unit.view.y = Hero.BATTLE_POSITIONS[1][1];
      unit.sprite.x = unit.view.x;
      unit.sprite.y = unit.view.y;
      for (; i < unit.sprites.length; i++) {
        if (unit.sprites[i] != null) {
          unit.sprites[i].x = unit.view.x;
          unit.sprites[i].y = unit.view.y;
        }
      }
    }
  }

  private void clearPhaseFlags() {
    phaseActive = false;
    phaseCounter = 0;
    phaseWaiting = false;
    waitCounter = 0;
  }

  /**
   * Burn damage and endAction run inside finishAction(true) before the skill id is queued for
   * combo matching.
   */
  private void finishSkill() {
    activeUnit.completeSkill(currentSkill);
    finishAction(true);
    addEvent(currentSkill.itemId);
  }

  /**
   * The four steps run in order: deselect and animate the user, apply the item, animate the
   * targets, then remove one item from stock.
   */
  private void runItemAction() {
    prepareItemUse();
    applyItemToTargets();
    playItemEffects();
    consumeItem();
  }

  /**
   * Clears target highlights and waits a frame so the cleared state is drawn before the user plays
   * animation 5 and sprite action 8, mirrored for non-enemies.
   */
  private void prepareItemUse() {
    for (int i = 0; i < targetUnits.length; i++) {
      targetUnits[i].selected = false;
    }
    waitFrames(1);
    activeUnit.playAnimation(5);
    activeUnit.sprite.play(8, true, true, false, !activeUnit.isEnemy, activeUnit.view.x,
        activeUnit.view.y);
  }

  /**
   * The user applies the item first, then each target takes its effect from the user.
   */
  private void applyItemToTargets() {
    int i = 0;
    activeUnit.applyItem(currentAction);
    healTotal = 0;
    for (; i < targetUnits.length; i++) {
      targetUnits[i].takeItemEffect(activeUnit, currentAction);
    }
  }

  /**
   * The wait uses the first target's sprite duration, so targetUnits must hold at least one unit.
   * After the poses reset, every unit is made visible, idled and returned home, with a frame drawn
   * on each side.
   */
  private void playItemEffects() {
    for (int i = 0; i < targetUnits.length; i++) {
      targetUnits[i].sprite.play(8, true, true, false, !targetUnits[i].isEnemy,
          targetUnits[i].view.x, targetUnits[i].view.y);
    }
    int duration = targetUnits[0].sprite.getDuration();
    for (int i = 0; i < targetUnits.length; i++) {
      targetUnits[i].setPose(activeUnit.criticalHit ? EFFECT_1 : PHASE_NONE);
    }
    waitFrames(duration + 10);
    for (int i = 0; i < targetUnits.length; i++) {
      targetUnits[i].resetPose();
    }
    clearPhaseFlags();
    waitFrames(1);
    for (int i = 0; i < allUnits.length; i++) {
      allUnits[i].view.visible = true;
      allUnits[i].playAnimation(PHASE_NONE);
      allUnits[i].view.x = allUnits[i].homeX;
      allUnits[i].view.y = allUnits[i].homeY;
    }
    waitFrames(1);
  }

  /**
   * Removes one unit of the item from stock, passing ACTION_SKILL (1) as the stock type.
   */
  private void consumeItem() {
    playerSide.consumeOfType(ACTION_SKILL, currentAction.itemId, 1);
    // The item's id is queued for combo matching in the same way as a skill's id.
    addEvent(currentAction.itemId);
  }

  /**
   * Calls the four per-turn hooks in order; each hook body is empty.
   */
  private void runHooks() {
    onBeforeTurn();
    onUpdate();
    onRender();
    onCleanup();
  }

  private void onBeforeTurn() {
  }

  private void onUpdate() {
  }

  private void onRender() {
  }

  private void onCleanup() {
  }

  /**
   * Draws the info lines with true; drawPanels draws them with false while lockScreen is set.
   */
  private void drawInfoPanel() {
    UiRenderer.drawInfoLines(true);
  }

  /**
   * A playing backdrop is drawn and advanced each frame. When it is idle, a ArrayUtil.random(15)
   * roll of 0 or less restarts it at x between 50 and width - 100 and y between 0 and (height -
   * 68) / 2; on a 240x320 screen that is x from 50 to 140 and y from 0 to 126.
   */
  private void updateBackdrop() {
    if (backdropSprite != null) {
      if (backdropSprite.playing) {
        backdropSprite.paint(0, 0);
        backdropSprite.updateAnimation();
      } else if (ArrayUtil.random(15) <= 0) {
        backdropSprite.playing = true;
        backdropSprite.setAction(PHASE_NONE, true);
        backdropSprite.x = ArrayUtil.randomRange(50, Display.getScreenWidth() - 100);
        backdropSprite.y = ArrayUtil.randomRange(0, (Display.getScreenHeight() - 68) / 2);
      }
    }
  }

  /**
   * Phase 0 draws the background and backdrop, phase 1 only clears the screen, and phases 2 to 4
   * shake the background. Phase 2 shakes on x, phase 3 on y and phase 4 on both. A flash then
   * clears to effectColor on frames where effectTimer % effectInterval is 0; with interval 2 and
   * duration 10, frames 0, 2, 4, 6 and 8 flash, and at 10 the effect returns to kind 0.
   */
  private void renderPhase() {
    switch (effectPhase) {
    case PHASE_NONE:
      Display.clearScreen(0);
      Display.drawImage(backgroundSprite, 0, 0, 0);
      updateBackdrop();
      break;
    case EFFECT_1:
      Display.clearScreen(0);
      break;
    case EFFECT_2:
    case EFFECT_3:
    case EFFECT_4:
      // bit 0 of (phase - 1) shakes horizontally, bit 1 vertically
      int axes = effectPhase - 1;
      int deltaX = (axes & 1) != 0 ? SHAKE_OFFSETS[effectIndex] : 0;
      int deltaY = (axes & 2) != 0 ? (0 + SHAKE_OFFSETS[effectIndex]) : 0;
      Display.clearScreen(0);
      Display.drawImage(backgroundSprite, deltaX, deltaY, 0);
      effectIndex++;
      if (effectIndex >= SHAKE_OFFSETS.length) {
        setPhase(PHASE_NONE);
        effectIndex = 0;
      }
      break;
    default:
      break;
    }
    switch (effectKind) {
    case EFFECT_1:
      if (effectTimer % effectInterval == 0) {
        Display.clearScreen(effectColor);
      }
      effectTimer++;
      if (effectTimer >= effectDuration) {
        effectTimer = 0;
        setEffect(PHASE_NONE, null);
      }
    default:
      break;
    }
  }

  private void checkPhaseDone() {
    if (phaseActive) {
    }
  }

  /**
   * Exchange sort on view.y so units further down the screen are drawn later and overlap those
   * above. Equal y keeps the earlier order.
   */
  private void sortAndDrawUnits() {
    int i = 0;
    for (int a = 0; a < allUnits.length - 1; a++) {
      for (int b = a + 1; b < allUnits.length; b++) {
        if (allUnits[a].view.y > allUnits[b].view.y) {
          Unit tmp = allUnits[a];
          allUnits[a] = allUnits[b];
          allUnits[b] = tmp;
        }
      }
    }
    for (; i < allUnits.length; i++) {
      allUnits[i].draw(frameCounter);
    }
  }

  private void checkWaitPhase() {
    if (phaseWaiting) {
    }
  }

  /**
   * While needsFlush is set, lockScreen is turned off and the cursor is drawn on pendingTarget,
   * with pendingIndex rising each frame to animate it. The action ring is drawn only while
   * commandVisible is true.
   */
  private void drawPanels() {
    UiRenderer.drawTopBar();
    if (needsFlush) {
      lockScreen = false;
      GameMenu.resetBattleFlags(null);
      if (pendingTarget != null) {
        GameMenu.setStatusFromUnit(pendingTarget);
        pendingTarget.drawCursor(pendingIndex);
        pendingIndex++;
      }
    }
    if (commandVisible) {
      UiRenderer.drawActionRing();
    }
    if (hasSoundEvent) {
    }
    if (hasEffectEvent) {
    }
    if (lockScreen) {
      UiRenderer.drawInfoLines(false);
    }
  }

  /**
   * Members are placed before reset and before the unit list is built. The drop lists and
   * totalGold are emptied so rewards from applyReward count only this battle.
   */
  private void loadBattle() {
    // Slot orders are indexed by count - 1, so a party needs 1 to 3 members and an enemy side 1 to
    // 5.
    playerSide.placeMembers(Hero.BATTLE_POSITIONS, PARTY_SLOT_ORDER[playerSide.rosterCount - 1]);
    playerSide.reset();
    enemySide.placeMembers(Enemy.BATTLE_POSITIONS, ENEMY_SLOT_ORDER[enemySide.rosterCount - 1]);
    playerSide.clearBattleState();
    enemySide.clearBattleState();
    playerSide.dropEquipIds = new int[0];
    playerSide.dropItemIds = new int[0];
    playerSide.totalGold = 0;
    buildUnitList();
    for (int i = 0; i < allUnits.length; i++) {
      allUnits[i].init();
    }
    started = true;
    setPhase(PHASE_NONE);
    setEffect(PHASE_NONE, null);
    needsFlush = true;
    Display.clearKeys();
  }

  /**
   * Every unit may act again. Only players start their turn here; enemies start theirs in
   * nextActor once the player phase is done.
   */
  private void resetTurn() {
    int i = 0;
    for (int a = 0; a < allUnits.length; a++) {
      allUnits[a].hasTurn = true;
      allUnits[a].selected = false;
    }
    turnPrepared = true;
    rebuildFlag = true;
    turnEnded = false;
    needsFlush = true;
    for (; i < playerSide.rosterCount; i++) {
      playerSide.members[i].startTurn();
    }
  }

  private void clearPendingEvents() {
    clearEventQueue();
  }

  private void clearEventQueue() {
    eventQueue.removeAllElements();
  }

  /**
   * A comboTable row matches when every id in row[0] is in the event queue; scanning a row stops
   * at the first missing id, and found is set only when the last id matches. The first matching
   * row wins and row[1][0] is the combo skill id. Example: row {{3,7},{12}} with queue {7,3} gives
   * 12. The combo plays with members[0] as actor, without burn, and its own id is not queued.
   */
  private void triggerCombo() {
    int[] ids = new int[eventQueue.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = ((Integer) eventQueue.elementAt(i)).intValue();
    }
    int found = -1;
    for (int row = 0; row < GameData.comboTable.length; row++) {
      for (int col = 0; col < GameData.comboTable[row][0].length; col++) {
        if (ArrayUtil.contains(GameData.comboTable[row][0][col], ids)) {
          found = col == GameData.comboTable[row][0].length - 1 ? GameData.comboTable[row][1][0]
              : found;
        } else {
          break;
        }
      }
      if (found != -1) {
        break;
      }
    }
    if (found != -1) {
      waitFrames(1);
      Item item = ItemTable.selectItem(2, found);
      GameMenu.setMessage(new StringBuffer().append("合体触发：").append(item.name).toString());
      activeUnit = playerSide.members[0];
      currentSkill = item;
      actionFromPlayer = true;
      resolveSkillTargets();
      applySkillToTargets();
      runSkillResolve();
      finishAction(false);
    }
  }

  /**
   * Waits 5 frames, then shows the outcome message; only victory grants gold, drops and
   * experience. Resources are released for every result.
   */
  private void finishBattle() {
    int i = 0;
    waitFrames(5);
    switch (battleResult) {
    case PHASE_NONE:
      StringBuffer buffer = new StringBuffer();
      buffer.append("战斗胜利");
      buffer.append("|");
      buffer.append("拾取");
      // The full totalGold is added to gold, but the message shows it in whole moneyRate steps.
      // totalGold 125 with moneyRate 4 shows 31*4, while 125 is added.
      playerSide.gold += playerSide.totalGold;
      buffer.append(playerSide.totalGold / GameData.moneyRate);
      buffer.append("*");
      buffer.append(GameData.moneyRate);
      buffer.append("两");
      for (int k = 0; k < playerSide.dropEquipIds.length; k++) {
        buffer.append("|");
        buffer.append("拾取");
        buffer.append(ItemTable.group0Names[playerSide.dropEquipIds[k]][0]);
        playerSide.addStock((short) playerSide.dropEquipIds[k], (short) 0, 1);
      }
      for (int k = 0; k < playerSide.dropItemIds.length; k++) {
        buffer.append("|");
        buffer.append("拾取");
        buffer.append(ItemTable.group1Names[playerSide.dropItemIds[k]][0]);
        playerSide.addOneItem(playerSide.dropItemIds[k]);
      }
      GameMenu.showMessage(buffer.toString(), 3, 20, true, true);
      // Only living heroes gain experience, each by its own battleExp.
      for (; i < playerSide.rosterCount; i++) {
        Hero hero = (Hero) playerSide.members[i];
        if (hero.isAlive) {
          hero.addExperience(hero.battleExp);
        }
      }
      break;
    case EFFECT_1:
      GameMenu.showMessage("战斗失败", 3, 20, true, true);
      break;
    case EFFECT_2:
      GameMenu.showMessage("逃脱战斗", 3, 20, true, true);
      break;
    default:
      break;
    }
    releaseResources();
  }

  /**
   * Releases every sprite this scene created and both sides' resources; sprites are set to null
   * after release.
   */
  void releaseResources() {
    backgroundSprite = null;
    if (effectSprite != null) {
      effectSprite.release();
      effectSprite = null;
    }
    if (skillSprites != null) {
      for (int i = 0; i < skillSprites.length; i++) {
        if (skillSprites[i] != null) {
          skillSprites[i].release();
          skillSprites[i] = null;
        }
      }
    }
    if (selectionSprite != null) {
      selectionSprite.release();
      selectionSprite = null;
    }
    if (backdropSprite != null) {
      backdropSprite.release();
      backdropSprite = null;
    }
    if (pointSprite != null) {
      pointSprite.release();
    }
    pointSprite = null;
    playerSide.release();
    enemySide.release();
  }

  /**
   * Each pass asks nextActor for an actor and stops as soon as it sets turnEnded, so no action
   * runs after the last actor or after the battle ends.
   */
  private void runTurnLoop() {
    while (!turnEnded) {
      nextActor();
      if (turnEnded) {
        break;
      }
      GameMenu.setStatusText("");
      switch (actionState) {
      case ACTION_IDLE:
        runStandbyAction();
        break;
      case ACTION_MOVE:
        // Shows the restrained or confused message first; for a normal unit it returns at once.
        playStatusAnimation();
        runMoveAction();
        break;
      case ACTION_SKILL:
        runSkillAction();
        break;
      case ACTION_ITEM:
        runItemAction();
        break;
      case ACTION_DEFEND:
        // Example: baseDefense 40 gives 60 for one turn; integer division makes baseDefense 15 give 22.
        activeUnit.defBonus = activeUnit.baseDefense * 150 / 100;
        activeUnit.defBonusTurns = 1;
        activeUnit.selected = false;
        activeUnit.sprite.play(8, true, true, false, false, activeUnit.view.x, activeUnit.view.y);
        GameMenu.setMessage("提升50%防御");
        waitFrames(activeUnit.sprite.getDuration() + 10);
        activeUnit.endAction();
        break;
      case 4:
        waitFrames(1);
        // This targets the whole defending group and sets each target's battleHp to zero before
        // the flash; finishAction's death check then ends them.
        targetUnits = activeUnit.findTargets(this, defenderGroup.rosterCount, true, defenderGroup, false);
        GameMenu.setMessage("招魂七杀");
        for (int k = 0; k < targetUnits.length; k++) {
          targetUnits[k].selected = false;
          targetUnits[k].battleHp = PHASE_NONE;
        }
        setEffect(EFFECT_1, new int[] { 16711680, 10, 2 });
        waitFrames(10);
        finishAction(false);
        break;
      default:
        break;
      }
      // MP regenerates only for an actor that is still alive and whose hasTurn flag is false
      // after the action.
      if (activeUnit != null && activeUnit.isAlive && !activeUnit.hasTurn) {
        activeUnit.regenMp();
      }
    }
  }

  /**
   * Loops until an actor is found or the turn ends. During the player phase it tries a chosen
   * actor, then a restrained member (standby), then a confused member. When none is left, it runs
   * the combo check and ends the player phase. Enemies then act through pickNextActor until it
   * returns null, which ends the turn. A confused player with no target, or only itself, stands
   * by.
   */
  private void nextActor() {
    int i = 0;
    while (i == 0) {
      if (turnPrepared) {
        attackerGroup = playerSide;
        defenderGroup = enemySide;
        actionFromPlayer = false;
        activeUnit = playerSide.pickPlayerActor(this);
        if (activeUnit != null) {
          i = 1;
          continue;
        }
        activeUnit = playerSide.pickRestrainedMember();
        if (activeUnit != null) {
          actionFromPlayer = true;
          actionState = ACTION_IDLE;
          i = 1;
          continue;
        }
        activeUnit = playerSide.pickConfusedMember();
        if (activeUnit != null) {
          attackerGroup = enemySide;
          defenderGroup = playerSide;
          actionFromPlayer = true;
          // Groups are already swapped, so a confused hero looks for one target among its own
          // party.
          targetUnits = activeUnit.findTargets(this, 1, actionFromPlayer, defenderGroup, false);
          if (targetUnits.length == 0 || (targetUnits.length == 1 && targetUnits[0] == activeUnit)) {
            actionState = ACTION_IDLE;
            i = 1;
            continue;
          }
          actionState = ACTION_MOVE;
          i = 1;
          continue;
        }
        triggerCombo();
        turnPrepared = false;
        for (int k = 0; k < enemySide.rosterCount; k++) {
          enemySide.members[k].startTurn();
        }
        continue;
      }
      attackerGroup = enemySide;
      defenderGroup = playerSide;
      activeUnit = enemySide.pickNextActor();
      if (activeUnit != null) {
        if (activeUnit.restricted) {
          actionFromPlayer = true;
          actionState = ACTION_IDLE;
          i = 1;
          continue;
        }
        if (activeUnit.confused) {
          actionFromPlayer = true;
          attackerGroup = playerSide;
          defenderGroup = enemySide;
          actionState = ACTION_MOVE;
          // A confused enemy searches enemySide, since the groups were swapped just above.
          targetUnits = activeUnit.findTargets(this, 1, actionFromPlayer, defenderGroup, false);
          i = 1;
          continue;
        }
        GameMenu.setMessage(new StringBuffer().append(activeUnit.name).append("行动中").toString());
        waitFrames(2);
        actionFromPlayer = true;
        activeUnit.chooseAction(this);
        // Targets are found for the state left after chooseAction(this): one defender for a move,
        // resolveSkillTargets for a skill; other states keep targetUnits as they are.
        switch (actionState) {
        case ACTION_MOVE:
          targetUnits = activeUnit.findTargets(this, 1, actionFromPlayer, defenderGroup, false);
          break;
        case ACTION_SKILL:
          resolveSkillTargets();
          break;
        default:
          break;
        }
        i = 1;
        continue;
      }
      turnEnded = true;
      i = 1;
    }
  }

  /**
   * Plays the restrained or confused animation, marks the unit as done and lets its status tick.
   */
  private void runStandbyAction() {
    playStatusAnimation();
    activeUnit.hasTurn = false;
    tickActorStatus();
  }

  /**
   * Damage is applied before the animation plays, and finishAction(true) then handles deaths,
   * rewards, burn and the end check.
   */
  private void runMoveAction() {
    activeUnit.prepareMove();
    attackTargets();
    playMoveAnimation();
    finishMove();
  }

  private void attackTargets() {
    activeUnit.startAttack();
    for (int i = 0; i < targetUnits.length; i++) {
      targetUnits[i].receiveAttack(activeUnit);
    }
  }

  /**
   * Total wait after the first 2 frames is the larger of dur1 - 2 and maxDur, where maxDur is at
   * least 8. Example: dur1 20 and target duration 12 take the else branch: wait 12, reset targets,
   * wait 6, then idle the attacker. With a target duration of 25 the attacker idles after 18
   * frames and the targets after 7 more.
   */
  private void playMoveAnimation() {
    if (activeUnit.criticalHit) {
    }
    activeUnit.playAnimation(3);
    int dur1 = activeUnit.view.getDuration();
    waitFrames(2);
    int maxDur = 8;
    for (int j = 0; j < targetUnits.length; j++) {
      targetUnits[j].setPose(activeUnit.criticalHit ? EFFECT_1 : PHASE_NONE);
      maxDur = Math.max(maxDur, targetUnits[j].view.getDuration());
    }
    if (activeUnit.criticalHit) {
      setEffect(EFFECT_1, new int[] { 16711680, 3, 2 });
    }
    if (maxDur >= dur1 - 2) {
      waitFrames(dur1 - 2);
      activeUnit.playAnimation(PHASE_NONE);
      waitFrames(maxDur - dur1 + 2);
      for (int j = 0; j < targetUnits.length; j++) {
        targetUnits[j].playAnimation(PHASE_NONE);
        targetUnits[j].resetPose();
      }
    } else {
      waitFrames(maxDur);
      for (int j = 0; j < targetUnits.length; j++) {
        targetUnits[j].playAnimation(PHASE_NONE);
        targetUnits[j].resetPose();
      }
      waitFrames(dur1 - 2 - maxDur);
      activeUnit.playAnimation(PHASE_NONE);
    }
  }

  private void finishMove() {
    finishAction(true);
  }

  /**
   * Calls onDeath on every target and adds 6 frames when any target is no longer alive.
   */
  private void checkDeaths() {
    int anyDead = 0;
    for (int j = 0; j < targetUnits.length; j++) {
      targetUnits[j].onDeath();
      if (!targetUnits[j].isAlive) {
        anyDead = 1;
      }
    }
    if (anyDead != 0) {
      waitFrames(6);
    }
  }

  /**
   * Victory needs an empty enemySide roster. Defeat comes when no hero is alive and the revive
   * item is not allowed or not used. A revive restores all members and continues the battle unless
   * the enemies are also gone. Members are cast to Hero, so the player side must hold only heroes.
   */
  private void checkBattleEnd() {
    int idx = 0;
    int anyAlive = 0;
    for (; idx < playerSide.rosterCount; idx++) {
      if (playerSide.members[idx].isAlive) {
        anyAlive = 1;
        break;
      }
    }
    if (anyAlive == 0) {
      if (allowRetry) {
        if (GameMenu.useBonusItem(6)) {
          for (int k = 0; k < playerSide.rosterCount; k++) {
            playerSide.members[k].isAlive = true;
            ((Hero) playerSide.members[k]).resetRage();
            playerSide.members[k].playAnimation(PHASE_NONE);
          }
          GameData.restoreAll();
          if (enemySide.rosterCount <= 0) {
            battleResult = PHASE_NONE;
            turnEnded = true;
            battleOver = true;
          }
        } else {
          battleResult = EFFECT_1;
          turnEnded = true;
          battleOver = true;
        }
      } else {
        battleResult = EFFECT_1;
        turnEnded = true;
        battleOver = true;
      }
    } else if (enemySide.rosterCount <= 0) {
      battleResult = PHASE_NONE;
      turnEnded = true;
      battleOver = true;
    }
  }

  private void tickActorStatus() {
    activeUnit.tickStatus();
  }

  /**
   * Each frame is drawn, flushed and followed by a 60 ms sleep without GameData.beginFrame and
   * endFrame. The break check runs before tries is raised, so at least 22 frames are drawn.
   */
  private void playStatusAnimation() {
    int tries = PHASE_NONE;
    for (int i = 0; i < allUnits.length; i++) {
      allUnits[i].selected = false;
    }
    needsFlush = false;
    if (activeUnit.restricted) {
      GameMenu.setMessage(new StringBuffer().append(activeUnit.name).append("限制行动").toString());
      activeUnit.sprite.play(4, true, true, false, false, activeUnit.homeX,
          activeUnit.homeY - activeUnit.height);
    } else if (activeUnit.confused) {
      GameMenu.setMessage(new StringBuffer().append(activeUnit.name).append("处于混乱").toString());
      activeUnit.sprite.play(3, true, true, false, false, activeUnit.homeX,
          activeUnit.homeY - activeUnit.height);
    } else {
      return;
    }
    // run the status animation for at least 20 frames and until it stops
    while (true) {
      currentInstance.updateFrame();
      if (!activeUnit.sprite.playing && tries > 20) {
        break;
      }
      tries++;
      Display.flush();
      GameData.sleep(60L);
    }
  }

  /**
   * Each burn tick deals the smaller of burnPool and 10% of max HP, rounded down. Example:
   * battleMaxHp 250 gives 25; with burnPool 18 it deals 18 and empties the pool. An empty pool
   * plays the animation but deals nothing.
   */
  private void applyBurnDamage() {
    if (activeUnit.burning) {
      GameMenu.setMessage(new StringBuffer().append(activeUnit.name).append("被灼烧").toString());
      activeUnit.sprite.play(2, true, true, false, false, activeUnit.homeX,
          activeUnit.homeY - activeUnit.height);
      int damage = Math.min(activeUnit.burnPool, activeUnit.battleMaxHp * 10 / 100);
      activeUnit.burnPool -= damage;
      waitFrames(activeUnit.sprite.getDuration() + 2);
      if (damage > 0) {
        activeUnit.changeHpAndShow(-damage, PHASE_NONE);
        waitFrames(10);
        activeUnit.resetPose();
        activeUnit.onDeath();
        // An Enemy killed by burn is rewarded and dropped from enemySide, the same as one
        // killed in finishAction.
        if (!activeUnit.isAlive && activeUnit instanceof Enemy) {
          playerSide.applyReward((Enemy) activeUnit);
          enemySide.removeUnit(activeUnit);
        }
      }
    }
  }

  /**
   * Runs preparation, damage, the target animation and then the finish, which also queues the
   * skill id.
   */
  private void runSkillAction() {
    runSkillPrep();
    applySkillToTargets();
    runSkillResolve();
    finishSkill();
  }

  /**
   * Hides units to spotlight the fight: the actor alone among its group, the targets alone among
   * the defenders, or only actor and targets with both staged by positionUnit. runSkillResolve
   * makes every unit visible again.
   */
  private void applySkillEffects() {
    int i = 0;
    if (currentSkill.bannerNeeded) {
      setPhase(EFFECT_1);
    }
    if (currentSkill.highlightAttacker) {
      for (int k = 0; k < attackerGroup.rosterCount; k++) {
        attackerGroup.members[k].view.visible = false;
      }
      activeUnit.view.visible = true;
    }
    if (currentSkill.highlightDefenders) {
      for (int k = 0; k < defenderGroup.rosterCount; k++) {
        defenderGroup.members[k].view.visible = false;
      }
      for (int k = 0; k < targetUnits.length; k++) {
        targetUnits[k].view.visible = true;
      }
    }
    if (currentSkill.highlightAll) {
      for (int k = 0; k < allUnits.length; k++) {
        allUnits[k].view.visible = false;
      }
      activeUnit.view.visible = true;
      positionUnit(activeUnit);
      setPhase(EFFECT_1);
      for (; i < targetUnits.length; i++) {
        targetUnits[i].view.visible = true;
        positionUnit(targetUnits[i]);
      }
    }
    if (currentSkill.unusedFlag) {
    }
    beginPhase(currentSkill.phaseArg);
  }

  /**
   * The actor's animation is split into two halves, rounded down, so applySkillEffects with
   * animMode 2 runs midway. A 15-frame animation waits 7 and 7 frames.
   */
  private void runSkillPrep() {
    for (int i = 0; i < targetUnits.length; i++) {
      targetUnits[i].selected = false;
    }
    waitFrames(1);
    activeUnit.playAnimation(8);
    activeUnit.sprite.play(9, true, true, false, !activeUnit.isEnemy, activeUnit.view.x,
        activeUnit.view.y);
    waitFrames(activeUnit.view.getDuration() / 2);
    if (currentSkill.animMode == 2) {
      applySkillEffects();
    }
    waitFrames(activeUnit.view.getDuration() / 2);
    activeUnit.playAnimation(PHASE_NONE);
    waitFrames(1);
  }

  /**
   * The actor begins the skill before any target applies it, so targets read the actor's state for
   * this use.
   */
  private void applySkillToTargets() {
    int k = 0;
    activeUnit.beginSkill(currentSkill);
    eventIndex = 0;
    for (; k < targetUnits.length; k++) {
      targetUnits[k].applySkillEffect(activeUnit, currentSkill);
    }
  }

  /**
   * Each target plays the skill's sprite at extraBytes[0]; targets must be non-empty and have
   * sprites[itemId] bound. The effect starts bannerOffset frames in and the total wait is dur + 2.
   * With poseType 1, poseArg 1 gives pose 2 and poseArg 2 gives pose 3; otherwise the hit pose
   * follows criticalHit.
   */
  private void runSkillResolve() {
    for (int i = 0; i < targetUnits.length; i++) {
      byte animId = currentSkill.extraBytes[0];
      targetUnits[i].sprites[currentSkill.itemId].play(animId, true, true, false,
          !targetUnits[i].isEnemy, targetUnits[i].view.x, targetUnits[i].view.y);
    }
    int dur = targetUnits[0].sprites[currentSkill.itemId].getDuration();
    waitFrames(currentSkill.bannerOffset);
    if (currentSkill.animMode == 1) {
      applySkillEffects();
    }
    showEffectBanner(dur);
    for (int i = 0; i < targetUnits.length; i++) {
      if (currentSkill.poseType != 1 || currentSkill.poseArg == PHASE_NONE) {
        targetUnits[i].setPose(activeUnit.criticalHit ? EFFECT_1 : PHASE_NONE);
      } else if (currentSkill.poseArg == EFFECT_1) {
        targetUnits[i].setPose(2);
      } else if (currentSkill.poseArg == 2) {
        targetUnits[i].setPose(3);
      }
    }
    waitFrames((dur + 2) - currentSkill.bannerOffset);
    for (int i = 0; i < targetUnits.length; i++) {
      targetUnits[i].resetPose();
      targetUnits[i].finishHit();
    }
    clearPhaseFlags();
    for (int i = 0; i < allUnits.length; i++) {
      allUnits[i].view.visible = true;
      allUnits[i].playAnimation(PHASE_NONE);
      allUnits[i].view.x = allUnits[i].homeX;
      allUnits[i].view.y = allUnits[i].homeY;
    }
    setPhase(PHASE_NONE);
    waitFrames(1);
  }

  /**
   * Queues an id for the combo check in triggerCombo.
   */
  private void addEvent(int eventId) {
    eventQueue.addElement(new Integer(eventId));
  }

  /**
   * Order matters: rewards are granted before dead enemies are removed, burn runs after removal,
   * and checkBattleEnd runs last so it sees the final rosters.
   */
  private void finishAction(boolean applyBurn) {
    int i = 0;
    // Units with actionFlags 128 skip death checks and rewards, but dead Enemy targets are
    // still removed from enemySide below.
    if (activeUnit.actionFlags != 128) {
      checkDeaths();
      for (int k = 0; k < targetUnits.length; k++) {
        if (!targetUnits[k].isAlive && targetUnits[k] instanceof Enemy) {
          playerSide.applyReward((Enemy) targetUnits[k]);
        }
      }
    }
    // Removing dead units lowers enemySide.rosterCount, which checkBattleEnd reads for victory. Rewards
    // are granted above, before removal.
    for (; i < targetUnits.length; i++) {
      if (!targetUnits[i].isAlive && targetUnits[i] instanceof Enemy) {
        enemySide.removeUnit(targetUnits[i]);
      }
    }
    if (applyBurn) {
      applyBurnDamage();
      activeUnit.endAction();
    }
    checkBattleEnd();
  }

  /**
   * Effectindex is reset so a shake starts from the first offset.
   */
  public void setPhase(int phase) {
    effectPhase = phase;
    effectIndex = PHASE_NONE;
  }

  /**
   * Candidates must not be empty. Each frame clears every highlight, then highlights and focuses
   * the unit under the cursor before redrawing.
   */
  public Unit selectTarget(Vector candidates, int slot, boolean confirmed) {
    selectList = new Unit[candidates.size()];
    for (int k = 0; k < selectList.length; k++) {
      selectList[k] = (Unit) candidates.elementAt(k);
    }
    GameMenu.setMessage(null);
    needsFlush = true;
    int cursor = PHASE_NONE;
    // With confirmed true the loop is skipped and the first candidate is returned. Key 17 moves
    // the cursor; a confirm returns the unit only when its chooseAction(this) returns true.
    while (!confirmed) {
      GameData.beginFrame();
      for (int k = 0; k < selectList.length; k++) {
        selectList[k].selected = false;
      }
      if (Display.isKeyDown(17)) {
        cursor = GameMenu.moveCursor(cursor, selectList.length, true);
      } else {
        if (Display.isConfirmPressed()) {
          if (selectList[cursor].chooseAction(this)) {
            return selectList[cursor];
          }
        }
      }
      selectList[cursor].selected = true;
      setCurrentUnit(selectList[cursor]);
      updateFrame();
      GameData.endFrame();
    }
    return selectList[cursor];
  }

  /**
   * Only kind 1 (flash) reads params: [0] colour, [1] duration in frames, [2] toggle interval.
   * Other kinds accept null.
   */
  public void setEffect(int kind, int[] params) {
    effectKind = kind;
    switch (kind) {
    case EFFECT_1:
      effectColor = params[PHASE_NONE];
      effectTimer = PHASE_NONE;
      effectDuration = params[EFFECT_1];
      effectInterval = params[2];
    default:
      break;
    }
  }

  /**
   * The banner is centred on x; on a 320-pixel-high screen top is (320 - 32 - 68) / 2 + 32 + 43 -
   * 87 - 3 = 95. Mode 0 loops, mode 1 plays once unflipped, and mode 2 flips but keeps the current
   * looping setting.
   */
  public void initBanner(Sprite sprite, int offset, int mode) {
    int top = (((Display.getScreenHeight() - 32) - 68) >> EFFECT_1) + 32 + 43 - 87 - 3;
    sprite.x = Display.getScreenWidth() >> EFFECT_1;
    sprite.y = top;
    sprite.setAction(offset, false);
    sprite.playing = true;
    sprite.visible = true;
    switch (mode) {
    case PHASE_NONE:
      sprite.looping = true;
      break;
    case EFFECT_1:
      sprite.looping = false;
      sprite.flipped = false;
      break;
    case 2:
      sprite.flipped = true;
    default:
      break;
    }
  }

  public void onActorChange(Unit unit) {
  }

  /**
   * Same mode handling as initBanner, without moving the sprite.
   */
  public void initSpriteFade(Sprite sprite, int frame, int mode) {
    sprite.setAction(frame, true);
    sprite.playing = true;
    sprite.visible = true;
    switch (mode) {
    case PHASE_NONE:
      sprite.looping = true;
      break;
    case EFFECT_1:
      sprite.looping = false;
      sprite.flipped = false;
      break;
    case 2:
      sprite.flipped = true;
    default:
      break;
    }
  }

  /**
   * Looks for one target for the given unit in defenderGroup; targetUnits is replaced even when
   * nothing is found.
   */
  public boolean tryTarget(Unit unit) {
    boolean found = false;
    targetUnits = unit.findTargets(this, 1, actionFromPlayer, defenderGroup, false);
    if (targetUnits.length != 0) {
      // The first target found becomes the pending target shown by drawPanels.
      pendingTarget = targetUnits[PHASE_NONE];
      found = true;
    }
    return found;
  }

  /**
   * Loads one sprite per distinct skill id of every enemy and hero, and for heroes also the combo
   * skill of any combo row containing one of their skills. Ids index a 60-entry array, so every id
   * must be below 60. Loading progress is reported from 70 to 90. When enemySide.id is -1, enemy
   * views are set not drawable.
   */
  public void initBattle() {
    int i = 0;
    backgroundSprite = ArrayUtil
        .loadImage(GameData.bgImageIds[GameData.levelBgIndex[GameData.level]]);
    GameData.setLoadingProgress(70);
    backgroundId = GameData.bgIds[GameData.levelBgIndex[GameData.level]];
    skillSprites = new Sprite[60];
    PartyBase enemy = enemySide;
    for (int j = 0; j < enemy.rosterCount; j++) {
      for (int k = 0; k < enemy.members[j].skillIds.length; k++) {
        short sid = enemy.members[j].skillIds[k];
        if (skillSprites[sid] == null) {
          Item item = ItemTable.selectItem(2, sid);
          skillSprites[sid] = new Sprite(new StringBuffer().append("/").append(item.extraTexts[PHASE_NONE]).toString(), PHASE_NONE, true);
          skillSprites[sid].setAction(item.extraBytes[PHASE_NONE], true);
        }
      }
    }
    for (int j = 0; j < GameData.playerParty.rosterCount; j++) {
      short[] skillIds = GameData.playerParty.members[j].skillIds;
      for (int k = PHASE_NONE; k < skillIds.length; k++) {
        short sid = skillIds[k];
        if (skillSprites[sid] == null) {
          Item item = ItemTable.selectItem(2, sid);
          skillSprites[sid] = new Sprite(new StringBuffer().append("/").append(item.extraTexts[PHASE_NONE]).toString(), PHASE_NONE, true);
          skillSprites[sid].setAction(item.extraBytes[PHASE_NONE], true);
        }
        for (int t = PHASE_NONE; t < GameData.comboTable.length; t++) {
          if (ArrayUtil.contains(sid, GameData.comboTable[t][PHASE_NONE])) {
            Item item = ItemTable
                .selectItem(2, GameData.comboTable[t][EFFECT_1][PHASE_NONE]);
            if (skillSprites[item.itemId] == null) {
              skillSprites[item.itemId] = new Sprite(
                  new StringBuffer().append("/").append(item.extraTexts[PHASE_NONE]).toString(),
                  PHASE_NONE, true);
              skillSprites[item.itemId].setAction(item.extraBytes[PHASE_NONE], true);
            }
          }
        }
      }
    }
    effectSprite = new Sprite(EFFECT_RES_PATH, PHASE_NONE, true);
    GameData.setLoadingProgress(75);
    selectionSprite = new Sprite(BALL_SELECT_RES_PATH, PHASE_NONE, true);
    if (GameData.levelBgIndex[GameData.level] == 0) {
      backdropSprite = new Sprite("/a_feng", PHASE_NONE, true);
      backdropSprite.looping = true;
      backdropSprite.setAction(PHASE_NONE, true);
    }
    GameData.setLoadingProgress(80);
    pointSprite = new Sprite(POINT_RES_PATH, PHASE_NONE, true);
    GameData.setLoadingProgress(85);
    playerSide.bindSprites(this);
    GameData.setLoadingProgress(90);
    enemySide.bindSprites(this);
    if (enemySide.id == -1) {
      for (; i < enemySide.rosterCount; i++) {
        enemySide.members[i].view.drawable = false;
      }
    }
  }

  /**
   * Every unit starts idle. Each round is followed by clearing the combo queue, so combos match
   * only actions taken in the same round.
   */
  public void runBattle() {
    loadBattle();
    for (int i = 0; i < allUnits.length; i++) {
      allUnits[i].playAnimation(PHASE_NONE);
    }
    while (!battleOver) {
      resetTurn();
      runTurnLoop();
      clearPendingEvents();
    }
    finishBattle();
  }

  public boolean resolveActionTargets() {
    PartyBase group = null;
    int count;
    // Scopes 0 to 2 pick from the acting group (one unit, skillRange, or all), and 3 to 5 from
    // the defending group. Any other scope searches with a null group and count 1. Returns false
    // when no target is found.
    switch (currentAction.useArea) {
    case PHASE_NONE:
      group = attackerGroup;
      count = 1;
      break;
    case EFFECT_1:
      group = attackerGroup;
      count = currentAction.skillRange;
      break;
    case 2:
      group = attackerGroup;
      count = attackerGroup.rosterCount;
      break;
    case EFFECT_3:
      group = defenderGroup;
      count = 1;
      break;
    case EFFECT_4:
      group = defenderGroup;
      count = currentAction.skillRange;
      break;
    case EFFECT_5:
      group = defenderGroup;
      count = defenderGroup.rosterCount;
      break;
    default:
      count = 1;
      break;
    }
    targetUnits = activeUnit.findTargets(this, count, actionFromPlayer, group,
        currentAction.includeSelf);
    return targetUnits.length != 0;
  }

  /**
   * Background and shake come first, then the sorted units and the info panel, so units sit on
   * top. Panels are drawn last, even while paused.
   */
  public void updateFrame() {
    if (!paused) {
      renderPhase();
      checkPhaseDone();
      sortAndDrawUnits();
      checkWaitPhase();
      drawInfoPanel();
      frameCounter++;
    } else {
      Display.drawImage(pauseOverlay, PHASE_NONE, PHASE_NONE, PHASE_NONE);
    }
    drawPanels();
  }

  public void onPause() {
  }

  public void onResume() {
  }

  /**
   * Sets isEnemy on every unit, which the action routines use to mirror sprites for the player
   * side.
   */
  public void buildUnitList() {
    int i = 0;
    allUnits = new Unit[playerSide.rosterCount + enemySide.rosterCount];
    int i1 = 0;
    int i2 = 0;
    while (i1 < playerSide.rosterCount) {
      playerSide.members[i1].isEnemy = false;
      allUnits[i2] = playerSide.members[i1];
      i1++;
      i2++;
    }
    while (i < enemySide.rosterCount) {
      enemySide.members[i].isEnemy = true;
      allUnits[i2] = enemySide.members[i];
      i++;
      i2++;
    }
  }

  /**
   * Same scope table as resolveActionTargets, read from currentSkill instead of currentAction.
   */
  public boolean resolveSkillTargets() {
    PartyBase group = null;
    int count;
    switch (currentSkill.useArea) {
    case PHASE_NONE:
      group = attackerGroup;
      count = 1;
      break;
    case EFFECT_1:
      group = attackerGroup;
      count = currentSkill.skillRange;
      break;
    case 2:
      group = attackerGroup;
      count = attackerGroup.rosterCount;
      break;
    case EFFECT_3:
      group = defenderGroup;
      count = 1;
      break;
    case EFFECT_4:
      group = defenderGroup;
      count = currentSkill.skillRange;
      break;
    case EFFECT_5:
      group = defenderGroup;
      count = defenderGroup.rosterCount;
      break;
    default:
      count = 1;
      break;
    }
    targetUnits = activeUnit.findTargets(this, count, actionFromPlayer, group,
        currentSkill.includeSelf);
    return targetUnits.length != 0;
  }

  /**
   * Puts the unit in focus for drawPanels.
   */
  public void setCurrentUnit(Unit unit) {
    pendingTarget = unit;
  }

  /** Drops the unit that setCurrentUnit or tryTarget put in focus, so none is pointed at. */
  public void clearFocus() {
    pendingTarget = null;
  }

  /**
   * Draws frames until updateFrame has counted frames of them; a count of 0 or less returns at
   * once.
   */
  public void waitFrames(int frames) {
    frameCounter = PHASE_NONE;
    while (frameCounter < frames) {
      GameData.beginFrame();
      updateFrame();
      GameData.endFrame();
    }
  }
}
