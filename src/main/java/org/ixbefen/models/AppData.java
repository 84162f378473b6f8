/*
 * An empty class: it declares no fields, constructors or methods.
 */
package org.ixbefen.models;

public class AppData
{
}
