package it.ixnetec.smartfoxserver.extensions;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.data.User;

/**
 * Stand-in for the multiplayer server's sender, used by the buddy-list service: it logs what it would send.
 *
 */
public class ExtensionHelper
{
	private static final ExtensionHelper instance = new ExtensionHelper();
	
	
	public static ExtensionHelper instance()
	{
		return instance;
	}
	
	
	public void sendBuddyListUpdate(User user)
	{
		SmartFoxServer.log.info("Buddy list update sent to: " + user.getName());
	}
}
