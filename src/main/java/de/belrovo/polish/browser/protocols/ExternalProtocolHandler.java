/*
 * Hands a URL to the platform through MIDlet.platformRequest after removing its scheme prefix. No
 * connection is opened, so callers always get null and the platform handles the request.
 */
package de.belrovo.polish.browser.protocols;

import de.belrovo.polish.browser.ProtocolHandler;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Passes all requests with http/tel ... to an external application.<br>
 * 处理外部协议链接的外部程序，类如http、sms等等
 */
public class ExternalProtocolHandler extends ProtocolHandler
{
	private MIDlet midlet;

	/**
	 * 构造对象
	 *
	 * @param scheme
	 * @param midlet
	 */
	public ExternalProtocolHandler(String scheme, MIDlet midlet)
	{
		super(scheme);
		this.midlet = midlet;
	}

	/**
	 * 构造对象，使用默认的连接协议<br>
	 * public ExternalProtocolHandler(String scheme, MIDlet midlet)
	 *
	 * @param midlet
	 */
	public ExternalProtocolHandler(MIDlet midlet)
	{
		this("external", midlet);
	}

	/**
	 * 格式化连接字符串
	 *
	 * @param url 连接地址
	 * @return String
	 */
	@Override
	protected String stripScheme(String url)
	{
		// Skips the scheme and one character, so with the default scheme "external" the URL
		// "external:tel:123" becomes "tel:123".
		return url.substring(this.scheme.length() + 1);
	}

	/**
	 * @param url 连接地址
	 * @return 总是 null
	 * @throws ConnectionNotFoundException
	 */
	@Override
	public StreamConnection createConnection(String url) throws ConnectionNotFoundException
	{
		try
		{
			this.midlet.platformRequest(stripScheme(url));
		} catch (ConnectionNotFoundException e)
		{
			// Rethrown as a new exception that carries only the original message.
			throw new ConnectionNotFoundException(e.getMessage());
		}
		return null;
	}
}
