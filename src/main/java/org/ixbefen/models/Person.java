/*
 * An empty class; it declares no members at all.
 */
package org.ixbefen.models;

public class Person
{
}
