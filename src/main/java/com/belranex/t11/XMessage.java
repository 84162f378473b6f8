/*
 * Sells registered game items for an in-game balance that SMS charges pay into. The game fills the
 * per-id arrays with setItem. handleChoice then loops a confirm dialog: it pays the price from
 * paidAmount when the balance allows, and otherwise asks the subclass's canSend for one charge and
 * credits it through sendOne. paidAmount and the bought-once bits persist as record 1 of the
 * record store through saveState and loadState; writeState and readState fix the byte layout that
 * subclasses extend. Dialogs are drawn by runMessage through the abstract frame and key hooks, so
 * the concrete class owns the screen. loadState must run before the first purchase, or the first
 * save overwrites the stored record with fresh defaults.
 */
package com.belranex.t11;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Base of the billing backends. It keeps the purchase items the game registers (setItem, indexed by
 * item id), runs the purchase flow (handleChoice) and keeps the in-game SMS balance and the bought
 * kept items in a record store. A backend charges in canSend; the game's concrete class fills the
 * drawing, input and value hooks at the end of this file.
 */
public abstract class XMessage {

	/** Characters per dialog line on the 240-pixel-wide screen. */
	private static final int LINE_CHARS = 13;
	/**
	 * Confirm label with an empty right label, used for notices, where runMessage returns true on
	 * either key.
	 */
	private static final String[] OK_BUTTON = { "确定", "" };

	/** Per item id: the price in yuan. */
	public int[] costs;
	/** The in-game SMS balance in yuan: paid by charges and not yet spent on an item. */
	public int paidAmount = 0;
	/** Per item id: the item code a charge is made for. */
	public int[] itemTotals;
	/** Per item id: the yuan one charge (one SMS or request) pays. */
	public int[] unitWeights;
	/** The buttons of the purchase dialog, from loadOptions(). */
	public String[] items;
	/**
	 * Per item id: the charge type, read only through getChargeType.
	 */
	private int[] chargeTypes;
	/**
	 * Per item id: the name lines; a null entry marks an id setItem never filled, which
	 * handleChoice refuses.
	 */
	private String[][] names;
	/**
	 * Per item id: the lines joined into the notice shown after a successful purchase.
	 */
	private String[][] okTexts;
	/**
	 * Per item id: showFailure's text; an empty string shows nothing.
	 */
	private String[] refuseTexts;
	/** Bit per item id: a charge type 1 item that was bought (kept for good). */
	private long boughtItems = 0;
	/** Bit per item id: the extra free SMS of the item's current purchase went out. */
	private long extraSent = 0;

	public XMessage() {
		// Because the constructor calls resetArrays, a subclass's loadOptions runs before that
		// subclass's own field initialisers, so it must not depend on them.
		resetArrays();
	}

	/** Empties the item registry; the dialog buttons come from loadOptions(). */
	public void resetArrays() {
		costs = new int[0];
		itemTotals = new int[0];
		unitWeights = new int[0];
		chargeTypes = new int[0];
		names = new String[0][];
		okTexts = new String[0][];
		refuseTexts = new String[0];
		items = loadOptions();
	}

	/**
	 * Registers item id: its item code, its name lines, the lines shown once it is bought, its charge
	 * type (1: bought once and kept), its price, the yuan per charge, and the text shown when it is
	 * not bought.
	 */
	public void setItem(int id, int itemCode, String[] name, String[] okText, int chargeType, int cost,
			int unitWeight, String refuseText) {
		// The arrays grow to exactly id + 1 and keep earlier entries, while skipped ids stay zero
		// and null: registering id 5 into an empty registry gives length-6 arrays with ids 0 to 4
		// unregistered.
		if (id >= costs.length) {
			int n = costs.length;
			costs = (int[]) copy(costs, new int[id + 1], n);
			itemTotals = (int[]) copy(itemTotals, new int[id + 1], n);
			unitWeights = (int[]) copy(unitWeights, new int[id + 1], n);
			chargeTypes = (int[]) copy(chargeTypes, new int[id + 1], n);
			names = (String[][]) copy(names, new String[id + 1][], n);
			okTexts = (String[][]) copy(okTexts, new String[id + 1][], n);
			refuseTexts = (String[]) copy(refuseTexts, new String[id + 1], n);
		}
		// Registering an existing id again overwrites every field of it.
		itemTotals[id] = itemCode;
		names[id] = name;
		okTexts[id] = okText;
		chargeTypes[id] = chargeType;
		costs[id] = cost;
		unitWeights[id] = unitWeight;
		refuseTexts[id] = refuseText;
	}

	private static Object copy(Object from, Object to, int length) {
		// Both arrays must have the same component type, or arraycopy throws ArrayStoreException.
		System.arraycopy(from, 0, to, 0, length);
		return to;
	}

