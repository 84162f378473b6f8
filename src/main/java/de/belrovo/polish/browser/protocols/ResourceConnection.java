/*
 * Read-only StreamConnection over a classpath resource. The constructor turns the URL into an
 * absolute resource path, and openInputStream opens the stream on its first call and returns that
 * same stream afterwards. close closes and forgets the stream, so a later open starts afresh; the
 * output methods return null.
 */
package de.belrovo.polish.browser.protocols;

import javax.microedition.io.StreamConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * Reads resource from classpath.
 */
public class ResourceConnection implements StreamConnection
{
	private String path;
	private InputStream inputStream;

	public ResourceConnection(String url)
	{
		this.path = url.substring(10);
		if (this.path.charAt(0) != '/')
		{
			this.path = '/' + this.path;
		}
	}

	/**
	 * Closes this connection.
	 */
	@Override
	public void close()
	{
		if (this.inputStream != null)
		{
			try
			{
				this.inputStream.close();
			} catch (Exception e)
			{
			} finally
			{
				this.inputStream = null;
			}
		}
	}

	/**
	 * Opens this connection for input and returns an input stream for receiving data.
	 *
	 * @return InputStream
	 * @throws java.io.IOException
	 */
	@Override
	public synchronized InputStream openInputStream() throws IOException
	{
		// A null stream is reported as an IOException naming the path rather than returned.
		if (this.inputStream == null)
		{
			this.inputStream = MIDPHelper.b(getClass(), this.path);
			if (this.inputStream == null)
			{
				throw new IOException("resource not found: " + this.path);
			}
		}
		return this.inputStream;
	}

	/**
	 * Opens this connection for output and returns an output stream for sending data.
	 *
	 * @return OutputStream
	 */
	@Override
	public OutputStream openOutputStream()
	{
		return null;
	}

	/**
	 * Opens and returns a DataInputStream for this connection.
	 *
	 * @return DataInputStream
	 * @throws java.io.IOException
	 */
	@Override
	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	/**
	 * Opens and returns a DataOutputStream for this connection.
	 *
	 * @return DataOutputStream
	 */
	@Override
	public DataOutputStream openDataOutputStream()
	{
		return null;
	}
}
