// Stand-in for the obfuscated MIDP class: javax.microedition.io.Connector.
// Opens the real connection through MicroEmulator and wraps it in the obfuscated interfaces.
package com.a.a.c;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

public class d
{
	/** Connector.open(url, mode, timeouts) */
	public static q b(String url, int mode, boolean timeouts) throws IOException
	{
		return wrap(Connector.open(url, mode, timeouts));
	}

	/** Connector.open(url) */
	public static q aD(String url) throws IOException
	{
		return wrap(Connector.open(url));
	}

	/** Connector.open(url, mode) */
	public static q f(String url, int mode) throws IOException
	{
		return wrap(Connector.open(url, mode));
	}

	private static q wrap(Connection connection)
	{
		if (connection instanceof HttpConnection)
		{
			return new Http((HttpConnection) connection);
		}
		if (connection instanceof FileConnection)
		{
			return new File((FileConnection) connection);
		}
		return new Stream((StreamConnection) connection);
	}

	private static class Stream implements q
	{
		private final StreamConnection connection;

		Stream(StreamConnection connection)
		{
			this.connection = connection;
		}

		public void close() throws IOException
		{
			this.connection.close();
		}

		public InputStream dc() throws IOException
		{
			return this.connection.openInputStream();
		}

		public OutputStream dd() throws IOException
		{
			return this.connection.openOutputStream();
		}

		public DataInputStream da() throws IOException
		{
			return this.connection.openDataInputStream();
		}

		public DataOutputStream db() throws IOException
		{
			return this.connection.openDataOutputStream();
		}
	}

	private static class Http extends Stream implements h
	{
		private final HttpConnection http;

		Http(HttpConnection http)
		{
			super(http);
			this.http = http;
		}

		public void setRequestProperty(String key, String value) throws IOException
		{
			this.http.setRequestProperty(key, value);
		}

		public void setRequestMethod(String method) throws IOException
		{
			this.http.setRequestMethod(method);
		}

		public int getResponseCode() throws IOException
		{
			return this.http.getResponseCode();
		}
	}

	private static class File extends Stream implements com.a.a.d.b
	{
		private final FileConnection file;

		File(FileConnection file)
		{
			super(file);
			this.file = file;
		}

		public boolean exists()
		{
			return this.file.exists();
		}

		public void create() throws IOException
		{
			this.file.create();
		}
	}
}
