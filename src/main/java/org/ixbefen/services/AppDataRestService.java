/*
 * Declares app-data operations keyed by user, app and group ids; the constructor fixes the
 * template appdata/{id}/{groupId}/{appId}, whose order differs from the parameters' id, appId,
 * gId.
 */
package org.ixbefen.services;

import org.ixbefen.models.AppData;
import org.ixbefen.providers.Provider;

public abstract class AppDataRestService extends RestService
{
    public AppDataRestService(Provider provider)
    {
        super(provider);
        this.setPath("appdata/{id}/{groupId}/{appId}");
    }
    
    public abstract AppData updateAppData(String id,String appId,String gId, AppData appData);
    public abstract AppData getAppData(String id,String appId,String gId);
    public abstract boolean deleteAppData(String id,String appId,String gId);
}
