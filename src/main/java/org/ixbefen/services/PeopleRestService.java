/*
 * Declares lookups of one person and of a person list under people/{id}/{groupId}; getSelf and
 * getFriends pass the literal ids @self and @friends as the second argument.
 */
package org.ixbefen.services;

import org.ixbefen.models.Person;
import org.ixbefen.providers.Provider;

public abstract class PeopleRestService extends RestService
{

    public PeopleRestService(Provider provider)
    {
        super(provider);
        this.setPath("people/{id}/{groupId}");
    }
       
    public abstract Person getPerson(String group,String id);
    
    public abstract Person[] getPersons(String group,String id);
    
    public Person getSelf(String gid)
    {
        return this.getPerson(gid, "@self");
    }
    
    public Person[] getFriends(String gid)
    {
        return this.getPersons(gid, "@friends");
    }
}
