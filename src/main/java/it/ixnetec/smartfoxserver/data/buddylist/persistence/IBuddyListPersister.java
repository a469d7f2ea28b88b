/*
 * The storage contract for buddy lists, keyed by owner name: single loads and saves, a bulk save,
 * editing another user's stored list, and reading the stored offline variables.
 */
package it.ixnetec.smartfoxserver.data.buddylist.persistence;

import it.ixnetec.smartfoxserver.data.buddylist.StorableBuddyList;

import java.util.Map;

/**
 * Loads and stores buddy lists for the BuddyListManager.
 *
 */
public interface IBuddyListPersister
{
	/**
	 * @return true if the list has been saved
	 */
	public boolean saveList(String owner, StorableBuddyList list);
	
	/**
	 * @return the stored list, or <i>null</i> if none is stored
	 */
	public StorableBuddyList loadList(String owner);
	
	/**
	 * Saves every entry, with the map key as the owner name.
	 */
	public void saveAll(Map<String, StorableBuddyList> lists);
	
	/**
	 * Removes the owner from the stored list of the buddy.
	 *
	 * @return true if the owner was in that list
	 */
	public boolean removeOfflineBuddy(String buddyName, String owner);
	
	/**
	 * @return the offline variables of the owner, never <i>null</i>
	 */
	public Map<String, String> getOfflineVariables(String owner);
	
	/**
	 * DefaultBuddyListPersister ignores the argument and does nothing.
	 */
	public void destroy(Object o);
}
