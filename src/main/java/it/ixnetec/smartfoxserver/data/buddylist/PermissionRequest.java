/*
 * A mutable record of one add-buddy request. Every field is public; status starts at PENDING and
 * creationTime is in milliseconds, so the request's age can be measured against it.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

/**
 * A request to add a buddy, waiting for the target's answer.
 *
 */
public class PermissionRequest
{
	public String sender;
	public String target;
	public long creationTime;
	public PermissionStatus status = PermissionStatus.PENDING;
	
	
	/**
	 * Constructor
	 *
	 * @param sender		name of the requesting client
	 * @param target		name of the target client
	 * @param creationTime	creation time in milliseconds
	 */
	public PermissionRequest(String sender, String target, long creationTime)
	{
		this.sender = sender;
		this.target = target;
		this.creationTime = creationTime;
	}
	
	
	public String toString()
	{
		// For example "alice -> bob (PENDING)".
		return sender + " -> " + target + " (" + status + ")";
	}
}
