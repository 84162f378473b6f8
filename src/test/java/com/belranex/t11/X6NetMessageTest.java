/*
 * Runs X6NetMessage purchases against a local com.sun.net.httpserver server. The server's address
 * is put in the xnetwork.wap.gateway property, so XNetWork connects there. The handler answers
 * login requests with loginAnswer and every other request with payStatus and payAnswer, and it
 * records the URI and X-Online-Host header of the last payment request. Tests set these static
 * fields before each purchase, then check the payment URL, the screen text and the paid amount.
 */
package com.belranex.t11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belranex.t11.net.XNetWork;
import com.sun.net.httpserver.HttpServer;

/** X6Net against a small HTTP stand-in on 127.0.0.1, reached through XNetWork's WAP gateway setting. */
public class X6NetMessageTest {
	/**
	 * Read on the server's handler thread and written by the test thread.
	 */
	static HttpServer server;
	static String loginAnswer, payAnswer, payUri, payHost;
	static int payStatus;

	static class N extends X6NetMessage {
		public Graphics getGraphics() { return BillingTest.G; }
		public void beginPaint() {}
		/**
		 * Each repaint pauses 5 ms.
		 */
		public void repaintScreen() {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		public void showButtons(String[] lines, String[] buttons) { BillingTest.show(lines); }
		public boolean isConfirmPressed() { return true; }
		public boolean isCancelPressed() { return true; }
		public String getRecordStoreName() { return "billing"; }
		public int getMinBalance() { return 0; }
		public String getChannelCode() { return "7"; }
		public int getBarHeightValue() { return 1; }
		public int getLineSpacing() { return 4; }
		public int getVersion() { return 100; }
		public String[] loadOptions() { return new String[] { "确认", "返回" }; }
		public boolean useGprsQuota() { return true; }
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Record stores go to memory as in BillingTest, because purchases here use the billing
		// store too.
		BillingTest.useMemoryRecordStores();
		// Port 0 lets the system pick a free port. The gateway property below is built from the
		// port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			boolean login = uri.startsWith("/bizcontrol/LoginOnlineGame?");
			if (!login) {
				payUri = uri;
				payHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
			}
			byte[] body = (login ? loginAnswer : payAnswer).getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body, as for the empty answer sent with
			// status 500.
			exchange.sendResponseHeaders(login ? 200 : payStatus, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.setProperty("xnetwork.wap.gateway", "127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		System.clearProperty("xnetwork.wap.gateway");
	}

	/**
	 * Sets the next payment answer and clears the captured text, then buys item 1.
	 */
	static boolean pay(N m, int status, String answer) {
		payStatus = status;
		payAnswer = answer;
		BillingTest.screen.setLength(0);
		return m.handleChoice(1);
	}

	@Test
	public void loginKeyAndPayResponses() {
		loginAnswer = "0|ok|userId=KEY123 key=9|end";
		N m = new N();
		m.setItem(1, 11, BillingTest.NAME, BillingTest.OK, 0, 2, 2, "");
		assertTrue(pay(m, 200, "1"));
		// The order parameter is URL-encoded: %3A is ':' and %2C is ','. CID 7, TID 11, VID 100
		// and Amt 2 come from getChannelCode, the second setItem argument, getVersion and the item
		// price. uid is the userId from the login answer.
		assertEquals("/agency_fund.php?pid=PARTNER_ID&porder=GID%3A1%2CCID%3A7%2CTID%3A11%2CPID%3A4%2CVID%3A100"
				+ "&uid=KEY123&Amt=2&scene=", payUri);
		assertEquals("the key is not shown", -1, BillingTest.screen.indexOf("KEY123"));
		assertEquals("pay.51shouyou.com", payHost);
		assertFalse(pay(m, 200, "2|1005"));
		assertTrue(BillingTest.screen.toString().endsWith("充值超过限额"));
		assertFalse(pay(m, 500, "")); // no data
		assertTrue(BillingTest.screen.indexOf("CODE : ") >= 0);
		assertTrue(BillingTest.screen.toString().endsWith("网络问题，充值失败。"));
		assertEquals(0, m.paidAmount);
	}

	@Test
	public void failedLoginsEndThePurchase() throws Exception {
		// A login answer without the key gives no key, and no payment.
		loginAnswer = "0|ok|userId=KEY123|end";
		// Stays null unless a payment request reaches the server.
		payUri = null;
		N m = new N();
		m.setItem(1, 11, BillingTest.NAME, BillingTest.OK, 0, 2, 2, "");
		assertFalse(pay(m, 200, "1"));
		assertNull(payUri);
		assertTrue(BillingTest.screen.indexOf("网络连接有问题，请检查网络。") >= 0);
		// No gateway listening: the request ends as failed.
		String gateway = System.getProperty("xnetwork.wap.gateway");
		// Binding to port 0 and closing at once leaves a port with nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("xnetwork.wap.gateway", "127.0.0.1:" + closed.getLocalPort());
		closed.close();
		try {
			assertFalse(pay(m, 200, "1"));
			assertEquals(XNetWork.STATE_FAILED, X6NetMessage.netWork.getStatus());
		} finally {
			// Restores the working gateway for stopServer and later tests, even when an assertion
			// fails.
			System.setProperty("xnetwork.wap.gateway", gateway);
		}
	}
}
