package de.belrovo.polish.browser.protocols;

import com.a.a.c.q;

import de.belrovo.polish.browser.ProtocolHandler;

/**
 * {@link ProtocolHandler} for the <em>resource</em> protocol.
 */
public class ResourceProtocolHandler extends ProtocolHandler
{
	public ResourceProtocolHandler()
	{
		this("resource");
	}

	public ResourceProtocolHandler(String scheme)
	{
		super(scheme);
	}

	@Override
	public q createConnection(String url)
	{
		return new ResourceConnection(url);
	}
}
