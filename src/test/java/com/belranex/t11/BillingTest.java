/*
 * Drives the SMS billing backends without a device. Each nested hook class gives fixed screen, key
 * and record-store answers, while the static `screen` buffer collects every dialog line and
 * `answer` sets what the confirm key reports. Record stores go to an in-memory manager before any
 * test runs. The @After method resets the payment switches, the key answer and the captured text,
 * so each test starts from the same static state. The X6M3 tests choose channels through the
 * service centre system property, and they read and write the backend's serialized state directly
 * to set dates and quota counts.
 */
package com.belranex.t11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import charge.net.ChargeTask;

public class BillingTest {
	/**
	 * System property read while channels are chosen. Tests that set it clear it again, because it
	 * is visible to the whole JVM.
	 */
	static final String SMSC = "wireless.messaging.sms.smsc";
	/**
	 * One-line item name and success text passed to every setItem call. After a successful
	 * purchase, the captured screen ends with the success line.
	 */
	static final String[] NAME = { "双倍经验" }, OK = { "成功" };
	/**
	 * Returned by every hook's isConfirmPressed. A test sets it to false to decline a prompt.
	 */
	static boolean answer = true;
	/**
	 * Lines given to showButtons are appended here with no separator, so assertions match on the
	 * start or end of the joined text.
	 */
	static StringBuffer screen = new StringBuffer();
	/**
	 * Painting calls reach these empty overrides, so drawing has no effect.
	 */
	static final Graphics G = new Graphics() {
		public void setColor(int c) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void drawString(String s, int x, int y, int a) {}
	};

	/** RMS outside a MIDlet: MicroEmulator's in-memory record stores. */
	@BeforeClass
	public static void useMemoryRecordStores() {
		// One manager serves every test in the class run, so records written by one test stay
		// until they are deleted.
		final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		// The proxy answers getRecordStoreManager with the in-memory manager and every other call
		// with null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(BillingTest.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? stores : null));
	}

	/**
	 * Payment is switched off in both SMSChargeProxy and ChargeTask, so the next test starts
	 * unpaid unless it turns payment on itself.
	 */
	@After
	public void unpaid() {
		SMSChargeProxy.setPaid(false);
		ChargeTask.setPaid(false);
		answer = true;
		screen.setLength(0);
	}

	static void show(String[] lines) {
		for (int i = 0; i < lines.length; i++) screen.append(lines[i]);
	}

	// The game hooks, filled as the game's class does: keys answer `answer`, Cancel is always down.
	static class M3 extends X6M3Message {
		public Graphics getGraphics() { return G; }
		public void beginPaint() {}
		public void repaintScreen() {}
		public void showButtons(String[] lines, String[] buttons) { show(lines); }
		public boolean isConfirmPressed() { return answer; }
		public boolean isCancelPressed() { return true; }
		public String getRecordStoreName() { return "billing"; }
		public int getMinBalance() { return 0; }
		public String getChannelCode() { return "1"; }
		public int getBarHeightValue() { return 1; }
		public int getLineSpacing() { return 4; }
		public int getVersion() { return 100; }
	}

	/**
	 * Besides the common hooks, gives fixed subtitle, extra and footer texts.
	 */
	static class BW extends BeiweiM3Message {
		public Graphics getGraphics() { return G; }
		public void beginPaint() {}
		public void repaintScreen() {}
		public void showButtons(String[] lines, String[] buttons) { show(lines); }
		public boolean isConfirmPressed() { return answer; }
		public boolean isCancelPressed() { return true; }
		public String getRecordStoreName() { return "billing"; }
		public int getMinBalance() { return 0; }
		public String getChannelCode() { return "1"; }
		public int getBarHeightValue() { return 1; }
		public int getLineSpacing() { return 4; }
		public int getVersion() { return 100; }
		public String getSubtitleText() { return "A1"; }
		public String getExtraText() { return "00000000000"; }
		public String getFooter() { return "客服"; }
	}

	/**
	 * Supplies a pack code and a game name instead of a channel code. The game name appears in the
	 * free SMS prompt checked in djPackTextsAndExtraSms.
	 */
	static class DJ extends DJMessage {
		public Graphics getGraphics() { return G; }
		public void beginPaint() {}
		public void repaintScreen() {}
		public void showButtons(String[] lines, String[] buttons) { show(lines); }
		public boolean isConfirmPressed() { return answer; }
		public boolean isCancelPressed() { return true; }
		public String getRecordStoreName() { return "billing"; }
		public int getBarHeightValue() { return 1; }
		public int getLineSpacing() { return 4; }
		public int getVersion() { return 100; }
		public String getPackCode() { return "12345678AB"; }
		public String getGameName() { return "测试"; }
	}

