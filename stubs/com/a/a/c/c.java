// Stand-in for the obfuscated MIDP class: javax.microedition.io.ConnectionNotFoundException.
package com.a.a.c;

public class c extends javax.microedition.io.ConnectionNotFoundException
{
	public c(String message)
	{
		super(message);
	}
}
