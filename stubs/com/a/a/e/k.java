// Stand-in for the obfuscated MIDP class: javax.microedition.lcdui.Displayable.
// MIDP's Displayable can't be subclassed outside its package, so this marks a real Displayable
// (the game's canvas implements it) that j.a(k) shows.
package com.a.a.e;

public interface k
{
}