	/**
	 * Returns null for the subtitle and the extra text. YM below does the same for the moving
	 * variant.
	 */
	static class YC extends YiChaMessage {
		public Graphics getGraphics() { return G; }
		public void beginPaint() {}
		public void repaintScreen() {}
		public void showButtons(String[] lines, String[] buttons) { show(lines); }
		public boolean isConfirmPressed() { return answer; }
		public boolean isCancelPressed() { return true; }
		public String getRecordStoreName() { return "billing"; }
		public String getChannelCode() { return "1"; }
		public int getBarHeightValue() { return 1; }
		public int getLineSpacing() { return 4; }
		public int getVersion() { return 100; }
		public String getSubtitleText() { return null; }
		public String getExtraText() { return null; }
	}

	static class YM extends YiChaMovingMessage {
		public Graphics getGraphics() { return G; }
		public void beginPaint() {}
		public void repaintScreen() {}
		public void showButtons(String[] lines, String[] buttons) { show(lines); }
		public boolean isConfirmPressed() { return answer; }
		public boolean isCancelPressed() { return true; }
		public String getRecordStoreName() { return "billing"; }
		public String getChannelCode() { return "1"; }
		public int getBarHeightValue() { return 1; }
		public int getLineSpacing() { return 4; }
		public int getVersion() { return 100; }
		public String getSubtitleText() { return null; }
		public String getExtraText() { return null; }
	}

	/** A service centre number with the given operator code and region digits. */
	static String smsc(String operator, String region) {
		// For example, smsc("138", "10") gives "+8613800100000".
		return "+86" + operator + "00" + region + "0000";
	}

	@Test
	public void x6m3ChannelOrderFollowsSmsc() {
		// Each pair is a property value and the extra text expected for it. The empty value covers
		// a missing service centre.
		String[][] cases = { { "", "10660122036" }, { smsc("138", "10"), "106698812" },
				{ smsc("138", "27"), "10661098" }, { smsc("139", "11"), "10660122655" },
				{ smsc("139", "50"), "10669516" } };
		for (int i = 0; i < cases.length; i++) {
			System.setProperty(SMSC, cases[i][0]);
			// The case's property value is the assertion message, so a failure names the number
			// that chose the wrong text.
			assertEquals(cases[i][0], cases[i][1], new M3().getExtraText());
		}
		System.clearProperty(SMSC);
		assertEquals("8086 ", new M3().getSubtitleText());
	}

	/** The X6M3 state: channel index, year, month, day, then daily and monthly counts of the six channels. */
	static int[] counters(XMessage m) throws IOException {
		// The leading int and long of the writeState output are skipped. In the 16 values
		// returned, channel n has its daily count at index 4 + 2n and its monthly count at 5 + 2n.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(state(m)));
		in.readInt();
		in.readLong();
		int[] v = new int[16];
		for (int i = 0; i < v.length; i++) v[i] = in.readInt();
		return v;
	}

