/*
 * Contract for keeping one map of offline buddy variables per owner name; each call reads,
 * replaces or drops that whole map.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

import java.util.Map;

/**
 * Keeps the offline buddy variables of the buddy list owners.
 *
 */
public interface IOfflineVariableManager
{
	public Map<String, String> getVariables(String owner);
	
	public void setVariables(String owner, Map<String, String> variables);
	
	public void removeVariables(String owner);
}
