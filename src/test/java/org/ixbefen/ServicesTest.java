/*
 * Exercises the REST service helpers without a network: Provider's defaults and extra parameters,
 * and the selectors and path templates of the people, groups and app-data services. Each service
 * is an anonymous subclass that fills in the abstract calls. This lets the people service record
 * the group and selector that getSelf and getFriends pass on.
 */
package org.ixbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.ixbefen.models.AppData;
import org.ixbefen.models.Group;
import org.ixbefen.models.Person;
import org.ixbefen.providers.Provider;
import org.ixbefen.services.AppDataRestService;
import org.ixbefen.services.GroupsRestService;
import org.ixbefen.services.PeopleRestService;
import org.junit.Test;

public class ServicesTest
{
	@Test
	public void providerDefaultsAndParams()
	{
		Provider provider = new Provider();
		assertEquals("application/json", provider.getContentType());
		assertEquals("0.8", provider.getVersion());
		// No extra-parameter map exists until the first addParam.
		assertNull(provider.getExtraParams());
		provider.addParam("a", "1");
		provider.addParam("b", "2");
		assertEquals("1", provider.getExtraParams().get("a"));
		// Two distinct keys give two entries.
		assertEquals(2, provider.getExtraParams().size());
	}

	@Test
	public void servicesHoldPathAndPassSelectors()
	{
		final StringBuilder calls = new StringBuilder();
		Provider provider = new Provider();
		// Both overrides log each call as "group selector;" into calls.
		PeopleRestService people = new PeopleRestService(provider)
		{
			public Person getPerson(String group, String id)
			{
				calls.append(group).append(' ').append(id).append(';');
				return new Person();
			}

			public Person[] getPersons(String group, String id)
			{
				calls.append(group).append(' ').append(id).append(';');
				return new Person[0];
			}
		};
		people.getSelf("g1");
		people.getFriends("g2");
		// getSelf and getFriends pass the group first, followed by the selector "@self" or
		// "@friends".
		assertEquals("g1 @self;g2 @friends;", calls.toString());
		assertEquals("people/{id}/{groupId}", people.getPath());
		assertEquals(provider, people.getProvider());

		GroupsRestService groups = new GroupsRestService(provider)
		{
			public Group getGroup(String id, String groupId) { return null; }
			public boolean deleteGroup(String id, String groupId) { return false; }
			public Group updateGroup(String id, String groupId, Group group) { return group; }
			public Group[] getGroups(String id) { return null; }
		};
		// Path templates keep their placeholders in braces.
		assertEquals("groups/{id}", groups.getPath());
		AppDataRestService appData = new AppDataRestService(provider)
		{
			public AppData updateAppData(String id, String appId, String gId, AppData data) { return data; }
			public AppData getAppData(String id, String appId, String gId) { return null; }
			public boolean deleteAppData(String id, String appId, String gId) { return false; }
		};
		assertEquals("appdata/{id}/{groupId}/{appId}", appData.getPath());
	}
}