	/**
	 * Builds a state in the layout counters reads and feeds it to readState. monthShift moves the
	 * stored month away from the current one, and counts missing from the array are written as
	 * zero.
	 */
	static void load(XMessage m, int index, int monthShift, boolean today, int[] counts) throws IOException {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeLong(0);
		out.writeInt(index);
		out.writeInt(c.get(Calendar.YEAR));
		out.writeInt(c.get(Calendar.MONTH) + monthShift);
		// When today is false the stored day is 1, or 2 on the first of the month, so it always
		// differs from the current day.
		out.writeInt(today ? day : day == 1 ? 2 : 1);
		for (int i = 0; i < 12; i++) out.writeInt(i < counts.length ? counts[i] : 0);
		m.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void x6m3QuotasSteerChannelsAndRollOver() throws IOException {
		System.setProperty(SMSC, smsc("138", "23")); // channels 1 (15 a day, 30 a month) and 2 (30, 40)
		M3 m = new M3();
		m.setItem(1, 11, NAME, OK, 0, 2, 1, "");
		load(m, 0, 0, true, new int[0]);
		SMSChargeProxy.setPaid(true);
		// 45 sends use up the 15 daily sends of channel 1 and the 30 of channel 2, so every call
		// must succeed.
		for (int i = 0; i < 45; i++) assertTrue(m.canSend(1));
		int[] v = counters(m);
		// v[6] is channel 1's daily count, and v[8] and v[9] are channel 2's daily and monthly
		// counts.
		assertEquals(15, v[6]);
		assertEquals(30, v[8]);
		assertEquals(30, v[9]);
		// a new day: channel 2 pays again, then channel 1 is next while under its monthly limit
		load(m, 1, 0, false, new int[] { 0, 0, 15, 15, 30, 30 });
		assertTrue(m.canSend(1));
		v = counters(m);
		// One send after the daily reset: channel 2's daily count is 0 + 1 and its monthly count
		// is 30 + 1, still under 40.
		assertEquals(1, v[8]);
		assertEquals(31, v[9]);
		assertEquals("106698812", m.getExtraText());
		// channel 1 at its monthly limit stays skipped on a new day
		load(m, 1, 0, false, new int[] { 0, 0, 15, 30, 30, 30 });
		m.canSend(1);
		assertEquals("10660122036", m.getExtraText());
		// a new month clears the monthly counts too
		load(m, 1, 1, true, new int[] { 0, 0, 15, 30, 30, 30 });
		m.canSend(1);
		v = counters(m);
		// The shifted month resets channel 1's monthly count v[7] and leaves channel 2 with one
		// monthly send.
		assertEquals(0, v[7]);
		assertEquals(1, v[9]);
		System.clearProperty(SMSC);
	}

	static byte[] state(XMessage m) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		m.writeState(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void paidPurchaseIsKeptInRecordStore() throws Exception {
		// Removes a store left by an earlier test. The exception for a missing store is ignored.
		try {
			RecordStore.deleteRecordStore("billing");
		} catch (RecordStoreException e) {
		}
		SMSChargeProxy.setPaid(true);
		M3 m = new M3();
		m.setItem(7, 10, NAME, OK, 1, 3, 2, "不能重复购买");
		assertTrue(m.handleChoice(7)); // two SMS of 2 yuan for 3: 1 yuan stays in the balance
		assertEquals(1, m.paidAmount);
		assertTrue(screen.toString().startsWith("点击“点播”，双倍经验需支付3元"));
		assertTrue(screen.toString().endsWith("成功"));
		SMSChargeProxy.setPaid(false);
		M3 again = new M3();
		again.setItem(7, 10, NAME, OK, 1, 3, 2, "不能重复购买");
		again.setItem(1, 11, NAME, OK, 0, 1, 2, "");
		// Reads the record written by the first purchase. Equal serialized states show that the
		// balance and the kept item came back from the store.
		again.loadState();
		assertArrayEquals(state(m), state(again));
		assertTrue(again.handleChoice(7)); // kept item: granted again without a charge
		assertTrue(again.handleChoice(1)); // paid from the balance
		// The balance of 1 is spent on the 1-yuan item. With payment still off, buying it again
		// fails.
		assertEquals(0, again.paidAmount);
		assertFalse(again.handleChoice(1));
	}

	@Test
	public void djPackTextsAndExtraSms() {
		DJ d = new DJ();
		d.setItem(3, 28, NAME, OK, 1, 4, 2, "");
		String dialog = d.buildDialogText(3);
		// A price of 4 at 2 per message makes 2 charged messages. The 3 messages still to send
		// include the free first one.
		assertTrue(dialog, dialog.startsWith("点击“点播”，双倍经验|需2条收费短信，2元/条，合计4元(不含通信费)"));
		assertTrue(dialog, dialog.endsWith("您已经发送0条短信，还需发送3条短信，第一条免费短信是用来接收免费游戏信息。"));
		assertEquals(2, d.checkRule(3)); // the free SMS is not sent
		// The prompt for the free message names the game from getGameName.
		assertTrue(screen.toString().endsWith("是否允许程序“测试”向号码00000000000发送免费短信？"));
		answer = false;
		assertEquals(2, d.checkRule(3)); // declined
		answer = true;
		SMSChargeProxy.setPaid(true);
		// With payment on, the free message goes out and checkRule returns 0. One message is
		// counted, which leaves 2 of 3.
		assertEquals(0, d.checkRule(3));
		assertEquals(1, d.getSentCount(3));
		assertTrue(d.buildPayText(3).endsWith("您已经发送1条短信，还需发送2条短信，第一条免费短信是用来接收免费游戏信息。"));
	}

	@Test
	public void yiChaReadsItsResources() {
		// Returns the text of /yicha.txt, read from the test classpath.
		assertEquals("CODE1|PARAM2", YiChaMessage.readResource("/yicha.txt"));
		YM m = new YM();
		m.setItem(1, 11, NAME, OK, 0, 2, 2, "");
		// The label joins the item name with the per-message price of 2 from setItem.
		assertEquals("双倍经验每条2元", m.buildLabel(1));
	}

	@Test
	public void purchasesEndUnpaidWithStandIns() {
		// Payment is off, so every backend must return false, end its dialog with the item's last
		// text and record no payment.
		XMessage[] backends = { new M3(), new BW(), new DJ(), new YC(), new YM() };
		for (int i = 0; i < backends.length; i++) {
			backends[i].setItem(1, 11, NAME, OK, 0, 2, 2, "未购买");
			assertFalse(backends[i].getClass().getName(), backends[i].handleChoice(1));
			assertTrue(screen.toString().endsWith("未购买"));
			assertEquals(0, backends[i].paidAmount);
		}
		// Declining the prompt, instead of a failed payment, ends the X6M3 purchase with the same
		// text.
		answer = false;
		screen.setLength(0);
		assertFalse(backends[0].handleChoice(1));
		assertTrue(screen.toString().endsWith("未购买"));
	}
}
