/*
 * Draws the game's menu screens, party and battle status, dialog boxes and small widgets onto
 * Display through static methods, and also hosts a built-in modifier menu that edits game state
 * and exports trace data. loadImages and loadBattleImages fill the static image and sprite fields
 * that the draw methods read, and unloadImages and releaseBattleImages null them again, so each
 * screen needs its matching load call first. Most menu screens start with beginPanel, which
 * repaints the map, the background and a tab or title bar, and then add grids, lists, role cards,
 * the scrolling info bar and arrow markers. Static fields carry scroll positions and dialog
 * highlight colors between frames.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * UI rendering helpers.
 */
public class UiRenderer {

    private static final int BORDER_WIDTH = 1;
    private static final int PANEL_WIDTH = 164;
    private static final int PANEL_MARGIN = 12;
    private static final int BORDER_STYLE = 1;
    public static final int PAGE_FIRST = 0;
    public static final int PAGE_SECOND = 1;
    public static final int PAGE_THIRD = 2;
    public static final int PAGE_FOURTH = 3;
    public static final int ROLE_LIMIT = 30;

    public static final int BORDER_STYLE_NONE   = 0;
    public static final int BORDER_STYLE_FRAME  = 1;

    // Item selection result flags
    public static final int OPT_NONE = -1;
    public static final int OPT_0   = 0;
    public static final int OPT_1   = 1;
    public static final int OPT_2   = 2;
    public static final int OPT_3   = 3;
    public static final int OPT_4   = 4;

    public static final int OPT_5        = 5;
    public static final int OPT_6        = 6;
    public static final int OPT_7        = 7;
    public static final int OPT_8        = 8;
    /**
     * Pipe-separated labels of the modifier menu, in the order of cases 0 to 8 in showCheatMenu.
     * That method passes the same text as its own literal, so changing the entries in one place
     * without the other shifts which label runs which case.
     */
    public static final String MENU_OPTIONS = "修改变量|添加物品|添加装备|添加技能|修改经验|修改金钱|忽略明怪|切换关卡|跟踪输出";
    /**
     * Grey variants (variant 1 of the same sheets) that drawPartyPanel uses for every slot except
     * the selected one; loaded by loadImages and nulled by unloadImages.
     */
    private static Image attNameStrGreyImg;
    private static Image roleAttNameGreyImg;
    private static Image bigNumGreyImg;
    private static Image smallNumGreyImg;
    private static Image itemIconImg;
    private static Image moneySignImg;
    /**
     * Role sprites indexed first by hero id (0 to 2), then 0 for the selected, animated pose or 1
     * for the idle pose. Stays null unless loadImages(true) ran, and drawPartyPanel shifts its
     * layout when it is null.
     */
    private static Sprite[][] roleSprites;
    private static Image panelImg;
    private static Image panelTopImg;
    private static Image panelBottomImg;
    private static Image roleAttNameImg;
    private static Image attNameStrImg;
    private static Image attNameStr2Img;
    private static Image attIconImg;
    private static Image bigNumImg;
    private static Image smallNumImg;
    private static Image[] headImages;
    private static Image gasImg;
    private static Image gasBackImg;
    private static Image b1Img;
    private static Image b0Img;
    private static Image spareImg;
    private static Image batBigNumImg;
    private static Image batSmallNumImg;
    private static Image attDefBufIcon;
    static boolean talkSkipped;
    /**
     * Spacing tables handed to the Display digit routines together with a digit image: every
     * small-number call in this class pairs with numSpacingSmall, and every big-number call, grey
     * ones included, pairs with numSpacingBig.
     */
    public static final int[] numSpacingSmall = new int[] { 4, 5, 4 };
    public static final int[] numSpacingBig = new int[] { 6, 7, 5 };
    /**
     * Frame colors that drawExpBar and drawMiniGauge pass to drawGaugeFrame.
     */
    private static final int[] gaugeColors = new int[] { 328193, 1315860, 16757842, 1315860 };
    public static Image uiBackgroundImg = null;
    public static Sprite uiBackgroundSprite = null;
    /**
     * Where drawArrowNav puts its marker: the horizontal screen center and 15 px above the bottom.
     * Both stay 0 until loadImages runs.
     */
    private static int centerX = 0;
    private static int bottomY = 0;
    public static Image windowImg = null;
    public static Sprite windowSprite = null;
    public static Image closeImg = null;
    public static Sprite closeSprite = null;
    public static Image okImg = null;
    public static Sprite okSprite = null;
    public static Image arrowImg = null;
    public static Sprite arrowSprite = null;

    /**
     * Bar color sets. drawPartyPanel uses them by position rather than by name: the selected
     * slot's three bars take hpColors, expColors and hpColorsSelected, and every other slot uses
     * expColorsSelected for all three. drawRoleCard and drawPartyRows use hpColors for the first
     * bar and expColors for the second.
     */
    public static final int[] hpColors = new int[] { 14110546, 14689573, 11747649 };
    public static final int[] expColors = new int[] { 255, 3158245, 5724095 };
    public static final int[] hpColorsSelected = new int[] { 14857042, 13804616, 10780211 };
    public static final int[] expColorsSelected = new int[] { 9408917, 8619143, 6119525 };
    public static Image gasBarImg = null;

    static boolean textVisible = true;
    static int scrollStepA = 0, scrollStepB = 0, scrollStepC = 0;
    static int scrollStateA = -2, scrollStateB = -2;
    static int scrollOffset = 0;

    /** Scroll offset of the lines shown by showScrollingMessage. */
    public static int messageScroll = 0;

    /** Current text colors for dialog lines. */
    static int[] textColor = Display.TEXT_COLORS;

    /**
     * Colors for dialog text marked by '#' and '@' in drawDialogBox. highlightState is set to 0
     * when an '@' is met, and is set back to -1 from 1 before a plain line is drawn.
     */
    static final int[] highlightColors = new int[] { 16711680, 8983572 };
    static byte highlightState = -1;
    /**
     * One-color list for drawColorLine, used for the tab underlines and separators in drawTabs and
     * drawLabelBar.
     */
    private static int[] panelColors = new int[] { 12874247 };
    /** Scroll step of the info line (-1 or 1). */
    private static int scrollTextStep = -1;
    /** Current x of the scrolling info line. */
    private static int scrollTextX = 12;
    /** Info line text being scrolled. */
    private static String scrollText = null;
    /** Pixel width of scrollText. */
    private static int scrollTextWidth = 0;

    /**
     * Holds only static helpers, so the constructor is private.
     */
    private UiRenderer() {
    }

    /**
     * Draws one icon per battle action on a ring of five points 72 degrees apart, starting
     * straight up, centered 32 px right of and below (x, y). With highlightIdx -1 the ring is at
     * rest: radius 32, the selection sprite is painted, and the icon in the first slot uses row 0
     * of b0Img. Any other highlightIdx (0 to 5) picks a radius and a rotation from the tables, and
     * GameMenu.scrollDown decides whether that rotation is subtracted from or added to each angle;
     * drawActionRing passes GameMenu.scrollFrame here.
     */
    private static void drawFigureRing(int x, int y, int startIndex, int highlightIdx) {
        int[] angles = { 90, 162, 234, 306, 18 };
        // There are only five ring positions, so battleActionNames must have at most five entries
        // or offsets[j] goes out of range.
        int[][] offsets = new int[angles.length][2];
        int[] angleOffsets = { 72, 70, 72, 42, 30, 10 };
        int[] radii = { 30, 32, 22, 14, 26, 30 };
        int radius = 32;
        if (highlightIdx != -1) {
            radius = radii[highlightIdx];
        }
        for (int i = 0; i < offsets.length; i++) {
            int angle;
            if (highlightIdx != -1) {
                if (GameMenu.scrollDown) {
                    angle = angles[i] - angleOffsets[highlightIdx];
                } else {
                    angle = angles[i] + angleOffsets[highlightIdx];
                }
            } else {
                angle = angles[i];
            }
            // cos and sin return values scaled by 4096, which the division removes. With radius
            // 32, an angle of 90 gives the point (0, 32), and the negated y in drawCell puts it 32
            // px above the center.
            offsets[i][0] = ArrayUtil.cos(angle) * radius / 4096;
            offsets[i][1] = ArrayUtil.sin(angle) * radius / 4096;
        }
        Sprite sprite = BattleScene.currentInstance.selectionSprite;
        if (sprite != null && highlightIdx == -1) {
            sprite.x = x + 32;
            sprite.y = y;
            sprite.paint(0, 0);
            sprite.updateAnimation();
        }
        // Icons are drawn relative to the ring center through translate, and translate(0, 0)
        // afterwards restores the origin for later drawing.
        Display.translate(x + 32, y + 32);
        // i walks from startIndex through one full lap and wraps with the modulo, so the action at
        // startIndex lands in ring slot 0 at the top. With 5 actions and startIndex 3, slots 0 to
        // 4 show actions 3, 4, 0, 1 and 2.
        for (int i = startIndex, j = 0; i < GameMenu.battleActionNames.length + startIndex; i++, j++) {
            int idx = i % GameMenu.battleActionNames.length;
            int row = 1;
            if (j == 0 && highlightIdx == -1) {
                row = 0;
            }
            Display.drawCell(b0Img, 5, 2, idx, row, offsets[j][0], -offsets[j][1], 3);
        }
        Display.translate(0, 0);
    }

    /**
     * Each marker gets its own sprite instance on the same sheet, so their actions (0 window, 2
     * arrow, 5 close, 4 ok) and positions don't overwrite each other. centerX and bottomY are set
     * here and read by drawArrowNav.
     */
    public static void loadImages(boolean loadRoles) {
        // The background sprite gets no fixed action here; drawArrowNav sets action 5 or 4 on
        // every call because the same sprite serves both markers.
        uiBackgroundImg = ArrayUtil.loadImage("/u_06.png");
        uiBackgroundSprite = new Sprite("/u_06", 0, true);

        centerX = (Display.getScreenWidth() >> 1);
        bottomY = Display.getScreenHeight() - 15;

        uiBackgroundSprite.animation.image = uiBackgroundImg;

        windowImg = ArrayUtil.loadImage("/u_06.png");
        windowSprite = new Sprite("/u_06", 0, true);
        windowSprite.animation.image = windowImg;
        windowSprite.setAction(0, false);
        arrowImg = ArrayUtil.loadImage("/u_06.png");
        arrowSprite = new Sprite("/u_06", 0, true);
        arrowSprite.animation.image = arrowImg;
        arrowSprite.setAction(2, false);
        closeImg = ArrayUtil.loadImage("/u_06.png");
        closeSprite = new Sprite("/u_06", 0, true);
        closeSprite.animation.image = closeImg;
        closeSprite.setAction(5, false);
        okImg = ArrayUtil.loadImage("/u_06.png");
        okSprite = new Sprite("/u_06", 0, true);
        okSprite.animation.image = okImg;
        okSprite.setAction(4, false);

        // drawTabs splits rightMenuImg into one cell per tab name. When itemSelImg is null,
        // drawGridSlots draws a rectangle instead.
        rightMenuImg = ArrayUtil.loadImage("/ui_rightmenu.png");
        roleAttNameImg = ArrayUtil.loadImage("/ui_roleattname.png");
        attNameStrImg = ArrayUtil.loadImage("/ui_attnamestr.png");
        bigNumImg = ArrayUtil.loadImage("/ui_bignumber.png");
        smallNumImg = ArrayUtil.loadImage("/ui_smallnumber.png");
        attNameStr2Img = ArrayUtil.loadImage("/ui_attnamestr_2.png");
        attIconImg = ArrayUtil.loadImage("/ui_atticon.png");
        attNameStrGreyImg = ArrayUtil.loadImageVariant("/ui_attnamestr.png", 1);
        roleAttNameGreyImg = ArrayUtil.loadImageVariant("/ui_roleattname.png", 1);
        bigNumGreyImg = ArrayUtil.loadImageVariant("/ui_bignumber.png", 1);
        smallNumGreyImg = ArrayUtil.loadImageVariant("/ui_smallnumber.png", 1);
        itemIconImg = ArrayUtil.loadImage("/ui_itemicon.png");
        itemSelImg = ArrayUtil.loadImage("/ui_itemsel.png");
        moneySignImg = ArrayUtil.loadImage("/ui_moneysign.png");

        // Role sprites are built only on request. reloadDefaults and reloadImagesLite pass false,
        // so after unloadImages the party panel is drawn without figures.
        if (loadRoles) {
            roleSprites = new Sprite[3][2];
            for (int i = 0; i < roleSprites.length; i++) {
                roleSprites[i][0] = new Sprite("/f_role0" + (i + 1), 0, true);
                // Slot 1 is either the sheet's second frame set or, without separate frames, a
                // copy() of slot 0, so each role always has two Sprite objects to draw with.
                if (GameData.separateRoleFrames) {
                    roleSprites[i][1] = new Sprite("/f_role0" + (i + 1), 1, true);
                } else {
                    roleSprites[i][1] = roleSprites[i][0].copy();
                }
            }
        }
    }

