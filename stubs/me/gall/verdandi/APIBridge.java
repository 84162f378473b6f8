// Stand-in for the platform SDK's API bridge: the title menu's About entry calls d(url) to open a
// web page, which here goes to the running MIDlet's platformRequest.
package me.gall.verdandi;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;

public class APIBridge
{
	private static final APIBridge instance = new APIBridge();

	/** The bridge. */
	public static APIBridge mY()
	{
		return instance;
	}

	/** Opens url through the platform; throws APINotAvailableException when the platform cannot. */
	public void d(String url) throws APINotAvailableException
	{
		try
		{
			MIDletBridge.getCurrentMIDlet().platformRequest(url);
		}
		catch (ConnectionNotFoundException e)
		{
			throw new APINotAvailableException(e.getMessage());
		}
	}
}
