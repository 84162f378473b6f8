// Stand-in for the obfuscated MIDP class: javax.microedition.lcdui.Graphics, handing on to MicroEmulator's.
package com.a.a.e;

import javax.microedition.lcdui.Graphics;

public class o
{
	public final Graphics graphics;

	public o(Graphics graphics)
	{
		this.graphics = graphics;
	}

	/** setClip */
	public void e(int x, int y, int width, int height)
	{
		this.graphics.setClip(x, y, width, height);
	}

	/** clipRect */
	public void o(int x, int y, int width, int height)
	{
		this.graphics.clipRect(x, y, width, height);
	}

	/** drawImage */
	public void a(p img, int x, int y, int anchor)
	{
		this.graphics.drawImage(img.image, x, y, anchor);
	}

	/** drawRegion */
	public void a(p img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{
		this.graphics.drawRegion(img.image, srcX, srcY, width, height, transform, x, y, anchor);
	}
}
