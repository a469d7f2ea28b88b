package it.ixnetec.smartfoxserver.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a user of the multiplayer server that hosts the buddy-list service.
 *
 */
public class User
{
	public Map<String, String> buddyVariables = new HashMap<String, String>();
	
	private int userId;
	private String name;
	private boolean buddyListChanged;
	
	
	public User(int userId, String name)
	{
		this.userId = userId;
		this.name = name;
	}
	
	
	public int getUserId()
	{
		return userId;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	public void setBuddyListChanged()
	{
		buddyListChanged = true;
	}
	
	
	public boolean isBuddyListChanged()
	{
		return buddyListChanged;
	}
}