	/**
	 * Buys item index; true when it is paid for. Each confirm of the purchase dialog pays the price
	 * from the balance when that covers it, else charges once (canSend) and counts the charge
	 * (sendOne), until the price is paid. A refusal, a decline or a failed charge shows showFailure.
	 */
	public boolean handleChoice(int index) {
		// An id the game never registered (setItem) is not for sale.
		if (index >= costs.length || names[index] == null) {
			return false;
		}
		// Backends may return 2; any value other than 0 and 1 shows the failure text and returns
		// false.
		int rule = checkRule(index);
		if (rule != 0) {
			if (rule != 1) {
				showFailure(index);
			}
			return rule == 1;
		}
		// Each pass is one confirm press, and back ends the loop into the failure text. Take price
		// 6, 2 yuan per charge, a minimum balance of 0 and a balance of 0: the first two confirms
		// each charge once (balance 2, then 4), and the third charges to 6 and pays, leaving 0.
		while (runMenu(buildLabel(index), items, index)) {
			// A charge is made only when paying now would leave less than the minimum balance; a
			// balance that already covers the price is spent without any charge.
			if (paidAmount - costs[index] < getMinBalance()) {
				if (!canSend(index)) {
					showFailure(index);
					return false;
				}
				// The charge is credited and saved before the price check below, so a paid charge
				// is kept even when the price is still not covered.
				sendOne(index);
			}
			// Checked again after the charge: one charge may not be enough, and then the dialog
			// shows again.
			if (paidAmount - costs[index] >= getMinBalance()) {
				paidAmount -= costs[index];
				if (getChargeType(index) == 1) {
					boughtItems |= 1L << index;
				}
				// Clears the extra-SMS mark so the next purchase of this item counts its own.
				extraSent &= ~(1L << index);
				// Saved before the confirmation notice, so the spent balance and the kept item are
				// stored even if the notice is never dismissed.
				saveState();
				runMessage(join(okTexts[index]), OK_BUTTON, true, true);
				return true;
			}
		}
		showFailure(index);
		return false;
	}

	/**
	 * The rules check before a purchase: 0 lets it go on; 1 means a charge type 1 item bought before,
	 * granted again without a charge. (Backends add 2: refused or declined.)
	 */
	public int checkRule(int index) {
		// Only the kept bit of a type 1 item grants it again; items of any other type always go
		// through the dialog.
		if (getChargeType(index) == 1 && (boughtItems & (1L << index)) != 0) {
			return 1;
		}
		return 0;
	}

	/** Counts one paid charge for item index into the balance and saves the state. */
	public void sendOne(int index) {
		// The balance grows by one charge's worth; saving at once keeps a paid charge across a
		// shutdown before the purchase ends.
		paidAmount += getUnitPrice(index);
		saveState();
	}

	/** Notes that the extra free SMS of item index's purchase went out. */
	public void markExtraSmsSent(int index) {
		// Kept only in memory: writeState does not store it, so it starts at zero on each run.
		extraSent |= 1L << index;
	}

	/** The SMS sent for item index: the paid ones, plus the extra free one once it went out. */
	public int getSentCount(int index) {
		// Paid SMS are derived from the balance, not counted: with 4 yuan at 2 per charge and the
		// extra one sent, this gives 3.
		return paidAmount / getUnitPrice(index) + ((extraSent & (1L << index)) != 0 ? 1 : 0);
	}

	/** Tells the player that item index was not bought: shows its refusal text, if it has one. */
	public void showFailure(int index) {
		if (refuseTexts[index].length() > 0) {
			runMessage(refuseTexts[index], OK_BUTTON, true, true);
		}
	}

	/** Charge type of item index (1: bought once and kept). */
	public int getChargeType(int index) {
		return chargeTypes[index];
	}

	/** Price in yuan of one charge of item index. */
	public int getUnitPrice(int index) {
		return unitWeights[index];
	}

	/** The name of item index (its lines joined by '|'). */
	public String getOptionName(int index) {
		return join(names[index]);
	}

	/** The lead-in of the purchase dialog: click the confirm button. */
	public String getTitle(int index) {
		// Uses the confirm button's label from loadOptions; index is not used here.
		return "点击“" + items[0] + "”，";
	}

	/** The text of item index's purchase dialog: lead-in, item name and billing text. */
	public String buildLabel(int index) {
		return getTitle(index) + getOptionName(index) + buildPayText(index);
	}

	/** The purchase dialog of item index: the text with the buttons; true when confirmed. */
	public boolean runMenu(String text, String[] buttons, int index) {
		// Passes wait true and notice false, so back returns false and ends the purchase; index is
		// unused in this version.
		return runMessage(text, buttons, true, false);
	}

