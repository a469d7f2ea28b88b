/*
 * A snapshot of one buddy as shown to a list owner. The constructor fixes the name, online state,
 * room, id and block flag, and the getters only read them back. The variable map is attached
 * afterwards through setVariables.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

import java.util.Map;

/**
 * A buddy in a {@link LoadableBuddyList}.
 *
 */
public class LoadableBuddyItem
{
	private String name;
	private boolean isOnline;
	private int roomId;
	private int id;
	private boolean isBlocked;
	/**
	 * Null until setVariables is called.
	 */
	private Map<String, String> variables;
	
	
	/**
	 * Constructor
	 *
	 * @param name		name of the buddy
	 * @param isOnline	true if the buddy is online
	 * @param roomId	id of the buddy's room, -1 if none
	 * @param id		user id of the buddy, -1 if offline
	 * @param isBlocked	true if the buddy is blocked
	 */
	public LoadableBuddyItem(String name, boolean isOnline, int roomId, int id, boolean isBlocked)
	{
		this.name = name;
		this.isOnline = isOnline;
		this.roomId = roomId;
		this.id = id;
		this.isBlocked = isBlocked;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	public boolean isOnline()
	{
		return isOnline;
	}
	
	
	public int getRoomId()
	{
		return roomId;
	}
	
	
	public int getId()
	{
		return id;
	}
	
	
	public boolean isBlocked()
	{
		return isBlocked;
	}
	
	
	public Map<String, String> getVariables()
	{
		return variables;
	}
	
	
	public void setVariables(Map<String, String> variables)
	{
		// The map is kept as given, so later changes to it show through getVariables.
		this.variables = variables;
	}
}
