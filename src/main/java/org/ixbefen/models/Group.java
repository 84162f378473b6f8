/*
 * An empty class with no fields, constructors or methods.
 */
package org.ixbefen.models;

public class Group
{
}