    /**
     * Fills the bottom 68 px strip with either the current message lines or, when there are none,
     * the party status rows. The party rows are skipped while
     * BattleScene.currentInstance.needsFlush is set, so a live battle scene is needed whenever
     * messageLines is null or empty; drawPartyInfo in turn needs headImages from loadBattleImages.
     */
    public static void drawInfoLines(boolean includePartyInfo) {
        Display.getWidth();
        int panelTop = Display.getHeight() - 68;
        if (includePartyInfo) {
            drawBottomPanel();
        }

        int textY = panelTop + 34;
        Display.setColor(16768189);
        if (GameMenu.messageLines == null) {
            if (!BattleScene.currentInstance.needsFlush) {
                drawPartyInfo();
            }

        } else if (GameMenu.messageLines.length > 0) {
            // Two or more lines start 15 px higher and sit 21 px apart. With two lines and H as
            // Display.getHeight(), they are placed at H - 49 and H - 28.
            int offset = GameMenu.messageLines.length > 1 ? -15 : 0;

            for (int line = 0; line < GameMenu.messageLines.length; ++line) {
                Display.drawString(GameMenu.messageLines[line], Display.getWidth() >> 1, line * 21 + textY + offset,
                        3);
            }

        } else {
            if (!BattleScene.currentInstance.needsFlush) {
                drawPartyInfo();
            }

        }
    }

    /**
     * Draws a 5 px gauge along the bottom of a width x height box, with the text cur/max above it
     * at the box's horizontal middle. The fill is cur * (width - 2) / max, capped at the inner
     * width: width 45, cur 35 and max 120 give 35 * 43 / 120 = 12 px. When drawBar is set, max
     * must not be 0 because of that division. Passing -1 for both values shows -/- instead of
     * numbers.
     */
    public static void drawExpBar(int x, int y, int width, int height, int cur, int max, int[] colors, boolean drawText,
            boolean drawBar) {
        StringBuffer sb = new StringBuffer();
        int splitIndex;
        // splitIndex is the index of the last character of the current value, so the digit routine
        // knows where that value ends. It is 1 for 35/120 and 0 for -/-.
        if (cur == -1 && max == -1) {
            sb.append("-");
            splitIndex = sb.length() - 1;
            sb.append("/");
            sb.append("-");
        } else {
            sb.append(cur);
            splitIndex = sb.length() - 1;
            sb.append("/");
            sb.append(max);
        }
        int barX = x + 1;
        int barY = y + height - 4;
        int barWidth = width - 2;

        int fillWidth;
        if (drawBar) {
            Display.drawGaugeFrame(1, x, y + height - 5, width, 5, gaugeColors);
            fillWidth = cur * barWidth / max;
            if (fillWidth >= barWidth) {
                fillWidth = barWidth;
            }

            // A zero or negative current value draws the empty frame only.
            if (cur > 0) {
                Display.drawColorLine(barX, barY, colors, fillWidth, false);
            }
        }

        if (drawText) {
            Display.drawDigitsSplit(smallNumImg, sb.toString(), numSpacingSmall, (width >> 1) + x, y, 17,
                    splitIndex);
        }
    }

    /**
     * Tab panel with money shown and the tab itself highlighted, holding the 4x5 item grid.
     * showChoiceMenuAlt draws the same panel without the highlight or the money.
     */
    public static void showChoiceMenu(int tab, int[] slots, String[] labels, String infoText, int selected,
            boolean forward, boolean back) {
        beginPanel(null, true, tab, true, true);
        drawGridSlots(slots, labels, infoText, selected, forward, back);
    }

    /**
     * Scrolls lines upward inside a box by one step per call, using messageScroll as the shared
     * offset. With an image, the picture is drawn near the top and the box is 30 px tall at y 163.
     * Without one, the box grows to 110 px starting at y 50. The box is textWidth + 8 wide and
     * centered, while the clip reaches 40 px further to the right.
     */
    public static void showScrollingMessage(Image img, String[] lines, int textWidth) {
        beginPanel(null, true, 3, false, false);
        if (img != null) {
            Display.drawImage(img, Display.getScreenWidth() >> 1, 34, 17);
        }

        int top = 163;
        int boxWidth = textWidth + 8;
        int boxHeight = 30;
        int left = Display.getScreenWidth() - boxWidth >> 1;
        if (img == null) {
            boxHeight = 110;
            top = 50;
        }

        Display.setClip(left, top, boxWidth + 40, boxHeight);
        Display.drawScrollingLines(lines, left + 15, top, boxWidth, boxHeight, messageScroll, 8, 5, 16768189);
        Display.resetClip();
        // The test reads messageScroll before the decrement. With 4 lines and a 12 px font, the
        // limit is -4 * 15 = -60, so the frame drawn at -61 is the last one before
        // resetMessageScroll restarts the text.
        if (messageScroll-- < -lines.length * (Display.getFontHeight() + 3)) {
            resetMessageScroll(img);
        }
    }

    /**
     * Repaints the map's actors and frame, then draws a framed box with wrapped text on top. x and
     * y give the size of the area to center in, not a position: x 240 with width 200 gives left
     * 20, and y 320 with height 100 gives (220 >> 1) - 10 = 100.
     */
    public static void drawHintBox(String text, int x, int y, int width, int height, boolean flush) {
        x = x - width >> 1;
        y = (y - height >> 1) - 10;
        if (GameData.currentMap != null) {
            GameData.currentMap.updateActorsOnly();
            GameData.currentMap.drawFrame();
        }

        Display.drawBox(x, y, width, height, true);
        if (ArrayUtil.isNotEmpty(text)) {
            Display.drawWrappedText(text, x, y, width, height, Display.TEXT_COLORS, true, 4);
        }
    }

    public static void drawMessageBox(String text, int x, int y, int width, int height, boolean fill,
            boolean refresh) {
        // Same centering as drawHintBox: (x - width) >> 1 and (y - height) >> 1, less 10.
        x = x - width >> 1;
        y = (y - height >> 1) - 10;
        // With refresh, an active battle scene takes priority: its frame is updated, and the map
        // is repainted only when there is no battle. Without refresh, the box is drawn over
        // whatever is already on screen.
        if (refresh) {
            if (BattleScene.currentInstance != null) {
                BattleScene.currentInstance.updateFrame();
            } else if (GameData.currentMap != null) {
                GameData.currentMap.updateActorsOnly();
                GameData.currentMap.drawFrame();
            }
        }

        Display.drawDialogFrame(x, y, width, height, true, fill);
        if (ArrayUtil.isNotEmpty(text)) {
            Display.drawWrappedText(text, x, y, width, height, Display.TEXT_COLORS, true, 4);
        }
    }

    /**
     * Builds the three text lines of a count dialog and hands them to drawConfirmDialog.
     * canDecrease goes into the forward parameter, which shows okSprite on the right, and
     * canIncrease goes into back, which shows closeSprite on the left. So at count 1 the right
     * marker is hidden, and at count == max the left one is hidden.
     */
    public static void showItemCountDialog(String str, int price, int count, int max, boolean showPrice) {

        boolean canDecrease;
        if (count == 1) {
            canDecrease = false;
        } else {
            canDecrease = true;
        }

        boolean canIncrease;
        if (count == max) {
            canIncrease = false;
        } else {
            canIncrease = true;
        }

        // One buffer is reused for all three lines and cleared with delete between them. The count
        // line reads like 3/10 followed by a counter word.
        StringBuffer sb = new StringBuffer();
        sb.append(count);
        sb.append("/");
        sb.append(max);
        sb.append(" ");
        sb.append("个");
        String countText = sb.toString();
        sb.delete(0, sb.length());
        sb.append("总价： ");
        // The total is count times the unit price: 3 at 50 shows 150.
        sb.append(count * price);
        String priceText = sb.toString();
        sb.delete(0, sb.length());
        // The money line shows the party's current gold, not what remains after paying.
        sb.append("金钱： ");
        sb.append(GameData.playerParty.gold);
        String moneyText = sb.toString();
        drawConfirmDialog(str, countText, priceText, moneyText, canDecrease, canIncrease, showPrice);
    }

    /**
     * Title-bar panel for an item. Its picture is fitted into the 162x132 area, or scrollHdr is
     * drawn as text in the same area when there is no picture; scrollMsg goes into the scrolling
     * info bar.
     */
    public static void showItemInfo(String name, String scrollHdr, String scrollMsg, Image img) {
        beginPanel(name, true, 0, false, false);
        if (img != null) {
            Display.drawImageInRect(img, 7, 31, 162, 132);
        } else {
            Display.drawTextInRect(scrollHdr, 7, 31, 162, 132, Display.TEXT_COLORS);
        }
        drawScrollingText(scrollMsg, false);
    }

    /**
     * Draws a fixed 140x125 dialog with four rows 25 px apart: the title, the count with its two
     * markers 18 px in from each side, the total and the money. The dialog is centered on the
     * screen size, or on Display.getWidth() and getHeight() when showPrice is set.
     */
    private static void drawConfirmDialog(String str, String countText, String priceText, String moneyText,
            boolean forward, boolean back, boolean showPrice) {
        int freeWidth = Display.getScreenWidth() - 140;
        int freeHeight = Display.getScreenHeight() - 125;
        if (showPrice) {
            freeWidth = Display.getWidth() - 140;
            freeHeight = Display.getHeight() - 125;
        }

        int left = freeWidth >> 1;
        int top = freeHeight >> 1;
        int contentTop = top + 4;
        Display.drawDialogFrame(left, top, 140, 125, true, false);
        Display.drawTextInRect(str, left, contentTop + 0, 140, 23, Display.TEXT_COLORS);
        Display.drawColoredTextInRect(countText, left, contentTop + 25, 140, 23, 16768189);
        if (back) {
            closeSprite.x = left + 18;
            closeSprite.y = contentTop + 25 + 11;
            closeSprite.paint(0, 0);
            closeSprite.updateAnimation();
        }

        if (forward) {
            okSprite.x = left + 140 - 18;
            okSprite.y = contentTop + 25 + 11;
            okSprite.paint(0, 0);
            okSprite.updateAnimation();
        }

        Display.drawText(priceText, left + 15, contentTop + 50 + 11, 6, 16768189);
        Display.drawText(moneyText, left + 15, contentTop + 75 + 11, 6, 16768189);
        Display.setColor(16768189);
        Display.drawSoftKeysAt("确定", "取消", left, top, 140, 125, 6);
    }

