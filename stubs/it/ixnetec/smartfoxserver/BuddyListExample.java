package it.ixnetec.smartfoxserver;

import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.data.buddylist.BuddyListManager;
import it.ixnetec.smartfoxserver.data.buddylist.LoadableBuddyItem;
import it.ixnetec.smartfoxserver.data.buddylist.persistence.IBuddyListPersister;
import it.ixnetec.smartfoxserver.exceptions.BuddyListException;

/**
 * Stand-in for the part of the multiplayer server that hosts the buddy-list service: it sets the service up for a
 * zone and calls it as the server would on its users' requests.
 *
 */
public class BuddyListExample
{
	public static void main(String[] args) throws Exception
	{
		Zone zone = SmartFoxServer.getInstance().createZone("lobby");
		zone.logIn(new User(1, "alice"), "alice-channel");
		zone.logIn(new User(2, "bob"), "bob-channel");
		
		IBuddyListPersister persister = (IBuddyListPersister) Class.forName(BuddyListManager.DEFAULT_PERSISTER_CLASS).getDeclaredConstructor().newInstance();
		BuddyListManager manager = new BuddyListManager("lobby", BuddyListManager.DEFAULT_SIZE, persister);
		zone.setBuddyManager(manager);
		manager.init(null);
		
		// alice logs in: her list comes from the store when an earlier run saved it
		manager.loadBuddyList("alice");
		
		for (String buddyName : new String[] { "bob", "carol", "bob" })
		{
			try
			{
				manager.addBuddy("alice", buddyName);
			}
			catch (BuddyListException e)
			{
				System.out.println("Refused: " + e.getMessage());
			}
		}
		
		for (LoadableBuddyItem buddy : manager.loadBuddyList("alice").buddies)
		{
			System.out.println(buddy.getName() + " online=" + buddy.isOnline() + " id=" + buddy.getId() + " blocked=" + buddy.isBlocked());
		}
		
		manager.destroy(null);
	}
}
