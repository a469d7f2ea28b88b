/*
 * A plain holder filled by its callers: buddies starts as an empty list, but variables starts
 * null, unlike StorableBuddyList, so it must be assigned before use.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A buddy list as it is handed to its owner, with the current status of each buddy.
 *
 */
public class LoadableBuddyList
{
	public List<LoadableBuddyItem> buddies = new ArrayList<LoadableBuddyItem>();
	public Map<String, String> variables;
}
