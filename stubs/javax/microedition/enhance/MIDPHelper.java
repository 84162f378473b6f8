// Stand-in for the platform's loader helper: reads a resource through the running MIDlet's class loader.
package javax.microedition.enhance;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class MIDPHelper
{
	/** The resource at path as a stream, or null when there is none. */
	public static InputStream b(Class cls, String path)
	{
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		ClassLoader loader = midlet != null ? midlet.getClass().getClassLoader() : MIDPHelper.class.getClassLoader();
		return loader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
	}
}
