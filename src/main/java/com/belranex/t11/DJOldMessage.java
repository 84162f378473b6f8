/*
 * Drives the same charge flow as the pack-record variant, but reads its SMS fields and info texts
 * from a bundled resource into a static table each time resetArrays runs. readData loads the
 * resource as UTF-8 lines. parseTable chooses which lines hold the fields, and parseRecords splits
 * each field list on ';', shifts the text back and decides whether a free SMS comes first.
 * sendIndex, advanced by sendOne, rotates through the columns of each row.
 */
package com.belranex.t11;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public abstract class DJOldMessage extends XMessage {
	/**
	 * Shared by all instances. Each getter reads sendIndex modulo its row's length, so with 3
	 * entries an index of 7 reads entry 1.
	 */
	public static int sendIndex = 0;
	/**
	 * Row 0 feeds getSubtitleText and row 1 feeds getExtraText. Row 2 is the info text in the
	 * dialogs, row 3 is the free-SMS text and row 4 is the address shown in the permission prompt.
	 * The table stays null until resetArrays runs.
	 */
	private static String[][] packData = null;

	static boolean hasExtraSms = false;
	public int messageType = 2;



	private static final int IDX_SIX = 6;

	private static final int IDX_SEVEN = 7;

	private static final int IDX_ZERO = 0;

	private static final int IDX_ONE = 1;

	private static final int IDX_TWO = 2;

	private static final int IDX_THREE = 3;

	private static final int LONG_LIMIT = 12;

	private static final int COL_FIVE = 5;

	private static final int COL_FOUR = 4;

	private static final int COL_ZERO = 0;

	private static final int COL_ONE = 1;

	private static final int COL_TWO = 2;

	private static final int COL_THREE = 3;

	private static final String DATA_PATH = "/dcn.bin";

	private static final int KEY_FIVE = 5;

	private static final int KEY_FOUR = 4;

	private static final int KEY_ZERO = 0;

	private static final int KEY_ONE = 1;

	private static final int KEY_TWO = 2;

	private static final int KEY_THREE = 3;

	// Splits on the given separator and on line breaks, dropping trailing null entries.
	private String[] splitLines(String data, char x) {

		String[] seg = null;
		if (data == null) {
			return seg;
		} else {
			int cnt = 1;
			for (int i = 0; i < data.length(); i++) {
				if (data.charAt(i) == x || data.charAt(i) == '\n') {
					cnt++;
				}
			}
			seg = new String[cnt];
			seg[0] = "";

			int j = 0;
			int k = 0;
			int start = 0;
			while (j < data.length()) {
				while (j < data.length() &&(data.charAt(j) != x && data.charAt(j) != '\n')) {
					j++;
				}
				seg[k] = data.substring(start, j);
				k++;
				if (j < data.length() &&(data.charAt(j) == x || data.charAt(j) == '\n')) {
					j++;
				}
				start = j;
			}
			// cnt is one more than the number of separators, so text ending in a separator leaves
			// the last slot null, and this loop trims it. For example, "a\nb\n" gets 3 slots,
			// fills "a" and "b", and ends with 2.
			while (seg[seg.length - 1] == null) {
				String[] tmp = new String[seg.length - 1];
				for (int i = 0; i < tmp.length; i++) {
					tmp[i] = seg[i];
				}
				seg = tmp;
			}
		}
		return seg;
	}

	/**
	 * e1, e2 and fee are the line indexes for rows 0, 1 and 2. Each line is read from after its
	 * first ':'.
	 */
	private String[][] parseRecords(final String[] segRaw, final int e1,
			final int e2, final int fee) {
		String[][] segMap = new String[5][];

		segMap[KEY_ONE] = splitFields(segRaw[e2].substring(segRaw[e2]
				.indexOf(":") + 1), ';', KEY_ONE);
		segMap[KEY_ZERO] = splitFields(segRaw[e1].substring(segRaw[e1]
				.indexOf(':') + 1), ';', KEY_ZERO);
		segMap[KEY_TWO] = splitFields(segRaw[fee].substring(segRaw[fee]
				.indexOf(':') + 1), ';', KEY_TWO);

		segMap = filterRecords(segMap);

		if (segMap[KEY_ONE][KEY_ZERO].indexOf('X') == -1) {
			segMap[KEY_THREE] = new String[0];
			segMap[KEY_FOUR] = new String[0];
			hasExtraSms = false;
		} else {
			String extraEntryA = segRaw[IDX_SIX];
			segMap[KEY_THREE] = splitFields(extraEntryA.substring(extraEntryA
					.indexOf(':') + 1), ';', KEY_THREE);

			String extraEntryB = segRaw[IDX_SEVEN];
			segMap[KEY_FOUR] = splitFields(extraEntryB.substring(extraEntryB
					.indexOf(':') + 1), ';', KEY_ONE);

			for (int i = 0; i < segMap[KEY_ONE].length; i++) {
				segMap[KEY_ONE][i] = segMap[KEY_ONE][i].substring(1,
						segMap[KEY_ONE][i].length());
			}
			hasExtraSms = true;
		}

		for (int i = 0; i < segMap[KEY_ZERO].length; i++) {
			String primaryVal = segMap[KEY_ZERO][i];
			if (!hasExtraSms) {
				segMap[KEY_ZERO][i] = appendPrefix(primaryVal);
			} else {
				segMap[KEY_ZERO][i] = primaryVal.substring(0, primaryVal
						.indexOf('|'));
			}
		}

		return segMap;
	}

	/**
	 * Reads the resource byte by byte to the end and splits the UTF-8 text into lines. It returns
	 * null if the resource is absent or reading throws.
	 */
	private String[] readData() {
		String[] seg = null;

		InputStream in = MIDPHelper.b("/dcn.bin"
				.getClass(), DATA_PATH);
		if (in != null) {
			ByteArrayOutputStream array = new ByteArrayOutputStream();
			try {
				while (true) {
					int b = in.read();
					if (b == -1) {
						break;
					}
					array.write(b);
				}

				byte[] bs = array.toByteArray();
				String content = new String(bs, "UTF-8");
				seg = splitLines(content, '\n');
				in.close();
				array.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return seg;
	}

	private String[][] parseTable(final String[] segRaw) {
		String[][] segMap = null;
		if (segRaw[COL_FOUR].length() > LONG_LIMIT) {
			messageType = 2;
			segMap = parseRecords(segRaw, IDX_THREE, COL_FOUR, COL_FIVE);
		} else {
			messageType = 1;
			segMap = parseRecords(segRaw, IDX_ZERO, IDX_ONE, 2);
		}
		return segMap;
	}

	private String buildConfirmText(String confirmCode) {
		StringBuffer sb = new StringBuffer();
		sb.append("是否允许程序“").append(getGameName()).append("”向号码");
		sb.append(confirmCode).append("发送免费短信？");
		return sb.toString();
	}

	private String appendPrefix(String data) {
		StringBuffer sb = new StringBuffer();
		sb.append(data.substring(0, data.indexOf('|')));
		sb.append(getPackCode());
		sb.append(data.substring(data.indexOf('|') + 1));
		System.out.println(sb.toString());
		return sb.toString();
	}

	// Drops the last character and shifts digits and upper-case letters back.
	private String decodeText(String seg) {
		byte[] bytes = seg.substring(0, seg.length() - 1).getBytes();
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if (b >= '0' && b <= '9') {
				// Digits stay digits and upper-case letters stay letters: '0' to '2' move up 7 and
				// other digits down 3, while 'A' to 'C' move up 23 and other letters down 3. For
				// example, '5' becomes '2'.
				result[i] = (byte) (b + (b <= '2' ? 7 : -3));
			} else if (b >= 'A' && b <= 'Z') {
				result[i] = (byte) (b + (b <= 'C' ? 23 : -3));
			} else {
				result[i] = b;
			}
		}
		return new String(result);
	}

	private String decodeWrap(String seg) {
		return decodeText(seg);
	}

	/**
	 * Takes each piece before the delimiter, then the remainder with its last character removed,
	 * so the text must not end in the delimiter. Modes 0 and 1 shift the piece back and mode 2
	 * keeps it. Mode 3 shifts it and then inserts the pack code at its '|'. The shifting also
	 * drops a final character.
	 */
	public String[] splitFields(String data, char delim, int mode) {
		Vector vec = new Vector();
		String remain = data;
		while (remain.indexOf(delim) != -1) {
			vec.addElement(remain.substring(0, remain.indexOf(delim)));
			remain = remain.substring(remain.indexOf(delim) + 1);
		}
		vec.addElement(remain.substring(0, remain.length() - 1));
		String[] fields = new String[vec.size()];
		for (int i = 0; i < fields.length; i++) {
			String segRaw = (String) vec.elementAt(i);
			switch (mode) {
			case 0:
				fields[i] = decodeText(segRaw);
				break;
			case 1:
				fields[i] = decodeWrap(segRaw);
				break;
			case 2:
				fields[i] = segRaw;
				break;
			case 3:
				fields[i] = appendPrefix(decodeText(segRaw));
				break;
			}
		}

		return fields;
	}

	/**
	 * Keeps the columns whose row-1 field contains 'X' and copies rows 0 to 2 of each into a new
	 * 5-row table. For example, row-1 fields "a", "Xb" and "c" keep only the second column. If no
	 * field has an 'X', the input table comes back unchanged.
	 */
	public String[][] filterRecords(final String[][] raw) {
		Vector vec = new Vector();
		for (int i = 0; i < raw[KEY_ONE].length; i++) {
			if (raw[KEY_ONE][i].indexOf("X") == -1) {
				continue;
			}

			vec.addElement(raw[KEY_ZERO][i]);
			vec.addElement(raw[KEY_ONE][i]);
			vec.addElement(raw[KEY_TWO][i]);

		}
		String[][] tmp;
		if (vec.size() != 0) {
			tmp = new String[5][vec.size() / 3];
			for (int i = 0; i < tmp[KEY_ONE].length; i++) {
				tmp[KEY_ZERO][i] = (String) vec.elementAt(i * 3);
				tmp[KEY_ONE][i] = (String) vec.elementAt(3 * i + 1);
				tmp[KEY_TWO][i] = (String) vec.elementAt(3 * i + 2);
			}
		} else {
			tmp = raw;
		}
		return tmp;
	}

	public String[] loadOptions() {
		return new String[] { "点播", "返回" };
	}

	public int getDefaultColor() {
		return 0xFFFFFF;
	}

	public int getMinBalance() {
		return 0;
	}

	public int getTextColor() {
		return 0;
	}

	public String getTitleText() {
		return "点击“点播”，";
	}

	public String getFooterText() {
		return "";
	}

	/**
	 * Each row cycles with its own length, so rows of different lengths drift apart as sendIndex
	 * grows.
	 */
	public String getSubtitleText() {
		return packData[KEY_ZERO][sendIndex % packData[KEY_ZERO].length];
	}

	public int getHighlightColor() {
		return 0;
	}

	public String getChannelCode() {
		return "888";
	}

	public boolean canSend(int choice) {
		return SMSChargeProxy.sendSms(getSubtitleText(), getExtraText());
	}

	public String getExtraText() {
		return packData[KEY_ONE][sendIndex % packData[KEY_ONE].length];
	}

	public String buildPayText(int choice) {
		StringBuffer sb = new StringBuffer();
		sb.append("|");
		sb.append("需");
		sb.append(costs[choice] / getUnitPrice(choice));
		sb.append("条收费短信，");
		sb.append(getUnitPrice(choice));
		sb.append("元/条，");
		sb.append("合计").append(costs[choice]).append("元(不含通信费)，");
		sb.append("客服电话：010-55501234-100。");
		sb.append("|");
		sb.append(packData[KEY_TWO][sendIndex % packData[KEY_TWO].length]);
		if (hasExtraSms) {
			sb.append("|");
			sb.append("您已经发送");
			sb.append(paidAmount / getUnitPrice(choice) + 1);
			sb.append("条短信，还需发送");
			sb.append(((costs[choice] - paidAmount) / getUnitPrice(choice)));
			sb.append("条短信，第一条免费短信是用来接收免费游戏信息。");
		} else {
			sb.append("|");
			sb.append("您已经发送");
			sb.append(paidAmount / getUnitPrice(choice));
			sb.append("条短信，还需发送");
			sb.append(((costs[choice] - paidAmount) / getUnitPrice(choice)));
			sb.append("条短信。");
		}
		return sb.toString();
	}

	public abstract String getPackCode();

	/**
	 * Rebuilds the shared table after the parent's reset, which replaces the rows for every
	 * instance and sets hasExtraSms again.
	 */
	public void resetArrays() {
		super.resetArrays();
		String[] ram = readData();
		packData = this.parseTable(ram);
	}

	public abstract String getGameName();

	public int getUnitPrice(int choice) {
		return unitWeights[choice];
	}

	public int checkRule(int choice) {
		int s = super.checkRule(choice);
		if (s != 0) {
			return s;
		}
		// The permission prompt names the row-4 address. The row-3 text, with '-' and the cost
		// appended, is then sent to that address.
		if (hasExtraSms) {
			if (this
					.runMenu(this.buildDialogText(choice), new String[] { "点播",
							"取消" }, choice)) {
				if (this.runMessage(
						buildConfirmText(packData[KEY_FOUR][sendIndex
								% packData[KEY_FOUR].length]), new String[] {
								"确定", "取消" }, true, false)) {
					if (SMSChargeProxy.sendSms(
							packData[KEY_THREE][sendIndex
									% packData[KEY_THREE].length]
									+ "-" + costs[choice],
							packData[KEY_FOUR][sendIndex
									% packData[KEY_FOUR].length])) {
						this.markExtraSmsSent(choice);
					} else {
						return 2;
					}
				} else {
					return 2;
				}
			} else {
				return 2;
			}
		}

		return 0;
	}

	public String buildDialogText(int choice) {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getTitle(choice));
		sb.append(this.getOptionName(choice));
		sb.append("|");
		sb.append("需");
		sb.append(costs[choice] / getUnitPrice(choice));
		sb.append("条收费短信，");
		sb.append(getUnitPrice(choice));
		sb.append("元/条，");
		sb.append("合计").append(costs[choice]).append("元(不含通信费)，");
		sb.append("客服电话：010-55501234-100。");
		sb.append("|");
		sb.append(packData[KEY_TWO][sendIndex % packData[KEY_TWO].length]);
		sb.append("|");

		sb.append("您已经发送");
		sb.append(paidAmount / getUnitPrice(choice));
		sb.append("条短信，还需发送");
		// Adds one for the free SMS still to come. With cost 6, paidAmount 0 and unit price 2, it
		// shows 4.
		sb.append((costs[choice] - paidAmount) / getUnitPrice(choice) + 1);
		sb.append("条短信，第一条免费短信是用来接收免费游戏信息。");

		return sb.toString();
	}

	public int getSentCount(int k) {
		if (hasExtraSms) {
			return paidAmount / getUnitPrice(k) + 1;
		} else {
			return paidAmount / getUnitPrice(k);
		}
	}

	/**
	 * Moving sendIndex on after each send makes the next SMS use the next column of each row.
	 */
	public void sendOne(int k) {
		super.sendOne(k);
		sendIndex++;
	}
}
