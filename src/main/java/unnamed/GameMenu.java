/*
 * Runs the game's blocking menus and dialogs on static state: the title screen, the in-game system
 * menu, the party menu tabs, shops, battle command choice, and message and talk boxes. Each loop
 * wraps a frame in GameData.beginFrame and GameData.endFrame, reads keys through Display, draws
 * through Display and UiRenderer, and returns only when the player confirms or backs out. runMenu
 * snapshots the party into roles and dispatches on menuState, which the tab loops advance through
 * nextMenuPage. List screens share one paging window, which initListPaging must reset before
 * scrollWindow, pageNames or buildItemNames use it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import me.gall.verdandi.APIBridge;
import me.gall.verdandi.APINotAvailableException;

public class GameMenu {

	/**
	 * Signed stat differences from the last showItemEffect call that found an item already
	 * equipped, one entry per stat index, with null where the stat is unchanged.
	 */
	private static String[] statusLines;

	/**
	 * Full member array parked by backupRoles while the party is narrowed; restoreRoles puts it
	 * back and sets this to null.
	 */
	private static Unit[] savedRoleArray;

	/**
	 * rosterCount as it was before backupRoles; restoreRoles writes it back and then sets this to
	 * -1.
	 */
	private static int savedRoleCountValue;

	/**
	 * memberCount as it was before backupRoles; it also bounds the scan of the saved array, and
	 * restoreRoles resets it to -1.
	 */
	private static int savedRoleTotal;

	/**
	 * Items of the open equipment or goods tab, filled by loadItemList and nulled by
	 * clearItemLists. equipOrUseItem and sellItem use the grid cell number from showItemList
	 * directly as an index here, so the grid must be rebuilt whenever this list changes.
	 */
	private static Item[] itemList;

	/**
	 * Counts parallel to itemList, taken from the party's stockCounts or itemCounts array;
	 * sellItem uses the entry as the largest count that can be sold.
	 */
	private static short[] itemCountList;

	/**
	 * Decimal text of each itemCountList entry, shown in the grid cells.
	 */
	private static String[] itemCountTexts;

	private static int[] itemIcons;

	/**
	 * 1 while the equipment tab is loaded, 2 for the goods tab. It picks the action names and
	 * decides whether selling and using go through the equipment path or the item path.
	 */
	private static int itemMode;

	private static final int SYS_STORY_HINT = 7;

	private static final int SYS_FLY = 8;

	private static final int SYS_LEVEL_UP = 9;

	private static final int SYS_QQ_POINTS = 10;

	private static final int SYS_BUY_MONEY = 11;

	public static final int TITLE_NEW_GAME = 0;

	public static final int TITLE_CONTINUE = 1;

	public static final int TITLE_HELP = 2;

	public static final String ABOUT_TEXT = "游戏关于";

	public static final String helpMenuText = "游戏帮助";

	public static final String sendText = "发送";

	public static final String cancelText = "取消";

	public static final String okText = "确定";

	public static final String backText = "返回";

	public static final int TAB_ROLE = 0;

	public static final int TAB_EQUIP = 1;

	public static final int TAB_GOODS = 2;

	public static final int TAB_STORY = 3;

	public static final int SUBMENU_ATTRIBUTES = 0;

	public static final int SUBMENU_SKILLS = 1;

	public static final int MAIN_NONE = 99;

	public static final int MAIN_NEW_GAME = 0;

	public static final int MAIN_CONTINUE = 1;

	public static final int MAIN_HELP = 2;

	public static final int MAIN_ABOUT = 3;

	public static final int MAIN_SETTINGS = 4;

	public static final int MAIN_EXIT = 5;

	public static final int MAIN_X6_CLUB = 6;

	public static final int MAIN_MORE_GAMES = 7;

	public static final int MAIN_QQ_CENTER = 8;

	public static final int MAIN_FEATURED = 9;

	public static final int MAIN_MORE_FUN = 10;

	public static final int MAIN_QQ_SCORE = 11;

	public static final int MAIN_QQ_FORUM = 12;

	public static final int MAIN_QQ_RANK = 13;

	private static final int SYS_DOUBLE_EXP = 0;

	private static final int SYS_MULTI_MONEY = 1;

	private static final int SYS_CONTINUE = 2;

	private static final int SYS_SAVE = 3;

	private static final int SYS_LOAD = 4;

	private static final int SYS_SETTINGS = 5;

	private static final int SYS_EXIT = 6;

	public static final String NO_ITEM_TEXT = "这里没有物品";

	private static final String NOT_SELECTED_TEXT = "未选中";

	private static final String CANNOT_SELL_TEXT = "不能出售该物品";

	private static final String CANNOT_USE_TEXT = "不能使用该物品";

	private static final String SOLD_TEXT = "出售成功";

	private static final String BOUGHT_TEXT = "购买成功";

	public static final String LEVEL_TEXT = "级";

	public static final String ITEM_FULL_TEXT = "物品已满无法购买";

	public static final String SPIRIT_TEXT = "精气";

	public static final String RAGE_TEXT = "怒气";

	public static final String COST_TEXT = "消耗";

	public static final String SPIRIT_UNIT_TEXT = "气";

	public static final String RAGE_UNIT_TEXT = "怒";

	public static final String JOIN_TEXT = "入队";

	public static final String LEAVE_TEXT = "出队";

	public static final String QUEST_TEXT = "任务";

	public static final String SHOP_TEXT = "商店";

	public static final int MIN_COUNT = 1;

	public static final int SHOP_EQUIP = 0;

	public static final int SHOP_ITEM = 1;

	public static final int MAX_COUNT = 99;

	public static final int KEY_TASK = 32;

	public static final int ANCHOR_TOP_LEFT = 20;

	public static final int KEY_LEFT_RIGHT = 68;

	private static final int VALUE_COST = 0;

	private static final int VALUE_COUNT = 1;

	public static final int COST_SPIRIT = 0;

	public static final int COST_RAGE = 1;

	public static final int KIND_RESTORE = 0;

	public static final int KIND_SKILL_BOOK = 1;

	public static final int KIND_STATUS = 2;

	public static final int KIND_PASSIVE = 3;

	public static final int KIND_OTHER = 4;

	public static final String REFINE_SYSTEM_TEXT = "炼化系统";

	public static final String REFINE_TEXT = "炼化";

	public static final String UNEQUIP_TEXT = "卸下";

	public static final String CANNOT_UNEQUIP_TEXT = "无法卸下";

	public static final String UNEQUIP_CURRENT_TEXT = "卸下当前装备";

	public static final String NO_SKILL_TEXT = "此人暂无技能";

	public static final String PIECE_TEXT = "个";

	public static final String EQUIP_REPLACED_TEXT = "装备已替换";

	public static final String NO_EQUIP_TEXT = "当前没有装备";

	public static final String TOTAL_PRICE_TEXT = "总价： ";

	public static final String MONEY_TEXT = "金钱： ";

	public static final String TAEL_TEXT = "两";

	private static final int SHOP_ROWS = 4;

	public static final int SLOT_EQUIP = 0;

	public static final int SLOT_SOUL = 1;

	public static final int SLOT_STONE = 2;

	public static final int PAGE_FIRST = 0;

	public static final int PAGE_MIDDLE = 1;

	public static final int PAGE_LAST = 2;

	public static final int ALIGN_LEFT = 0;

	public static final int ALIGN_CENTER = 1;

	public static final int ALIGN_RIGHT = 2;

	public static final int ACTION_ATTACK = 0;

	public static final int ACTION_SHOP = 3;

	public static final int ACTION_SKILL = 1;

	public static final int ACTION_ITEM = 2;

	private static final int BATTLE_ROWS = 3;

	public static final int SWITCH_KEYS = 68;

	public static final int NO_KEY = 0;

	public static final int TASK_KEY = 32;

	private static final int SKILL_ROWS = 3;

	private static final int EQUIP_ROWS = 4;

	public static final int GRID_COLUMNS = 5;

	public static final int GRID_ROWS = 4;

	static final int SCROLL_FRAMES = 6;

	static final int PANEL_WIDTH = 105;

	static final int MENU_ROW_HEIGHT = 19;

	static final int PANEL_ROW_HEIGHT = 21;

	public static final String[] mainMenuItems = { "新游戏", "继续游戏", "游戏帮助",
			"游戏关于", "游戏设置", "退出游戏", "X6俱乐部", "更多游戏", "QQ游戏中心", "精品游戏", "更多精彩",
			"QQ游戏积分", "QQ游戏论坛", "QQ积分榜单" };

	/**
	 * MAIN_ values in the order the title menu cycles through them. showTitleMenu may replace the
	 * array with a longer copy, and each value also selects a 19-pixel row of the title menu
	 * image.
	 */
	public static int[] titleMenuOrder = { 0, 1, 2, 3, 4, 5 };

	private static final String[] systemMenuItems = { "双倍经验", "多倍金钱",
			"继续游戏", "保存记录", "读取记录", "游戏设置", "退出游戏", "剧情提示", "飞行技能",
			"连升三级", "QQ积分", "购买金钱" };

	public static final String[] settingNames = { "音乐", "特效", "截屏" };

	public static final String[][] settingValues = { { "关" },
			{ "关", "开" }, { "关", "开" } };

	public static final String[] tabNames = { "角色", "装备", "商品", "剧情" };

	public static final String[] roleSubMenus = { "属性装备", "角色技能" };

	public static String[] equipActionNames = { "使用装备", "出售装备" };

	public static String[] itemActionNames = { "使用物品", "出售物品" };

	private static final String[] shopNames = { "商店", "商店" };

	public static final String[] battleActionNames = { "物理攻击", "招魂七杀",
			"使用药品", "战斗商店", "使用技能" };

	public static final String[] itemCategories = { "装备", "魔魂", "仙石" };

	public static final String[] statNames = { "最小攻击", "最大攻击", "生命",
			"精气", "暴击", "闪避", "防御" };

	public static final String[] shopCommands = { "购买商品", "退出商店" };

	public static final String[] shopCommandsFull = { "购买商品", "鉴赏神器",
			"退出商店" };

	/**
	 * Current party-menu tab as an index into tabNames; runMenu sends 0 to the role panel, 1 and 2
	 * to the item grids and 3 to the gallery. It is kept across runMenu calls, so the menu reopens
	 * on the last tab used.
	 */
	private static int menuState = 0;

	/**
	 * Party snapshot that every party-menu screen reads; runMenu fills it on entry and sets it to
	 * null on exit.
	 */
	private static Hero[] roles = new Hero[0];

	private static int roleIndex = 0;

	private static String[] pendingLines = null;

	/**
	 * Number of grid rows the goods grid can move through; loadItemList recomputes it for each
	 * list.
	 */
	public static int pageCount = 20;

	/**
	 * Set by showMessage when a key or the pointer dismisses a page, not when the timer does;
	 * showItemEffect stops repeating its summary once this is true.
	 */
	private static boolean dialogCancelled = false;

	private static String statusText = null;

	/**
	 * At most 176 pixels wide; on a 240-pixel screen LEFT becomes (240 - 176) / 2 = 32, which
	 * centres the layout area.
	 */
	public static final int WIDTH = Math.min(176, Display.getScreenWidth());

	/**
	 * Screens taller than 220 pixels use 204; shorter ones use their full height, which makes TOP
	 * 0. A 320-pixel screen gives TOP = (320 - 204) / 2 = 58.
	 */
	public static final int HEIGHT = Display.getScreenHeight() > 220 ? 204 : Display
			.getScreenHeight();

	public static final int LEFT = (Display.getScreenWidth() - WIDTH) / 2;

	public static final int TOP = (Display.getScreenHeight() - HEIGHT) / 2;

	static final int innerLeft = LEFT + 48 + 2;

	static final int innerTop = TOP + 53 + 5 + 2;

	private static final int[] borderColors = { 3016963, 3016963,
			3016963, 3016963 };

	/**
	 * Public copy of battleCommand's highlighted command, written at the end of each of its
	 * frames.
	 */
	public static int selectedIndex = 0;

	/**
	 * Frames left in battleCommand's command-switch step, counted down from 6, or -1 when no step
	 * is running.
	 */
	public static int scrollFrame = -1;

	/**
	 * Direction of that step: true when key 64 started it, false otherwise.
	 */
	public static boolean scrollDown = true;

	/**
	 * Id of the hero whose commands battleCommand is showing.
	 */
	public static int currentRoleId = 0;

	/**
	 * Prompt text set through setStatusText; null clears it.
	 */
	public static String lastStatusText = "";

	/**
	 * Description lines for the current list entry, set by setMessage; an empty array when there
	 * is none.
	 */
	public static String[] messageLines = new String[0];

	private static final int[] panelColors = { 5773824, 11366202 };

	public static final int[] selectedTextColors = { 16777215, 3082497 };

	public static final int[] normalTextColors = { 16777215, 8726017 };

	/**
	 * -1 at start. showTitleMenu plays the intro only while it is -1, and the system menu's exit
	 * entry sets it to 1 before changing to map 0.
	 */
	public static short titleState = -1;

	/**
	 * When 0, battleCommand refuses its second command with a message.
	 */
	public static int battleItemAllowed = 0;

	public static boolean titleRunning = true;

	/**
	 * Holds one slot per head portrait in getRoleHeadSprite.
	 */
	static Sprite[] spriteCache = new Sprite[6];

	/**
	 * First and last list indices shown in the paging window, plus the window's row count.
	 * initListPaging sets all three, and scrollWindow moves the first two together.
	 */
	private static int pageStart = 0;

	private static int pageEnd = 0;

	private static int pageSize = 0;

	/**
	 * Row of the selected entry inside the window. pageNames, buildItemNames and pageCounts write
	 * it as a side effect, so it reflects whichever of them ran last.
	 */
	public static int pageCursor = 0;

	private GameMenu() {
	}

	public static int showListDialog(String title, String text) {
		// Cancelable list starting at row 0, with no map drawn behind it.
		return showMenu(0, title, text, true, null);
	}

	public static int showMenu(int start, String title, String text,
			boolean cancelable, GameMap map) {
		// Splits the text at '|', wraps it to 500 pixels, and shows the pieces as menu entries.
		return showMenu(start, title, ArrayUtil.wrapText(text, '|', 500), cancelable, map);
	}

	public static int showMenu(int start, String title, String[] items,
			boolean cancelable, GameMap map) {
		// Returns the chosen index, or -1 when cancelable and back is pressed. Confirm and back
		// are checked only on frames where UiRenderer.stepSelectionWrapped did not handle the key.
		Display.clearKeys();
		// state[0] is the first visible row, state[1] the selected row
		int[] state = { 0, 0 };
		boolean running = true;
		while (running) {
			Display.pollKeys();
			if (!UiRenderer.stepSelectionWrapped(state, 4, items.length)) {
				if (Display.isConfirmPressed()) {
					running = false;
				} else if (cancelable && Display.isBackPressed()) {
					state[1] = -1;
					running = false;
				}
			}
			Display.resetGraphics();
			// The drawing gets the same window start, selection and 4-row limit that
			// stepSelectionWrapped works with, so the drawn window matches the one being moved.
			// After back, state[1] is -1, so no row is drawn as selected on that last frame.
			showListMenu(state[0], state[1], title, items, map, 4);
			UiRenderer.flushScreen();
		}
		return state[1];
	}

	// Icon frame shown for an item in the inventory grid
	private static int itemIconFrame(int mode, Item item) {
		int base = 0;
		int value = 30;
		// Equipment tab: the frame is a base from type and subType plus qualityType. Type 0 with
		// subType 2 and qualityType 1 gives 6 + 1 = 7. Type 1 always starts at 12. Other types,
		// and type-2 subtypes outside 0 to 2, start at 30.
		if (mode == 1) {
			if (item.type == 0) {
				switch (item.subType) {
				case 1:
					base = 3;
					break;
				case 2:
					base = 6;
					break;
				default:
					break;
				}
			} else if (item.type == 1) {
				base = 12;
			} else if (item.type == 2) {
				switch (item.subType) {
				case 0:
					base = 18;
					break;
				case 1:
					base = 15;
					break;
				case 2:
					base = 9;
					break;
				default:
					base = 30;
					break;
				}
			} else {
				base = 30;
			}
			value = base + item.qualityType;
		} else if (mode == 2) {
			// Goods tab: a type-0 item uses 26 when only mpPercent is positive, 24 when only
			// hpPercent is, and 28 otherwise, plus 1 if it is not permanent. A type-1 item uses 21
			// + itemId % 3, so itemId 7 gives 22. All other types keep 30.
			if (item.type == 0) {
				int icon;
				if (item.mpPercent > 0 && item.hpPercent <= 0) {
					icon = 26;
				} else if (item.hpPercent > 0 && item.mpPercent <= 0) {
					icon = 24;
				} else {
					icon = 28;
				}
				value = !item.permanent ? icon + 1 : icon;
			} else if (item.type != 2) {
				if (item.type == 1) {
					value = 21 + item.itemId % 3;
				} else if (item.type != 3 && item.type == 4) {
				}
			}
		}
		return value;
	}

	public static int selectOption(String title, String[] items, boolean centered) {
		return selectFromList(title, items, centered, false);
	}

	/**
	 * Returns the chosen hero, or null when back is pressed; the cursor stops at both ends instead
	 * of wrapping.
	 */
	public static Hero selectRole(Hero[] heroes) {
		String[] names = new String[heroes.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = heroes[i].name;
		}
		int index = 0;
		while (true) {
			GameData.beginFrame();
			if (Display.isConfirmPressed()) {
				return heroes[index];
			}
			if (Display.isBackPressed()) {
				break;
			}
			if (Display.isKeyPressed(17)) {
				index = moveCursor(index, names.length, false);
			}
			Display.drawMenu("选择人物", names, index, false);
			GameData.endFrame();
		}
		return null;
	}

	/**
	 * Lets the player pick which unit acts. Every unit's selected flag is rewritten each frame, so
	 * only the cursor's unit is highlighted. Confirm hands over to that unit's chooseAction; when
	 * it returns false, the prompt text is restored and the choice goes on. Back returns null. A
	 * true done skips the loop and returns the first unit.
	 */
	public static Unit selectActionTarget(BattleScene scene, Vector vector, int unused, boolean done) {
		setStatusText("选择行动角色");
		Unit[] units = new Unit[vector.size()];
		for (int j = 0; j < units.length; j++) {
			units[j] = (Unit) vector.elementAt(j);
		}
		int index = 0;
		while (!done) {
			GameData.beginFrame();
			for (int l = 0; l < units.length; l++) {
				if (l == index) {
					units[l].selected = true;
				} else {
					units[l].selected = false;
				}
			}
			scene.updateFrame();
			if (Display.isKeyPressed(17)) {
				index = moveCursor(index, units.length, true);
			} else if (Display.isConfirmPressed()) {
				if (units[index].chooseAction(scene)) {
					return units[index];
				}
				setStatusText("选择行动角色");
			} else if (Display.isBackPressed()) {
				return null;
			}
			GameData.endFrame();
		}
		return units[index];
	}

	/**
	 * Draws the lines from a start that rises speed pixels per step. With y 60, height 200, step
	 * 10 and speed 2, the first line is at 60 + 200 - 20 = 240. Lines are font height + 5 apart
	 * and clipped to the box. centered anchors on the screen middle, otherwise on x 12; the x
	 * argument only sets the clip.
	 */
	public static void drawTextList(int x, int y, int width, int height, String[] lines, boolean centered, int step,
			int speed) {
		int startX = centered ? Display.getScreenWidth() / 2 : 12;
		int startY = y + height - speed * step;
		Display.setClip(x, y, width, height);
		for (int i = 0; i < lines.length; i++) {
			Display.setColor(16777215);
			Display.drawString(lines[i], startX, startY + (Display.getFontHeight() + 5) * i,
					(centered ? 1 : 4) | 32);
		}
		Display.resetClip();
	}

	public static void clearBattle(int layer, int state, BattleScene scene) {
	}

	/**
	 * Draws up to maxRows entries, starting at index, as a centred panel with 24-pixel rows. The
	 * item area is the widest entry plus 40, so a 60-pixel widest entry gives 100 and a 120-pixel
	 * panel, placed two fifths of the way down the free height. A non-null map only triggers
	 * drawing GameData.currentMap behind the panel. A scroll bar is added only when not all
	 * entries fit.
	 */
	public static void showListMenu(int index, int selected, String topTitle, String[] entries, GameMap map,
			int maxRows) {
		if (topTitle != null && topTitle.length() > 0) {
		}
		int lines = Math.min(maxRows, entries.length - index);
		int itemWidth = ArrayUtil.maxTextWidth(entries) + 40;
		int width = itemWidth + 20;
		int height = lines * 24 + 0 + 20;
		int left = (Display.getScreenWidth() - width) / 2;
		int top = (Display.getScreenHeight() - height) * 2 / 5;
		int x = left + 10;
		int y = top + 0 + 10 + 1;
		int scrollHeight = height - 20;

		if (map != null) {
			GameData.currentMap.drawFrame();
		}
		Display.fillPanel(left, top, width, height, panelColors);

		// The tiled frame sits 2 pixels inside the filled panel on every side.
		left += 2;
		top += 2;
		width -= 4;
		height -= 4;
		drawFrame(left, top, width, height);

		for (int l = 0; l < lines; l++) {
			int centerX = itemWidth / 2 + x;
			int rowY = l * 24 + y;
			if (selected == l + index) {
				drawSeparator(x, rowY + 5, itemWidth);
				String text = entries[l + index];
				// rowY moves to the middle of the 24-pixel row for the text; the separator behind
				// the selected entry starts 5 pixels below the row top.
				rowY += 12;
				Display.drawTextColors(text, centerX, rowY, 3, selectedTextColors);
			} else {
				String text = entries[l + index];
				rowY += 12;
				Display.drawTextColors(text, centerX, rowY, 3, normalTextColors);
			}
		}
		if (entries.length > maxRows) {
			drawScrollBar(selected, entries.length, x + itemWidth - 6, y, scrollHeight);
		}
	}

	/**
	 * Fills the area with copies of one tw by th source region. The counts round up, so the clip
	 * cuts the last row and column: width 50 with tw 16 needs 4 columns.
	 */
	private static void drawTiles(Image image, int x, int y, int width, int height, int transform, int sx, int sy,
			int tw, int th) {
		int nx = width / tw + (width % tw == 0 ? 0 : 1);
		int ny = height / th + (height % th == 0 ? 0 : 1);
		Display.setClip(x, y, width, height);
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				Display.drawRegion(image, sx, sy, tw, th, transform, x + i * tw, y + j * th, 0);
			}
		}
		Display.resetClip();
	}

	/**
	 * Shows the command bar again, calls initSpriteFade on the selection sprite when there is one,
	 * and clears the status text.
	 */
	private static void startBattleTurn(BattleScene scene, int action) {
		clearBattle(0, 0, scene);
		scene.commandVisible = true;
		if (scene.selectionSprite != null) {
			scene.initSpriteFade(scene.selectionSprite, 0, 2);
		}
		setStatusText(null);
	}

	/**
	 * Shows the text as message-box pages, split at '|' and wrapped to the box, and blocks until
	 * the last page is dismissed. Empty text returns at once.
	 */
	public static void showMessage(String text, int animFrames, int delay, boolean blocking, boolean framed) {
		if (!ArrayUtil.isEmpty(text)) {
			// Every shown message is also appended to GameData.dialogTrace with a "-->" prefix.
			GameData.dialogTrace.addElement(new StringBuffer().append("-->").append(text).toString());
			if (!GameData.animationsOn) {
				animFrames = -1;
			}
			int width = Display.getScreenWidth();
			int height = Display.getScreenHeight();
			// A content area smaller than the screen replaces the screen size when sizing the box.
			if (Display.hasContentArea()) {
				width = Display.getWidth();
				height = Display.getHeight();
			}
			int boxWidth = width - 40;
			int textWidth = boxWidth - 10;
			int[] widths = new int[0];
			int[] heights = new int[0];
			// Grow-in sizes run from 0 to the full box over animFrames frames. With animations
			// off, or animFrames 0 or less, both arrays stay empty and pages appear at full size.
			if (animFrames > 0) {
				widths = ArrayUtil.interpolate(animFrames, 0, boxWidth, false);
				heights = ArrayUtil.interpolate(animFrames, 0, 28, false);
			}
			String[] pages = ArrayUtil.wrapText(text, '|', textWidth);
			for (int i = 0; i < widths.length; i++) {
				GameData.beginFrame();
				UiRenderer.drawMessageBox(pages[0], width, height, widths[i], heights[i], false, framed);
				GameData.endFrame();
			}
			boolean running = true;
			int page = 0;
			int timer = delay;
			while (running) {
				GameData.beginFrame();
				UiRenderer.drawMessageBox(pages[page], width, height, boxWidth, 28, false, framed);
				boolean advance = false;
				// Confirm, back or the pointer advances a page and marks dialogCancelled.
				if (Display.isConfirmPressed() || Display.isBackPressed() || Display.isPointerPressed()) {
					dialogCancelled = true;
					advance = true;
				}
				int nextTimer;
				// A positive delay also advances the page once the timer has gone below 0. The
				// timer is tested before it is decremented, so delay 20 advances on the 22nd frame
				// of a page. A zero or negative delay waits for input only.
				if (delay > 0) {
					nextTimer = timer - 1;
					if (timer < 0) {
						advance = true;
					}
				} else {
					nextTimer = timer;
				}
				if (advance) {
					page++;
					if (page >= pages.length) {
						timer = nextTimer;
						running = false;
					} else {
						timer = delay;
					}
				} else {
					timer = nextTimer;
				}
				GameData.endFrame();
				// Each later page grows in again before it is shown at full size; no grow-in runs
				// after the last page.
				if (advance && running) {
					for (int i = 0; i < widths.length; i++) {
						GameData.beginFrame();
						UiRenderer.drawMessageBox(pages[page], width, height, widths[i], heights[i], false, framed);
						GameData.endFrame();
					}
				}
			}
		}
	}

	/**
	 * Shows the text two lines at a time in a talk box, wrapped with a 35-pixel margin when the
	 * speaker has a portrait and 30 otherwise. Each confirm or pointer press moves on two lines,
	 * and the box closes once the offset passes the end: with 5 lines, the third press gives
	 * offset 6 and ends it. UiRenderer.talkSkipped also ends it. The text is logged to
	 * GameData.dialogTrace as speaker:text.
	 */
	public static void showDialog(String speaker, String text, int x, int y, boolean drawMap, boolean framed) {
		GameData.dialogTrace.addElement(new StringBuffer().append(speaker).append(":").append(text).toString());
		int margin = getRoleHeadSprite(speaker) != null ? 35 : 30;
		String[] lines = ArrayUtil.wrapText(text, '|', Display.getScreenWidth() - margin);
		String[] visible = new String[2];
		for (int i = 0; i < 2; i++) {
			if (i + 0 >= lines.length) {
				visible[i] = "";
			} else {
				visible[i] = lines[i + 0];
			}
		}
		if (x >= 0 && y >= 0 && GameData.animationsOn) {
		}
		boolean running = true;
		int offset = 0;
		while (running) {
			GameData.beginFrame();
			if (Display.isConfirmPressed() || Display.isPointerPressed()) {
				offset += 2;
				for (int i = 0; i < 2; i++) {
					if (i + offset >= lines.length) {
						visible[i] = "";
					} else {
						visible[i] = lines[i + offset];
					}
				}
				if (offset >= lines.length) {
					running = false;
				}
				if (UiRenderer.highlightState == 0) {
					UiRenderer.highlightState = 1;
				}
			}
			// With drawMap set, actors are updated and the map is redrawn under the box each
			// frame, if a current map exists.
			if (drawMap) {
				if (GameData.currentMap != null) {
					GameData.currentMap.updateActorsOnly();
				}
				if (GameData.currentMap != null) {
					GameData.currentMap.drawFrame();
				}
			}
			UiRenderer.drawDialogBox(speaker, visible, false, framed);
			if (UiRenderer.talkSkipped) {
				running = false;
			}
			GameData.endFrame();
		}
	}

	/**
	 * Summarizes the stat change of giving the item to the hero and shows it until dismissed.
	 * Type-2 items compare against slot type + subType; other items compare against slot type.
	 */
	public static void showItemEffect(Hero hero, Item item) {
		StringBuffer text = new StringBuffer();
		Item equipped;
		if (item.type == 2) {
			equipped = getEquippedItem(hero, item.type + item.subType);
		} else {
			equipped = getEquippedItem(hero, item.type);
		}

		// When the slot already holds something, only stats whose values differ are listed, as
		// signed differences from buildDiffTexts.
		if (equipped != null) {
			statusLines = buildDiffTexts(equipped, item,
					normalizeSlot(item.type + item.subType));
			for (int j = 0; j < statusLines.length; j++) {
				if (statusLines[j] != null) {
					if (j == 0) {
						text.append((new StringBuffer()).append("最小攻击")
								.append(statusLines[j]).toString());
					} else if (j == 1) {
						text.append((new StringBuffer()).append("最大攻击")
								.append(statusLines[j]).toString());
					} else if (j == 2) {
						text.append((new StringBuffer()).append("防御")
								.append(statusLines[j]).toString());
					} else if (j == 3) {
						text.append((new StringBuffer()).append("躲避")
								.append(statusLines[j]).toString());
					} else if (j == 4) {
						text.append((new StringBuffer()).append("暴击")
								.append(statusLines[j]).toString());
					}
				}
			}
		} else {
			// With an empty slot, each stat whose field on the item is positive is printed with
			// entry 0 to 4 of Item.getStats.
			int[] stats = Item.getStats(item);
			if (item.attackMin > 0) {
				text.append((new StringBuffer()).append("最小攻击")
						.append(stats[0]).toString());
			}
			if (item.attackMax > 0) {
				text.append((new StringBuffer()).append("最大攻击")
						.append(stats[1]).toString());
			}
			if (item.defense > 0) {
				text.append((new StringBuffer()).append(" 防御").append(stats[2])
						.toString());
			}
			if (item.dodge > 0) {
				text.append((new StringBuffer()).append(" 躲避").append(stats[3])
						.toString());
			}
			if (item.critical > 0) {
				text.append((new StringBuffer()).append(" 暴击").append(stats[4])
						.toString());
			}
		}
		statusText = text.toString();

		// Repeats the message until dialogCancelled is set. An empty text (no stat changes) shows
		// nothing and never sets it, so it skips the loop.
		boolean loop = !ArrayUtil.isEmpty(statusText);
		while (loop) {
			GameData.beginFrame();
			showMessage(statusText, 3, -1, false, false);
			if (dialogCancelled) {
				loop = false;
			}
			GameData.endFrame();
		}
	}

	/**
	 * In-game system menu. entries lists systemMenuItems indices in display order, and the switch
	 * runs on those indices, not on the row. Continue, exit, the task hint, flying and a
	 * successful load close the menu; the other entries return to it.
	 */
	public static void showSystemMenu(GameMap map) {
		int[] entries = { 11, 7, 8, 2, 3, 4, 5, 6 };
		String[] labels = new String[entries.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = systemMenuItems[entries[i]];
		}
		boolean running = true;
		int index = 0;
		while (running) {
			GameData.beginFrame();
			map.drawFrame();
			Display.drawSoftKeyBar();
			Display.drawMenu(null, labels, index, true);
			if (Display.isKeyPressed(17)) {
				index = moveCursor(index, labels.length, true);
			} else if (Display.isConfirmPressed()) {
				switch (entries[index]) {
				case 0:
					if (GameData.expRate != 2) {
						if (useBonusItem(7)) {
							GameData.enableDoubleExp();
						}
						break;
					}
					showMessage("双倍经验已经开启", 3, -1, true, false);
					break;
				case 1:
					if (GameData.moneyRate != 4) {
						useBonusItem(100);
						break;
					}
					showMessage("四倍金钱已经开启", 3, -1, true, false);
					break;
				case 2:
					running = false;
					break;
				case 3:
					GameData.saveOrLoad(true);
					break;
				case 4:
					// A successful load marks the map for reload and redraw, stops its movement
					// and drops its tile cache before GameData.reloadScene rebuilds the scene.
					if (GameData.saveOrLoad(false)) {
						if (map != null) {
							map.reloadNeeded = true;
							map.redrawNeeded = true;
							map.moving = false;
							map.tileCache = null;
						}
						GameData.reloadScene();
						running = false;
					}
					break;
				case 5:
					GameData.showSettings();
					break;
				case 6:
					// titleState 1 keeps the intro from playing when the title menu runs again;
					// the game then changes to map 0.
					titleState = 1;
					GameData.changeMap(0, -1, -1, -1);
					running = false;
					break;
				case 7:
					showTalk("任务", GameData.taskText, Display.getScreenWidth() >> 1, Display.getScreenHeight() >> 1);
					running = false;
					break;
				case 8:
					map.heroActor.setFlying(true);
					running = false;
					break;
				case 9: {
					// The three-level bonus is refused while any roster member is at level 28 to
					// 31. After payment, every roster member gets level + 3, a stat refresh and
					// its own message.
					boolean allowed = true;
					for (int j = 0; j < GameData.playerParty.rosterCount; j++) {
						Unit unit = (Hero) GameData.playerParty.members[j];
						if (unit.level >= 28 && unit.level <= 31) {
							allowed = false;
						}
					}
					if (allowed) {
						if (useBonusItem(9)) {
							for (int j = 0; j < GameData.playerParty.rosterCount; j++) {
								Hero hero = (Hero) GameData.playerParty.members[j];
								hero.setLevel(hero.level + 3);
								hero.statsChanged = true;
								hero.refreshStats(0);
								showMessage(new StringBuffer().append(hero.name).append("等级提升3级").toString(), -1,
										-1, true, false);
							}
						}
						break;
					}
					showMessage("由于剧情原因|暂时不可购买", -1, -1, true, false);
					break;
				}
				case 10:
					break;
				case 11:
					useBonusItem(1);
					break;
				default:
					break;
				}
			} else if (Display.isBackPressed()) {
				running = false;
			}
			GameData.endFrame();
		}
	}

	/**
	 * A zero result from maxBuyCount means nothing more fits, which is reported with the item-full
	 * message in a framed box. Otherwise the count dialog uses the result as its upper limit.
	 */
	private static void buyItem(Item item, int mode) {
		int max = GameData.playerParty.maxBuyCount(item.itemId, mode);
		if (max == 0) {
			showMessage("物品已满无法购买", 3, 10, true, true);
		} else {
			showBuyDialog(max, mode, item, true);
		}
	}

	/**
	 * The cursor clamps to the length of GameData.unlockedTitles. Confirm opens the help page for
	 * an unlocked entry and shows a not-open message for a locked one.
	 */
	public static void showUnlockList(boolean[] unlocked, String[] entries) {
		boolean loop = true;
		int page = 0;
		while (loop) {
			GameData.beginFrame();
			UiRenderer.drawGalleryList(page, entries);
			if (Display.isBackPressed()) {
				loop = false;
			} else if (Display.isKeyPressed(17)) {
				page = moveCursor(page, GameData.unlockedTitles.length, false);
			} else if (Display.isConfirmPressed()) {
				if (unlocked[page]) {
					showHelpPage(page);
				} else {
					showMessage("暂未开启", 3, 15, false, false);
				}
			}
			GameData.endFrame();
		}
	}

	// Splits the lines into single characters, stopping once the limit is reached
	private static void splitChars(String[][] split, String[] text, int limit) {
		// Rows after the one where the limit is reached stay null: lines "ab" and "cd" with limit
		// 3 give {"a", "b"} and {"c", null}. A limit of 0 leaves every row null.
		if (limit != 0) {
			int count = 0;
			for (int j = 0; j < split.length; j++) {
				String line = text[j];
				split[j] = new String[line.length()];
				for (int l = 0; l < split[j].length; l++) {
					char c = line.charAt(l);
					split[j][l] = String.valueOf(c);
					count++;
					if (count >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Picks a count from 1 to max and trades it on confirm: mode 0 goes through tradeEquip and
	 * mode 1 through tradeItem, with 1 as the last argument where selling passes 0. Back returns
	 * false. Confirm returns true and shows the bought message only when the trade reports
	 * success.
	 */
	private static boolean showBuyDialog(int max, int mode, Item item, boolean hasBackdrop) {
		boolean purchased = true;
		int count = 1;
		while (true) {
			GameData.beginFrame();
			if (Display.isBackPressed()) {
				return false;
			}
			// Repeated keys let a held key keep changing the count; the clamp keeps it within
			// 1..max.
			if (Display.isKeyRepeated(17)) {
				if (Display.isKeyRepeated(1)) {
					count--;
				}
				if (Display.isKeyRepeated(16)) {
					count++;
				}
				count = ArrayUtil.clamp(count, 1, max);
			} else if (Display.isConfirmPressed()) {
				boolean success = false;
				if (mode == 0) {
					success = GameData.playerParty.tradeEquip(item, count, 1);
				} else if (mode == 1) {
					success = GameData.playerParty.tradeItem(item, count, 1);
				}
				if (success) {
					showMessage("购买成功", 3, 20, false, false);
				}
				return purchased;
			}
			UiRenderer.showItemCountDialog(item.name, item.buyPrice, count, max, hasBackdrop);
			GameData.endFrame();
		}
	}

	/**
	 * Lists the skills with their costs for a battle hero. Costs come from getItemValue mode 0,
	 * which reads BattleScene.currentInstance.activeUnit rather than actor. Confirm on a usable
	 * skill stores it in BattleScene.currentSkill and returns true. Otherwise a message names the
	 * first pool that would fall below 0, and the list stays. Back returns false.
	 */
	private static boolean selectSkill(BattleScene scene, Unit actor, Vector vector) {
		Item[] skills = toItemArray(vector);
		String[] names = itemNames(skills);
		int value = getItemValue(skills[0], 0);
		setMessage(skills[0].description);
		initListPaging(3, skills.length);
		int index = 0;
		while (true) {
			GameData.beginFrame();
			if (Display.isConfirmPressed()) {
				Hero hero = (Hero) actor;
				Item item = skills[index];
				// Costs are stored as amounts added to the pool, negative to spend, so a skill is
				// usable when each pool stays at or above 0. With spirit 30, maxSpirit 100,
				// mpCost -10 and spiritCostPercent -20, the result is 30 - 10 - 20 = 0, which
				// is still allowed.
				if (hero.currentHp + item.mpCost + item.spiritCostPercent * hero.maxHp / 100 >= 0
						&& hero.currentMp + item.rageCost + item.rageCostPercent * hero.maxMp / 100 >= 0
						&& hero.battleHp + item.hpCost + item.hpCostPercent * hero.battleMaxHp / 100 >= 0) {
					BattleScene.currentSkill = item;
					return true;
				}
				if (hero.currentHp + item.mpCost + item.spiritCostPercent * hero.maxHp / 100 < 0) {
					showMessage("精气不足", 3, -1, true, false);
				} else if (hero.currentMp + item.rageCost + item.rageCostPercent * hero.maxMp / 100 < 0) {
					showMessage("怒气不足", 3, -1, true, false);
				} else {
					int hpLeft = hero.battleHp + item.hpCost;
					byte percent = item.hpCostPercent;
					if (hero.battleMaxHp * percent / 100 + hpLeft < 0) {
						showMessage("血量不够", 3, -1, true, false);
					}
				}
			} else {
				if (Display.isBackPressed()) {
					return false;
				}
				if (Display.isKeyPressed(17)) {
					index = moveCursor(index, skills.length, false);
					scrollWindow(index);
					setMessage(skills[index].description);
					value = getItemValue(skills[index], 0);
				}
			}
			scene.updateFrame();
			String[] visible = pageNames(index, names);
			if (skills[index].costType == 0) {
				UiRenderer.drawBattleList(visible, pageCursor, value, 0, false, false);
			} else {
				UiRenderer.drawBattleList(visible, pageCursor, value, 3, false, false);
			}
			GameData.endFrame();
		}
	}

	/**
	 * Confirm stores the item in BattleScene.currentAction before the permit checks, so a refused
	 * item is still left there. Items needing the item permit are refused when
	 * BattleScene.itemsAllowed is off; items needing the special permit are refused when
	 * BattleScene.specialAllowed is off. Back returns false.
	 */
	private static boolean selectBattleItem(BattleScene scene, Unit actor, Item[] items) {
		boolean result = false;
		String[] names = itemNames(items);
		int value = getItemValue(items[0], 1);
		setMessage(items[0].description);
		initListPaging(3, items.length);
		int index = 0;
		while (true) {
			GameData.beginFrame();
			if (Display.isConfirmPressed()) {
				BattleScene.currentAction = items[index];
				if (BattleScene.currentAction.needsItemPermit && !BattleScene.itemsAllowed) {
					showMessage("无法在此使用", 3, -1, true, false);
				} else {
					if (!BattleScene.currentAction.needsSpecialPermit || BattleScene.specialAllowed) {
						return true;
					}
					showMessage("无法在此使用", 3, -1, true, false);
				}
			} else {
				if (Display.isBackPressed()) {
					return result;
				}
				if (Display.isKeyPressed(17)) {
					index = moveCursor(index, items.length, false);
					scrollWindow(index);
					setMessage(items[index].description);
					value = getItemValue(items[index], 1);
				}
			}
			scene.updateFrame();
			UiRenderer.drawBattleList(pageNames(index, names), pageCursor, value, 2, false, false);
			GameData.endFrame();
		}
	}

	/**
	 * Battle shop: items come from ItemTable group 1 and show their buy prices. Confirm buys
	 * through buyItem and stays in the list, so only back leaves, and that always returns false.
	 */
	private static boolean selectShopItem(BattleScene scene, short[] ids) {
		Item[] items = new Item[ids.length];
		for (int i = 0; i < ids.length; i++) {
			items[i] = ItemTable.selectItem(1, ids[i]);
		}
		String[] names = itemNames(items);
		int value = getItemValue(items[0], 2);
		setMessage(items[0].description);
		initListPaging(3, items.length);
		int index = 0;
		while (true) {
			GameData.beginFrame();
			if (Display.isConfirmPressed()) {
				buyItem(items[index], 1);
			} else {
				if (Display.isBackPressed()) {
					return false;
				}
				if (Display.isKeyPressed(17)) {
					index = moveCursor(index, items.length, false);
					scrollWindow(index);
					setMessage(items[index].description);
					value = getItemValue(items[index], 2);
				}
			}
			scene.updateFrame();
			UiRenderer.drawBattleList(pageNames(index, names), pageCursor, value, 1, false, false);
			GameData.endFrame();
		}
	}

	/**
	 * Loops until the hero commits an action, which returns true, or backs out, which returns
	 * false with nothing chosen. hero.actionFlags and scene.activeUnit are set as soon as confirm is
	 * pressed, even if the chosen action is then refused.
	 */
	public static boolean battleCommand(Hero hero, BattleScene scene) {
		boolean result = true;
		selectedIndex = 0;
		currentRoleId = hero.id;
		scene.clearFocus();
		startBattleTurn(scene, 0);
		int index = 0;
		while (true) {
			GameData.beginFrame();
			scene.updateFrame();
			// A refused or cancelled action breaks out of this block to the end-of-frame code and
			// keeps the loop going; a committed action falls through to the return after the
			// switch.
			handled: {
				if (Display.isConfirmPressed()) {
					hero.actionFlags = index;
					scene.activeUnit = hero;
					switch (index) {
					// Attack hides the command bar and calls scene.tryTarget. On true, actionState
					// becomes 0 and the command is committed. On false, the bar comes back and the
					// loop continues.
					case 0:
						endBattleView(scene);
						scene.commandActive = false;
						if (scene.tryTarget(hero)) {
							scene.actionState = 0;
							break;
						}
						startBattleTurn(scene, index);
						break handled;
					// The second command needs battleItemAllowed nonzero,
					// BattleScene.specialAllowed set, and a paid useBonusItem(2). It then sets
					// actionState 4 and calls GameData.useSoulStrike.
					case 1:
						if (battleItemAllowed == 0) {
							showMessage("此战斗无法使用", 3, 10, true, false);
							break handled;
						}
						if (BattleScene.specialAllowed) {
							if (useBonusItem(2)) {
								endBattleView(scene);
								scene.commandActive = false;
								scene.actionState = 4;
								GameData.useSoulStrike();
								break;
							}
							break handled;
						}
						showMessage("此战斗无法使用", 3, 10, true, false);
						break handled;
					case 2: {
						// Only party items matching kinds 0 and 2 are offered. When an item is
						// chosen and scene.resolveActionTargets returns true, actionState becomes
						// 2 and the command is committed; otherwise the item list opens again
						// instead of the command bar.
						Item[] items = GameData.playerParty.getItemsMatching(new int[] { 0, 2 }, null);
						if (items.length == 0) {
							showMessage("物品列表为空", 3, 10, true, false);
							break handled;
						}
						setStatusText(battleActionNames[index]);
						beginItemMenu(scene);
						boolean done = false;
						while (!done) {
							if (selectBattleItem(scene, hero, items)) {
								restoreBattleList(scene);
								scene.commandActive = false;
								if (scene.resolveActionTargets()) {
									scene.actionState = 2;
									return result;
								}
								setStatusText(battleActionNames[index]);
								scene.clearFocus();
								setBattleFlags(scene);
							} else {
								endBattleAction(scene, index);
								done = true;
							}
						}
						break handled;
					}
					// The shop returns to the command bar whatever was bought.
					case 3:
						setStatusText(battleActionNames[index]);
						beginItemMenu(scene);
						selectShopItem(scene, GameData.battleShopItems);
						endBattleAction(scene, index);
						break handled;
					case 4: {
						// Skills work like items: actionState becomes 1 when resolveSkillTargets
						// returns true; otherwise the skill list opens again.
						Vector skills = hero.getBattleSkills(scene);
						if (skills.size() == 0) {
							showMessage("技能列表为空", 3, 10, true, false);
							break handled;
						}
						setStatusText(battleActionNames[index]);
						beginItemMenu(scene);
						boolean done = false;
						while (!done) {
							if (selectSkill(scene, hero, skills)) {
								restoreBattleList(scene);
								scene.commandActive = false;
								if (scene.resolveSkillTargets()) {
									scene.actionState = 1;
									return result;
								}
								scene.clearFocus();
								setStatusText(battleActionNames[index]);
								setBattleFlags(scene);
							} else {
								endBattleAction(scene, index);
								done = true;
							}
							setMessage(null);
						}
						break handled;
					}
					default:
						break handled;
					}
					return result;
				}
				if (Display.isBackPressed()) {
					endBattleView(scene);
					scene.commandActive = false;
					result = false;
					return result;
				}
				// Left and right wrap over the five commands, with key 64 going forward and key 4
				// going back. A change runs 6 extra scene frames while scrollFrame counts down and
				// scrollDown gives the direction. The last of those frames is closed by the
				// endFrame at the bottom of the loop.
				if (Display.isKeyPressed(KEY_LEFT_RIGHT)) {
					int next = ArrayUtil.wrap(Display.isKeyPressed(64) ? index + 1
							: Display.isKeyPressed(4) ? index - 1 : index, 0, battleActionNames.length - 1);
					if (index != next) {
						scrollFrame = 6;
						if (Display.isKeyPressed(64)) {
							scrollDown = true;
						} else {
							scrollDown = false;
						}
						while (scrollFrame-- > 0) {
							GameData.beginFrame();
							scene.updateFrame();
							if (scrollFrame != 0) {
								GameData.endFrame();
							}
						}
						scrollFrame = -1;
					}
					index = next;
				}
			}
			selectedIndex = index;
			GameData.endFrame();
		}
	}

	/**
	 * Copies the names in pageStart..pageEnd into a pageSize array and records in pageCursor the
	 * row of entry i. Rows beyond pageEnd stay null when the list is shorter than the window.
	 */
	public static String[] buildItemNames(int i, Item[] as) {
		int j = 0;
		pageCursor = 0;
		String as1[] = new String[pageSize];
		for (int k = pageStart; k <= pageEnd; k++) {
			if (k == i) {
				pageCursor = j;
			}
			as1[j] = as[k].name;
			j++;
		}
		return as1;
	}

	/**
	 * Compares Item.getStats of two items, treating a null item as all zeros. For each stat it
	 * returns a signed difference, or null when the values are equal: old 10 and new 14 give "+4".
	 */
	private static String[] buildDiffTexts(Item oldItem, Item newItem, int slot) {
		int[] ai = new int[5];
		if (oldItem == null) {
			for (int j = 0; j < ai.length; j++) {
				ai[j] = 0;
			}
		} else {
			ai = Item.getStats(oldItem);
		}
		int[] ai1 = new int[ai.length];
		if (newItem == null) {
			for (int k = 0; k < ai1.length; k++) {
				ai1[k] = 0;
			}
		} else {
			ai1 = Item.getStats(newItem);
		}
		String as[] = new String[ai1.length];
		for (int l = 0; l < as.length; l++) {
			if (ai1[l] - ai[l] != 0) {
				as[l] = formatDiff(ai1[l], ai[l]);
			} else {
				as[l] = null;
			}
		}
		return as;
	}

	private static String[] itemNames(Item[] as) {
		String as1[] = new String[as.length];
		for (int i = 0; i < as1.length; i++) {
			as1[i] = as[i].name;
		}
		return as1;
	}

	private static String[] buildStatTexts(Item[] as, Hero hero) {
		String as1[] = new String[as.length];
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < as.length; i++) {
			switch (as[i].costType) {
			case 0:
				// Costs are stored negative, so the absolute value is shown. maxSpirit 200,
				// spiritCostPercent -10 and mpCost -5 give |-20 - 5| = 25, shown as "25气". Any
				// other costType yields an empty string.
				stringbuffer.append(Math.abs(hero.maxHp
						* as[i].spiritCostPercent / 100
						+ as[i].mpCost));
				stringbuffer.append("气");
				break;

			case 1:
				stringbuffer.append(Math.abs(hero.maxMp
						* as[i].rageCostPercent / 100
						+ as[i].rageCost));
				stringbuffer.append("怒");
				break;

			default:
				break;
			}
			as1[i] = stringbuffer.toString();
			stringbuffer.delete(0, stringbuffer.length());
		}
		return as1;
	}

	/**
	 * Highlights count consecutive units starting at the cursor, wrapping past the end: with 5
	 * units, count 2 and cursor 4, the result is units 4 and 0. Confirm returns them. Back clears
	 * every highlight, gives the actor the current-unit focus again, and returns an empty array.
	 */
	public static Unit[] selectTargets(BattleScene scene, Unit actor, Vector vector, int count) {
		actor.selected = false;
		Unit[] list = new Unit[vector.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = (Unit) vector.elementAt(i);
		}
		int max = Math.min(count, list.length);
		Unit[] result = new Unit[max];
		setStatusText(null);

		int idx = 0;
		while (true) {
			GameData.beginFrame();
			for (int i = 0; i < list.length; i++) {
				if (i < max) {
					result[i] = list[(i + idx) % list.length];
					result[i].selected = true;
				} else {
					list[(i + idx) % list.length].selected = false;
				}
			}
			scene.setCurrentUnit(list[idx]);
			scene.updateFrame();
			if (!Display.isKeyPressed(17)) {
				if (Display.isConfirmPressed()) {
					return result;
				}
				if (Display.isBackPressed()) {
					for (int i = 0; i < list.length; i++) {
						list[i].selected = false;
					}
					actor.selected = true;
					scene.setCurrentUnit(actor);
					result = new Unit[0];
					return result;
				}
			} else {
				idx = moveCursor(idx, list.length, true);
			}
			GameData.endFrame();
		}
	}

	private static Item[] toItemArray(Vector vector) {
		Item[] as = new Item[vector.size()];
		for (int i = 0; i < as.length; i++) {
			as[i] = (Item) vector.elementAt(i);
		}
		return as;
	}

	/**
	 * The hero's items for the slot, shifted by one so that index 0 is a null placeholder the
	 * equip screen treats as unequip.
	 */
	private static Item[] getEquipChoices(Hero hero, int i) {
		Item[] as = hero.getItemsOfType(normalizeSlot(i), getTargetKind(i));
		Item[] as1 = new Item[as.length + 1];
		for (int j = 0; j < as.length; j++) {
			as1[j + 1] = as[j];
		}
		as1[0] = null;
		return as1;
	}

	/**
	 * Shows the first min(count, rows) entries. Two entries with 3 rows give pageEnd 1; zero
	 * entries give -1, so the page readers copy nothing.
	 */
	public static void initListPaging(int rows, int count) {
		pageStart = 0;
		pageEnd = count < rows ? count - 1 : rows - 1;
		pageCursor = 0;
		pageSize = rows;
	}

	/**
	 * A zero difference would print "-0"; buildDiffTexts passes only nonzero ones.
	 */
	private static String formatDiff(int newValue, int oldValue) {
		StringBuffer stringbuffer = new StringBuffer();
		int diff = newValue - oldValue;
		if (diff > 0) {
			stringbuffer.append("+");
			stringbuffer.append(Math.abs(diff));
		} else {
			stringbuffer.append("-");
			stringbuffer.append(Math.abs(diff));
		}
		return stringbuffer.toString();
	}

	public static int selectFromList(String title, String[] items, boolean centered,
			boolean cancelable) {
		// cancelable lets back return -1; otherwise only confirm leaves the loop.
		boolean chosen = false;
		int index = 0;
		while (!chosen) {
			GameData.beginFrame();
			if (Display.isKeyPressed(17)) {
				index = moveCursor(index, items.length, false);
			} else if (Display.isConfirmPressed()) {
				chosen = true;
			} else if (cancelable && Display.isBackPressed()) {
				return -1;
			}
			Display.drawMenu(title, items, index, centered);
			GameData.endFrame();
		}
		return index;
	}

	/**
	 * Mode 0 gives a skill's absolute cost for the active hero, mode 1 the item count, and mode 2
	 * the buy price. Any other mode, or a skill whose costType is neither 0 nor 1, gives -1.
	 */
	private static int getItemValue(Item item, int i) {
		if (i == 0) {
			Hero u = (Hero) BattleScene.currentInstance.activeUnit;
			switch (item.costType) {
			case 0:
				return Math.abs(u.maxHp * item.spiritCostPercent / 100
						+ item.mpCost);

			case 1:
				return Math.abs(u.maxMp * item.rageCostPercent / 100
						+ item.rageCost);

			default:
				break;
			}
		} else if (i == 1) {
			return item.count;
		} else if (i == 2) {
			return item.buyPrice;
		}
		return -1;
	}

	/**
	 * -1 in equippedIds marks an empty slot and gives null. Otherwise the item is looked up in
	 * ItemTable group 0 and given the slot's level from equippedLevels.
	 */
	private static Item getEquippedItem(Hero hero, int i) {
		Item item = null;
		if (hero.equippedIds[i] != -1) {
			item = ItemTable.selectItem(0, hero.equippedIds[i]);
			item.equipLevel = (byte) hero.equippedLevels[i];
		}
		return item;
	}

	/**
	 * Returns from a sub-list to the command bar.
	 */
	private static void endBattleAction(BattleScene scene, int i) {
		restoreBattleList(scene);
		clearBattle(2, 0, scene);
		startBattleTurn(scene, i);
	}

	public static void showTalk(String speaker, String text, int x, int y) {
		showDialog(speaker, text, x, y, true, true);
	}

	/**
	 * Puts the item into slot subType + 2, replacing entry subType of getEquippedAccessories, so
	 * subType 1 lands in slot 3. It always reports success.
	 */
	private static boolean equipItemToRole(Hero hero, Item item) {
		// 装备替换后会导致属性变化
		showItemEffect(hero, item);
		Item[] slots = hero.getEquippedAccessories();
		hero.equip(item.subType + 2, slots[item.subType], item);
		showMessage("装备成功", 3, 20, false, false);
		return true;
	}

	/**
	 * Window copy like buildItemNames, for plain strings. The shop calls it after buildItemNames
	 * for the price column, and both set the same pageCursor.
	 */
	public static String[] pageNames(int i, String[] as) {
		int j = 0;
		pageCursor = 0;
		String as1[] = new String[pageSize];
		for (int k = pageStart; k <= pageEnd; k++) {
			if (k == i) {
				pageCursor = j;
			}
			as1[j] = as[k];
			j++;
		}
		return as1;
	}

	/**
	 * Index 0 is labelled with the unequip text; the other entries take the item names.
	 */
	private static String[] unequipNames(Item[] as) {
		String[] as1 = new String[as.length];
		for (int i = 1; i < as.length; i++) {
			as1[i] = as[i].name;
		}
		as1[0] = "卸下";
		return as1;
	}

	/**
	 * Mode 0 reads ItemTable group 0 and mode 1 reads group 1; other modes leave null entries.
	 */
	private static Item[] buildItemsByMode(int mode, short[] ids) {
		Item[] as = new Item[ids.length];
		for (int i = 0; i < ids.length; i++) {
			switch (mode) {
			case 0:
				as[i] = ItemTable.selectItem(0, ids[i]);
				break;

			case 1:
				as[i] = ItemTable.selectItem(1, ids[i]);
				break;

			default:
				break;
			}
		}
		return as;
	}

	/**
	 * Returns {down, up}: down on every entry but the last, up only on the last, and both false
	 * with fewer than 2 items. With 3 items, index 2 gives {false, true}.
	 */
	private static boolean[] getPageFlags(int i, Item[] as) {
		boolean[] flags = { true, false };
		if (as != null && as.length >= 2) {
			if (i == as.length - 1) {
				flags[0] = false;
				flags[1] = true;
			}
		} else {
			flags[0] = false;
			flags[1] = false;
		}
		return flags;
	}

	/**
	 * Shifts drawing so a content area smaller than the screen is centred, and shifts back on
	 * exit. It calls reloadImagesLite on entry and unloadAllImagesLite on exit. Prices are turned
	 * into strings once and paged in step with the names.
	 */
	public static void showShopList(int mode, short[] ids) {
		Display.translate(
				(Display.getScreenWidth() - Display.getWidth()) >> 1,
				(Display.getScreenHeight() - Display.getHeight()) >> 1);
		UiRenderer.reloadImagesLite();
		Item[] items = buildItemsByMode(mode, ids);
		String[] counts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			counts[i] = Integer.toString(items[i].buyPrice);
		}
		String title = shopNames[mode];
		initListPaging(4, items.length);
		boolean loop = true;
		int index = 0;
		while (loop) {
			GameData.beginFrame();
			if (Display.isConfirmPressed()) {
				int max = GameData.playerParty.maxBuyCount(items[index].itemId, mode);
				if (max == 0) {
					showMessage("物品已满无法购买", 3, 20, false, false);
				} else {
					showBuyDialog(max, mode, items[index], false);
				}
			} else if (Display.isBackPressed()) {
				loop = false;
			} else if (Display.isKeyPressed(17)) {
				index = moveCursor(index, items.length, false);
				scrollWindow(index);
			}
			// The up and down hints follow the cursor's position in the whole list; an empty list
			// shows no hints and shows the no-item text.
			boolean prevEnabled = index != 0;
			boolean nextEnabled = index != items.length - 1;
			String selectedName = "这里没有物品";
			String[] visibleNames = new String[0];
			String[] visibleCounts = new String[0];
			if (items.length <= 0) {
				prevEnabled = false;
				nextEnabled = false;
			} else {
				visibleNames = buildItemNames(index, items);
				visibleCounts = pageNames(index, counts);
				selectedName = items[index].description;
			}
			UiRenderer.showTwoColumnList(title, visibleNames, visibleCounts, pageCursor,
					nextEnabled, prevEnabled, selectedName);
			GameData.endFrame();
		}
		UiRenderer.unloadAllImagesLite();
		Display.translate(0, 0);
	}

	/**
	 * Reveals the text one character at a time. Each step lasts duration, counted down by 5 per
	 * frame, or by 10 when a key was held on the frame before, so duration 20 lasts 4 frames or 2.
	 * After the last character, the text stays until confirm or back. A vertical layout swaps
	 * width and height so the lines run as columns.
	 */
	public static void showTypewriter(String text, int duration, boolean horizontal) {
		String[] lines = ArrayUtil.wrapText(text, '|', Display.getScreenWidth() - 30);
		int charStep = Display.charWidth() + 5;
		int lineStep = Display.getFontHeight() + 10;
		int total = 0;
		int longest = 0;
		for (int i = 0; i < lines.length; i++) {
			total = lines[i].length() + total;
			longest = Math.max(longest, lines[i].length() * charStep);
		}
		int height = lineStep * lines.length;
		int width;
		if (!horizontal) {
			width = height;
			height = longest;
		} else {
			width = longest;
		}
		int left = Display.getScreenWidth() - width >> 1;
		int top = Display.getScreenHeight() - height >> 1;
		int speed = 5;
		// Each step rebuilds the split text with splitChars, so exactly shown characters are
		// present.
		for (int shown = 1; shown <= total; shown++) {
			String[][] chars = new String[lines.length][];
			splitChars(chars, lines, shown);
			int remaining = duration;
			while (remaining > 0 || shown == total) {
				GameData.beginFrame();
				UiRenderer.drawTable(chars, horizontal, left, top, width, height);
				remaining -= speed;
				if (shown == total && (Display.isConfirmPressed() || Display.isBackPressed())) {
					break;
				}
				speed = Display.isAnyKeyHeld() ? 10 : 5;
				GameData.endFrame();
			}
		}
	}

	public static boolean applyItemToRole(Hero hero, Item item) {
		boolean result = false;
		// Type 0 restores, type 1 teaches a skill, and other types change nothing and return
		// false. In the restore message, battleHp is reported as life, currentHp under SPIRIT_TEXT
		// and currentMp under RAGE_TEXT.
		switch (item.type) {
		case 0: {
			hero.statsChanged = true;
			int prevHp = hero.battleHp;
			// Restoration adds a percent of the maximum plus a flat bonus, then clamps to 0..max.
			// battleMaxHp 500, hpPercent 10, hpBonus 20 and battleHp 480 give 550, clamped to 500 and reported
			// as "+20".
			hero.battleHp = hero.battleMaxHp * item.hpPercent / 100 + item.hpBonus + hero.battleHp;
			hero.battleHp = ArrayUtil.clamp(hero.battleHp, 0, hero.battleMaxHp);
			int prevSpirit = hero.currentHp;
			hero.currentHp = hero.maxHp * item.mpPercent / 100 + item.mpBonus + hero.currentHp;
			hero.currentHp = ArrayUtil.clamp(hero.currentHp, 0, hero.maxHp);
			int prevRage = hero.currentMp;
			hero.currentMp = hero.maxMp * item.ragePercent / 100 + item.rageBonus + hero.currentMp;
			hero.currentMp = ArrayUtil.clamp(hero.currentMp, 0, hero.maxMp);

			// Only pools that actually rose are listed, each after a '|' so it becomes its own
			// piece of the message.
			StringBuffer sb = new StringBuffer();
			sb.append(hero.name);
			sb.append("状态恢复");
			if (hero.battleHp - prevHp > 0) {
				sb.append("|生命 +");
				sb.append(hero.battleHp - prevHp);
			}
			if (hero.currentHp - prevSpirit > 0) {
				sb.append("|精气 +");
				sb.append(hero.currentHp - prevSpirit);
			}
			if (hero.currentMp - prevRage > 0) {
				sb.append("|怒气 +");
				sb.append(hero.currentMp - prevRage);
			}
			showMessage(sb.toString(), 3, 20, false, false);
			result = true;
			break;
		}
		case 1: {
			if (ArrayUtil.contains(item.learnSkillId, hero.skillIds)) {
				showMessage("技能已经学过", 3, 20, false, false);
				break;
			}
			// exclusiveRole 0 lets any hero learn the skill. Otherwise exclusiveRole - 1 must equal the hero's
			// id.
			if (item.exclusiveRole != 0 && item.exclusiveRole - 1 != hero.id) {
				showMessage(
						(new StringBuffer()).append(hero.name)
								.append("不能领悟").toString(),
						3, 20, false, false);
				break;
			}
			String msg = hero.learnSkill(item.learnSkillId);
			if (msg == null) {
				showMessage("无法学习该技能", 3, 20, false, false);
				break;
			}
			showMessage(msg, 3, 20, false, false);
			result = true;
			break;
		}
		default:
			break;
		}
		return result;
	}

	/**
	 * Hides the command bar, sets the selection sprite's playing flag to false, and clears the
	 * description lines.
	 */
	private static void endBattleView(BattleScene scene) {
		scene.commandVisible = false;
		if (scene.selectionSprite != null) {
			scene.selectionSprite.playing = false;
		}
		clearBattle(0, 1, scene);
		setMessage(null);
	}

	/**
	 * Full-screen text page under a title bar. Keys 1 and 16 scroll 10 pixels per frame, between
	 * 25 at the top and a lower limit that keeps the last 5 lines in view; with 8 lines of height
	 * 20 that limit is -160 + 25 + 100 = -35. Texts of 5 lines or fewer do not scroll down. Back
	 * closes the page.
	 */
	private static void showTextPage(String s, String s1) {
		int titleWidth = Display.getScreenWidth();
		int clipWidth = Display.getScreenWidth();
		int clipHeight = Display.getScreenHeight() - 25 - 30;
		String[] lines = ArrayUtil.wrapText(s1, '|', Display.getScreenWidth() - 26);
		String[] buildInfo = ArrayUtil.wrapText(
				"项目号：P53|版本：1.0.0|机型：Nokia/N5800|渠道：MM|时间：2013.09.25 00:11:10",
				'|', Display.getScreenWidth() - 26);
		int lineHeight = Display.getFontHeight() + 7;
		int offsetY = 25;
		boolean flag = true;
		// Entering this key sequence replaces the text with the build information
		int[] sequence = { 1, 1, 16, 16, 64, 4, 64, 4, 128, 2, 128, 2 };
		int step = 0;
		int idle = 0;
		while (flag) {
			GameData.beginFrame();
			int newOffset;
			if (Display.isKeyDown(1)) {
				if (offsetY + 10 < 25) {
					newOffset = offsetY + 10;
				} else {
					newOffset = 25;
				}
			} else if (Display.isKeyDown(16) && lines.length > 5) {
				newOffset = -lineHeight * lines.length + 25 + lineHeight * 5;
				if (offsetY - 10 > newOffset) {
					newOffset = offsetY - 10;
				}
			} else {
				newOffset = offsetY;
			}
			flag = Display.isBackPressed() ? false : flag;
			int next;
			// A wrong key does not reset the sequence; only 12 frames in a row without the next
			// key do. After the last key, the build lines replace the text, scrolled back to the
			// top.
			if (Display.isKeyPressed(sequence[step])) {
				step++;
				next = 0;
				if (step > sequence.length - 1) {
					newOffset = 25;
					lines = buildInfo;
					idle = 0;
					step = 0;
				} else {
					idle = next;
				}
			} else {
				next = idle + 1;
				if (idle > 10) {
					step = 0;
					idle = 0;
				} else {
					idle = next;
				}
			}
			Display.setColor(0);
			Display.fillRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
			Display.setColor(65535);
			Display.drawTitle(s, 0, 0, titleWidth, 25);
			Display.setColor(16777215);
			Display.setClip(0, 25, clipWidth, clipHeight);
			for (int i = 0; i < lines.length; i++) {
				int lineY = i * lineHeight + newOffset;
				if (lineY > 0 && lineY < Display.getScreenHeight()) {
					Display.drawString(lines[i], 13, lineY, 20);
				}
			}
			Display.resetClip();
			Display.setColor(16777215);
			Display.drawSoftKeys(null, "返回");
			GameData.endFrame();
			offsetY = newOffset;
		}
	}

	/**
	 * Window copy for counts, each followed by PIECE_TEXT; it sets pageCursor the way pageNames
	 * does.
	 */
	public static String[] pageCounts(int i, short[] counts) {
		int j = 0;
		pageCursor = 0;
		String[] texts = new String[pageSize];
		for (int k = pageStart; k <= pageEnd; k++) {
			if (k == i) {
				pageCursor = j;
			}
			texts[j] = new StringBuffer().append(counts[k]).append("个").toString();
			j++;
		}
		return texts;
	}

	/**
	 * Blocks until confirm, which returns true, or back, which returns false.
	 */
	public static boolean confirmMessage(String text) {
		String[] lines = ArrayUtil.wrapText(text, '|', Display.getScreenWidth() - 28);
		boolean result = false;
		boolean done = false;
		while (!done) {
			GameData.beginFrame();
			UiRenderer.drawOverlayMessage(lines);
			if (Display.isConfirmPressed()) {
				result = true;
				done = true;
			} else if (Display.isBackPressed()) {
				result = false;
				done = true;
			}
			GameData.endFrame();
		}
		return result;
	}

	/**
	 * Maps a fixed set of speaker names to portraits held in spriteCache slots 0 to 5; two of the
	 * names share one image with actions 0 and 1. Sprite.loadMode is 1 during the lookup and 0
	 * afterwards. Any other name gives null.
	 */
	public static Sprite getRoleHeadSprite(String s) {
		Sprite obj = null;
		Sprite.loadMode = 1;
		if (ArrayUtil.isNotEmpty(s)) {
			if ("牧云枫".equals(s)) {
				obj = loadCachedSprite("a_rolehead01", 0, 0);
			} else if ("洛阳".equals(s)) {
				obj = loadCachedSprite("a_rolehead02", 0, 1);
			} else if ("倩女".equals(s)) {
				obj = loadCachedSprite("a_rolehead03_1", 0, 2);
			} else if ("冷谦".equals(s)) {
				obj = loadCachedSprite("a_rolehead03_2", 0, 3);
			} else if ("冷倩".equals(s)) {
				obj = loadCachedSprite("a_rolehead03_2", 1, 4);
			} else if ("眉间尺".equals(s)) {
				obj = loadCachedSprite("a_rolehead04", 0, 5);
			}
		}
		Sprite.loadMode = 0;
		return obj;
	}

	public static Sprite loadDefaultSprite(String s) {
		return loadSprite(s, 0);
	}

	public static int moveCursor(int index, int count, boolean wrap) {
		// Key code 1 steps back and 16 steps forward. wrap chooses wrapping over 0..count-1 instead of
		// clamping.
		if (Display.isKeyPressed(1)) {
			index--;
		}
		if (Display.isKeyPressed(16)) {
			index++;
		}
		return wrap ? ArrayUtil.wrap(index, 0, count - 1) : ArrayUtil
				.clamp(index, 0, count - 1);
	}

	private static void beginItemMenu(BattleScene scene) {
		endBattleView(scene);
		clearBattle(2, 0, scene);
		setBattleFlags(scene);
	}

	/**
	 * Slots 0 and 1 give kind 0, and higher slots give slot - 2, so slot 4 gives 2. Combined with
	 * normalizeSlot, slots 2 to 4 become type 2 with kinds 0 to 2.
	 */
	private static int getTargetKind(int i) {
		int j;
		switch (i) {
		case 0:
		case 1:
			j = 0;
			break;
		default:
			j = i - 2;
			break;
		}
		return j;
	}

	/**
	 * Equip screen for slot i of the current role. It lists an unequip entry followed by the
	 * hero's items for that slot, and shows the stat change from the current item to the
	 * highlighted one.
	 */
	private static void equipSlot(int i) {
		boolean running = true;
		int index = 0;
		Hero hero = roles[roleIndex];
		Item[] slotItems = hero.getEquippedItems();
		Item[] choices = getEquipChoices(hero, i);
		String[] names = unequipNames(choices);
		initListPaging(4, choices.length);
		int targetType = normalizeSlot(i);
		Item currentEquip = getEquippedItem(hero, i);
		String[] diffs = buildDiffTexts(currentEquip, choices[0],
				targetType);

		while (running) {
			GameData.beginFrame();
			if (Display.isBackPressed()) {
				running = false;
			} else if (Display.isKeyPressed(17)) {
				index = moveCursor(index, names.length, false);
				scrollWindow(index);
				diffs = buildDiffTexts(currentEquip,
						choices[index], targetType);
			} else if (Display.isConfirmPressed()) {
				// Unequipping an empty slot is refused. Any other confirm calls hero.equip with
				// the current item and the choice (null for unequip). It then rebuilds the
				// choices, names, paging and diff, and moves the cursor back to 0.
				if (currentEquip == null && index == 0) {
					showMessage("无法卸下",
							3, 20, false, false);
				} else {
					hero.equip(i, currentEquip, choices[index]);
					showMessage("装备已替换",
							3, 20, false, false);

					choices = getEquipChoices(hero, i);
					names = unequipNames(choices);
					initListPaging(4, choices.length);

					Item selected = choices[0];
					currentEquip = getEquippedItem(hero, i);
					diffs = buildDiffTexts(currentEquip, selected,
							targetType);
					index = 0;
				}
			}

			String[] page = pageNames(index, names);
			boolean showDown = true;
			boolean showUp = false;
			if (index == names.length - 1) {
				showDown = false;
				showUp = true;
			}
			if (names.length == 1) {
				showDown = false;
				showUp = false;
			}

			if (index == 0) {
				UiRenderer.drawEquipChoices(roles, roleIndex,
						slotItems, i, page, pageCursor,
						"卸下当前装备", diffs, showDown, showUp);
			} else {
				UiRenderer.drawEquipChoices(roles, roleIndex,
						slotItems, i, page, pageCursor,
						choices[index].description, diffs, showDown, showUp);
			}

			GameData.endFrame();
		}
	}

	/**
	 * Mode 1 loads equipment and mode 2 goods. The lists stay in the static fields until
	 * clearItemLists. itemIcons holds the icon frame from itemIconFrame for each item.
	 */
	private static void loadItemList(int i) {
		itemMode = i;
		if (itemMode == 1) {
			itemList = GameData.playerParty.getStockMatching(new int[] { 0, 1, 2 }, -1);
			itemCountList = GameData.playerParty.stockCounts;
		} else if (itemMode == 2) {
			itemList = GameData.playerParty.getItemsMatching(new int[] { 0, 1, 2, 3, 4 }, null);
			itemCountList = GameData.playerParty.itemCounts;
		}

		itemIcons = new int[itemList.length];
		for (int j = 0; j < itemIcons.length; j++) {
			itemIcons[j] = itemIconFrame(i, itemList[j]);
		}

		itemCountTexts = new String[itemList.length];
		for (int k = 0; k < itemCountTexts.length; k++) {
			itemCountTexts[k] = Integer.toString(itemCountList[k]);
		}

		// One row more than the filled rows, held between 4 and 30: 12 items give 12 / 5 + 1 = 3,
		// which is raised to 4.
		pageCount = itemIcons.length / 5 + 1;
		pageCount = ArrayUtil.clamp(pageCount, 4, 30);
	}

	/**
	 * Equipment (1) or goods (2) tab. Confirm opens the grid. Left/right moves menuState to the
	 * next tab and returns true, so runMenu carries on. Back returns false, which closes the whole
	 * menu. The item arrays are cleared on every exit.
	 */
	private static boolean selectItemCategory(int i) {
		loadItemList(i);
		boolean running = true;
		boolean switched = false;
		while (running) {
			GameData.beginFrame();
			if (Display.isBackPressed()) {
				switched = false;
				running = false;
			} else if (Display.isKeyPressed(KEY_LEFT_RIGHT)) {
				nextMenuPage();
				switched = true;
				running = false;
			} else if (Display.isConfirmPressed()) {
				showItemList(i);
			}
			UiRenderer.showChoiceMenu(i, itemIcons, itemCountTexts,
					"未选中", -1, false, false);
			GameData.endFrame();
		}
		clearItemLists();
		return switched;
	}

	/**
	 * Shows the inventory as a grid of 5 columns with 4 rows visible at a time. page is the first
	 * visible row. iconWindow and countWindow hold the 20 visible cells, padded with -1 and ""
	 * past the end of the list.
	 */
	public static void showItemList(int i) {
		boolean running = true;
		int selected = 0;
		int[] iconWindow = new int[20];
		String[] countWindow = new String[20];
		ArrayUtil.copyInts(itemIcons, 0, iconWindow, 0,
				iconWindow.length, -1);
		ArrayUtil.copyStrings(itemCountTexts, 0, countWindow, 0,
				countWindow.length, "");
		int page = 0;

		while (running) {
			GameData.beginFrame();
			if (Display.isBackPressed()) {
				running = false;
			} else {
				if (Display.isKeyPressed(17)) {
					// Up moves one row, scrolling the window back when the cursor was on its first
					// row. Down is allowed until the last of pageCount rows, scrolling when the
					// cursor was on the window's fourth row.
					if (Display.isKeyPressed(1)) {
						if (selected >= 5) {
							if (page == selected / 5) {
								page--;
								ArrayUtil.copyInts(itemIcons,
										page * 5, iconWindow, 0,
										iconWindow.length, -1);
								ArrayUtil.copyStrings(itemCountTexts,
										page * 5, countWindow, 0,
										countWindow.length, "");
							}
							selected -= 5;
						}
					} else if (selected < (pageCount - 1) * 5) {
						if (page + 4 - 1 == selected / 5) {
							page++;
							ArrayUtil.copyInts(itemIcons,
									page * 5, iconWindow, 0,
									iconWindow.length, -1);
							ArrayUtil.copyStrings(itemCountTexts,
									page * 5, countWindow, 0,
									countWindow.length, "");
						}
						selected += 5;
					}
				} else if (Display.isKeyPressed(KEY_LEFT_RIGHT)) {
					// Key 64 moves left and any other left/right key moves right, each wrapping
					// within the row of 5, from column 0 to 4 and back. The clamp keeps the cell
					// inside the grid.
					int next = Display.isKeyPressed(64) ? (selected % 5 == 0 ? selected + 4
							: selected - 1)
							: (selected % 5 == 4 ? selected - 4 : selected + 1);
					selected = ArrayUtil.clamp(next, 0,
							pageCount * 5 - 1);
				} else if (Display.isConfirmPressed() && itemList.length > 0
						&& selected < itemList.length) {
					// Only a cell holding an item opens the actions. After a completed action, the
					// list is reloaded and the view goes back to the first cell, since items and
					// counts may have moved.
					boolean opened = showItemActions(selected);
					if (opened) {
						loadItemList(i);
						ArrayUtil.copyInts(itemIcons, 0, iconWindow, 0,
								iconWindow.length, -1);
						ArrayUtil.copyStrings(itemCountTexts, 0, countWindow, 0,
								countWindow.length, "");
						page = 0;
						selected = 0;
					}
				}
			}

			boolean showDown = true;
			boolean showUp = false;
			int lastPage = pageCount - 1;
			if (selected / 5 == lastPage) {
				showDown = false;
				showUp = true;
			}

			String desc = "这里没有物品";
			if (selected < itemList.length) {
				desc = (new StringBuffer())
						.append(itemList[selected].name)
						.append(" - ")
						.append(itemList[selected].description)
						.toString();
			}
			// selected - page * 5 is the cursor's cell among the 20 visible ones.
			UiRenderer.showChoiceMenuAlt(i, iconWindow, countWindow, desc,
					selected - page * 5, showDown, showUp);
			GameData.endFrame();
		}
	}

	private static String[] getItemActions(int i) {
		String[] as = null;
		if (i == 1) {
			as = equipActionNames;
		} else if (i == 2) {
			as = itemActionNames;
		}
		return as;
	}

	/**
	 * Use and sell actions for the item at grid index i. It returns true only when the chosen
	 * action completed, which makes showItemList reload the list.
	 */
	private static boolean showItemActions(int i) {
		boolean finished = false;
		String[] actions = getItemActions(itemMode);
		int index = 0;

		while (true) {
			GameData.beginFrame();
			if (Display.isBackPressed()) {
				return finished;
			}
			if (Display.isKeyPressed(17)) {
				index = moveCursor(index, actions.length, true);
			} else if (Display.isConfirmPressed()) {
				switch (index) {
				case 0:
					return equipOrUseItem(i);
				case 1:
					return sellItem(i);
				default:
					break;
				}
			}
			Display.drawMenu(null, actions, index, false);
			GameData.endFrame();
		}
	}

	/**
	 * Equipment tab: types 0 and 1 go into slot item.type after the effect summary, replacing the
	 * item getEquipped returns; type 2 goes through equipItemToRole; other types do nothing. Goods
	 * tab: one of the item is consumed when useItemOnRoles reports use. Back in selectRole, or a
	 * refusing hero, returns false.
	 */
	private static boolean equipOrUseItem(int i) {
		boolean result = false;
		Item item = itemList[i];

		if (itemMode == 1) {
			if (item.type != 1 && item.type != 0) {
				if (item.type == 2) {
					Hero hero = selectRole(roles);
					if (hero != null) {
						if (!hero.canUse(item)) {
							showMessage(hero.lastMessage, 3, 20, false, false);
						} else if (equipItemToRole(hero, item)) {
							result = true;
						}
					}
				}
			} else {
				Hero hero = selectRole(roles);
				if (hero != null) {
					if (!hero.canUse(item)) {
						showItemEffect(hero, item);
						showMessage(hero.lastMessage, 3, 20, false, false);
					} else {
						showItemEffect(hero, item);
						// 检查目标装备位是否有装备，有装备先脱
						Item old = hero.getEquipped(item.type);
						hero.equip(item.type, old, itemList[i]);
						showMessage("装备已替换", 3, 20,
								false, false);
						result = true;
					}
				}
			}
		} else if (itemMode == 2 && useItemOnRoles(itemList[i])) {
			GameData.playerParty.consumeItem(itemList[i].itemId, 1);
			result = true;
		}
		return result;
	}

	/**
	 * Items with sellPrice 0 or less cannot be sold. The count runs from 1 to the stack count.
	 * Confirm trades with 0 as the last argument and shows the sold message.
	 */
	private static boolean sellItem(int i) {
		boolean sold = true;
		short max = itemCountList[i];
		if (itemList[i].sellPrice > 0) {
			int count = 1;
			while (true) {
				GameData.beginFrame();
				if (Display.isBackPressed()) {
					return false;
				}
				if (Display.isKeyPressed(17)) {
					if (Display.isKeyPressed(1)) {
						count--;
					}
					if (Display.isKeyPressed(16)) {
						count++;
					}
					count = ArrayUtil.clamp(count, 1, max);
				} else if (Display.isConfirmPressed()) {
					if (itemMode == 1) {
						GameData.playerParty.tradeEquip(itemList[i], count, 0);
					} else if (itemMode == 2) {
						GameData.playerParty.tradeItem(itemList[i], count, 0);
					}
					showMessage("出售成功", 3, 20, false, false);
					return sold;
				}
				UiRenderer.showItemCountDialog(itemList[i].name,
						itemList[i].sellPrice, count, max, false);
				GameData.endFrame();
			}
		}
		showMessage("不能出售该物品,价格为0", 3, 20, false, false);
		return false;
	}

	/**
	 * Entry i uses the image numbered i + 1, so entry 0 uses /ui_1.png. The gallery text is
	 * wrapped to 137 pixels, and GameMap.drawSnowflakes draws /u_lizi.png over the scrolling page
	 * until back.
	 */
	public static void showHelpPage(int i) {
		String[] lines = ArrayUtil.wrapText(GameData.galleryTexts[i], '|', 137);
		Image helpImage = ArrayUtil.loadImage((new StringBuffer())
				.append("/ui_").append(i + 1).append(".png").toString());
		Image particle = ArrayUtil.loadImage("/u_lizi.png");
		GameMap.initParticles();
		UiRenderer.resetMessageScroll(helpImage);
		boolean loop = true;
		while (loop) {
			GameData.beginFrame();
			UiRenderer.showScrollingMessage(helpImage, lines, 137);
			if (Display.isBackPressed()) {
				loop = false;
			}
			Display.beginOverlay();
			GameMap.drawSnowflakes(particle, true);
			Display.endOverlay();
			GameData.endFrame();
		}
	}

	/**
	 * shops[i][0][0] gives the list mode and shops[i][1] the item ids. The commands come from
	 * shopCommands, so the cursor wraps over its two rows: the first opens the list and the second
	 * closes the shop.
	 */
	public static void showShop(int i) {
		if (GameData.shops[i][0][1] > 0) {
		}
		String[] commands = shopCommands;
		short shopMode = GameData.shops[i][0][0];
		int index = 0;
		boolean running = true;
		while (running) {
			GameData.beginFrame();
			if (GameData.currentMap != null) {
				GameData.currentMap.drawFrame();
			}
			Display.drawMenu("商店", commands, index, true);
			Display.drawSoftKeyBar();
			if (Display.isConfirmPressed()) {
				switch (index) {
				case 0:
					showShopList(shopMode, GameData.shops[i][1]);
					break;
				case 1:
					running = false;
					break;
				case 2:
					running = false;
					break;
				default:
					break;
				}
			} else if (Display.isBackPressed()) {
				running = false;
			} else if (Display.isKeyPressed(17)) {
				index = moveCursor(index, commands.length, true);
			}
			GameData.endFrame();
		}
	}

	/**
	 * Pays for product i through ArrayUtil.pay and returns whether the payment went through; a
	 * successful payment is passed to GameData.onPurchased. For product 1, it also shows what the
	 * purchase will give before paying, and a matching message after.
	 */
	public static boolean useBonusItem(int i) {
		if (i == 1) {
			if (!GameData.firstPurchaseDone) {
				showMessage("第一次购买金钱会赠送妙手空空", 3, 20, true, true);
			} else if (GameData.expRate != 2) {
				showMessage("第二次购买金钱会赠送双倍经验", 3, 20, true, true);
			} else {
				Unit leader = (Hero) GameData.playerParty.members[0];
				if (!(leader.level >= 28 && leader.level <= 30)) {
					showMessage("购买金钱会赠送连升三级", 3, 20, true, true);
				} else {
					showMessage("由于剧情原因|本次不升三级", -1, -1, true, false);
				}
			}
		}
		// Both message chains read the state before onPurchased runs, so they pick the same
		// branch: first the first-purchase case, then double experience not yet on, then the level
		// bonus unless the leader is at level 28 to 30.
		boolean paid = ArrayUtil.pay(i);
		if (paid && i == 1) {
			if (!GameData.firstPurchaseDone) {
				showMessage("恭喜领悟妙手空空", 3, 20, true, true);
			} else if (GameData.expRate != 2) {
				showMessage("恭喜获得双倍经验", 3, 20, true, true);
			} else {
				Unit leader = (Hero) GameData.playerParty.members[0];
				if (!(leader.level >= 28 && leader.level <= 30)) {
					showMessage("恭喜连升三级", 3, 20, true, true);
				}
			}
		}
		if (paid) {
			GameData.onPurchased(i);
		}
		return paid;
	}

	/**
	 * Moves the window by one entry when the cursor steps out of it with key 1 or 16: window 0..2
	 * with the cursor moving to 3 becomes 1..3. It handles single steps only.
	 */
	public static void scrollWindow(int i) {
		if (Display.isKeyPressed(1) && i < pageStart) {
			pageStart--;
			pageEnd--;
		}
		if (Display.isKeyPressed(16) && i > pageEnd) {
			pageStart++;
			pageEnd++;
		}
	}

	/**
	 * Slots 0 and 1 stay as they are; every other slot becomes 2.
	 */
	private static int normalizeSlot(int i) {
		switch (i) {
		case 0:
		case 1:
			break;
		default:
			i = 2;
			break;
		}
		return i;
	}

	/**
	 * Key 64 steps back and key 4 forward, the reverse of battleCommand's order.
	 */
	public static int stepIndex(int index, int count, boolean wrap) {
		if (Display.isKeyPressed(64)) {
			index--;
		}
		if (Display.isKeyPressed(4)) {
			index++;
		}
		return wrap ? ArrayUtil.wrap(index, 0, count - 1)
				: ArrayUtil.clamp(index, 0, count - 1);
	}

	/**
	 * Shows the sub-menu and hides the battle list.
	 */
	private static void setBattleFlags(BattleScene scene) {
		clearBattle(1, 0, scene);
		scene.menuVisible = true;
		scene.listVisible = false;
	}

	public static void setStatusText(String text) {
		lastStatusText = text;
	}

	/**
	 * Same page and timer rules as showMessage, but with a 32-pixel box at full screen size and
	 * without the dialog trace or dialogCancelled.
	 */
	public static void showHint(String text, int animFrames, int delay) {
		if (!ArrayUtil.isEmpty(text)) {
			if (!GameData.animationsOn) {
				animFrames = -1;
			}
			int width = Display.getScreenWidth();
			int height = Display.getScreenHeight();
			int boxWidth = width - 40;
			int textWidth = boxWidth - 10;
			int[] widths = new int[0];
			int[] heights = new int[0];
			if (animFrames > 0) {
				widths = ArrayUtil.interpolate(animFrames, 0, boxWidth, false);
				heights = ArrayUtil.interpolate(animFrames, 0, 32, false);
			}
			String[] pages = ArrayUtil.wrapText(text, '|', textWidth);
			for (int i = 0; i < widths.length; i++) {
				GameData.beginFrame();
				UiRenderer.drawHintBox(pages[0], width, height, widths[i], heights[i], true);
				GameData.endFrame();
			}
			boolean running = true;
			int page = 0;
			int timer = delay;
			while (running) {
				GameData.beginFrame();
				UiRenderer.drawHintBox(pages[page], width, height, boxWidth, 32, true);
				boolean advance = false;
				if (Display.isConfirmPressed() || Display.isBackPressed() || Display.isPointerPressed()) {
					advance = true;
				}
				int nextTimer;
				if (delay > 0) {
					nextTimer = timer - 1;
					if (timer < 0) {
						advance = true;
					}
				} else {
					nextTimer = timer;
				}
				if (advance) {
					page++;
					if (page >= pages.length) {
						timer = nextTimer;
						running = false;
					} else {
						timer = delay;
					}
				} else {
					timer = nextTimer;
				}
				GameData.endFrame();
				if (advance && running) {
					for (int i = 0; i < widths.length; i++) {
						GameData.beginFrame();
						UiRenderer.drawHintBox(pages[page], width, height, widths[i], heights[i], true);
						GameData.endFrame();
					}
				}
			}
		}
	}

	/**
	 * Loads into slot j on first use and returns that sprite afterwards, so action i only matters
	 * for the first load. A null name gives null without touching the cache.
	 */
	public static Sprite loadCachedSprite(String s, int i, int j) {
		Sprite obj;
		if (s == null) {
			obj = null;
		} else if (spriteCache[j] != null) {
			obj = spriteCache[j];
		} else {
			spriteCache[j] = loadSprite(s, i);
			obj = spriteCache[j];
		}
		return obj;
	}

	private static void restoreBattleList(BattleScene scene) {
		scene.listVisible = true;
		scene.menuVisible = false;
		clearBattle(1, 1, scene);
		setMessage(null);
	}

	/**
	 * Null or empty text gives no lines; otherwise the text is wrapped to the screen width less
	 * 40.
	 */
	public static void setMessage(String s) {
		if (s != null && !s.equals("")) {
			GameMenu.messageLines = ArrayUtil
					.wrapText(s, '|', Display.getScreenWidth() - 40);
		} else {
			GameMenu.messageLines = new String[0];
		}
	}

	public static void resetBattleFlags(String s) {
		BattleScene.currentInstance.listVisible = false;
		BattleScene.currentInstance.nameVisible = true;
	}

	/**
	 * Only non-hero units set the status text; heroes and null leave it unchanged.
	 */
	public static void setStatusFromUnit(Unit u) {
		if (u != null && !(u instanceof Hero)) {
			setStatusText(u.name);
		}
	}

	/**
	 * Draws a gradient track with caps from /u_25.png, the lower cap flipped, and places the thumb
	 * by index. With height 100, a 10-pixel thumb and 5 entries, index 2 sits at y + 4 + 2 * 82 /
	 * 4 = y + 45. With one entry, no thumb is drawn.
	 */
	private static void drawScrollBar(int index, int count, int x, int y, int height) {
		Image barImage = GameData.getImage("/u_25.png");
		int imageHeight = barImage.getHeight();
		Display.fillGradient(x + 2, y + 2, 7, height - 4, true, new int[] { 10701063, 16490825,
				2694681 });
		Display.drawRegion(barImage, 13, 0, 11, imageHeight,
				Display.getTransform(false, false), x, y, 0);
		Display.drawRegion(barImage, 13, 0, 11, imageHeight,
				Display.getTransform(false, true), x, y + height - imageHeight, 0);
		if (count > 1) {
			int position = ArrayUtil.clamp(index, 0, count - 1);
			int thumbHeight = barImage.getHeight();
			int thumbY = y + 4 + position * (height - 8 - thumbHeight) / (count - 1);
			Display.drawRegion(barImage, 0, 0, 13, thumbHeight,
					Display.getTransform(false, false), x - 1, thumbY, 0);
		}
	}

	/**
	 * Items failing checkItemUsable are refused. Type-0 items with useArea 2 go to every role that
	 * can use them, and count as used if any could. useArea 0 asks for one role, repeating while
	 * the chosen role refuses, and returns applyItemToRole's result; back returns false. Other
	 * areas return false.
	 */
	private static boolean useItemOnRoles(Item item) {
		boolean used = false;
		if (checkItemUsable(item)) {
			if (item.type == 0 && item.useArea == 2) {
				boolean[] can = new boolean[roles.length];
				boolean any = false;
				for (int j = 0; j < roles.length; j++) {
					if (roles[j].canUse(item)) {
						can[j] = true;
						any = true;
					} else {
						can[j] = false;
					}
				}

				if (!any) {
					showMessage("无法使用",
							3, 20, false, false);
				} else {
					for (int j = 0; j < roles.length; j++) {
						if (can[j]) {
							applyItemToRole(roles[j], item);
						}
					}
					used = true;
				}
			} else if (item.useArea == 0) {
				Hero role;
				while (true) {
					role = selectRole(roles);
					if (role == null) {
						return used;
					}
					if (role.canUse(item)) {
						break;
					}
					showMessage(role.lastMessage, 3, 20, false, false);
				}
				used = applyItemToRole(role, item);
				return used;
			}
		}
		return used;
	}

	/**
	 * Runs five loops in order. The first draws the map until fadeStep(true, true) reports done.
	 * The second shows /cg_<mode>.png until fadeStep(false, true) does. The third scrolls the text
	 * one pixel per frame until back. The fourth runs fadeStep(true, true) over the picture and
	 * text. The fifth runs fadeStep(false, true) over the map.
	 */
	public static void showCredits(int mode, String text) {
		boolean loop = true;
		while (loop) {
			GameData.beginFrame();
			if (GameData.currentMap != null) {
				GameData.currentMap.drawFrame();
			}
			if (Display.fadeStep(true, true)) {
				loop = false;
			}
			GameData.endFrame();
		}
		Image picture = ArrayUtil
				.loadImage((new StringBuffer()).append("/cg_").append(mode)
						.append(".png").toString());
		Image particle = ArrayUtil.loadImage("/u_lizi.png");
		GameMap.initParticles();
		int startY = picture.getHeight() + 20;
		int width = Display.getScreenWidth() - 20;
		int height = Display.getScreenHeight() - 10 - 10
				- picture.getHeight() - 30;
		int startCenterX = (Display.getScreenWidth() >> 1) - Display.charWidth() * 7 / 2;
		String lines[] = ArrayUtil.wrapText(text, '|', width);
		boolean animating = true;
		while (animating) {
			GameData.beginFrame();
			Display.clearScreen(2104360);
			Display.drawImage(picture, Display.getScreenWidth() >> 1, 10, 17);
			if (Display.fadeStep(false, true)) {
				animating = false;
			}
			GameData.endFrame();
		}
		animating = true;
		boolean allowExit = false;
		// The text starts at the bottom of its box. Once it has scrolled off the top, back is
		// enabled and the text restarts from the bottom; with 10 lines and font height 12, that
		// happens once scroll drops below -150.
		int scroll = height;
		while (animating) {
			GameData.beginFrame();
			Display.clearScreen(2104360);
			Display.drawImage(picture, Display.getScreenWidth() >> 1, 10, 17);
			Display.drawScrollingLines(lines, startCenterX, startY, width, height,
					scroll, 0, 0, 16768189);
			GameMap.drawSnowflakes(particle, false);
			int next = scroll - 1;
			if (scroll < -lines.length
					* (Display.getFontHeight() + 3)) {
				allowExit = true;
				next = height;
			}
			animating = Display.isBackPressed() && allowExit ? false : animating;
			if (allowExit) {
				Display.drawSoftKeys(null, "返回");
			}
			GameData.endFrame();
			scroll = next;
		}

		animating = true;
		while (animating) {
			GameData.beginFrame();
			Display.clearScreen(2104360);
			Display.drawImage(picture, Display.getScreenWidth() >> 1, 10, 17);
			Display.drawScrollingLines(lines, startCenterX, startY, width, height,
					scroll, 0, 0, 16768189);
			animating = Display.fadeStep(true, true) ? false : animating;
			GameData.endFrame();
		}

		animating = true;
		while (animating) {
			GameData.beginFrame();
			if (GameData.currentMap != null) {
				GameData.currentMap.drawFrame();
			}
			if (Display.fadeStep(false, true)) {
				animating = false;
			}
			GameData.endFrame();
		}
	}

	private static boolean checkItemUsable(Item item) {
		boolean result = false;
		// Refuses type-3 items with otherKind 0 or 3, type-0 items with useArea 3 or more, and
		// all type-2 items. Everything else may be used.
		if (item.type == 3
				&& (item.otherKind == 3 || item.otherKind == 0)) {
			showMessage("不能主动使用",
					3, 20, false, false);
		} else if (item.type == 0
				&& item.useArea >= 3) {
			showMessage("使用范围不对", 3, 20, false, false);
		} else if (item.type == 2) {
			showMessage("状态无需恢复",
					3, 20, false, false);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Scrolls the lines upward, second pixels per frame, through a band that leaves 61/200 of the
	 * screen height above and below it.
	 */
	public static void showScrollingText(String text, int second) {
		String lines[] = ArrayUtil.wrapText(text, '|',
				Display.getScreenWidth() - 25);
		int y = Display.getScreenHeight() * 61 / 200;

		// count is the number of steps needed to carry the text across the band plus its own
		// height. A 208-pixel screen gives y 63 and a band of 82, and 3 lines of height 15 with
		// second 2 give (82 + 60) / 2 = 71. The loop ends after count + 1 frames.
		int count = (Display.getScreenHeight() - y * 2
				+ lines.length * (Display.getFontHeight() + 5))
				/ second;
		boolean finished = false;
		int i = 0;
		while (!finished) {
			GameData.beginFrame();
			finished = i >= count ? true : finished;
			int j = ArrayUtil.clamp(i, 0, count);
			drawTrailerBackground();
			drawTextList(0, y, Display.getScreenWidth(), Display.getScreenHeight() - y * 2,
					lines, false, j, second);
			GameData.endFrame();
			i = j + 1;
		}
	}

	/**
	 * A new sprite each call; the portrait cache is left alone.
	 */
	public static Sprite loadSprite(String s, int i) {
		Sprite created = new Sprite((new StringBuffer()).append("/").append(s).toString(), 0, true);
		created.setAction(i, false);
		return created;
	}

	public static void runMenu() {
		// Pauses the current map and shows a wait message before UiRenderer.loadImages runs.
		if (GameData.currentMap != null) {
			GameData.currentMap.setPaused(true);
			Display.drawCenteredText("请稍等...", 16777215);
			Display.flush();
		}
		Display.endOverlay();
		UiRenderer.loadImages(true);
		// Takes a snapshot of the first memberCount members for the menu, released once the menu
		// closes.
		roles = new Hero[GameData.playerParty.memberCount];
		for (int i = 0; i < roles.length; i++) {
			roles[i] = (Hero) GameData.playerParty.members[i];
		}

		// Each pass runs the loop for menuState until it returns. Tab loops return true after
		// moving menuState, and return false to close the menu.
		boolean running = true;
		while (running) {
			switch (menuState) {
			case 0:
				running = handleMainMenu();
				break;

			case 1:
				running = selectItemCategory(1);
				break;

			case 2:
				running = selectItemCategory(2);
				break;

			case 3:
				running = showGalleryMenu();
				break;

			default:
				break;
			}
		}
		roles = null;
		UiRenderer.unloadImages();
		Display.beginOverlay();
	}

	/**
	 * Steps menuState over the four tabs with wrapping. It repeats the caller's key check, so it
	 * acts only on the same frame the caller saw the key.
	 */
	private static void nextMenuPage() {
		if (Display.isKeyPressed(KEY_LEFT_RIGHT)) {
			menuState = stepIndex(menuState, tabNames.length,
					true);
		}
	}

	/**
	 * Role tab: confirm opens role browsing, left/right moves to the next tab, and back closes the
	 * menu.
	 */
	private static boolean handleMainMenu() {
		while (true) {
			GameData.beginFrame();
			if (Display.isBackPressed()) {
				return false;
			}
			if (Display.isConfirmPressed()) {
				handleRoleMenu();
			} else if (Display.isKeyPressed(KEY_LEFT_RIGHT)) {
				nextMenuPage();
				return true;
			}
			UiRenderer.drawPartyPanel(roles, -1);
			GameData.endFrame();
		}
	}

	/**
	 * Left/right moves roleIndex over the roles with wrapping; confirm opens the sub-menu for the
	 * shown role.
	 */
	private static void handleRoleMenu() {
		boolean running = true;
		while (running) {
			GameData.beginFrame();
			if (Display.isBackPressed()) {
				running = false;
			} else if (Display.isConfirmPressed()) {
				handleRoleSubMenu();
			} else if (Display.isKeyPressed(KEY_LEFT_RIGHT)) {
				nextRole();
			}
			UiRenderer.drawPartyPanel(roles, roleIndex);
			GameData.endFrame();
		}
	}

	public static void nextRole() {
		roleIndex = stepIndex(roleIndex, roles.length, true);
	}

	private static void handleRoleSubMenu() {
		int menuIdx = 0;
		boolean running = true;
		while (running) {
			GameData.beginFrame();
			if (Display.isBackPressed()) {
				running = false;
			} else if (Display.isKeyPressed(17)) {
				menuIdx = moveCursor(menuIdx, roleSubMenus.length, true);
			} else if (Display.isConfirmPressed()) {
				switch (menuIdx) {
				case 0: //属性
					showRoleEquip();
					break;

				case 1: //技能
					// The equipment and skills pages may have moved roleIndex to another role.
					if (roles[roleIndex].skillIds.length > 0) {
						showRoleSkills();
						break;
					}
					showMessage("此人暂无技能", 2, 20, false, false);
					break;

				default:
					break;
				}
			}

			UiRenderer.showPartyPage(roles, menuIdx, roleIndex);
			GameData.endFrame();
		}
	}

	/**
	 * For each entry, it first plays the skill's animation once while ignoring keys, then waits
	 * for a move, a role change or back. The animation is a new Sprite from extraTexts[0] with
	 * action extraBytes[0], released once it stops playing. Switching to a role without skills
	 * shows the no-skill message and leaves.
	 */
	private static void showRoleSkills() {
		Hero hero = roles[roleIndex];
		Item[] skills = hero.getSkillItems();
		String[] details = buildStatTexts(skills, hero);
		initListPaging(3, skills.length);
		int idx = 0;
		while (true) {
			String imgName = skills[idx].extraTexts[0];
			byte action = skills[idx].extraBytes[0];
			Sprite skillSprite = new Sprite((new StringBuffer()).append("/")
					.append(imgName).toString(), 0, true);
			skillSprite.x = Display.getWidth() >> 1;
			skillSprite.y = Display.getHeight() - 30;
			skillSprite.setAction(action, false);
			skillSprite.visible = true;
			skillSprite.playing = true;

			boolean animating = true;
			while (animating) {
				GameData.beginFrame();
				String[] page = buildItemNames(idx, skills);
				String[] pageDesc = pageNames(idx, details);
				UiRenderer.showRoleDetail(roles, roleIndex,
						pageCursor, page, skills[idx].description,
						getPageFlags(idx, skills), pageDesc);
				if (skillSprite.playing) {
					skillSprite.paint(0, 0);
					skillSprite.updateAnimation();
				} else {
					animating = false;
				}
				GameData.endFrame();
			}
			skillSprite.release();
			boolean stayOnEntry = true;
			while (stayOnEntry) {
				GameData.beginFrame();
				if (Display.isBackPressed()) {
					return;
				}
				if (Display.isKeyPressed(17)) {
					idx = moveCursor(idx, skills.length, false);
					scrollWindow(idx);
					stayOnEntry = false;
				} else if (Display.isKeyPressed(KEY_LEFT_RIGHT)) {
					nextRole();
					Hero hr = roles[roleIndex];
					skills = hr.getSkillItems();
					if (skills.length == 0) {
						showMessage("此人暂无技能", 2, 20, false, false);
						return;
					}
					details = buildStatTexts(skills, hr);
					initListPaging(3, skills.length);
					idx = 0;
					stayOnEntry = false;
				}
				String[] page = buildItemNames(idx, skills);
				String[] pageDesc = pageNames(idx, details);
				UiRenderer.showRoleDetail(roles, roleIndex,
						pageCursor, page, skills[idx].description,
						getPageFlags(idx, skills), pageDesc);
				GameData.endFrame();
			}
		}
	}

	/**
	 * The cursor wraps over the hero's equipped items. Confirm opens equipSlot for that index and
	 * rereads the items afterwards. Left/right moves to the next role.
	 */
	private static void showRoleEquip() {
		Hero hero = roles[roleIndex];
		Item[] equips = hero.getEquippedItems();
		int idx = 0;
		boolean running = true;
		while (running) {
			GameData.beginFrame();
			if (Display.isBackPressed()) {
				running = false;
			} else if (Display.isKeyPressed(17)) {
				idx = moveCursor(idx, equips.length, true);
			} else if (Display.isKeyPressed(KEY_LEFT_RIGHT)) {
				nextRole();
				hero = roles[roleIndex];
				equips = hero.getEquippedItems();
			} else if (Display.isConfirmPressed()) {
				equipSlot(idx);
				equips = hero.getEquippedItems();
			}

			boolean hasNext;
			boolean hasPrev;
			if (idx == equips.length - 1) {
				hasNext = false;
				hasPrev = true;
			} else {
				hasNext = true;
				hasPrev = false;
			}
			UiRenderer.showRoleEquip(roles, roleIndex, equips, idx,
					hasNext, hasPrev);
			GameData.endFrame();
		}
	}

	private static void clearItemLists() {
		itemList = null;
		itemCountList = null;
		itemIcons = null;
		itemCountTexts = null;
	}

	/**
	 * Each entry shows its unlocked or locked title, according to its flag. Confirm opens the
	 * entry list, left/right moves menuState and returns true, and back returns false.
	 */
	public static boolean showGalleryMenu() {
		boolean switched = false;
		boolean[] unlocked = GameData.getUnlockFlags();
		String[] entries = new String[unlocked.length];
		for (int i = 0; i < entries.length; i++) {
			if (unlocked[i]) {
				entries[i] = GameData.unlockedTitles[i];
			} else {
				entries[i] = GameData.lockedTitles[i];
			}
		}
		while (true) {
			GameData.beginFrame();
			UiRenderer.drawGalleryList(-1, entries);
			if (Display.isBackPressed()) {
				return switched;
			}
			if (Display.isKeyPressed(KEY_LEFT_RIGHT)) {
				break;
			}
			if (Display.isConfirmPressed()) {
				showUnlockList(unlocked, entries);
			}
			GameData.endFrame();
		}
		nextMenuPage();
		switched = true;
		return switched;
	}

	/**
	 * Narrows the party to the heroes with isRetired set and keeps the full member array and both
	 * counts in the saved fields. It must be paired with restoreRoles before it is called again,
	 * because a second call overwrites the saved state.
	 */
	public static void backupRoles() {
		savedRoleCountValue = GameData.playerParty.rosterCount;
		savedRoleTotal = GameData.playerParty.memberCount;
		// countJoinedRoles reads GameData.playerParty.members, so it has to run before members is
		// replaced below.
		GameData.playerParty.rosterCount = countJoinedRoles();
		GameData.playerParty.memberCount = countJoinedRoles();
		savedRoleArray = null;
		savedRoleArray = GameData.playerParty.members;
		GameData.playerParty.members = null;

		Vector list = new Vector();
		// Only the first memberCount entries are examined, so members past memberCount are left out of
		// the narrowed array.
		Hero[] heros = new Hero[savedRoleTotal];
		for (int i = 0; i < heros.length; i++) {
			Hero hero = (Hero) savedRoleArray[i];
			if (hero.isRetired) {
				list.addElement(hero);
			}
		}

		Hero[] active = new Hero[list.size()];
		for (int i = 0; i < list.size(); i++) {
			active[i] = (Hero) list.elementAt(i);
		}
		GameData.playerParty.members = active;
	}

	/**
	 * Puts back the member array and counts saved by backupRoles, then marks the saved counts -1
	 * and the saved array null.
	 */
	public static void restoreRoles() {
		GameData.playerParty.rosterCount = savedRoleCountValue;
		GameData.playerParty.memberCount = savedRoleTotal;
		savedRoleCountValue = -1;
		savedRoleTotal = -1;
		GameData.playerParty.members = null;
		GameData.playerParty.members = savedRoleArray;
		savedRoleArray = null;
	}

	/**
	 * Tiles /ui_trailer.png along the top, and vertically flipped along the bottom. The count
	 * rounds up, so a 176-pixel screen and a 50-pixel image give 175 / 50 + 1 = 4.
	 */
	public static void drawTrailerBackground() {
		Display.clearScreen(0);
		Image image = GameData.getImage("/ui_trailer.png");
		int count = (Display.getScreenWidth() - 1)
				/ image.getWidth() + 1;
		for (int j = 0; j < count; j++) {
			Display.drawImage(image, image.getWidth() * j, image.getHeight() + 0, 20 | 16);
			Display.drawTransformedImage(image, Display.getTransform(false, true),
					image.getWidth() * j, Display.getScreenHeight()
							- image.getHeight() + 0, 16 | 4);
		}
	}

	public static int showTitleMenu() {
		int menuIndex = 0;
		if (GameData.soundOn) {
			ArrayUtil.playMusic(0, true);
		}
		// Adds entry 6 before the exit entry only once; the includes checks keep repeated visits
		// from growing the list again. Certain channels show entry 7 in that place instead.
		if (GameMIDlet.isMoreGamesEnabled() && !ArrayUtil.contains(MAIN_X6_CLUB, titleMenuOrder)
				&& !ArrayUtil.contains(MAIN_MORE_GAMES, titleMenuOrder)) {
			int[] extended = new int[titleMenuOrder.length + 1];
			ArrayUtil.copy(titleMenuOrder, 0, extended, 0,
					titleMenuOrder.length);
			titleMenuOrder = extended;
			titleMenuOrder[titleMenuOrder.length - 2] = MAIN_X6_CLUB;
			titleMenuOrder[titleMenuOrder.length - 1] = MAIN_EXIT;
			if (ArrayUtil.contains(MAIN_X6_CLUB, titleMenuOrder)
					&& (GameMIDlet.isChannel("130")
							|| GameMIDlet.isChannel("190")
							|| GameMIDlet.isChannel("144") || GameMIDlet
							.isChannel("248"))) {
				titleMenuOrder[titleMenuOrder.length - 2] = MAIN_MORE_GAMES;
			}
		}
		// Each title sprite gets its image assigned directly after construction.
		Image imgTitle = ArrayUtil.loadImage("/u_06.png");
		Sprite titleLogo = new Sprite("/u_06", 0, true);
		titleLogo.animation.image = imgTitle;
		titleLogo.setAction(3, false);
		Image imgTitleBg = ArrayUtil.loadImage("/4444.png");
		Sprite titleBg = new Sprite("/4444", 0, true);
		titleBg.animation.image = imgTitleBg;
		titleBg.setAction(0, false);
		Image imgTitleDecoration = ArrayUtil
				.loadImage("/ui_fengmian.png");
		Sprite titleDecoration = new Sprite("/ui_fengmian", 0, true);
		titleDecoration.animation.image = imgTitleDecoration;
		titleDecoration.x = Display.getScreenWidth() >> 1;
		titleDecoration.y = (Display.getScreenHeight() >> 1) - 25;
		titleDecoration.setAction(0, false);
		titleDecoration.looping = false;
		Image imgHuo1 = ArrayUtil.loadImage("/huo1.png");
		Sprite huoEffect = new Sprite("/huo1", 0, true);
		huoEffect.x = Display.getScreenWidth() >> 1;
		huoEffect.y = Display.getScreenHeight() >> 1;
		huoEffect.animation.image = imgHuo1;
		huoEffect.setAction(0, false);
		Image imgSelect = ArrayUtil.loadImage("/ui_menu.png");
		titleRunning = true;
		// The intro plays only while titleState is -1; anything it throws is printed, and the
		// title continues.
		if (GameMenu.titleState == -1) {
			try {
				GameMap.playIntro();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		// First loop: the decoration animates until frame 2. After introDelay has run below 0, on
		// the 12th frame at frame 2, fadeStep is called each frame until it reports done.
		int introDelay = 10;
		while (titleRunning) {
			GameData.beginFrame();
			Display.setColor(0);
			Display.fillRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
			titleDecoration.paint(0, 0);
			if (titleDecoration.frame < 2) {
				titleDecoration.updateAnimation();
			} else if (titleDecoration.frame == 2) {
				int next = introDelay - 1;
				if (introDelay < 0 && Display.fadeStep(true, true)) {
					titleRunning = false;
				}
				introDelay = next;
			}
			GameData.endFrame();
		}

		Image image = ArrayUtil.loadImage("/cg1.png");
		Image image1 = ArrayUtil.loadImage("/cg2.png");
		Image image2 = ArrayUtil.loadImage("/u_lizi.png");
		GameMap.initParticles();
		Image gujing = ArrayUtil.loadImage("/gujing01.png");
		int menuLeft = (Display.getScreenWidth() - imgSelect.getWidth() >> 1) - 5;
		int menuRight = Display.getScreenWidth() - menuLeft;
		int menuCenterY = Display.getScreenHeight() - 10 - 9;
		boolean running = true;
		while (running) {
			GameData.beginFrame();
			GameMap.drawIntroBackground(image, image1);
			Display.drawImage(gujing, Display.getScreenWidth() >> 1,
					(Display.getScreenHeight() >> 1) - 25, 3);
			if (titleBg != null) {
				titleBg.x = (imgSelect.getWidth() >> 1) + menuLeft + 5;
				titleBg.y = menuCenterY;
				titleBg.paint(0, 0);
				titleBg.updateAnimation();
			}
			// The menu image has one 19-pixel row per MAIN_ value, so the selected value picks the
			// row: MAIN_HELP uses the row starting at y 38.
			Display.drawRegion(imgSelect, 0, titleMenuOrder[menuIndex] * 19,
					imgSelect.getWidth(), 19, Display.getTransform(false, false),
					Display.getScreenWidth() >> 1, Display.getScreenHeight() - 10, 33);
			if (imgHuo1 != null && huoEffect != null) {
				// huoEffect is placed by GameData.currentMap's camera, so a current map has to
				// exist while this screen runs.
				huoEffect.paint(GameData.currentMap.cameraX - 3, GameData.currentMap.cameraY);
				huoEffect.updateAnimation();
			}
			if (imgTitleDecoration != null && titleDecoration != null) {
				titleDecoration.paint(0, 0);
				titleDecoration.updateAnimation();
			}
			if (imgTitle != null) {
				titleLogo.x = menuRight;
				titleLogo.y = menuCenterY;
				titleLogo.flipped = false;
				titleLogo.paint(0, 0);
				titleLogo.x = menuLeft;
				titleLogo.y = menuCenterY;
				titleLogo.flipped = true;
				titleLogo.paint(0, 0);
				titleLogo.updateAnimation();
			}
			GameMap.drawSnowflakes(image2, false);
			if (Display.isConfirmPressed()) {
				switch (titleMenuOrder[menuIndex]) {
				// New game sets up the data, then redraws the whole title scene on every fade step
				// until fadeStep reports done.
				case MAIN_NEW_GAME: {
					GameData.newGame();
					boolean fading = true;
					while (fading) {
						GameData.beginFrame();
						GameMap.drawIntroBackground(image, image1);
						Display.drawImage(gujing, Display.getScreenWidth() >> 1,
								(Display.getScreenHeight() >> 1) - 25, 3);
						if (titleBg != null) {
							titleBg.x = (imgSelect.getWidth() >> 1) + menuLeft + 5;
							titleBg.y = menuCenterY;
							titleBg.paint(0, 0);
							titleBg.updateAnimation();
						}
						Display.drawRegion(imgSelect, 0, titleMenuOrder[menuIndex] * 19,
								imgSelect.getWidth(), 19, Display.getTransform(false, false),
								Display.getScreenWidth() >> 1, Display.getScreenHeight() - 10, 33);
						if (imgHuo1 != null && huoEffect != null) {
							huoEffect.paint(GameData.currentMap.cameraX - 3, GameData.currentMap.cameraY);
							huoEffect.updateAnimation();
						}
						if (imgTitleDecoration != null && titleDecoration != null) {
							titleDecoration.paint(0, 0);
							titleDecoration.updateAnimation();
						}
						if (imgTitle != null) {
							titleLogo.x = menuRight;
							titleLogo.y = menuCenterY;
							titleLogo.flipped = false;
							titleLogo.paint(0, 0);
							titleLogo.x = menuLeft;
							titleLogo.y = menuCenterY;
							titleLogo.flipped = true;
							titleLogo.paint(0, 0);
							titleLogo.updateAnimation();
						}
						GameMap.drawSnowflakes(image2, false);
						Display.setColor(16777215);
						Display.drawRegion(imgSelect, 0, titleMenuOrder[menuIndex] * 19,
								imgSelect.getWidth(), 19, Display.getTransform(false, false),
								Display.getScreenWidth() >> 1, Display.getScreenHeight() - 10, 33);
						fading = Display.fadeStep(true, true) ? false : fading;
						GameData.endFrame();
					}
					running = false;
					break;
				}
				// Continue leaves the title only when GameData.continueGame succeeds.
				case MAIN_CONTINUE:
					if (GameData.continueGame()) {
						running = false;
					}
					break;

				case MAIN_HELP:
					showTextPage("游戏帮助",
							"【描述】|小侠牧云枫成为了楚国的将军并且和公主踏上了拯救苍生寻找神器打开宝藏的奇幻旅程，一路上遇见许多稀奇的城池与人物，究竟结局如何呢？|【操作】|方向键（上、下、左、右）：控制菜单指令或角色移动|方向键（中）：确定/对话/开启宝箱|点击屏幕左上角：飞行/步行|点击屏幕右上角：任务提示|点击屏幕左下角：调出系统菜单/确定操作|点击屏幕右下角：调出属性菜单/取消操作 ");
					break;

				case MAIN_ABOUT:
					// Passes GameMIDlet.getMoreGamesUrl() to the bridge. APINotAvailableException
					// is printed, and the title stays.
					try {
						APIBridge.mY().d(GameMIDlet.getMoreGamesUrl());
						break;
					} catch (APINotAvailableException e) {
						e.printStackTrace();
						break;
					}

				case MAIN_SETTINGS:
					GameData.showSettings();
					break;

				case MAIN_EXIT:
					GameData.destroy();
					running = false;
					break;

				case MAIN_X6_CLUB:
				case MAIN_MORE_GAMES:
				case MAIN_QQ_CENTER:
					// Keys are cleared before and after openMoreGames; a true result destroys the
					// game data and leaves the title.
					Display.clearKeys();
					if (GameMIDlet.openMoreGames(titleMenuOrder[menuIndex], true)) {
						GameData.destroy();
						running = false;
					}
					Display.clearKeys();
					break;

				default:
					break;
				}
			} else {
				// Key 64 moves back and key 4 forward, wrapping over titleMenuOrder.
				menuIndex = Display.isKeyPressed(64) ? ArrayUtil.wrap(menuIndex - 1, 0,
						titleMenuOrder.length - 1) : Display.isKeyPressed(4) ? ArrayUtil
						.wrap(menuIndex + 1, 0,
								titleMenuOrder.length - 1)
						: menuIndex;
			}
			GameData.endFrame();
		}
		// Every path out of the menu loop returns 0.
		return 0;
	}

	/**
	 * Counts heroes with isRetired among the first memberCount members; backupRoles uses the count
	 * to size the narrowed party.
	 */
	public static int countJoinedRoles() {
		Hero[] heros = new Hero[GameData.playerParty.memberCount];
		for (int i = 0; i < heros.length; i++) {
			heros[i] = (Hero) GameData.playerParty.members[i];
		}

		int count = 0;
		for (int i = 0; i < heros.length; i++) {
			if (heros[i].isRetired) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Treats /u_27.png as four equal tiles in a row: corner, horizontal edge, vertical edge and
	 * fill. Edges and corners are mirrored for the far sides. A 32-pixel image gives 8-pixel
	 * tiles, so the fill starts 8 pixels in.
	 */
	public static void drawFrame(int x, int y, int width, int height) {
		Image image = GameData.loadImage("/u_27.png", 0);
		int tileWidth = image.getWidth() / 4;
		int tileHeight = image.getHeight();
		drawTiles(image, x + tileWidth, y + tileHeight, width - tileWidth * 2, height - tileHeight * 2,
				Display.getTransform(false, false), tileWidth * 3, 0, tileWidth, tileHeight);
		drawTiles(image, x + tileWidth, y, width - tileWidth * 2, tileHeight, Display.getTransform(false, false),
				tileWidth, 0, tileWidth, tileHeight);
		drawTiles(image, x + tileWidth, y + height - tileHeight, width - tileWidth * 2, tileHeight,
				Display.getTransform(false, true), tileWidth, 0, tileWidth, tileHeight);
		drawTiles(image, x, y + tileHeight, tileWidth, height - tileHeight * 2, Display.getTransform(false, false),
				tileWidth * 2, 0, tileWidth, tileHeight);
		drawTiles(image, x + width - tileWidth, y + tileHeight, tileWidth, height - tileHeight * 2,
				Display.getTransform(true, false), tileWidth * 2, 0, tileWidth, tileHeight);
		Display.drawRegion(image, 0, 0, tileWidth, tileHeight, Display.getTransform(false, false), x, y, 0);
		Display.drawRegion(image, 0, 0, tileWidth, tileHeight, Display.getTransform(true, false),
				x + width - tileWidth, y, 0);
		Display.drawRegion(image, 0, 0, tileWidth, tileHeight, Display.getTransform(false, true), x,
				y + height - tileHeight, 0);
		Display.drawRegion(image, 0, 0, tileWidth, tileHeight, Display.getTransform(true, true),
				x + width - tileWidth, y + height - tileHeight, 0);
	}

	/**
	 * The left half of /u_18.png is the left cap and, mirrored, the right cap. The right half is
	 * tiled between them when width exceeds both caps.
	 */
	private static void drawSeparator(int x, int y, int width) {
		Image image = GameData.getImage("/u_18.png");
		int half = image.getWidth() / 2;
		int height = image.getHeight();
		if (width > half * 2) {
			drawTiles(image, x + half, y, width - half * 2, height, 0, half, 0, half,
					height);
		}
		Display.drawRegion(image, 0, 0, half, height, 0, x, y, 0);
		Display.drawRegion(image, 0, 0, half, height, Display.getTransform(true, false), x + width - half, y,
				0);
	}
}
