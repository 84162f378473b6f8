/*
 * Serves the "resource" scheme, or a scheme given to the constructor, by wrapping each URL in a
 * ResourceConnection; nothing is opened until its stream is requested.
 */
package de.belrovo.polish.browser.protocols;

import javax.microedition.io.StreamConnection;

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
	public StreamConnection createConnection(String url)
	{
		return new ResourceConnection(url);
	}
}