	/**
	 * Shows text ('|' breaks lines) with the two button labels. Without wait it draws one frame and
	 * returns true; else it waits for a key: confirm gives true, cancel false (true for a notice).
	 */
	public boolean runMessage(String text, String[] buttons, boolean wait, boolean notice) {
		// Lines are cut at 13 characters, and the punctuation marks stay on the line they end.
		String[] lines = splitText(text, '|', '，', '。', '！', LINE_CHARS);
		while (true) {
			beginPaint();
			showButtons(lines, buttons);
			// Both keys are read inside the frame, between beginPaint and repaintScreen, so the
			// hooks see that frame's input.
			boolean confirm = isConfirmPressed();
			boolean cancel = isCancelPressed();
			repaintScreen();
			// Without wait the dialog lasts a single frame and counts as confirmed.
			if (!wait || confirm) {
				return true;
			}
			// A notice counts as acknowledged on either key; in a question, back counts as a
			// refusal.
			if (cancel) {
				return notice;
			}
		}
	}

	/**
	 * Splits text into lines at each separator and cuts lines longer than width characters; a cut
	 * keeps the marks a, b and c (punctuation) at the end of its line instead of starting the next.
	 */
	public String[] splitText(String text, char separator, char a, char b, char c, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf(separator, start);
			// A missing separator takes the rest of the text; two separators in a row give an
			// empty part.
			String part = text.substring(start, end < 0 ? text.length() : end);
			do {
				int cut = Math.min(width, part.length());
				// With width 13 and a 15-character part whose 14th character is '，', the cut moves
				// to 14, giving a 14-character line and a 1-character one.
				while (cut < part.length()
						&& (part.charAt(cut) == a || part.charAt(cut) == b || part.charAt(cut) == c)) {
					cut++;
				}
				lines.addElement(part.substring(0, cut));
				part = part.substring(cut);
			} while (part.length() > 0);
			if (end < 0) {
				break;
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static String join(String[] lines) {
		// Joins with '|', which splitText breaks on again later; an empty array gives an empty
		// string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append('|');
			}
			sb.append(lines[i]);
		}
		return sb.toString();
	}

	/** Reads the saved state from the record store, if there is one. */
	public void loadState() {
		try {
			// Passing true creates the store when it is missing, so a first run finds zero records
			// and keeps the defaults.
			RecordStore store = RecordStore.openRecordStore(getRecordStoreName(), true);
			try {
				if (store.getNumRecords() > 0) {
					// The state always lives in record 1, the id that the first addRecord of a new
					// store gets.
					readState(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
				}
			} finally {
				// Closed in finally, so an error while reading the record does not leave the store
				// open.
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// Any failure is printed and ignored, and the fields keep their in-memory values.
			e.printStackTrace();
		}
	}

	/** Writes the state into the record store. */
	public void saveState() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeState(new DataOutputStream(bytes));
			// Serialised before the store is opened, so a writeState error leaves the store
			// untouched.
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(getRecordStoreName(), true);
			try {
				// Record 1 is overwritten once it exists; the first save adds it.
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The state: the balance and the bought kept items (backends append theirs). */
	public void writeState(DataOutputStream output) throws IOException {
		// The write order is the record's layout: readState reads the same fields in the same
		// order, and subclasses append after these on both sides.
		output.writeInt(paidAmount);
		output.writeLong(boughtItems);
	}

	/**
	 * Must mirror writeState; a record shorter than expected throws, and loadState then keeps the
	 * values read so far.
	 */
	public void readState(DataInputStream input) throws IOException {
		paidAmount = input.readInt();
		boughtItems = input.readLong();
	}

	// Backend members.

	/** Charges item index once; true when paid. */
	public abstract boolean canSend(int index);

	/** The billing text of item index: price, SMS to send, provider. */
	public abstract String buildPayText(int index);

	/** The purchase dialog's two buttons (confirm, back). */
	public abstract String[] loadOptions();

	/** Colour showButtons draws the billing texts in. */
	public abstract int getDefaultColor();

	/** The SMS body (command) of the next charge. */
	public abstract String getSubtitleText();

	/** The number the next charge SMS goes to. */
	public abstract String getExtraText();

	// Hooks the game's concrete class fills.

	/** The graphics of the frame being drawn. */
	public abstract Graphics getGraphics();

	/** Starts a frame (before drawing and reading keys). */
	public abstract void beginPaint();

	/** Ends the frame: puts it on the screen and waits out the frame time. */
	public abstract void repaintScreen();

	/** Draws a dialog: the text lines in getDefaultColor() and the two soft-key labels ("" for none). */
	public abstract void showButtons(String[] lines, String[] buttons);

	/** True when the confirm (left soft) key went down since the last frame. */
	public abstract boolean isConfirmPressed();

	/** True when the cancel (right soft, back) key went down since the last frame. */
	public abstract boolean isCancelPressed();

	/** Name of the record store the billing state is kept in. */
	public abstract String getRecordStoreName();

	/** The balance in yuan that must remain after an item is paid from it. */
	public abstract int getMinBalance();

	/** The game's channel code, sent with a charge. */
	public abstract String getChannelCode();

	/** The game id, sent with a charge. */
	public abstract int getBarHeightValue();

	/** The product id, sent with a charge. */
	public abstract int getLineSpacing();

	/** The game version, sent with a charge. */
	public abstract int getVersion();
}
