package it.ixnetec.smartfoxserver;

import it.ixnetec.smartfoxserver.data.Zone;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Stand-in for the multiplayer server that hosts the buddy-list service: it only holds the zones and the log.
 *
 */
public class SmartFoxServer
{
	public static Logger log = Logger.getLogger("server");
	
	private static final SmartFoxServer instance = new SmartFoxServer();
	
	private Map<String, Zone> zones = new ConcurrentHashMap<String, Zone>();
	
	
	public static SmartFoxServer getInstance()
	{
		return instance;
	}
	
	
	/**
	 * Registers a new zone, replacing any zone of that name.
	 *
	 * @param name	name of the zone
	 *
	 * @return the new zone
	 */
	public Zone createZone(String name)
	{
		Zone zone = new Zone();
		zones.put(name, zone);
		return zone;
	}
	
	
	public Zone getZone(String name)
	{
		return zones.get(name);
	}
}
