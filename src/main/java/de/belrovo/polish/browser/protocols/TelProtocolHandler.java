/*
 * Starts a call through MIDlet.platformRequest with a "tel:" URL built from the number after the
 * scheme; createConnection always returns null.
 */
package de.belrovo.polish.browser.protocols;

import de.belrovo.polish.browser.ProtocolHandler;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Passes tel: requests to the platform.
 */
public class TelProtocolHandler extends ProtocolHandler
{
	private MIDlet midlet;

	public TelProtocolHandler(String scheme, MIDlet midlet)
	{
		super(scheme);
		this.midlet = midlet;
	}

	public TelProtocolHandler(MIDlet midlet)
	{
		this("tel", midlet);
	}

	@Override
	public StreamConnection createConnection(String url) throws ConnectionNotFoundException
	{
		try
		{
			// A failure from the platform is rethrown as a new exception carrying only its
			// message.
			this.midlet.platformRequest("tel:" + formatNumber(url));
		} catch (ConnectionNotFoundException e)
		{
			throw new ConnectionNotFoundException(e.getMessage());
		}
		return null;
	}

	protected String formatNumber(String number)
	{
		String str = number.substring(this.scheme.length() + 1);
		if ("/".equals("#"))
		{
			return str;
		}
		// Only the first '#' becomes '/': "tel:123#45" leaves "123#45" after the prefix and then
		// becomes "123/45".
		int i = str.indexOf('#');
		if (i != -1)
		{
			str = str.substring(0, i) + "/" + str.substring(i + 1);
		}
		return str;
	}

}
