package it.ixnetec.smartfoxserver.lib;

/**
 * Stand-in for the service interface of the multiplayer server that hosts the buddy-list service.
 *
 */
public interface IService
{
	public void init(Object o);
	
	public void destroy(Object o);
}