    /**
     * Common first step of most menu screens here. It repaints the current map, if any, as a
     * backdrop, resetting the graphics state around the scene overlay. Then it draws the panel
     * background, the bottom corner markers when windowImg is loaded, and either the four tabs
     * (empty title) or a single title bar. tab and tabSelected matter only when title is empty.
     */
    public static void beginPanel(String title, boolean drawMarkers, int tab, boolean tabSelected,
            boolean showMoney) {
        if (GameData.currentMap != null) {
            Display.resetGraphics();
            GameData.currentMap.render(false);
            Display.drawSceneOverlay();
            Display.resetGraphics();
        }

        Display.drawPanelBackground();
        if (drawMarkers && windowImg != null) {
            drawScreenEdgeMarkers();
        }

        if (ArrayUtil.isEmpty(title)) {
            drawTabs(tab, tabSelected);
        } else {
            drawLabelBar(title);
        }

        // The sign and the digits are centered as one block. With gold 1234 and a 10 px sign,
        // moneyWidth is 4 * 5 + 2 + 10 = 32; on a 176 px screen signX is (144 >> 1) + 10 = 82 and
        // the digits start at 84. This needs moneySignImg from loadImages.
        if (showMoney) {
            String money = Integer.toString(GameData.playerParty.gold);
            int moneyWidth = money.length() * 5 + 2 + moneySignImg.getWidth();
            int signX = (Display.getScreenWidth() - moneyWidth >> 1) + moneySignImg.getWidth();
            Display.drawImage(moneySignImg, signX, 200, 40);
            Display.drawDigits(bigNumImg, money, numSpacingBig, signX + 2, 200, 36);
        }
    }

    /**
     * Title-bar panel with a two-column list. useScrolls and scrollEnabled end up as the forward
     * and back flags of the arrow marker.
     */
    public static void showTwoColumnList(String title, String[] col1, String[] col2, int selectedRow, boolean useScrolls,
            boolean scrollEnabled, String infoText) {
        beginPanel(title, true, 0, false, false);
        drawPairList(col1, col2, infoText, selectedRow, useScrolls, scrollEnabled);
    }

    /**
     * Draws labels from attNameStr2Img, read as five rows of equal height, with big digits beside
     * them. Row 0 goes with the level at y 92, row 1 with attack and defense 10 px apart from y
     * 104, and rows 2 to 4 with speed, luck and magic 17 px apart from y 127. compact moves the
     * digits to x 35 with another anchor, which leaves room for drawEquipChoices to put new values
     * at x 58.
     */
    private static void drawRoleStats(Hero hero, boolean compact) {
        Display.drawRegion(attNameStr2Img, 0, attNameStr2Img.getHeight() * 0 / 5, attNameStr2Img.getWidth(),
                attNameStr2Img.getHeight() / 5, Display.getTransform(false, false), 10, 86, 20);
        Display.drawDigits(bigNumImg, Integer.toString(hero.level), numSpacingBig, 53, 92, 3);
        Display.drawRegion(attNameStr2Img, 0, attNameStr2Img.getHeight() / 5, attNameStr2Img.getWidth(),
                attNameStr2Img.getHeight() / 5, Display.getTransform(false, false), 10, 106, 20);
        String[] values = { Integer.toString(hero.attack), Integer.toString(hero.defense) };
        int i;
        if (compact) {
            for (i = 0; i < values.length; i++) {
                Display.drawDigits(bigNumImg, values[i], numSpacingBig, 35, i * 10 + 104, 20);
            }
        } else {
            for (i = 0; i < values.length; i++) {
                Display.drawDigits(bigNumImg, values[i], numSpacingBig, 53, i * 10 + 104, 17);
            }
        }
        // luck (hit rate) and magic (crit rate) are stored times 100 and shown whole: 8550 shows 85.
        values = new String[] { Integer.toString(hero.speed), Integer.toString(hero.luck / 100),
                Integer.toString(hero.magic / 100) };
        for (i = 0; i < values.length; i++) {
            Display.drawRegion(attNameStr2Img, 0, (i + 2) * attNameStr2Img.getHeight() / 5, attNameStr2Img.getWidth(),
                    attNameStr2Img.getHeight() / 5, Display.getTransform(false, false), 10, i * 17 + 124, 20);
            if (compact) {
                Display.drawDigits(bigNumImg, values[i], numSpacingBig, 35, i * 17 + 127, 20);
            } else {
                Display.drawDigits(bigNumImg, values[i], numSpacingBig, 53, i * 17 + 127, 17);
            }
        }
    }

    /**
     * Panel with the leader's role card and a column of labels 21 px apart from y 93. The label
     * column starts 46 px inside a centered 155 px block: on a 176 px screen that is (21 >> 1) + 6
     * + 40 = 56.
     */
    public static void showRoleTextCentered(Hero[] party, String[] label, String[] value) {
        Hero leader = party[0];
        beginPanel(null, true, 0, true, false);
        int textX = (Display.getScreenWidth() - 155 >> 1) + 6;
        drawRoleCard(leader);
        textX += 40;
        int valueX = textX + 65;


        for (int row = 0; row < label.length; ++row) {
            Display.drawTextColors(label[row], textX, row * 21 + 93, 3, Display.TEXT_COLORS);

        }

    }

    /**
     * Same card, with the labels drawn as left-anchored text. sprite only chooses the column: x 95
     * when one is given, otherwise 6 px inside the centered 155 px block (16 on a 176 px screen).
     */
    public static void showRoleTextLeft(Hero[] party, Sprite sprite, String[] label) {
        Hero leader = party[0];
        beginPanel(null, true, 0, true, false);
        int left = Display.getScreenWidth() - 155 >> 1;
        drawRoleCard(leader);
        if (sprite != null) {
            int textX = 95;

            for (int row = 0; row < label.length; ++row) {
                Display.drawText(label[row], textX, row * 21 + 93, 6, 16768189);
            }
        } else {
            int textX = left + 6;

            for (int row = 0; row < label.length; ++row) {
                Display.drawText(label[row], textX, row * 21 + 93, 6, 16768189);
            }

        }
    }

    /**
     * Tab panel with one column per party member: figure, name image, level, and three bars with
     * their labels. The selected column is highlighted, animated and in full color, and the others
     * use grey images and a still figure. selectedSlot -1 selects no column and instead highlights
     * the tab and shows money. Columns are (screen width - 20) / 3 wide, which is 52 px on a 176
     * px screen.
     */
    public static void drawPartyPanel(Hero[] party, int selectedSlot) {
        beginPanel(null, true, 0, selectedSlot == -1, true);
        int slotWidth = (Display.getScreenWidth() - 20) / 3;
        int[] spriteOffsets = new int[] { 0, -5, -3 };
        int rowOffset;
        // Without role sprites there is no figure, so the labels, digits and bars move 30 px up to
        // fill the space.
        if (roleSprites == null) {
            rowOffset = -30;
        } else {
            rowOffset = 0;
        }

        for (int slot = 0; slot < party.length; ++slot) {
            Hero hero = party[slot];
            Image nameImg = roleAttNameImg;
            Image labelImg = attNameStrImg;
            Image numberImg = bigNumImg;
            Image smallImg = smallNumImg;
            byte shift = 0;
            if (selectedSlot == slot) {
                Display.drawHighlight(10 + slot * slotWidth, 34, slotWidth, 151, true);
            } else {
                nameImg = roleAttNameGreyImg;
                labelImg = attNameStrGreyImg;
                numberImg = bigNumGreyImg;
                smallImg = smallNumGreyImg;
            }

            // An id of -1 is rewritten to 0 on the hero itself before it indexes roleSprites,
            // spriteOffsets and the name rows, each of which has three entries.
            hero.id = hero.id == -1 ? (byte) 0 : hero.id;
            if (roleSprites != null) {
                Sprite sprite;
                if (selectedSlot == slot) {
                    sprite = roleSprites[hero.id][0];
                    sprite.updateAnimation();
                } else {
                    sprite = roleSprites[hero.id][1];
                }

                // A figure in state 0 is moved 7 px to the left.
                if (sprite.state == 0) {
                    shift = 7;
                }

                sprite.x = (slotWidth >> 1) + 10 + slot * slotWidth + spriteOffsets[hero.id] - shift;
                sprite.y = 107;
                sprite.paint(0, 0);
            }

            Display.drawCell(nameImg, 1, 3, 0, hero.id, 10 + (slotWidth >> 1) + slot * slotWidth, 44, 3);
            Display.drawCell(labelImg, 1, 5, 0, 0, 14 + slot * slotWidth, rowOffset + 122, 36);
            // Levels under 10 get a leading zero, so level 7 shows as 07.
            String levelText = Integer.toString(hero.level);
            if (hero.level < 10) {
                levelText = "0" + levelText;
            }

            Display.drawDigits(numberImg, levelText, numSpacingBig, 41 + slot * slotWidth, rowOffset + 122, 36);
            Display.drawCell(labelImg, 1, 5, 0, 1, 14 + slot * slotWidth, rowOffset + 125, 20);
            int[] spiritColors = expColorsSelected;
            int[] hpBarColors = expColorsSelected;
            int[] expBarColors = expColorsSelected;
            if (selectedSlot == slot) {
                spiritColors = hpColors;
                hpBarColors = expColors;
                expBarColors = hpColorsSelected;
            }

            drawExpBar(14 + slot * slotWidth, rowOffset + 138, 42, 5, hero.currentHp, hero.maxHp, spiritColors,
                    false, true);
            Display.drawCell(labelImg, 1, 5, 0, 2, 14 + slot * slotWidth, rowOffset + 145, 20);
            drawExpBar(14 + slot * slotWidth, rowOffset + 158, 42, 5, hero.battleHp, hero.battleMaxHp, hpBarColors, false,
                    true);
            Display.drawCell(labelImg, 1, 5, 0, 3, 14 + slot * slotWidth, rowOffset + 165, 20);
            // The third row is text only, because showBar is false. At level 99 or above it reads
            // -/- and GameData.expTable is not read.
            if (hero.level >= 99) {
                drawMiniGauge(14 + slot * slotWidth, rowOffset + 178, 42, 5, -1, -1, expBarColors, true, false);
            } else {
                drawMiniGauge(14 + slot * slotWidth, rowOffset + 178, 42, 5, hero.experience, GameData.expTable[hero.level],
                        expBarColors, true, false);
            }
        }

    }

