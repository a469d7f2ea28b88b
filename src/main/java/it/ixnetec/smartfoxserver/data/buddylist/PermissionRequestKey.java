/*
 * A value key for maps of permission requests. Two keys match only when both sender and target are
 * equal, so the order matters: (alice, bob) and (bob, alice) are different keys.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

/**
 * The key of a buddy permission request: the names of its sender and target.
 *
 */
public class PermissionRequestKey
{
	private String sender;
	private String target;
	
	
	/**
	 * Constructor
	 *
	 * @param sender	name of the requesting client
	 * @param target	name of the target client
	 */
	public PermissionRequestKey(String sender, String target)
	{
		this.sender = sender;
		this.target = target;
	}
	
	
	public boolean equals(Object o)
	{
		if (!(o instanceof PermissionRequestKey))
			return false;
		
		PermissionRequestKey key = (PermissionRequestKey) o;
		// A null sender or target throws NullPointerException here and in hashCode.
		return sender.equals(key.sender) && target.equals(key.target);
	}
	
	
	public int hashCode()
	{
		// Mixes both names so that equal keys always hash alike.
		return 31 * sender.hashCode() + target.hashCode();
	}
}
