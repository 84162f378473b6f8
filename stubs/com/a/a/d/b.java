// Stand-in for the obfuscated MIDP interface: javax.microedition.io.file.FileConnection (JSR-75).
package com.a.a.d;

import java.io.IOException;

public interface b extends com.a.a.c.q
{
	boolean exists();

	void create() throws IOException;
}
