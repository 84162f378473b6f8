/*
 * Checks the browser protocol handlers. Resource URLs are read from the classpath through
 * ResourceProtocolHandler and ProtocolHandler.readAll. Tel and external URLs return no connection
 * and are handed to the platform instead. A recording MicroEmulator is installed through
 * MIDletBridge, so the platformRequest calls can be checked in order.
 */
package de.belrovo.polish.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import de.belrovo.polish.browser.protocols.ExternalProtocolHandler;
import de.belrovo.polish.browser.protocols.ResourceProtocolHandler;
import de.belrovo.polish.browser.protocols.TelProtocolHandler;

public class ProtocolHandlerTest
{
	/** The platform side: records what the handlers ask it to open. */
	static class Platform implements MicroEmulator
	{
		final List<String> requests = new ArrayList<String>();

		/**
		 * Records each URL in call order and reports false for every request.
		 */
		public boolean platformRequest(String url)
		{
			requests.add(url);
			return false;
		}

		public RecordStoreManager getRecordStoreManager() { return null; }
		public Launcher getLauncher() { return null; }
		public String getAppProperty(String key) { return null; }
		public InputStream getResourceAsStream(String name) { return null; }
		public void notifyDestroyed(MIDletContext context) { }
		public void destroyMIDletContext(MIDletContext context) { }
		public int checkPermission(String permission) { return 1; }
	}

	static class Midlet extends MIDlet
	{
		protected void startApp() { }
		protected void pauseApp() { }
		protected void destroyApp(boolean unconditional) { }
	}

	/**
	 * Opens a resource connection and reads the whole stream as UTF-8. The connection is closed
	 * even when reading fails.
	 */
	private static String read(String url) throws IOException
	{
		StreamConnection connection = new ResourceProtocolHandler().createConnection(url);
		try
		{
			return new String(ProtocolHandler.readAll(connection.openInputStream()), "UTF-8");
		} finally
		{
			connection.close();
		}
	}

	@Test
	public void resourceUrlsReadBundledResource() throws IOException
	{
		assertEquals("hello resource\n", read("resource://browser/page.txt"));
		// The single-slash form maps to the same path as the double-slash form.
		assertEquals("hello resource\n", read("resource:/browser/page.txt"));
	}

	@Test
	public void missingResourceNamesThePath()
	{
		try
		{
			read("resource://browser/none.txt");
			fail();
		} catch (IOException e)
		{
			assertTrue(e.getMessage().endsWith("/browser/none.txt"));
		}
	}

	@Test
	public void readAllReadsPastItsBuffer() throws IOException
	{
		// 10000 bytes holding i mod 256, since the cast wraps. A copy that drops or repeats a
		// chunk changes the result.
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) i;
		}
		assertArrayEquals(data, ProtocolHandler.readAll(new ByteArrayInputStream(data)));
	}

	@Test
	public void telAndExternalHandOnToThePlatform() throws Exception
	{
		Platform platform = new Platform();
		// Installed before the handlers run, so their platformRequest calls reach this recorder.
		MIDletBridge.setMicroEmulator(platform);
		MIDlet midlet = new Midlet();
		assertNull(new TelProtocolHandler(midlet).createConnection("tel:12345#6"));
		assertNull(new ExternalProtocolHandler(midlet).createConnection("external:http://example.org/x"));
		// The '#' of the tel URL is passed on as '/'. The external prefix is dropped and the rest
		// is passed on unchanged.
		assertEquals("tel:12345/6", platform.requests.get(0));
		assertEquals("http://example.org/x", platform.requests.get(1));
	}
}
