// Stand-in for the obfuscated MIDP interface: javax.microedition.io.StreamConnection.
package com.a.a.c;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface q
{
	void close() throws IOException;

	/** openInputStream */
	InputStream dc() throws IOException;

	/** openOutputStream */
	OutputStream dd() throws IOException;

	/** openDataInputStream */
	DataInputStream da() throws IOException;

	/** openDataOutputStream */
	DataOutputStream db() throws IOException;
}