    /**
     * Party panel followed by the role sub-menu from GameMenu.roleSubMenus.
     */
    public static void showPartyPage(Hero[] party, int memberIndex, int selection) {
        drawPartyPanel(party, selection);
        Display.drawMenu(null, GameMenu.roleSubMenus, memberIndex, false);
    }

    /**
     * Shows one hero's card and a list of label and value rows 29 px apart from y 73, with the
     * selected row drawn in selected slots. The list ends at the first empty label, so values
     * needs entries only up to that point, and arrows must hold at least two flags. Side markers
     * appear only when the party has more than one member.
     */
    public static void showRoleDetail(Hero[] party, int roleIndex, int selected, String[] labels, String infoText,
            boolean[] arrows, String[] values) {
        Hero hero = party[roleIndex];
        beginPanel(null, true, 0, false, false);
        drawRoleCard(hero);
        drawArrowNav(arrows[0], arrows[1]);
        drawScrollingText(infoText, false);

        for (int row = 0; row < labels.length; ++row) {
            int[] normalColors = Display.TEXT_COLORS;
            int[] selectedColors = Display.TEXT_COLORS;
            if (row == selected) {
                normalColors = Display.TEXT_COLORS;
                selectedColors = Display.TEXT_COLORS;
            }

            if (ArrayUtil.isEmpty(labels[row])) {
                break;
            }

            if (row == selected) {
                Display.drawSelectedSlot(9, 73 + row * 29, 105, 26, true, true);
            } else {
                Display.drawSlot(9, 73 + row * 29, 105, 26, true, true);
            }

            if (row == selected) {
                Display.drawTextInRect(labels[row], 9, 73 + row * 29, 105, 26, selectedColors);
            } else {
                Display.drawTextInRect(labels[row], 9, 73 + row * 29, 105, 26, normalColors);
            }

            if (row == selected) {
                Display.drawSelectedSlot(115, 73 + row * 29, 53, 26, true, true);
            } else {
                Display.drawSlot(115, 73 + row * 29, 53, 26, true, true);
            }

            if (row == selected) {
                Display.drawTextInRect(values[row], 115, 73 + row * 29, 53, 26, selectedColors);
            } else {
                Display.drawTextInRect(values[row], 115, 73 + row * 29, 53, 26, normalColors);
            }
        }

        if (party.length > 1) {
            drawSideMarkers();
        }

    }

    /**
     * Equipment comparison view: the hero's compact stats, a list of names and, at x 58, new
     * values aligned with the stat rows. rowOffsets + 104 gives 104, 114, 127, 144 and 161, the y
     * positions drawRoleStats uses for attack, defense, speed, luck and magic. So values holds at
     * most five entries, and an empty entry leaves its row blank.
     */
    public static void drawEquipChoices(Hero[] party, int roleIndex, Item[] items, int itemIndex, String[] names,
            int nameIndex, String infoText, String[] values, boolean forward, boolean back) {
        Hero hero = party[roleIndex];
        beginPanel(null, true, 0, false, false);
        drawRoleCard(hero);
        drawRoleStats(hero, true);
        drawNameList(names, nameIndex);
        int[] rowOffsets = new int[] { 0, 10, 23, 40, 57 };

        for (int row = 0; row < values.length; ++row) {
            if (!ArrayUtil.isEmpty(values[row])) {
                Display.drawDigits(bigNumImg, values[row], numSpacingBig, 58, rowOffsets[row] + 104, 20);
            }
        }

        drawArrowNav(forward, back);
    }

    /**
     * Equipment view of one hero: full stats, the names of the given items in the list box with
     * one selected, side markers for a party of more than one, and the arrow marker.
     */
    public static void showRoleEquip(Hero[] party, int currentRole, Item[] items, int selectedItem, boolean forward,
            boolean back) {
        Hero hero = party[currentRole];
        beginPanel(null, true, 0, false, false);
        drawRoleCard(hero);
        drawRoleStats(hero, false);
        drawItemList(items, selectedItem);
        if (party.length > 1) {
            drawSideMarkers();
        }

        drawArrowNav(forward, back);
    }

    /**
     * Draws one column per member in the bottom strip: the head icon 9 px below startY, and under
     * it two 53x12 gauges with text, 14 px apart. The first gauge uses stats 0 and 1 and the
     * second uses stats 2 and 3. Columns are (width - 34) / 3 wide, 47 px on a 176 px screen, so
     * member 1's bars start at 17 + 23 - 26 + 47 = 61.
     */
    private static void drawPartyRows(Image[] icons, int[][] stats, int startY) {
        int columnWidth = (Display.getWidth() - 34) / 3;
        int iconY = startY + 9;
        // The bar row is placed below icons[0]'s height for every member, so icons must hold at
        // least one image.
        int barsTop = iconY + icons[0].getHeight() + 1;

        for (int i = 0; i < stats.length; ++i) {
            Display.drawRegion(icons[i], 0, 0, icons[i].getWidth(), icons[i].getHeight(),
                    Display.getTransform(false, false), 17 + (columnWidth >> 1) + i * columnWidth, iconY, 17);
            // Negative values are shown as 0. A maximum clamped to 0 still reaches the fill
            // division in drawExpBar, so every member needs positive maxima.
            int spirit;
            if (stats[i][0] > 0) {
                spirit = stats[i][0];
            } else {
                spirit = 0;
            }

            int maxSpirit;
            if (stats[i][1] > 0) {
                maxSpirit = stats[i][1];
            } else {
                maxSpirit = 0;
            }

            int hp;
            if (stats[i][2] > 0) {
                hp = stats[i][2];
            } else {
                hp = 0;
            }

            int maxHp;
            if (stats[i][3] > 0) {
                maxHp = stats[i][3];
            } else {
                maxHp = 0;
            }

            if (stats[i][4] > 0) {
                int mp = stats[i][4];
            }

            if (stats[i][5] > 0) {
                int maxMp = stats[i][5];
            }

            int barY = barsTop + 1;
            int barX = 17 + (columnWidth >> 1) - 26 + i * columnWidth;
            drawExpBar(barX, barY, 53, 12, spirit, maxSpirit, hpColors, true, true);
            drawExpBar(barX, barY + 14, 53, 12, hp, maxHp, expColors, true, true);
        }

    }

    /**
     * Draws a number from a digit strip in the digitHeight rows above y, centered on x. Styles 2
     * and 3 instead draw one half of attDefBufIcon centered at (x, y): the right half for 2 and
     * the left half for 3. Style 0 uses 14x17 digits from batSmallNumImg and style 1 uses 19x26
     * digits from batBigNumImg, both loaded by loadBattleImages. Any other style leaves the image
     * null, so it may only be used with an empty digits array.
     */
    public static void drawNumberRow(short x, int y, short[] digits, int style) {
        int digitOffset;
        int digitHeight;
        Image numberImg;
        int digitWidth;
        switch (style) {
        case 0:
            numberImg = batSmallNumImg;
            digitHeight = 17;
            digitOffset = 14;
            digitWidth = 14;
            break;
        case 1:
            numberImg = batBigNumImg;
            digitHeight = 26;
            digitOffset = 19;
            digitWidth = 19;
            break;
        default:
            digitOffset = 0;
            digitHeight = 0;
            numberImg = null;
            digitWidth = 0;
            break;
        }

        switch (style) {
        case 2:
            Display.drawRegion(attDefBufIcon, attDefBufIcon.getWidth() >> 1, 0, attDefBufIcon.getWidth() >> 1,
                    attDefBufIcon.getHeight(), Display.getTransform(false, false), x, y, 3);
            break;
        case 3:
            Display.drawRegion(attDefBufIcon, 0, 0, attDefBufIcon.getWidth() >> 1, attDefBufIcon.getHeight(),
                    Display.getTransform(false, false), x, y, 3);
            break;
        default: {
            // startX centers the run: three 14 px digits at x 100 start at 100 - 14 - 7 = 79 and
            // end at 121.
            int startX = x - digits.length / 2 * digitWidth - digits.length % 2 * digitWidth / 2;

            for (int i = 0; i < digits.length; ++i) {
                // The source x is digit * width + offset, and offset equals the width, so digit d
                // comes from cell d + 1 of the strip and cell 0 is never read.
                Display.drawRegion(numberImg, digits[i] * digitWidth + digitOffset, 0, digitWidth, digitHeight, 0,
                        startX + digitWidth * i, y - digitHeight, 0);
            }
            break;
        }
        }
    }

    /**
     * Draws rows of two slots (101 and 57 px wide) 29 px apart from y 40. A null col1 entry skips
     * its row but keeps its place. Selection changes only the slot style; the text color stays the
     * same. The info bar and the arrow marker follow.
     */
    public static void drawPairList(String[] col1, String[] col2, String scrollMsg, int selected, boolean forward,
            boolean back) {
        for (int row = 0; row < col1.length; ++row) {
            if (col1[row] != null) {
                boolean isSelected;
                if (row == selected) {
                    int[] colors = Display.TEXT_COLORS;
                    isSelected = true;
                } else {
                    int[] colors = Display.TEXT_COLORS;
                    isSelected = false;
                }

                if (isSelected) {
                    Display.drawSelectedSlot(9, 40 + row * 29, 101, 26, true, true);
                    Display.drawSelectedSlot(111, 40 + row * 29, 57, 26, true, true);
                    Display.drawColoredTextInRect(col1[row], 9, 40 + row * 29, 101, 26, 16768189);
                    Display.drawColoredTextInRect(col2[row], 111, 40 + row * 29, 57, 26, 16768189);
                } else {
                    Display.drawSlot(9, 40 + row * 29, 101, 26, true, true);
                    Display.drawSlot(111, 40 + row * 29, 57, 26, true, true);
                    Display.drawColoredTextInRect(col1[row], 9, 40 + row * 29, 101, 26, 16768189);
                    Display.drawColoredTextInRect(col2[row], 111, 40 + row * 29, 57, 26, 16768189);
                }
            }
        }

        drawScrollingText(scrollMsg, false);
        drawArrowNav(forward, back);
    }

