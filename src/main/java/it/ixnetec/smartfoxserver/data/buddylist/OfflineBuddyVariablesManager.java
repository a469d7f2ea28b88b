/*
 * Implements IOfflineVariableManager with one in-memory map from owner name to that owner's
 * variable map; the inner maps are stored as given.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of offline buddy variables, by owner name.
 *
 */
public class OfflineBuddyVariablesManager implements IOfflineVariableManager
{
	/**
	 * ConcurrentHashMap rejects null keys and values, so a null owner or a null map makes these
	 * methods throw NullPointerException.
	 */
	private Map<String, Map<String, String>> cache = new ConcurrentHashMap<String, Map<String, String>>();
	
	
	public Map<String, String> getVariables(String owner)
	{
		return cache.get(owner);
	}
	
	
	public void setVariables(String owner, Map<String, String> variables)
	{
		cache.put(owner, variables);
	}
	
	
	public void removeVariables(String owner)
	{
		cache.remove(owner);
	}
	
	
	/**
	 * Returns the cache.
	 *
	 * @return Map<String, Map<String, String>> the offline variables of each owner
	 */
	public Map<String, Map<String, String>> getCache()
	{
		// Returns the live map, so changes made through it affect this manager directly.
		return cache;
	}
}
