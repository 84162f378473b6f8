/*
 * Adapts the X6M3Message SMS billing backend to this game. Its drawing hooks go to Display's root
 * graphics and to GameData's frame start and end. Its key checks go to Display's confirm and back
 * keys, and its settings come from GameConfig. The class keeps no state of its own apart from the
 * constant GAME_ID.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.belranex.t11.X6M3Message;

/**
 * The game's billing: the SMS backend X6M3Message, with its hooks handed on to GameConfig's
 * values and to the game's screen and frame loop. GameData creates it; GameConfig.initMessages
 * registers the items.
 */
public class GameMessage extends X6M3Message {
	// The game id sent with a charge: the product number the billing record store is named by.
	private static final int GAME_ID = 53;

	public Graphics getGraphics() {
		// The backend draws into the same root Graphics that the game paints with.
		return Display.getRootGroup();
	}

	public void beginPaint() {
		// beginPaint and repaintScreen wrap a billing frame in GameData's own frame start and end,
		// so a dialog is drawn and shown the same way as a game frame.
		GameData.beginFrame();
	}

	public void repaintScreen() {
		GameData.endFrame();
	}

	/** The dialog over the whole screen: the lines centred in getDefaultColor(), the labels on the soft keys. */
	public void showButtons(String[] lines, String[] buttons) {
		int width = Display.getScreenWidth();
		int height = Display.getScreenHeight();
		// Each line gets two pixels of spacing below the font height.
		int lineHeight = Display.getFontHeight() + 2;
		Display.drawDialogFrame(0, 0, width, height, true, true);
		// Centres the block of lines vertically but never starts it above y = 8. For example, a
		// 320-pixel screen with 4 lines of 18 pixels starts at (320 - 72) / 2 = 124.
		int y = Math.max(8, (height - lines.length * lineHeight) / 2);
		for (int i = 0; i < lines.length; i++)
			Display.drawText(lines[i], width >> 1, y + i * lineHeight, Graphics.HCENTER | Graphics.TOP, getDefaultColor());
		// buttons needs at least two labels: the left soft key first, then the right.
		Display.drawSoftKeys(buttons[0], buttons[1]);
	}

	public boolean isConfirmPressed() {
		return Display.isConfirmPressed();
	}

	public boolean isCancelPressed() {
		// Cancel is read from Display's back key.
		return Display.isBackPressed();
	}

	public String getRecordStoreName() {
		return GameConfig.getRecordStoreName();
	}

	/** An item is paid from the SMS balance whenever the balance covers its price. */
	public int getMinBalance() {
		return 0;
	}

	public String getChannelCode() {
		return GameConfig.getChannelId();
	}

	public int getBarHeightValue() {
		// The charge's game id is the fixed GAME_ID, not a configured value.
		return GAME_ID;
	}

	public int getLineSpacing() {
		return GameConfig.getLineSpacing();
	}

	public int getVersion() {
		return GameConfig.getVersion();
	}
}
