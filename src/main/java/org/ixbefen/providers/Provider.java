package org.ixbefen.providers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for holding provider information and semantics.
 * 
 * The class holds configuration options and connection parameters for
 * connection to the providers services. Each provider configuration is held in
 * a single instance of this class.
 * 
 */
public class Provider implements Serializable
{
    /**
     * Version of the interface.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Provider content type.
     */    
    private String contentType;
    /**
     * Provider registered name.
     */
    private String name;
    /**
     * Provider access url.
     */
    private String accessUrl;
    /**
     * Provider registered consumer key.
     */    
    private String consumerKey;
    /**
     * Provider registered consumer secret.
     */
    private String consumerSecret;
    /**
     * Provider extra parameters.
     */    
    private Map<String,String> extraParams;
    /**
     * Provider request token url.
     */
    private String requestTokenUrl;
    /**
     * Provider authorization url.
     */
    private String authUrl;
    /**
     * Provider compatible OpenSocial version.
     */
    private String version;
    /**
     * Provider enabled flag.
     */    
    private boolean enabled = true;
    
    /**
     * Sets enabled flag.
     *
     * @param enabled enabled flag
     */
    public void setEnabled(boolean enabled)
    {
        // Providers start enabled because the field defaults to true.
        this.enabled = enabled;
    }

    /**
     * Adds a parameter.
     *
     * @param name Name of parameter
     * @param value Value of parameter
     */
    public void addParam(String name, String value)
    {
        // Created on first use, so a provider that never gets a parameter keeps getExtraParams()
        // returning null.
        if(this.extraParams == null)
        {
            this.extraParams = new HashMap<String,String>();
        }
        // A repeated name replaces the earlier value, as with any HashMap.
        this.extraParams.put(name, value);
    }

    /**
     * Sets extra parameters.
     *
     * @param extraParams Map of extra parameters
     */    
    public void setExtraParams(Map<String, String> extraParams)
    {
        // Stores the given map itself, not a copy, so later addParam calls write into the caller's
        // map. Passing null makes the next addParam start a fresh map. The map must be
        // serializable for this provider to serialize.
        this.extraParams = extraParams;
    }

    /**
     * Sets version.
     *
     * @param version String of version
     */    
    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Sets access url.
     *
     * @param accessUrl String of access url
     */
    public void setAccessUrl(String accessUrl)
    {
        this.accessUrl = accessUrl;
    }

    /**
     * Sets request url.
     *
     * @param requestUrl String of request url
     */    
    public void setRequestTokenUrl(String requestUrl)
    {
        this.requestTokenUrl = requestUrl;
    }

    /**
     * Sets authorization url.
     *
     * @param authUrl String of authorization url
     */
    public void setAuthUrl(String authUrl)
    {
        this.authUrl = authUrl;
    }

    /**
     * Sets consumer key.
     *
     * @param key String of consumer key
     */    
    public void setConsumerKey(String key)
    {
        this.consumerKey = key;
    }

    /**
     * Sets consumer secret.
     *
     * @param secret String of consumer secret
     */    
    public void setConsumerSecret(String secret)
    {
        this.consumerSecret = secret;
    }

    /**
     * Gets content type.
     *
     * @return String of content type
     */    
    public String getContentType()
    {
        // Only null falls back to JSON. An empty string set by setContentType is returned as is.
        return contentType == null ? "application/json" : contentType;
    }

    /**
     * Gets name.
     *
     * @return String of name
     */    
    public String getName()
    {
        return name;
    }

    /**
     * Gets version.
     *
     * @return String of version
     */    
    public String getVersion()
    {
        // Unset version reads as "0.8". The field itself stays null.
        return version == null ? "0.8" : version;
    }

    /**
     * Gets consumer key.
     *
     * @return String of consumer key
     */    
    public String getConsumerKey()
    {
        return consumerKey;
    }

    /**
     * Gets consumer secret.
     *
     * @return String of consumer secret
     */    
    public String getConsumerSecret()
    {
        return consumerSecret;
    }

    /**
     * Gets extra parameters.
     *
     * @return Map of extra parameters
     */  
    public Map<String, String> getExtraParams()
    {
        // Null until a parameter is added or a map is set. The stored map is returned directly, so
        // changes made through it change this provider.
        return extraParams;
    }

    /**
     * Gets enabled flag.
     *
     * @return Boolean of enabled flag
     */      
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Gets access url.
     *
     * @return String of access url.
     */  
    public String getAccessUrl()
    {
        return accessUrl;
    }

    /**
     * Gets request url.
     *
     * @return String of request url
     */  
    public String getRequestTokenUrl()
    {
        return requestTokenUrl;
    }

    /**
     * Gets authorization url.
     *
     * @return String of authorization url
     */      
    public String getAuthUrl()
    {
        return authUrl;
    }
    
    /**
     * Sets content type.
     *
     * @param contentType String of content type
     */   
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    /**
     * Sets name.
     *
     * @param name String of name.
     */       
    public void setName(String name)
    {
        this.name = name;
    }
}