    /**
     * Draws a 110x97 list box centered horizontally in the space between a 32 px top bar and the
     * 68 px bottom panel, then raised by 48 px: for height 208 the top is (108 >> 1) + 32 - 48 =
     * 38. Options sit 23 px apart, and the selected one uses another color. Below them the amount
     * is shown with a unit word chosen by unit 0 to 3, or with no word for any other value.
     */
    public static void drawBattleList(String[] options, int selected, int amount, int unit, boolean forward,
            boolean back) {
        int boxX = Display.getWidth() - 110 >> 1;
        int boxY = (Display.getHeight() - 32 - 68 >> 1) + 32 - 48;
        int textTop = boxY + 3;
        Display.drawSlot(boxX, boxY, 110, 97, true, true);

        for (int i = 0; i < options.length; ++i) {
            if (i != selected) {
                Display.setColor(16768189);
            } else {
                Display.setColor(16774656);
            }

            if (!ArrayUtil.isEmpty(options[i])) {
                Display.drawString(options[i], boxX + 55, i * 23 + textTop + 11, 3);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(amount);
        sb.append(" ");
        switch (unit) {
        case 0:
            sb.append("精气");
            break;
        case 1:
            sb.append("两");
            break;
        case 2:
            sb.append("个");
            break;
        case 3:
            sb.append("怒气");
            break;
        default:
            break;
        }

        Display.setColor(16768189);
        boxX += 55;
        Display.drawString(sb.toString(), boxX, textTop + 69 + 11, 3);
    }

    /**
     * Draws a grid of centered text cells over the map frame. When horizontal, each row is a
     * screen row. Otherwise rows become columns from right to left, so row 0 is the rightmost
     * column and its cells run downward. The size of cells[0] sets the cell size for all rows; a
     * null row stops drawing, and an empty cell ends its row.
     */
    public static void drawTable(String[][] cells, boolean horizontal, int x, int y, int width, int height) {
        if (GameData.currentMap != null) {
            GameData.currentMap.drawFrame();
        }

        int rowHeight = height / cells.length;
        int colWidth = width / cells.length;
        if (cells != null) {
            int cellWidth = width / cells[0].length;
            int cellHeight = height / cells[0].length;

            for (int row = 0; row < cells.length; ++row) {
                String[] rowCells = cells[row];
                if (rowCells == null) {
                    return;
                }

                for (int col = 0; col < rowCells.length; ++col) {
                    String cell = rowCells[col];
                    if (ArrayUtil.isEmpty(cell)) {
                        break;
                    }

                    if (horizontal) {
                        Display.drawTextColors(cell, cellWidth * col + x + (cellWidth >> 1),
                                rowHeight * row + y + (rowHeight >> 1), 3, Display.TEXT_COLORS);
                    } else {
                        Display.drawTextColors(cell, colWidth * (cells.length - row - 1) + x + (colWidth >> 1),
                                cellHeight * col + y + (cellHeight >> 1), 3, Display.TEXT_COLORS);
                    }
                }
            }

        }
    }

    /**
     * Draws a fixed 4x5 grid of 24 px slots at a 29 x 28 px pitch from (18, 43), indexing slots
     * row by row, so only indexes 0 to 19 can appear. A slot value of -1, or an index past the end
     * of slots, is an empty slot. Otherwise the value picks a cell of the 30-cell item icon strip,
     * and labels[index] is drawn as digits in the slot's lower right corner, so labels must cover
     * every filled index.
     */
    public static void drawGridSlots(int slots[], String labels[], String infoText, int selected, boolean forward,
            boolean back) {
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 5; ++col) {
                int index = row * 5 + col;
                int slotX = col * 29 + 18;
                int slotY = row * 28 + 43;
                Display.drawSlot(slotX, slotY, 24, 24, true, true);
                if (index < slots.length && slots[index] != -1) {
                    Display.drawCell(itemIconImg, 30, 1, slots[index], 0, slotX + 12, slotY + 12, 3);

                    Display.drawDigits(bigNumImg, labels[index], numSpacingBig, slotX + 24 - 3, slotY + 24 - 3, 40);
                }

                if (index == selected) {
                    // Without itemSelImg, the selection falls back to a plain rectangle.
                    if (itemSelImg != null) {
                        Display.drawImageInRect(itemSelImg, slotX, slotY, 24, 24);
                    } else {
                        Display.drawRect(slotX, slotY, 24, 24, 16711680);
                    }
                }
            }
        }

        drawScrollingText(infoText, false);
        drawArrowNav(forward, back);
    }

    /**
     * Moves a scrolling list selection kept in state, where state[0] is the first visible row and
     * state[1] the selected row. The first key code (64, or 1 with altKeys) moves back and the
     * second (4, or 16) moves forward, and the window follows so the selection stays among the
     * visible rows. Returns true whenever one of these keys was pressed, even if the selection is
     * already at an end and wrap is off.
     */
    public static boolean stepSelection(int[] state, int visible, int total, boolean altKeys, boolean wrap) {
        boolean moved = true;
        // A window larger than the list is cut down to the list size, so wrapping back never gives
        // a negative top.
        if (visible > total) {
            visible = total;
        }
        if (Display.isKeyPressed(altKeys ? 1 : 64)) {
            if (state[1] > 0) {
                --state[1];
                if (state[0] > state[1]) {
                    --state[0];
                }
            } else if (wrap) {
                state[1] = total - 1;
                state[0] = total - visible;
            }
        } else if (Display.isKeyPressed(altKeys ? 16 : 4)) {
            // With total 10 and visible 4, moving forward from {3, 6} gives {4, 7}. Moving forward
            // from {6, 9} with wrap jumps to {0, 0}, and moving back from {0, 0} with wrap gives
            // {6, 9}.
            if (state[1] < total - 1) {
                ++state[1];
                if (state[0] + visible <= state[1]) {
                    ++state[0];
                }
            } else if (wrap) {
                state[1] = 0;
                state[0] = 0;
            }
        } else {
            moved = false;
        }

        return moved;
    }

    /**
     * Same bar as drawExpBar, but the text is drawn at (xPos, yPos) rather than at the box's
     * middle, and without the split mark. The same rules hold: -1 and -1 show -/-, and max must
     * not be 0 when showBar is set.
     */
    public static void drawMiniGauge(int xPos, int yPos, int width, int height, int cur, int max, int[] colors,
            boolean showText, boolean showBar) {
        StringBuffer str = new StringBuffer();
        int idx;
        if (cur == -1 && max == -1) {
            str.append("-");
            idx = str.length() - 1;
            str.append("/");
            str.append("-");
        } else {
            str.append(cur);
            idx = str.length() - 1;
            str.append("/");
            str.append(max);
        }
        int barX = xPos + 1;
        int barY = yPos + height - 4;
        int barWidth = width - 2;
        int fillWidth;
        if (showBar) {
            Display.drawGaugeFrame(1, xPos, yPos + height - 5, width, 5, gaugeColors);
            fillWidth = cur * barWidth / max;
            if (fillWidth >= barWidth) {
                fillWidth = barWidth;
            }
            if (cur > 0) {
                Display.drawColorLine(barX, barY, colors, fillWidth, false);
            }
        }

        if (showText) {
            Display.drawDigits(smallNumImg, str.toString(), numSpacingSmall, xPos, yPos, 20);
        }

    }

    public static void showChoiceMenuAlt(int tab, int[] slots, String[] labels, String infoText, int selected,
            boolean forward, boolean back) {
        beginPanel(null, true, tab, false, false);
        drawGridSlots(slots, labels, infoText, selected, forward, back);
    }

