/*
 * One owner's whole buddy list, serialized as a single object by the persister. For that to work,
 * everything held in buddies and variables must be Serializable.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The buddy list of a user, as it is kept in memory and stored by the persister.
 *
 */
public class StorableBuddyList implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String owner;
	/**
	 * The ArrayList itself allows duplicate names. DefaultBuddyListPersister locks on this list
	 * while it writes it.
	 */
	public List<StorableBuddyItem> buddies = new ArrayList<StorableBuddyItem>();
	public Map<String, String> variables = new HashMap<String, String>();
	
	
	/**
	 * Constructor
	 *
	 * @param owner	name of the buddy list owner
	 */
	public StorableBuddyList(String owner)
	{
		this.owner = owner;
	}
}
