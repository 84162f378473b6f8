/*
 * Base service holding the Provider given at construction and a path template that subclass
 * constructors set, with placeholders written in braces.
 */
package org.ixbefen.services;

import org.ixbefen.providers.Provider;

public class RestService implements Service
{
    private String path;
    private Provider provider;
    
    public RestService(Provider provider)
    {
        this.provider = provider;
    }
    
    public void setPath(String path)
    {
        this.path = path;
    }
    
    public String getPath()
    {
        return this.path;
    }
    
    @Override
    public Provider getProvider()
    {
        return provider;
    }
}
