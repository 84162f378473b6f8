/*
 * Special id tokens such as @self and @friends shared by the services, plus access to the Provider
 * each service is bound to.
 */
package org.ixbefen.services;

import org.ixbefen.providers.Provider;

public interface Service {
    public static final String VIEWER = "@viewer";
    public static final String SELF = "@self";
    public static final String FRIENDS = "@friends";
    public static final String ME = "@me";
    public static final String APP = "@app";

    public Provider getProvider();
}