    /** The equipped items by slot, in the name list's place; an empty slot leaves its row blank. */
    private static void drawItemList(Item[] items, int selected) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                names[i] = items[i].name;
            }
        }
        drawNameList(names, selected);
    }

    /**
     * Draws names 21 px apart inside a fixed 81x104 box at (86, 76), with a highlight behind the
     * selected row. The box ends at y 180: the fifth name (index 4) is drawn at y 178, and a sixth
     * would fall at y 199, outside it.
     */
    private static void drawNameList(String[] names, int selected) {
        Display.drawSlot(86, 76, 81, 104, true, false);

        for (int i = 0; i < names.length; ++i) {
            if (selected != i) {
                Display.setColor(16768189);
            } else {
                Display.drawHighlight(90, 84 + i * 21, 73, 20, false);
                Display.setColor(16768189);
            }

            if (!ArrayUtil.isEmpty(names[i])) {
                Display.drawString(names[i], 93, 94 + i * 21, 6);
            }
        }

    }

    private static Image rightMenuImg;
    private static Image itemSelImg;

    /**
     * Runs its own loop until confirm or back. Each pass reads the keys, redraws a 120 px wide box
     * with the prompt and the value, and calls flushScreen. Code 65 lowers and code 20 raises the
     * value, clamped to [min, max]. Confirm returns the current value and back returns initial.
     * The value is drawn in another color once it differs from initial.
     */
    public static int inputNumber(String prompt, int initial, int min, int max) {
        boolean running = true;
        int boxHeight = Display.getFontHeight() * 3;
        int boxX = (Display.getWidth() - 120) / 2;
        int boxY = (Display.getHeight() - boxHeight) / 2;
        int step = 1;
        int heldFrames = 0;
        int value = initial;

        while (running) {
            Display.pollKeys();
            if (Display.isKeyPressed(65)) {
                ++heldFrames;
                value = ArrayUtil.clamp(value - step, min, max);
            } else if (Display.isKeyPressed(20)) {
                ++heldFrames;
                value = ArrayUtil.clamp(value + step, min, max);
            } else if (Display.isConfirmPressed()) {
                running = false;
            } else if (Display.isBackPressed()) {
                running = false;
                value = initial;
            } else {
                // Any pass with neither adjust key held resets the speed, so releasing the key
                // returns to steps of 1.
                step = 1;
                heldFrames = 0;
            }

            // holding a key speeds up the step
            if (heldFrames >= step * 10) {
                step += heldFrames;
            }

            Display.clearScreen();
            GameMenu.drawFrame(boxX, boxY, 120, boxHeight);
            Display.setColor(0);
            Display.drawString(prompt, boxX + 60, Display.getFontHeight() + boxY, 3);
            if (value != initial) {
                Display.setColor(16711680);
            }

            Display.drawString("← " + value + " →", boxX + 60, Display.getFontHeight() * 2 + boxY, 3);
            flushScreen();
        }

        return value;
    }

    /**
     * Panel on tab 3 with one full-width button per label, 25 px apart from y 34. selected -1
     * highlights the tab, shows money and leaves out the arrow marker. Otherwise the marker is the
     * forward one, except on the last entry, where it is the back one.
     */
    public static void drawGalleryList(int selected, String[] labels) {
        if (selected == -1) {
            beginPanel(null, true, 3, true, true);
        } else {
            beginPanel(null, true, 3, false, false);
        }

        int count = labels.length;
        int buttonWidth = Display.getScreenWidth() - 48;

        for (int i = 0; i < count; ++i) {
            if (selected == i) {
                Display.drawSelectedSlot(24, 34 + i * 25, buttonWidth, 24, true, true);
            } else {
                Display.drawSlot(24, 34 + i * 25, buttonWidth, 24, true, true);
            }

            Display.drawColoredTextInRect(labels[i], 24, 34 + i * 25, buttonWidth, 24, 16768189);
        }

        boolean forward = true;
        boolean back = false;
        if (selected == count - 1) {
            forward = false;
            back = true;
        }

        if (selected != -1) {
            drawArrowNav(forward, back);
        }

    }

    /**
     * Draws a conversation box: a 68 px text panel along the bottom and, just above it, a name box
     * 32 px tall. The name box is 76 px wide for names over four characters and 66 px otherwise,
     * and sits at the right edge when align is set; the speaker's head sprite is drawn on the
     * right. Lines are 25 px apart starting at y H - 47, so only two fit in the panel: a third
     * would be placed at H + 3.
     */
    public static void drawDialogBox(String speaker, String[] text, boolean align, boolean framed) {
        int screenWidth = Display.getWidth();
        int panelTop = Display.getHeight() - 68;
        int portraitY = Display.getHeight() - 122;
        int lowerY = Display.getHeight() - 82;
        int nameX = 0;
        int defaultNameWidth = 66;
        int nameY = Display.getHeight() - 68 - 5 - 32;
        int textTop = panelTop + 10;
        Sprite portrait;
        int nameWidth;
        if (ArrayUtil.isNotEmpty(speaker)) {
            nameWidth = speaker.length() > 4 ? 76 : defaultNameWidth;
            portrait = GameMenu.getRoleHeadSprite(speaker);
        } else {
            portrait = null;
            nameWidth = 66;
        }

        int portraitX;
        if (portrait != null) {
            // The head sprite is placed half its image width plus 5 px in from the right edge, at
            // y H - 122.
            portraitX = Display.getWidth() - (portrait.animation.image.getWidth() >> 1) - 5;
            int portraitCenterX = (portrait.animation.image.getWidth() >> 2) + portraitX;
        } else {
            portraitX = 5;
        }

        if (align) {
            nameX = Display.getWidth() - nameWidth;
        }

        if (ArrayUtil.isNotEmpty(speaker)) {
            Display.drawBox(nameX, nameY, nameWidth, 32, framed);
            Display.drawTextInRect(speaker, nameX, nameY, nameWidth, 32, Display.TEXT_COLORS);
        }

        if (portrait != null) {
            portrait.x = portraitX;
            portrait.y = portraitY;
            portrait.paint(0, 0);
        }

        Display.drawPanelBox(0, panelTop, screenWidth, 68, framed);
        String[] parts = new String[2];
        String[] subParts = new String[2];
        // '#' switches to the highlight colors, '@' switches back
        for (int line = 0; line < text.length; ++line) {
            int hashIndex = text[line].indexOf('#');
            if (hashIndex != -1) {
                textColor = Display.TEXT_COLORS;
                parts[0] = text[line].substring(0, hashIndex);
                if (parts[0].length() > 0) {
                    Display.drawTextColors(parts[0], 15, textTop + 11 + line * 25, 6, textColor);
                }

                textColor = highlightColors;
                if (hashIndex + 1 < text[line].length()) {
                    parts[1] = text[line].substring(hashIndex + 1);
                    int atIndex = parts[1].indexOf('@');
                    if (atIndex != -1) {
                        highlightState = 0;
                        subParts[0] = parts[1].substring(0, atIndex);
                        if (subParts[0].length() > 0) {
                            // Each segment after the first is placed by measuring the text before
                            // it with stringWidth, counting from x 15.
                            Display.drawTextColors(subParts[0], Display.stringWidth(parts[0]) + 15,
                                    textTop + 11 + line * 25, 6, textColor);
                        }

                        textColor = Display.TEXT_COLORS;
                        subParts[1] = parts[1].substring(atIndex + 1);
                        if (subParts[1].length() > 0) {
                            Display.drawTextColors(subParts[1],
                                    Display.stringWidth(parts[0]) + 15 + Display.stringWidth(subParts[0]),
                                    textTop + 11 + line * 25, 6, textColor);
                        }
                    } else {
                        Display.drawTextColors(parts[1], Display.stringWidth(parts[0]) + 15,
                                textTop + 11 + line * 25, 6, textColor);
                    }
                }

                subParts[0] = null;
                subParts[1] = null;
                if (line == 1) {
                    textColor = Display.TEXT_COLORS;
                }
            } else {
                int atIndex = text[line].indexOf('@');
                if (atIndex != -1) {
                    highlightState = 0;
                    textColor = highlightColors;
                    parts[0] = text[line].substring(0, atIndex);
                    if (parts[0].length() > 0) {
                        Display.drawTextColors(parts[0], 15, textTop + 11 + line * 25, 6, textColor);
                    }

                    textColor = Display.TEXT_COLORS;
                    parts[1] = text[line].substring(atIndex + 1);
                    if (parts[1].length() > 0) {
                        Display.drawTextColors(parts[1], Display.stringWidth(parts[0]) + 15,
                                textTop + 11 + line * 25, 6, textColor);
                    }

                    if (line == 0) {
                        textColor = Display.TEXT_COLORS;
                    } else {
                        textColor = highlightColors;
                    }
                } else {
                    if (highlightState == 1) {
                        textColor = Display.TEXT_COLORS;
                        highlightState = -1;
                    }

                    Display.drawTextColors(text[line], 15, textTop + 11 + line * 25, 6, textColor);
                }
            }

            parts[0] = null;
            parts[1] = null;
        }

    }

    /**
     * 显示左侧的人物辅助信息
     */
    private static void drawRoleCard(Hero role) {
        // The name is row role.id of the three-row roleAttNameImg, centered at (48, 53). Without
        // that image, the name is drawn as text instead.
        if (roleAttNameImg != null) {
            int cellHeight = roleAttNameImg.getHeight() / 3;
            Display.drawRegion(roleAttNameImg, 0, role.id * cellHeight, roleAttNameImg.getWidth(), cellHeight,
                    Display.getTransform(false, false), 48, 53, 3);
        } else {
            Display.drawTextInRect(role.name, 15, 41, 66, 25, Display.TEXT_COLORS);
        }

        // Rows 1 and 2 of the five-row attNameStrImg label the two bars drawn beside them at y 41
        // and y 56.
        for (int index = 0; index < 2; ++index) {
            Display.drawRegion(attNameStrImg, 0, (index + 1) * attNameStrImg.getHeight() / 5, attNameStrImg.getWidth(),
                    attNameStrImg.getHeight() / 5, Display.getTransform(false, false), 90, index * 15 + 40, 20);
        }

        drawExpBar(117, 41, 45, 11, role.currentHp, role.maxHp, hpColors, true, true);
        drawExpBar(117, 56, 45, 11, role.battleHp, role.battleMaxHp, expColors, true, true);
    }

    /**
     * A scrolling list without a picture, so it uses the 110 px box from y 50, and
     * resetMessageScroll(null) starts it at 110.
     */
    public static void showPartyList(String[] list, int textWidth) {
        showScrollingMessage(null, list, textWidth);
    }

    /**
     * Title panel with one row per GameMenu.itemCategories entry, 32 px apart from y 48. Each row
     * has a 50 px label with a 90 px value button next to it, the pair 140 px wide and centered.
     * values must hold an entry for each category. A 75 px button is centered at y 151.
     */
    public static void drawRefineMenu(int selected, String[] values) {
        beginPanel("炼化系统", true, 0, true, true);

        int labelX = Display.getScreenWidth() - 140 >> 1;
        int valueX = labelX + 25 * 2;
        String[] refineNames = GameMenu.itemCategories;

        for (int i = 0; i < refineNames.length; ++i) {
            Display.drawColoredTextInRect(refineNames[i], labelX, 48 + i * 32, 50, 28, 16768189);
            Display.drawButton(values[i], valueX, 48 + i * 32, 90, 28);
        }

        Display.drawButton("炼化", Display.getScreenWidth() - 75 >> 1, 151, 75, 27);
    }

    public static void drawTextBox(String text, int x, int y, int width, int height) {
        Display.drawBox(x, y, width, height, true);
        Display.drawTextInRect(text, x, y, width, height, Display.TEXT_COLORS);
    }

    /**
     * Draws a vertical gauge near the right edge that fills from the bottom. fill = currentMp *
     * height / maxMp, clamped to 0..height, and the drawn region is cut from the bottom of
     * gasBackImg. With a 40 px image and 30 of 120, fill is 10 px and the region starts at y 30.
     * maxMp must not be 0, because the division comes before the clamps. gasImg and gasBackImg
     * come from loadBattleImages.
     */
    private static void drawGasGauge(Hero role) {
        int gasWidth = gasImg.getWidth();
        int gaugeX = Display.getWidth() - 22;
        int gaugeY = gasImg.getHeight() + 7;
        int fillHeight = role.currentMp * gasBackImg.getHeight() / role.maxMp;
        if (role.currentMp <= 0) {
            fillHeight = 0;
        }

        if (role.currentMp >= role.maxMp) {
            fillHeight = gasBackImg.getHeight();
        }

        Display.drawImage(gasImg, gaugeX + 1, gaugeY + 1, 40);
        Display.drawRegion(gasBackImg, 0, gasBackImg.getHeight() - fillHeight, gasBackImg.getWidth(), fillHeight,
                Display.getTransform(false, false), gaugeX, gaugeY, 40);
        int numberX = Display.getWidth() - 19;
        Display.drawDigits(bigNumImg, Integer.toString(role.currentMp), numSpacingBig, numberX, 21, 20);
    }

    /**
     * Uses the single uiBackgroundSprite for both markers, setting action 5 for forward or 4 for
     * back on each call and drawing at (centerX, bottomY). Forward wins when both flags are set,
     * and nothing is drawn when neither is set or uiBackgroundImg is null.
     */
    public static void drawArrowNav(boolean showForward, boolean showBack) {
        if (uiBackgroundImg != null) {
            if (showForward) {
                uiBackgroundSprite.x = centerX;
                uiBackgroundSprite.y = bottomY;
                uiBackgroundSprite.setAction(5, false);
                uiBackgroundSprite.paint(0, 0);
                uiBackgroundSprite.updateAnimation();
            } else if (showBack) {
                uiBackgroundSprite.x = centerX;
                uiBackgroundSprite.y = bottomY;
                uiBackgroundSprite.setAction(4, false);
                uiBackgroundSprite.paint(0, 0);
                uiBackgroundSprite.updateAnimation();
            }
        }

    }

    public static boolean stepSelectionWrapped(int[] state, int visible, int total) {
        // List stepping with both the alternate key codes and wrap-around turned on.
        return stepSelection(state, visible, total, true, true);
    }

    /**
     * Start offsets for showScrollingMessage: 110 without a picture, which matches that box's
     * height, and 46 with one.
     */
    public static void resetMessageScroll(Image img) {
        if (img == null) {
            messageScroll = 110;
        } else {
            messageScroll = 46;
        }

    }

    /**
     * Draws the 164x20 info bar at (6, 163), or at y 177 when lowered. Text that fits is drawn in
     * the bar's rectangle. Wider text slides one pixel per call between x 12 and x 164 - width,
     * then back. The position lives in static fields and restarts at x 12, moving left, only when
     * the text changes, so the same text keeps its place across calls and screens.
     */
    private static void drawScrollingText(String text, boolean lowered) {
        int y = 163;
        if (lowered) {
            y = 177;
        }

        if (Display.textBarImg != null) {
            Display.fillWithImage(Display.textBarImg, 6, y, 164, 20);
        } else {
            Display.clearRect(6, y, 164, 20, 16165222);
        }

        if (scrollText == null || !scrollText.equals(text)) {
            scrollTextWidth = Display.stringWidth(text);
            scrollText = text;
            scrollTextX = 12;
            scrollTextStep = -1;
        }

        // text wider than the bar scrolls back and forth
        if (scrollTextWidth > 164) {
            // With width 200, x moves from 12 down to -36, where 164 - 200 is reached and the step
            // turns to +1. It then moves back up to 12 and turns again.
            scrollTextX += scrollTextStep;
            if (scrollTextStep < 0 && scrollTextX + scrollTextWidth <= 164) {
                scrollTextX = 164 - scrollTextWidth;
                scrollTextStep = -scrollTextStep;
            } else if (scrollTextStep > 0 && scrollTextX >= 12) {
                scrollTextX = 12;
                scrollTextStep = -scrollTextStep;
            }

            // The clip keeps the sliding text inside the bar, and y + 10 is the bar's vertical
            // middle.
            Display.setClip(7, y, 162, 20);
            y += 10;
            Display.drawText(text, scrollTextX, y, 6, 16768189);
            Display.resetClip();
        } else {
            Display.drawColoredTextInRect(text, 6, y, 164, 20, 16768189);
        }
    }

    /**
     * 显示下方人物信息栏
     */
    public static void drawUnitInfo(Unit entity) {
        // The party rows are always drawn. Only a Hero also gets its name at (18, 16) and the
        // gauge from drawGasGauge.
        drawPartyInfo();
        if (entity instanceof Hero) {
            Hero hero = (Hero) entity;
            if (roleAttNameImg != null) {
                Display.drawCell(roleAttNameImg, 1, 3, 0, hero.id, 18, 16, 6);
            } else {
                Display.drawText(hero.name, 18, 16, 6, 16768189);
            }

            drawGasGauge(hero);
        }

    }

    /**
     * Draws the content area and a row of tabs, each with its icon cut from rightMenuImg. tabWidth
     * = (width - 13) / 4, so on a 176 px screen the tabs are 40 px wide on a 42 px step. The
     * widths and the edges at tabStep * 3 are laid out for four tabs. Every tab except the current
     * one gets an underline at y 29, shifted 2 px toward the current tab, which leaves the current
     * tab open; with selected, the current tab gets a highlight.
     */
    private static void drawTabs(int tab, boolean selected) {
        int innerWidth = Display.getScreenWidth() - 10;
        int tabWidth = (innerWidth - 3) / 4;
        int tabStep = tabWidth + 2;
        Display.drawContentArea(5, 29, Display.getScreenWidth() - 10, Display.getScreenHeight() - 10 - 24);
        int iconWidth = rightMenuImg.getWidth() / GameMenu.tabNames.length;
        int iconHeight = rightMenuImg.getHeight();

        for (int i = 0; i < GameMenu.tabNames.length; ++i) {
            Display.drawTabFrame(i * tabStep + 5, 5, tabWidth, 24);
            if (i != tab) {
                int lineX = i * tabStep + 5;
                if (i < tab) {
                    lineX = lineX + 2;
                } else if (i > tab) {
                    lineX = lineX - 2;
                }

                Display.drawColorLine(lineX, 29, panelColors, tabWidth, false);
            } else if (selected) {
                Display.drawHighlight(i * tabStep + 5 + 3, 8, tabWidth - 6, 18, true);
            }

            // A 4 px line joins each tab to the next, shifted 2 px the same way as the underlines.
            if (i != GameMenu.tabNames.length - 1) {
                int edgeX = i * tabStep + 5 + tabWidth - 1;
                if (i < tab) {
                    edgeX += 2;
                } else if (i > tab) {
                    edgeX -= 2;
                }

                Display.drawColorLine(edgeX, 29, panelColors, 4, false);
            }

            Display.drawRegion(rightMenuImg, i * iconWidth, 0, iconWidth, iconHeight,
                    Display.getTransform(false, false), i * tabStep + 5 + (tabWidth >> 1), 17, 3);
            // The outer edge pieces depend on the current tab: for the first tab only the
            // right-hand piece is drawn, for the last only the left-hand one, and for the middle
            // two both. The switch sits inside the loop, so these pieces are drawn again for every
            // tab.
            switch (tab) {
            case 0:
                Display.drawTabEdge(5 + tabStep * 3, 28, tabWidth, 24, 1);
                break;
            case 1:
            case 2:
                Display.drawTabEdge(5, 28, tabWidth, 24, 0);
                Display.drawTabEdge(5 + tabStep * 3, 28, tabWidth, 24, 1);
                break;
            case 3:
                Display.drawTabEdge(5, 28, tabWidth, 24, 0);
                break;
            default:
                break;
            }
        }

    }

    /**
     * Draws one frame spanning all tab widths plus 6 px in place of the tabs, underlined to match,
     * with the label centered inside. With four tab names on a 176 px screen it is 4 * 40 + 6 =
     * 166 px wide.
     */
    private static void drawLabelBar(String label) {
        int tabWidth = (Display.getScreenWidth() - 10 - 3) / 4;
        int tabStep = tabWidth + 2;
        Display.drawContentArea(5, 29, Display.getScreenWidth() - 10, Display.getScreenHeight() - 10 - 24);
        Display.drawTabFrame(5, 5, GameMenu.tabNames.length * tabWidth + 6, 24);
        Display.drawColorLine(5, 29, panelColors, GameMenu.tabNames.length * tabWidth + 6, false);
        if (ArrayUtil.isNotEmpty(label)) {
            Display.drawTextInRect(label, 5, 5, tabWidth * GameMenu.tabNames.length, 24, Display.TEXT_COLORS);
        }
    }

    /**
     * Draws a full-screen slot with lines fontHeight + 5 apart, the block centered in the height
     * above a 30 px strip, followed by the two soft keys. Three lines with a 12 px font make 51
     * px, so on a 208 px screen the first line is at (208 - 30 - 51) >> 1 = 63.
     */
    public static void drawOverlayMessage(String[] messages) {
        int lineHeight = Display.getFontHeight() + 5;
        int totalHeight = messages.length * lineHeight;
        int top = Display.getHeight() - 30 - totalHeight >> 1;
        Display.drawSlot(0, 0, Display.getWidth(), Display.getHeight(), true, false);
        Display.setColor(16768189);

        for (int i = 0; i < messages.length; ++i) {
            Display.drawString(messages[i], Display.getWidth() >> 1, i * lineHeight + top, 17);
        }
        Display.drawSoftKeys("确定", "取消");

    }

    /**
     * Releases the marker sprites and drops the menu images, the role sprites and the grey images.
     * The sprite fields keep their released objects while their image fields become null.
     * drawArrowNav, drawSideMarkers and beginPanel test the image, so they stop drawing markers
     * until loadImages runs again. Battle-only images are left to releaseBattleImages.
     */
    public static void unloadImages() {
        if (uiBackgroundSprite != null) {
            uiBackgroundSprite.release();
            uiBackgroundImg = null;
        }

        if (windowSprite != null) {
            windowSprite.release();
            windowImg = null;
        }

        if (arrowSprite != null) {
            arrowSprite.release();
            arrowImg = null;
        }

        if (closeSprite != null) {
            closeSprite.release();
            closeImg = null;
        }

        if (okSprite != null) {
            okSprite.release();
            okImg = null;
        }

        rightMenuImg = null;
        roleAttNameImg = null;
        attNameStrImg = null;
        bigNumImg = null;
        smallNumImg = null;
        attNameStr2Img = null;
        attIconImg = null;
        itemIconImg = null;
        itemSelImg = null;
        moneySignImg = null;
        if (roleSprites != null) {
            for (int i = 0; i < roleSprites.length; ++i) {
                for (int j = 0; j < roleSprites[i].length; ++j) {
                    roleSprites[i][j].release();
                    roleSprites[i][j] = null;
                }
            }

            roleSprites = null;
        }

        attNameStrGreyImg = null;
        roleAttNameGreyImg = null;
        bigNumGreyImg = null;
        smallNumGreyImg = null;
    }

    /**
     * Reloads the menu images without role sprites. The four reload and unload wrappers here each
     * map to either loadImages(false) or unloadImages.
     */
    public static void reloadDefaults() {
        loadImages(false);
    }

    public static void unloadAllImages() {
        unloadImages();
    }

    public static void reloadImagesLite() {
        loadImages(false);
    }

    public static void unloadAllImagesLite() {
        unloadImages();
    }

    /**
     * Loads what the battle screens draw with, reporting progress 5, 20 and 25 along the way. It
     * reloads the name and digit images that releaseBattleImages drops, and builds the close and
     * ok sprites only when their images are missing. headImages holds one head per hero id 0 to 2
     * for drawPartyInfo, and b0Img and b1Img are used by the action ring.
     */
    public static void loadBattleImages() {
        GameData.setLoadingProgress(5);
        roleAttNameImg = ArrayUtil.loadImage("/ui_roleattname.png");
        bigNumImg = ArrayUtil.loadImage("/ui_bignumber.png");
        smallNumImg = ArrayUtil.loadImage("/ui_smallnumber.png");
        gasImg = ArrayUtil.loadImage("/ui_gas.png");
        gasBackImg = ArrayUtil.loadImage("/ui_gasBack.png");
        if (closeImg == null) {
            closeImg = ArrayUtil.loadImage("/u_06.png");
            closeSprite = new Sprite("/u_06", 0, true);
            closeSprite.animation.image = closeImg;
            closeSprite.setAction(5, false);
        }

        if (okImg == null) {
            okImg = ArrayUtil.loadImage("/u_06.png");
            okSprite = new Sprite("/u_06", 0, true);
            okSprite.animation.image = okImg;
            okSprite.setAction(4, false);
        }

        GameData.setLoadingProgress(20);
        batBigNumImg = ArrayUtil.loadImage("/ui_batbignum.png");
        batSmallNumImg = ArrayUtil.loadImage("/ui_batsmallnum.png");
        attDefBufIcon = ArrayUtil.loadImage("/ui_attdefbuficon.png");
        headImages = new Image[3];
        headImages[0] = ArrayUtil.loadImage("/ui_smallhead_0.png");
        headImages[1] = ArrayUtil.loadImage("/ui_smallhead_1.png");
        headImages[2] = ArrayUtil.loadImage("/ui_smallhead_2.png");
        b1Img = ArrayUtil.loadImage("/ui_b1.png");
        b0Img = ArrayUtil.loadImage("/ui_b0.png");
        GameData.setLoadingProgress(25);
    }

    public static void releaseBattleImages() {
        // Clears the status text and sets the message lines to an empty array, so drawInfoLines
        // falls back to the party rows. bigNumImg and smallNumImg are dropped here too, and the
        // menu screens also use them, so menus need loadImages again afterwards.
        GameMenu.lastStatusText = "";
        GameMenu.messageLines = new String[0];
        headImages = null;
        batBigNumImg = null;
        batSmallNumImg = null;
        attDefBufIcon = null;
        if (closeSprite != null) {
            closeSprite.release();
            closeImg = null;
        }
        if (okSprite != null) {
            okSprite.release();
            okImg = null;
        }

        bigNumImg = null;
        smallNumImg = null;
        gasImg = null;
        gasBackImg = null;
        b1Img = null;
        b0Img = null;
    }

    /**
     * Draws a framed 30 px bar across the top, with the last status text in it when there is any.
     */
    public static void drawTopBar() {
        int width = Display.getWidth();
        Display.drawBox(0, 0, width, 30, true);
        if (!ArrayUtil.isEmpty(GameMenu.lastStatusText)) {
            Display.drawTextInRect(GameMenu.lastStatusText, 0, 0, width, 30, Display.TEXT_COLORS);
        }

    }

    /**
     * Draws the current role's cell of b1Img (three cells across), centered horizontally and
     * placed around the middle of the space between the 32 px top bar and the 68 px bottom panel,
     * then draws the action ring over it. With b1Img 192 px wide on a 176 px screen, ringX is (176
     * - 64) >> 1 = 56. ringY is lifted by a sixth of the image width, which is half a cell.
     */
    public static void drawActionRing() {
        int areaHeight = Display.getHeight() - 32 - 68;
        int ringX = Display.getWidth() - b1Img.getWidth() / 3 >> 1;
        int ringY = (areaHeight >> 1) + 32 - b1Img.getWidth() / 6;
        Display.drawCell(b1Img, 3, 1, GameMenu.currentRoleId, 0, ringX, ringY, 20);
        drawFigureRing(ringX, ringY, GameMenu.selectedIndex, GameMenu.scrollFrame);
    }

    public static void drawBottomPanel() {
        int width = Display.getWidth();
        Display.drawPanelBox(0, Display.getHeight() - 68, width, 68, true);
    }

    /**
     * Copies each member's six values (currentHp, maxHp, battleHp, battleMaxHp, currentMp, maxMp)
     * and head image into arrays for drawPartyRows, which draws the first four as bars. Because of
     * the cast, members must really be a Hero array, and it must hold at least memberCount
     * entries; headImages must be loaded.
     */
    public static void drawPartyInfo() {
        int[][] stats = new int[GameData.playerParty.memberCount][];
        Image[] icons = new Image[GameData.playerParty.memberCount];

        Hero[] members = (Hero[]) GameData.playerParty.members;
        int startY = Display.getHeight() - 68;

        for (int i = 0; i < stats.length; ++i) {
            stats[i] = new int[6];
            stats[i][0] = members[i].currentHp;
            stats[i][1] = members[i].maxHp;
            stats[i][2] = members[i].battleHp;
            stats[i][3] = members[i].battleMaxHp;
            stats[i][4] = members[i].currentMp;
            stats[i][5] = members[i].maxMp;
            icons[i] = headImages[members[i].id];
        }

        drawPartyRows(icons, stats, startY);
    }

    /**
     * Builds windowSprite on first use, then paints it twice with the same frame: unflipped at x
     * 18 and mirrored at x width - 18, both 14 px above the bottom. The animation advances once,
     * after both paints, so the pair stays in step.
     */
    private static void drawScreenEdgeMarkers() {
        if (windowSprite == null) {
            windowImg = ArrayUtil.loadImage("/u_06.png");
            windowSprite = new Sprite("/u_06", 0, true);
            windowSprite.animation.image = windowImg;
            windowSprite.setAction(0, false);
        }

        windowSprite.x = 18;
        windowSprite.y = Display.getScreenHeight() - 14;
        windowSprite.flipped = false;
        windowSprite.paint(0, 0);
        windowSprite.x = Display.getScreenWidth() - 14 - 4;
        windowSprite.y = Display.getScreenHeight() - 14;
        windowSprite.flipped = true;
        windowSprite.paint(0, 0);
        windowSprite.updateAnimation();
    }

    /**
     * Same pattern for the arrow sprite at y 70: plain at x 5 and mirrored at width - 5, with one
     * animation step per call. Nothing is drawn while arrowImg is null.
     */
    public static void drawSideMarkers() {
        int rightEdge = Display.getScreenWidth() - 5;
        if (arrowImg != null) {
            arrowSprite.x = 5;
            arrowSprite.y = 70;
            arrowSprite.flipped = false;
            arrowSprite.paint(0, 0);
            arrowSprite.x = rightEdge;
            arrowSprite.y = 70;
            arrowSprite.flipped = true;
            arrowSprite.paint(0, 0);
            arrowSprite.updateAnimation();
        }

    }

    /**
     * Modifier menu. Each choice gathers its input through list dialogs, inputNumber and a
     * confirmation before it changes game state. Any result outside 0 to 8, such as a negative
     * one, falls to the default case and does nothing.
     */
    public static void showCheatMenu() {
        int choice = GameMenu.showListDialog("官方修改器", "修改变量|添加物品|添加装备|添加技能|修改经验|修改金钱|忽略明怪|切换关卡|跟踪输出");

        StringBuffer list = new StringBuffer();
        int index;
        switch (choice) {
        case 0:
            // Lists every variable with its current value. The new value is limited to 0..10000,
            // and leaving it unchanged only shows a message.
            for (index = 0; index < GameData.getVarCount(); ++index) {
                list.append("变量[" + index + "] = " + GameData.getVariable(index) + "|");
            }

            index = GameMenu.showListDialog("选择变量", list.toString());
            if (index >= 0) {
                int value = inputNumber("请输入变量值: ", GameData.getVariable(index), 0, 10000);
                if (value == GameData.getVariable(index)) {
                    GameMenu.showMessage("没有作任何修改", 0, 0, false, false);
                } else if (GameMenu.confirmMessage("确定要把变量" + index + "修改为" + value + "吗?")) {
                    GameData.setVariable(index, value);
                    GameMenu.showMessage("修改完毕", 0, 0, false, false);
                }
            }
            break;
        case 1:
            for (index = 0; index < ItemTable.itemCount; ++index) {
                list.append(index + " : " + ItemTable.lookupName(1, index, false) + "|");
            }

            index = GameMenu.showListDialog("获取物品", list.toString());
            if (index >= 0) {
                String itemName = ItemTable.lookupName(1, index, false);
                // The count starts at 0 and backing out returns 0, so nothing is added unless a
                // positive count is confirmed.
                int itemCount = inputNumber("获取" + itemName + "个数", 0, 0, 99);
                if (itemCount > 0 && GameMenu.confirmMessage("确定添加" + itemCount + "个" + itemName + "?")) {
                    GameData.playerParty.addItem(index, itemCount);
                }
            }
            break;
        case 2:
            for (index = 0; index < ItemTable.artifactCount; ++index) {
                list.append(index + " : " + ItemTable.lookupName(0, index, false) + "|");
            }

            index = GameMenu.showListDialog("获取装备", list.toString());
            if (index >= 0) {
                String equipName = ItemTable.lookupName(0, index, false);
                int equipCount = inputNumber("获取" + equipName + "个数", 0, 0, 99);
                if (equipCount > 0 && GameMenu.confirmMessage("确定添加" + equipCount + "个" + equipName + "?")) {
                    // Equipment goes through addStock with 0 as the second argument, while plain
                    // items use addItem.
                    GameData.playerParty.addStock((short) index, (short) 0, equipCount);
                }
            }
            break;
        case 3:
            Hero learner = selectRole();
            if (learner == null) {
                break;
            }

            for (int skill = 0; skill < ItemTable.skillCount; ++skill) {
                list.append(skill + " : " + ItemTable.lookupName(2, skill, false) + "|");
            }

            int chosenSkill = GameMenu.showListDialog("选择技能", list.toString());
            if (chosenSkill >= 0) {
                String skillName = ItemTable.lookupName(2, chosenSkill, false);
                if (GameMenu.confirmMessage("确定要让" + learner.name + "学习" + skillName + "吗?")) {
                    // The hero's lastMessage is shown after learning, so its wording comes from
                    // learnSkill.
                    learner.learnSkill((short) chosenSkill);
                    GameMenu.showMessage(learner.lastMessage, 0, 0, false, false);
                }
            }
            break;
        case 4:
            Hero target = selectRole();
            if (target == null) {
                break;
            }

            int oldExp = target.experience;
            // Experience is applied as a difference through addExperience rather than assigned, so
            // lowering it passes a negative amount.
            int newExp = inputNumber("修改" + target.name + "的经验", oldExp, 0, 2147483647);
            if (newExp != target.experience && GameMenu.confirmMessage("确认修改经验?")) {
                target.addExperience(newExp - target.experience);
            }
            break;
        case 5:
            int oldMoney = GameData.playerParty.getGold();
            int newMoney = inputNumber("修改金钱", oldMoney, 0, 2147483647);
            if (newMoney != oldMoney && GameMenu.confirmMessage("确定修改金钱?")) {
                GameData.playerParty.setGold(newMoney);
            }
            break;
        case 6:
            // Toggles Sprite.ignoreMonsters after a yes/no question that matches the current
            // state.
            if (Sprite.ignoreMonsters) {
                if (GameMenu.confirmMessage("是否取消忽略明怪?")) {
                    Sprite.ignoreMonsters = false;
                }
            } else if (GameMenu.confirmMessage("是否开启忽略明怪?")) {
                Sprite.ignoreMonsters = true;
            }
            break;
        case 7:
            // The level is limited to 0..42 and the coordinates to 0..999. Choosing the current
            // level leaves before the coordinates are asked for.
            int newLevel = inputNumber("选择关卡", GameData.level, 0, 42);
            if (newLevel < 0 || newLevel == GameData.level) {
                break;
            }

            int newX = inputNumber("选择X坐标", 0, 0, 999);
            int newY = inputNumber("选择Y坐标", 0, 0, 999);
            if (GameMenu.confirmMessage("确定要跳转到关卡" + newLevel + "(" + newX + "," + newY + ")" + "?")) {
                GameData.changeMap(newLevel, newX, newY, 0);
            }
            break;
        case 8:
            // The result of exportTraceFile chooses between the success message and the failure
            // message.
            if (GameMenu.confirmMessage("当前功能只限于模拟器,是否输出?(输出前请关闭var.csv文件)")) {
                if (exportTraceFile()) {
                    GameMenu.showMessage("文件已经输出,请在模拟器下的file目录下查找var.csv文件", 0, 0, false, false);
                    break;
                }
                GameMenu.showMessage("跟踪文件输出失败!", 0, 0, false, false);
            }
            break;
        default:
            break;
        }

    }

    /**
     * Writes GameData's trace data to var.csv at the file root and returns whether the write got
     * through. Without the optional file connection API, detected through its version property, it
     * returns false at once. Any IOException is printed and also returns false.
     */
    public static boolean exportTraceFile() {
        if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
            return false;
        } else {
            StringBuffer line = new StringBuffer();

            try {
                FileConnection file = (FileConnection) Connector.open("file://localhost/var.csv", Connector.WRITE);
                if (!file.exists()) {
                    file.create();
                }

                DataOutputStream out = file.openDataOutputStream();
                // Three sections follow, each with a title line. The scene trace is one line of
                // comma-terminated values, the var trace has one line per variable starting with
                // its index, and the dialog trace has one entry per line.
                out.write("Scene Trace\r\n".getBytes());

                int i;
                Integer entry;
                for (i = 0; i < GameData.sceneTrace.size(); ++i) {
                    entry = (Integer) GameData.sceneTrace.elementAt(i);
                    out.write((entry + ",").getBytes());
                }

                out.write("\r\n\r\n".getBytes());
                out.write("Var Trace\r\n".getBytes());

                int j;
                for (i = 0; i < GameData.varTrace.length; ++i) {
                    Vector values = GameData.varTrace[i];
                    out.write((i + ",").getBytes());
                    line.delete(0, line.length());

                    for (j = 0; j < values.size(); ++j) {
                        entry = (Integer) values.elementAt(j);
                        out.write((entry.intValue() + ",").getBytes());
                    }

                    out.write("\r\n".getBytes());
                }

                out.write("\r\n\r\n".getBytes());
                out.write("Dialog Trace\r\n".getBytes());

                for (j = 0; j < GameData.dialogTrace.size(); ++j) {
                    // Dialog entries are encoded as gb2312, while all other lines use the platform
                    // default encoding.
                    out.write((GameData.dialogTrace.elementAt(j) + "\r\n").getBytes("gb2312"));
                }

                out.flush();
                out.close();
                file.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Lists all roles by name and returns the chosen one, or null for a negative choice.
     */
    public static Hero selectRole() {
        StringBuffer names = new StringBuffer();

        for (int i = 0; i < GameData.allRoles.length; ++i) {
            names.append(GameData.allRoles[i].name + "|");
        }

        int choice = GameMenu.showListDialog("选择角色", names.toString());
        return choice < 0 ? null : GameData.allRoles[choice];
    }

    /**
     * Shows the frame and advances the game's frame step. inputNumber calls this once per pass of
     * its loop.
     */
    public static void flushScreen() {
        Display.flush();
        GameData.nextFrame();
    }
}
