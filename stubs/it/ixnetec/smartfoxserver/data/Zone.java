package it.ixnetec.smartfoxserver.data;

import it.ixnetec.smartfoxserver.data.buddylist.BuddyListManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a zone of the multiplayer server that hosts the buddy-list service: the users logged in, their
 * channels, and the zone's buddy manager.
 *
 */
public class Zone
{
	private Map<String, User> users = new ConcurrentHashMap<String, User>();
	private Map<String, Object> channels = new ConcurrentHashMap<String, Object>();
	private BuddyListManager buddyManager;
	
	
	/**
	 * Logs a user in.
	 *
	 * @param user		the user
	 * @param channel	the user's connection
	 */
	public void logIn(User user, Object channel)
	{
		users.put(user.getName(), user);
		channels.put(user.getName(), channel);
	}
	
	
	public void logOut(String name)
	{
		users.remove(name);
		channels.remove(name);
	}
	
	
	public boolean checkBuddy(String name)
	{
		return users.containsKey(name);
	}
	
	
	public User getUserByName(String name)
	{
		return users.get(name);
	}
	
	
	public Integer getUserIdByName(String name)
	{
		User user = users.get(name);
		return (user != null) ? user.getUserId() : null;
	}
	
	
	public Object getChannelFromName(String name)
	{
		return channels.get(name);
	}
	
	
	public BuddyListManager getBuddyManager()
	{
		return buddyManager;
	}
	
	
	public void setBuddyManager(BuddyListManager buddyManager)
	{
		this.buddyManager = buddyManager;
	}
}
