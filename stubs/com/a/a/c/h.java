// Stand-in for the obfuscated MIDP interface: javax.microedition.io.HttpConnection.
package com.a.a.c;

import java.io.IOException;

public interface h extends q
{
	void setRequestProperty(String key, String value) throws IOException;

	void setRequestMethod(String method) throws IOException;

	int getResponseCode() throws IOException;
}
