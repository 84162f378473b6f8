/*
 * Declares get, update and delete of one group by user id and group id, plus listing a user's
 * groups, under the path template groups/{id}.
 */
package org.ixbefen.services;

import org.ixbefen.models.Group;
import org.ixbefen.providers.Provider;

public abstract class GroupsRestService extends RestService
{
    public GroupsRestService(Provider provider)
    {
        super(provider);
        this.setPath("groups/{id}");
    }
    
    public abstract Group getGroup(String id,String groupId);
    public abstract boolean deleteGroup(String id,String groupId);
    public abstract Group updateGroup(String id,String groupId,Group group);
    public abstract Group[] getGroups(String id);
}
