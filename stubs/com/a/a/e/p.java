// Stand-in for the obfuscated MIDP class: javax.microedition.lcdui.Image.
// Wraps MicroEmulator's real Image (its Graphics casts images to its own classes, so this can't extend it).
package com.a.a.e;

import javax.microedition.lcdui.Image;

public class p
{
	public final Image image;

	public p(Image image)
	{
		this.image = image;
	}

	public int getWidth()
	{
		return this.image.getWidth();
	}

	public int getHeight()
	{
		return this.image.getHeight();
	}

	/** getGraphics */
	public o bx()
	{
		return new o(this.image.getGraphics());
	}
}
