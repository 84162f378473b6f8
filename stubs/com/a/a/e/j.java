// Stand-in for the obfuscated MIDP class: javax.microedition.lcdui.Display, handing on to MicroEmulator's.
package com.a.a.e;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class j
{
	public final Display display;

	private j(Display display)
	{
		this.display = display;
	}

	/** Display.getDisplay(midlet) */
	public static j d(MIDlet midlet)
	{
		return new j(Display.getDisplay(midlet));
	}

	/** Display.setCurrent: shows the Displayable marked by k, or nothing for null. */
	public void a(k displayable)
	{
		this.display.setCurrent((Displayable) displayable);
	}
}
