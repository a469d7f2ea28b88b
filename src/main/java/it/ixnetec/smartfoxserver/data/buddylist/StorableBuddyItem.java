/*
 * A serializable buddy entry of a stored list. Its identity is the name alone, so list operations
 * such as contains and remove match an item whatever its block flag or variables are.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A buddy in a {@link StorableBuddyList}. Two items are equal when their names are equal.
 *
 */
public class StorableBuddyItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String name;
	public boolean isBlocked;
	/**
	 * Starts empty rather than null; HashMap is Serializable, so the variables are written along
	 * with the item.
	 */
	public Map<String, String> variables = new HashMap<String, String>();
	
	
	/**
	 * Constructor
	 *
	 * @param name	name of the buddy
	 */
	public StorableBuddyItem(String name)
	{
		this(name, false);
	}
	
	
	/**
	 * Constructor
	 *
	 * @param name		name of the buddy
	 * @param isBlocked	true if the buddy is blocked
	 */
	public StorableBuddyItem(String name, boolean isBlocked)
	{
		this.name = name;
		this.isBlocked = isBlocked;
	}
	
	
	public boolean equals(Object o)
	{
		// A null name throws NullPointerException here.
		return (o instanceof StorableBuddyItem) && name.equals(((StorableBuddyItem) o).name);
	}
	
	
	public int hashCode()
	{
		return name.hashCode();
	}
}
