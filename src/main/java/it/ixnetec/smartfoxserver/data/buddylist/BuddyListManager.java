package it.ixnetec.smartfoxserver.data.buddylist;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.data.buddylist.persistence.IBuddyListPersister;
import it.ixnetec.smartfoxserver.exceptions.BuddyListException;
import it.ixnetec.smartfoxserver.extensions.ExtensionHelper;
import it.ixnetec.smartfoxserver.lib.IService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The Buddy System Manager.
 * <p/>
 * The class takes care of managing and storing the Buddy Lists and variables for each user in a Zone.
 *
 */
public class BuddyListManager implements IService
{
	public static final int SECURITY_MODE_BASIC 			= 0;
	public static final int SECURITY_MODE_ADVANCED 			= 1;
	
	public static final String DEFAULT_PERSISTER_CLASS 			= "it.ixnetec.smartfoxserver.data.buddylist.persistence.DefaultBuddyListPersister";
	public static final String DEFAULT_ADVANCED_PERSISTER_CLASS = "it.ixnetec.smartfoxserver.data.buddylist.persistence.AdvancedBuddyListPersister";
	
	public static final int DEFAULT_SIZE 						= 50;
	public static final int DEFAULT_MAX_BUDDY_VARS 				= 10;
	
	public static final String DEFAULT_USE_OFFLINE_VARIABLES 	= "false";
	public static final String DEFAULT_SECURITY_MODE			= "basic";
	
	public static       String OFFLINE_VARS_PREFIX 					= "$";
	public static final String DEFAULT_MUTUAL_SETTINGS  		= "true";
	
	public static final String DEFAULT_USE_PERMISSION 		    = "true";
	public static final String DEFAULT_PERMISSION_TIMEOUT 	    = "60";	// seconds
	
	private Map<String, StorableBuddyList> buddyMap;
	private int maxLength;
	private int maxBuddyVars;
	private boolean useOfflineVariables;
	private boolean mutualAddBuddy 		= true;
	private boolean mutualRemoveBuddy 	= true;
	private boolean addBuddyPermission 	= true;

	/**
	 * The value is in seconds. clearExpiredPermissionRequests multiplies it by 1000 to compare
	 * with millisecond timestamps.
	 */
	private int buddyPermissionTimeout = 60;
	private int securityMode;
	
	private String ownerListFullErrorMsg 	= "Your buddy list is full";
	private String targetListFullErrorMsg 	= "Target buddy list is full";
	
	private String zoneName;
	private Zone zone;
	private Logger log;
	
	private IBuddyListPersister persister;
	private IOfflineVariableManager offlineVarCache;
	
	private Map<PermissionRequestKey, PermissionRequest> permissionRequests;

	
	/**
	 * Constructor
	 *
	 * @param zoneName      the name of the zone
	 * @param max           maximum number of buddies per buddy list
	 */
	public BuddyListManager(String zoneName, int max)
	{
		log = SmartFoxServer.log;
		
		/* Create the Buddy List Map */
		buddyMap = new ConcurrentHashMap<String, StorableBuddyList>();
		this.zoneName = zoneName;
		this.maxLength = max;
		
		// The zone is resolved once by name when the manager is built, and later calls use this
		// reference.
		zone = SmartFoxServer.getInstance().getZone(this.zoneName);
		
		maxBuddyVars = DEFAULT_MAX_BUDDY_VARS;
		// This is always an OfflineBuddyVariablesManager, which getVarCache relies on when it
		// casts.
		offlineVarCache = new OfflineBuddyVariablesManager();
		permissionRequests = new ConcurrentHashMap<PermissionRequestKey, PermissionRequest>();
		
		useOfflineVariables = false;
		// The manager starts in basic mode, where isMutualAddBuddy and isMutualRemoveBuddy report
		// false whatever their flags say.
		securityMode = SECURITY_MODE_BASIC;
	}

	
	/**
	 * Constructor
	 *
	 * @param zoneName      zone's name
	 * @param max           maximum number of buddies per buddy list
	 * @param persister     persister class used for persistence of buddy lists
	 */
	public BuddyListManager(String zoneName, int max, IBuddyListPersister persister)
	{
		this(zoneName, max);
		
		this.persister = persister;
	}
	
	
	/**
	 * Service initialization.
	 *
	 * @param o an object. You can pass <code>null</code>.
	 */
	public void init(Object o)
	{
	}
	
	
	/**
     * Destroy the service and frees all held resources.
     *
     * @param o an object. You can pass <code>null</code>.
     */
	public void destroy(Object o)
	{
		// Save all in memory buddy lists
		persister.saveAll(buddyMap);
		
		// Destroy the persister
		persister.destroy(null);	
	}
	
	
	/**
	 * Return the buddy list persister class
	 *
	 * @return IBuddyListPersister buddy list persister object
	 */
	public IBuddyListPersister getPersister()
	{
		return persister;
	}
	
	
	/**
	 * Set the buddy list persister class
	 *
	 * @param persister	persister class
	 */
	public void setPersister(IBuddyListPersister persister)
	{
		this.persister = persister;
	}
	
	
	/**
	 * Adds a new buddy to a user's buddy list.
	 *
	 * @param owner	name of the buddy list owner
	 * @param buddyName	name of the buddy to add
	 *
	 * @throws BuddyListException if buddy already exists or the buddy list is full
	 */
	public synchronized void addBuddy(String owner, String buddyName) throws BuddyListException
	{
		boolean isNew = false;
		
		// Get buddylist for the owner
		StorableBuddyList bList = buddyMap.get(owner);
		if (bList == null)
		{
			// Create the list
			bList = new StorableBuddyList(owner);
			isNew = true;
		}
		
		// A list holding maxLength items is full. With the default limit of 50, the 51st add
		// throws here. With maxLength of zero or less every add throws, even for a new list.
		if (bList.buddies.size() >= maxLength)
		{
			throw new BuddyListException("The buddylist for user: " + owner + " is full");
		}

		// Duplicate detection relies on StorableBuddyItem equality. The contains test and the add
		// run under the same lock on the buddies list.
		synchronized (bList.buddies)
		{
			// Create the buddy
			StorableBuddyItem item = new StorableBuddyItem(buddyName, false);
			
			// Check if the buddy already exists
			if (bList.buddies.contains(item))
			{
				throw new BuddyListException("Duplicate buddy item. Owner: " + owner + ", Buddy: " + buddyName);
			}
						
			// Add buddy
			bList.buddies.add(item);
			log.fine(String.format("Added buddy { %s } for user: { %s } ", buddyName, owner));
		}
		
		// A new list is stored only after its buddy was added, so a rejected add leaves no empty
		// list behind in the map.
		if (isNew)
		{
			buddyMap.put(owner, bList);
		}
	}
	
	
	/**
	 * Removes a buddy from a user's buddy list.
	 * <p>
	 * If Advanced Buddy Lists are active the buddy list of the buddy will be checked and if the owner is found it 
	 * will be removed. This occurs if the "mutualRemoveBuddy" property is set to <i>true</i>.
	 *
	 * @param owner	name of the buddy list owner
	 * @param buddyName	name of the buddy to remove
	 *
	 * @return true if the buddy has been removed, false if the buddy didn't exist in the list
	 */
	public boolean removeBuddy(String owner, String buddyName)
	{
		boolean success = false;
		
		// Get buddy list
		StorableBuddyList bList = buddyMap.get(owner);
		
		if (bList != null)
		{
			synchronized (bList.buddies)
			{
				// The stored item is found only if StorableBuddyItem equality treats this probe,
				// built from the name alone, as equal to it.
				success = bList.buddies.remove(new StorableBuddyItem(buddyName));
			}
			
			if (success)
			{
				log.fine(String.format("Buddy { %s } removed from user { %s }", buddyName, owner));
			}
			
			// In case of Advanced Buddy Lists: delete also the Owner name from the Buddy list (if it exists there)
			if ((securityMode == SECURITY_MODE_ADVANCED) && (mutualRemoveBuddy)) 
			{
				// The reverse removal runs even when the owner's list did not hold the buddy, and
				// its result never affects the return value. When the buddy's list is not in
				// memory, the persister edits the stored copy instead.
				bList = buddyMap.get(buddyName);
				boolean successAdv = false;
				
				if (bList != null)
				{
					synchronized (bList.buddies)
					{
						successAdv = bList.buddies.remove(new StorableBuddyItem(owner));
					}
				}
				else
				{
					// Returns true if removal was successful
					successAdv = persister.removeOfflineBuddy(buddyName, owner);
				}
				
				// This is logged only when both sides actually lost their entry.
				if (success && successAdv)
					SmartFoxServer.log.fine("Mutual Remove Buddy: " + owner + ", " + buddyName);
			}
		}

		return success;
	}
	
	
	/**
	 * Returns the buddy list belonging to the given user or <code>null</code> if the list is not found.
	 *
	 * @param name	name of the buddy list owner
	 *
	 * @return {@link StorableBuddyList} the buddy list
	 */
	public StorableBuddyList getBuddyList(String name)
	{
		return buddyMap.get(name);
	}
		
	
	/**
	 * Persists a buddy list through the persister, if the list is in the "in-memory" <code>Map</code>.
	 *
	 * @param userName	name of the list owner
	 *
	 * @return boolean true if successful
	 */
	public boolean saveBuddyList(String userName)
	{
		// With no list in memory there is nothing to save, and the result is true.
		boolean success = true;
		
		StorableBuddyList buddyList = buddyMap.get(userName);
		
		if (buddyList != null)
		{
			success = persister.saveList(userName, buddyList);
		}
		
		return success;
	}
	
	
	/**
	 * Removes a <code>StorableBuddyList</code> object from the "in-memory" <code>Map</code>.
	 *
	 * @param owner	name of the buddy list owner
	 */
	public void removeBuddyList(String owner)
	{
		buddyMap.remove(owner);
	}
	
	
	
	/**
	 * Saves the buddy list through the persister and, once it is saved, removes it from memory.
	 *
	 * @param owner	name of the buddy list owner
	 */
	public void saveAndRemove(String owner)
	{
		// Persist, then remove from memory; a list that could not be saved stays
		if (saveBuddyList(owner))
		{
			removeBuddyList(owner);
		}
	}

	
	/**
	 * Persists all buddy lists which are currently in memory.
	 */
	public void saveAllBuddyLists()
	{
		// The live map is handed to the persister, not a copy.
		persister.saveAll(buddyMap);
	}
	
	
	/**
	 * Loads the buddy list of a given user and returns a <code>LoadableBuddyList</code> object.
	 *
	 * @param userName	name of the buddy list owner
	 *
	 * @return {@link LoadableBuddyList} loadable buddy list object
	 */
	public LoadableBuddyList loadBuddyList(String userName)
	{
		// Create buddy list
		LoadableBuddyList buddyList = new LoadableBuddyList();
		
		// If the user has no buddies we won't find the list in the Map
		StorableBuddyList storedList = buddyMap.get(userName);
		// A list not yet in memory is loaded once and then kept in the map, so later calls and
		// saves work on that instance. A missing stored list becomes an empty one, which is kept
		// as well.
		if (storedList == null)
		{
			// Load the list through the persister
			storedList = persister.loadList(userName);
			
			if (storedList == null)
				storedList = new StorableBuddyList(userName);
			
			buddyMap.put(userName, storedList);
		}
		
		// Assign "general" variables
		buddyList.variables = storedList.variables;
		
		// Load list items
		List<StorableBuddyItem> bList = storedList.buddies;

		if (bList != null)
		{
			if (bList.size() > 0)
			{
				Iterator<StorableBuddyItem> it = bList.iterator();
				while (it.hasNext())
				{
					// Get the storable buddy
					StorableBuddyItem buddyItem = it.next();
					
					// No room is resolved here, so every loaded item carries -1 as its room id.
					int roomId = -1;
					
					// Check if the user is online
					boolean status = zone.checkBuddy(buddyItem.name);
					
					// Get user ID
					Integer uid = zone.getUserIdByName(buddyItem.name);
					// The id is -1 when the zone returns no id for the name.
					int id = (uid != null) ? uid.intValue() : -1;
					
					// Create the new loadable item
					LoadableBuddyItem loadableBuddyItem = new LoadableBuddyItem(buddyItem.name, status, roomId, id, buddyItem.isBlocked);
					loadableBuddyItem.setVariables(buddyItem.variables);
					
					// Add to the list
					buddyList.buddies.add(loadableBuddyItem);
				}
			}
		}
		
		// When the list is loaded we clear the off-line variables cache
		offlineVarCache.removeVariables(userName);
		 
		return buddyList;
	}
	
	
	/**
	 * Sets one or more buddy variables in the specified user's buddy list.
	 *
	 * @param user			{@link User} object of the buddy list owner
	 * @param variables		buddy variables to be set, contained in a <code>Map</code> of <b>("variable_name", "variable_value")</b> pairs
	 *
	 * @return List<String>		list containing the names of all variables that have been changed
	 */
	public List<String> setBuddyVariables(User user, Map<String, String> variables)
	{
		String userName = user.getName();
		
		// Try to load the buddy list of the caller
		StorableBuddyList storedList = buddyMap.get(userName);
		
		// If the lists does not exist in the map we create it
		// This happens when the user has not yet requested the buddy list to the server
		if (storedList == null)
		{
			// The list is registered even when empty, so later lookups by name find it. The
			// persister is not consulted here.
			storedList = new StorableBuddyList(userName);
			buddyMap.put(userName, storedList);
		}
		
		Iterator<Map.Entry<String, String>> iter = variables.entrySet().iterator();
		Map.Entry<String, String> item;
		
		List<String> changedVars = new ArrayList<String>();
		
		while (iter.hasNext())
		{
			item = iter.next();
			
			String vName = item.getKey();
			String vValue = item.getValue();
			
			SmartFoxServer.log.finer("Setting buddyVariable: " + vName + " = " + vValue);
			
			// This check runs before every entry. The loop stops at the first new name that finds the
			// limit reached, and the remaining entries are dropped without an error. A limit of
			// zero or less stores nothing. A name already held can still be updated at the limit.
			if ((maxBuddyVars <= 0) || (user.buddyVariables.size() >= maxBuddyVars && !user.buddyVariables.containsKey(vName)))
			{
				SmartFoxServer.log.info("Too many buddy variables for user: " + user.getName());
				break;
			}
			
			// Retrieve old value
			String oldValue = user.buddyVariables.get(vName);
			
			if (!Objects.equals(oldValue, vValue))
			{
				user.buddyVariables.put(vName, vValue);
				changedVars.add(vName);
			}
		}
		
		return changedVars;
	}


	/**
	 * Simple function to check if a given user is online or not. 
	 *
	 * @param userName The name to be checked.	
	 *  
	 * @return true if the user is online
	 */
	public boolean isBuddyOnline(String userName)
	{
		return zone.checkBuddy(userName);
	}
	
	
	/**
	 * Returns the buddy variables Map of the specified user, if the user is online.
	 *
	 * @param buddyName buddy name
	 * 
	 * @return Map<String, String>	the Map containing the user's buddy variables. 
	 * Returns <i>null</i> if the user is not found
	 */
	public Map<String, String> getBuddyVariables(String buddyName)
	{
		Map<String, String> variables = null;
		User user = zone.getUserByName(buddyName);
		
		if (user != null)
		{
			// The user's own map is returned, so edits made by the caller change the user's
			// variables.
			variables = user.buddyVariables;
		}
		
		return variables;
	}
	
	
	/**
	 * Returns the buddy variables Map of the specified buddy.
	 *
	 * @param buddy	a {@link LoadableBuddyItem} object
	 * 
	 * @return Map<String, String>	the Map containing the user's buddy variables. 
	 * Returns <i>null</i> if the user is not found.
	 */
	public Map<String, String> getBuddyVariables(LoadableBuddyItem buddy)
	{
		return getBuddyVariables(buddy.getName());
	}
	
	
	/**
	 * Sets the user's buddy variable map.
	 *
	 * @param ownerName	name of the buddy list owner
	 * @param variables <code>Map</code> of buddy variables
	 */
	public void setBuddyVariables(String ownerName, Map<String, String> variables)
	{
		User user = zone.getUserByName(ownerName);
		
		if (user != null)
		{
			// This replaces the user's map reference instead of copying entries into it. An owner
			// who is not found in the zone is ignored.
			user.buddyVariables = variables;
		}
	}
	
	
	/**
	 * Returns the user's offline buddy variables map.
	 *
	 * @param ownerName	name of the owner
	 * 
	 * @return Map<String, String> the user's offline buddy variables, or <i>null</i> if offline variables are not used
	 */
	public Map<String, String> getOfflineBuddyVariables(String ownerName)
	{
		// If offline variables are not allowed
		if (!useOfflineVariables)
			return null;
		
		// Try to get it from the cache
		Map<String, String> vars = offlineVarCache.getVariables(ownerName);
		
		// On a cache miss the persister is read and its result is put into the cache. Later
		// lookups for this owner are served from the cache until loadBuddyList clears the entry.
		if (vars == null)
		{
			// Use the persister to retrieve offline variables
			vars = persister.getOfflineVariables(ownerName);
			
			// Put the variables in the cache
			offlineVarCache.setVariables(ownerName, vars);
		}	
		
		return vars;
	}
	
	
	/**
	 * Sends a buddy list update to a specific user.
	 *
	 * @param user	{@link User} object of the recipient
	 */
	public void sendBuddyListUpdate(User user)
	{
		ExtensionHelper.instance().sendBuddyListUpdate(user);
	}
	
	
	/**
	 * Returns true if offline buddy variables are used.
	 *
	 * @return true if offline variables are used
	 */
	public boolean getUseOfflineVariables()
	{
		return useOfflineVariables;
	}
	
	
	
	/**
	 * Sets whether offline buddy variables are used.
	 *
	 * @param useOfflineVariables true if offline variables must be used
	 */
	public void setUseOfflineVariables(boolean useOfflineVariables)
	{
		this.useOfflineVariables = useOfflineVariables;
	}

	
	
	/**
	 * Returns the Buddy List Management System security mode. 
	 * <p>
	 * Possible values are {@link #SECURITY_MODE_BASIC} or {@link #SECURITY_MODE_ADVANCED}.
	 * </p>
	 *
	 * @return   the security mode
	 */
	public int getSecurityMode()
	{
		return securityMode;
	}

	
	/**
	 * Sets the Buddy List Management system security mode.
	 * <p>
	 * Possible values are {@link #SECURITY_MODE_BASIC} or {@link #SECURITY_MODE_ADVANCED}.
	 * </p>
	 *
	 * @param securityMode the security mode to set
	 */
	public void setSecurityMode(int securityMode)
	{
		this.securityMode = securityMode;
	}
	
	
	/**
	 * Checks whether the Buddy List security mode is set to {@link #SECURITY_MODE_ADVANCED}.
	 *
	 * @return true if the advanced mode is on
	 */
	public boolean isAdvancedMode()
	{
		if (securityMode == SECURITY_MODE_ADVANCED)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Returns the permission requests list to add a buddy.
	 * <p>
	 * The requests list is used by advanced buddy lists to store requests for add buddy. It keeps track of requesting, 
	 * target and approval status of the individual requests.
	 * </p>
	 * @return permission requests list
	 */
	public Map<PermissionRequestKey, PermissionRequest> getPermissionRequests()
	{
		return permissionRequests;
	}
	
	
	/**
	 * Returns <i>true</i> if mutual approval for adding a buddy is on.
	 * <p>
	 * Mutual approval is available if the <i>Advanced</i> mode is ON (<i>securityMode = {@link #SECURITY_MODE_ADVANCED}</i>)
	 * and if the <i>mutualAddBuddy</i> property is set to <i>true</i>.
	 * </p>
	 * 
	 * @return true if mutual approval for adding a buddy is on
	 */
	public boolean isMutualAddBuddy()
	{
		if (mutualAddBuddy && (securityMode == SECURITY_MODE_ADVANCED))
			return true;
		else
			return false;
	}
	
	
	/**
	 * Sets the mutual approval for adding a buddy.
	 * <p>
	 * Mutual approval is available if the <i>Advanced</i> mode is ON (<i>securityMode = {@link #SECURITY_MODE_ADVANCED}</i>)
	 * and if the <i>mutualAddBuddy</i> property is set to <i>true</i>.
	 * </p>
	 * 
	 * @param mutualAddBuddy	true if mutual approval for adding a buddy must be on
	 */
	public void setMutualAddBuddy(boolean mutualAddBuddy)
	{
		this.mutualAddBuddy = mutualAddBuddy;
	}
	
	
	/**
	 * Returns <i>true</i> if mutual remove buddy is on.
	 * <p>
	 * Mutual remove buddy is available if the <i>Advanced</i> mode is ON (<i>securityMode = {@link #SECURITY_MODE_ADVANCED}</i>)
	 * and if the <i>mutualRemoveBuddy</i> property is set to <i>true</i>.
	 * </p>
	 *
	 * @return true if mutual removal of buddies is on
	 */
	public boolean isMutualRemoveBuddy()
	{
		if (mutualRemoveBuddy && (securityMode == SECURITY_MODE_ADVANCED))
			return true;
		else
			return false;
	}
	
	
	/**
	 * Sets the mutual approval for removing a buddy.
	 * <p>
	 * Mutual approval is available if the <i>Advanced</i> mode is ON (<i>securityMode = {@link #SECURITY_MODE_ADVANCED}</i>)
	 * and if the <i>mutualRemoveBuddy</i> property is set to <i>true</i>.
	 * </p>
	 * 
	 * @param mutualRemoveBuddy true if mutual removal of buddies must be allowed
	 */
	public void setMutualRemoveBuddy(boolean mutualRemoveBuddy)
	{
		this.mutualRemoveBuddy = mutualRemoveBuddy;
	}
	
	
	/**
	 * Returns the timeout in seconds of the buddy permission requests. 
	 * <p>
	 * The timeout is used in the Advanced Buddy List Management system. During the process to add a buddy the 
	 * target client has a time limit in which to approve (accept or reject) the request. If no action is taken 
	 * within the time limit the request expires.
	 * </p>
	 * <p>
	 * The initial timeout value is 60 seconds.
	 * </p>
	 *
	 * @return buddy permission timeout in seconds
	 */
	public int getBuddyPermissionTimeout()
	{
		return buddyPermissionTimeout;
	}
	
	
	/**
	 * Sets the time limit, in seconds, to approve a buddy permission request.
	 * <p>
	 * The timeout is used in the Advanced Buddy List Management system. During the process to add a buddy the 
	 * target client has a time limit in which to approve (accept or reject) the request. If no action is taken 
	 * within the time limit the request expires.
	 * </p>
	 * <p>
	 * The initial timeout value is 60 seconds.
	 * </p>
	 *
	 *
	 * @param buddyPermissionTimeout buddy permission timeout in seconds
	 */
	public void setBuddyPermissionTimeout(int buddyPermissionTimeout)
	{
		this.buddyPermissionTimeout = buddyPermissionTimeout;
	}
	
	
	/**
	 * Sets the permission for adding a buddy.
	 * <p>
	 * When on, each new buddy item in the list of a client must be approved by the target user through a server-side 
	 * approval system.
	 * </p>
	 * <p>
	 * The initial value is <i>true</i>.
	 * </p>
	 * 
	 * @param addBuddyPermission true if users must ask permission before adding a buddy
	 */
	public void setAddBuddyPermission(boolean addBuddyPermission)
	{
		this.addBuddyPermission = addBuddyPermission;
	}
	
	
	/**
	 * Checks the permission status for adding a buddy.
	 * <p>
	 * When on, each new buddy item in the list of a client must be approved by the target user through a server-side 
	 * approval system.
	 * </p>
	 * 
	 * @return true if users must ask permission before adding a buddy
	 */
	public boolean isAddBuddyPermission()
	{
		return addBuddyPermission;
	}
	
	
	/**
	 * Blocks or allows a buddy of the buddy list.
	 * <p>
	 * When a buddy is blocked the system operates filtering the messages coming from the blocked user.
	 * </p>
	 * 
	 * @param owner the {@link User} object representing the client that owns the buddy
	 * @param buddyName name of the buddy that must be blocked
	 * @param status <i>true</i> to block the buddy, <i>false</i> to allow it again
	 */
	public void setBuddyBlockStatus(User owner, String buddyName, boolean status)
	{
		// A null or empty name changes nothing and does not mark the list as changed.
		if (buddyName == null || buddyName.equals(""))
			return;
		
		// Get buddy list
		StorableBuddyList bList = getBuddyList(owner.getName());
		 
		// The owner's list must already be in the map, because this method does not create one.
		synchronized (bList.buddies)
		{
			Iterator<StorableBuddyItem> it = bList.buddies.iterator();
			while (it.hasNext())
			{
				StorableBuddyItem item = it.next();
				if (item.name.equals(buddyName))
				{
					item.isBlocked = status;
					// The owner is flagged only when an entry matched, and the break stops at the
					// first entry with that name.
					owner.setBuddyListChanged();

					break;
				}
			}
		}
	}
	
	
	/**
	 * Checks if a message between two clients is allowed, according to the "isBlocked" flag.
	 * <p>
	 * A message sent from a client to another is performed if:
	 * <ul>
	 * <li>When mutual add buddy is on: the recipient is not blocked in the sender's list and the sender is not blocked in the recipient's list</li>
	 * <li>When mutual add buddy is off: the sender is not blocked in the recipient's list</li>
	 * </ul>  
	 * </p>
	 * <p>Note: users send buddy messages to other users by their name (nick).</p>
	 * 
	 * @param sender {@link User} object representing the client that sent the message
	 * @param recipient {@link User} object representing the client that receives the message
	 * 
	 * @return true if the message can be delivered
	 */
	public boolean validateRecipient(User sender, User recipient)
	{
		boolean valid = false;
		
		// A missing user on either side always refuses delivery.
		if (sender == null || recipient == null)
			return valid;
				
		StorableBuddyItem buddyItem;
		
		// Check if sender and recipient are both not blocked in their respective buddy lists
		buddyItem = getBuddyFromList(sender, recipient.getName());
		// A sender with no list in memory, or a list without the recipient, counts as not
		// blocking. The same default applies to the recipient's side below.
		boolean recipientIsNotBlockedInSenderBuddyList = true;
		
		if (buddyItem != null)
		{
			recipientIsNotBlockedInSenderBuddyList = !buddyItem.isBlocked;
		}
		
		buddyItem = getBuddyFromList(recipient, sender.getName());
		boolean senderIsNotBlockedInRecipientBuddyList = true;
		
		if (buddyItem != null)
		{
			senderIsNotBlockedInRecipientBuddyList = !buddyItem.isBlocked;
		}
		
		// Check conditions
		boolean mutualBuddiesActiveAndBothBuddiesValid = (isMutualAddBuddy()
															&& recipientIsNotBlockedInSenderBuddyList
			                                            	&& senderIsNotBlockedInRecipientBuddyList);
		
		// In mutual mode, a recipient blocked only in the sender's own list makes the message
		// invalid. In non-mutual mode the same message is valid, since only the recipient's list
		// is consulted.
		boolean nonMutualAndBuddyNotBlocked = (!isMutualAddBuddy() && senderIsNotBlockedInRecipientBuddyList);
		
		// Debug
		SmartFoxServer.log.fine("recipientIsNotBlockedInSenderBuddyList: " + recipientIsNotBlockedInSenderBuddyList);
		SmartFoxServer.log.fine("senderIsNotBlockedInRecipientBuddyList: " + senderIsNotBlockedInRecipientBuddyList);
		
		SmartFoxServer.log.fine("mutualBuddiesActiveAndBothBuddiesValid: " + mutualBuddiesActiveAndBothBuddiesValid);
		SmartFoxServer.log.fine("nonMutualAndBuddyNotBlocked: " + nonMutualAndBuddyNotBlocked);
		
		// Mutual mode: neither side may have blocked the other
		// Non-mutual mode: only the recipient's block of the sender matters
		if (mutualBuddiesActiveAndBothBuddiesValid || nonMutualAndBuddyNotBlocked)
		{
			valid = true;
		}
		
		return valid;
	}
	
	
	/**
	 * Returns a buddy object in the buddy list of a client.
	 *
	 * @param owner the {@link User} object representing the client that owns the buddy
	 * @param buddyName name of the buddy
	 * 
	 * @return the requested buddy object or <i>null</i> if the buddy is not found in the list
	 */
	private StorableBuddyItem getBuddyFromList(User owner, String buddyName)
	{
		StorableBuddyItem buddyItem = null;
		
		// Get the owner's buddy list
		StorableBuddyList bList = getBuddyList(owner.getName());
		
		if (bList != null)
		{
			// Look for the buddy in the owner's list
			synchronized (bList.buddies)
			{
				Iterator<StorableBuddyItem> it = bList.buddies.iterator();
				while (it.hasNext())
				{
					StorableBuddyItem item = it.next();
					if (item.name.equals(buddyName))
					{
						buddyItem = item;
						break;
					}
				}
			}
		}
		
		return buddyItem;
	}
	
	
	/**
	 * Checks if a buddy permission request can be approved. 
	 * <p>
	 * A request can be submitted only if:
	 * <ul>
	 * <li>No identical request must already exist on the server</li>
	 * <li>The target user must be online and with a buddy list someone could be added</li>
	 * <li>The buddy is not already in the buddy list of the owner</li>
	 * </ul>    
	 * </p>
	 *
	 * @param sender the {@link User} object representing the client that sent the request
	 * @param target name of the target client
	 * 
	 * @throws BuddyListException if the request is rejected
	 */
	public void checkValidAddRequest(User sender, String target) throws BuddyListException
	{
		// Check if an identical request exists already
		PermissionRequestKey key 	= new PermissionRequestKey(sender.getName(), target);
		// The checks run in this order, so a duplicate request is reported even when the target
		// has since gone offline or filled their list.
		PermissionRequest request 	= permissionRequests.get(key);
		
		if (request != null)
		{
			throw new BuddyListException("An identical request already exist!");
		}
		
		// Check that the target user is online
		// Get the target user for this request
		User targetUser = zone.getUserByName(target);
				
		if (targetUser == null)
		{
			throw new BuddyListException("Target user is off-line");
		}
		
		// Ok the target user is online, check if he can add the buddy
		StorableBuddyList targetBuddyList = zone.getBuddyManager().getBuddyList(target);
				
		// The target's list is read through the zone's manager; a list not in memory counts as empty.
		// A list holding maxLength items counts as full, the same rule addBuddy applies.
		if ((targetBuddyList == null ? 0 : targetBuddyList.buddies.size()) >= zone.getBuddyManager().maxLength)
		{
			throw new BuddyListException(targetListFullErrorMsg);
		}
				
		// Check if the buddy already exist in the user's buddy list
		if (getBuddyFromList(sender, target) != null)
		{
			throw new BuddyListException("Buddy already exists in requester's buddy list!");
		}
	}
	
				
	
	/**
	 * Returns <i>true</i> if there is available space to add more items to a buddy list.
	 *
	 * @param name name of the owner of the buddy list
	 * 
	 * @return true if there is available space in the list
	 */
	public boolean checkBuddyListSize(String name)
	{
		StorableBuddyList targetBuddyList = zone.getBuddyManager().getBuddyList(name);
		boolean result = false;
		
		// A list not in memory counts as empty. A list whose buddies field is null reports no space
		// instead of throwing.
		if (targetBuddyList == null)
		{
			result = 0 < maxLength;
		}
		else if (targetBuddyList.buddies != null)
		{
			result = targetBuddyList.buddies.size() < maxLength;
		}
		
		return result;
	}
	
	
	/**
	 * Adds a new permission request to the list of buddy permission requests.
	 * <p>
	 * When a user tries to add a buddy and the "addBuddyPermission" property is set to "true" a new permission request
	 * is added to the server's buddy permission list.
	 * <p>
	 * @param sender name of the requesting client
	 * @param target name of the target client
	 */
	public void addPermissionRequest(String sender, String target)
	{
		PermissionRequestKey key 	= new PermissionRequestKey(sender, target);
		PermissionRequest request 	= new PermissionRequest(sender, target, System.currentTimeMillis());
		
		// Storing under an existing key replaces the earlier request and restarts its timeout,
		// because the creation time is taken now.
		permissionRequests.put(key, request);
	}
	

	
	/**
	 * Sets the response status of a buddy permission request.
	 * 
	 * @param sender name of the requesting client
	 * @param target name of the target client
	 * @param status the new status of the request
	 * 
	 * @return true if the permission is granted. <i>False</i> if the permission is not granted or the request does not exists
	 */
	public boolean setPermissionStatus(String sender, String target, PermissionStatus status)
	{
		boolean result = false;
		
		// Create a key
		PermissionRequestKey key 	= new PermissionRequestKey(sender, target);
		
		// Check cache for this request
		PermissionRequest request 	= permissionRequests.get(key);
		
		// Only a pending request takes the caller's status. A second answer to a request that is
		// already decided turns it into REJECTED and returns false, so a GRANTED request is never
		// granted a second time.
		if (request != null && (request.status == PermissionStatus.PENDING))
		{
			request.status	= status;
			result 			= request.status == PermissionStatus.GRANTED;
		}
		else if (request != null)
		{
			request.status	= PermissionStatus.REJECTED;
		}
		// The request stays in the map whatever the outcome. Within this class it leaves only
		// through clearExpiredPermissionRequests, and until then checkValidAddRequest refuses a
		// new request for the same pair.
		return result;
		
	}
	
	
	/**
	 * Returns the error message returned to the client whose buddy list is full.
	 *
	 *@return String the error message
	 */
	public String getOwnerListFullErrorMessage()
	{
		return ownerListFullErrorMsg;
	}
	
	
	/**
	 * Sets the error message which will be returned to the client whose buddy list is full.
	 *
	 * @param message the error message
	 */
	public void setOwnerListFullErrorMessage(String message)
	{
		this.ownerListFullErrorMsg = message;
	}
	
	
	/**
	 * Returns the error message returned to the client whose target's buddy list is full.
	 *
	 *@return String the error message
	 */
	public String getTargetListFullErrorMessage()
	{
		return targetListFullErrorMsg;
	}
	
	
	/**
	 * Sets the error message which will be returned to the client whose target's buddy list is full.
	 *
	 * @param message the error message
	 */
	public void setTargetListFullErrorMessage(String message)
	{
		this.targetListFullErrorMsg = message;
	}
	
	
	/**
	 * Returns all the buddy lists in the virtual "in-memory" database. As long as the system works all
	 * active lists are in memory and are loaded from/persisted to the external persistence device 
	 * through the persister.
	 *
	 * @return Map<String, StorableBuddyList> Buddy lists
	 */
	public Map<String, StorableBuddyList> getBuddyLists()
	{
		// This returns the live map, not a copy, so changes made by callers affect this manager.
		return buddyMap;
	}
	
	
	/**
	 * Returns the offline buddy variables contained in the cache.
	 *
	 * @return Map<String, Map<String, String>> variables list
	 */
	public Map<String, Map<String, String>> getVarCache()
	{
		// The cast holds because the constructor always creates an OfflineBuddyVariablesManager
		// and nothing here replaces it.
		return ((OfflineBuddyVariablesManager) offlineVarCache).getCache();
	}
	

	/**
	 * Returns all the pending requests to be approved for new buddy additions.
	 *
	 * @return Map<PermissionRequestKey, PermissionRequest> Pending buddy permission requests
	 */
	public Map<PermissionRequestKey, PermissionRequest> getPendingRequests()
	{
		// This is the same live map that getPermissionRequests returns.
		return permissionRequests;
	}
	
	
	/**
	 * Returns the list of clients to be notified when a presence change event occurs.
	 * <p>
	 * When a user joins (connects) or leaves (disconnects) the server (logging out or connection lost) all clients that have him as buddy must be notified.
	 * </p>
	 *
	 * @param buddyName name of the buddy whose presence changed
	 * @return List the list of clients to be notified. 
	 * 
	 */
	@SuppressWarnings("unchecked")
	public LinkedList getClientsToUpdate(String buddyName)
	{
		LinkedList channelsToUpdate = new LinkedList();
		
		StorableBuddyList bList = null;
		String owner = null;
		
		StorableBuddyItem tempBuddy = new StorableBuddyItem(buddyName);
		
		// Look for this buddy in other users' lists
		Iterator<String> it = buddyMap.keySet().iterator();
		while (it.hasNext())
		{
			owner 	= it.next();
			bList	= buddyMap.get(owner);
			
			// Empty lists are skipped before locking. The contains test runs under the list's
			// lock, and owners are matched through StorableBuddyItem equality with a probe built
			// from the name alone.
			if (bList.buddies.size() > 0)
			{
				synchronized (bList.buddies)
				{
					if (bList.buddies.contains(tempBuddy))
					{
						channelsToUpdate.add(zone.getChannelFromName(owner));
					}
				}
			}
		}
		
		return channelsToUpdate;
	}
	
	
	/**
	 * Removes all the expired permission requests.
	 * <p>
	 * A permission request expires after the "buddyPermissionTimeout" time is exceeded.
	 * </p>
	 *
	 */
	public void clearExpiredPermissionRequests()
	{
		// A request expires once more than buddyPermissionTimeout seconds have passed since
		// addPermissionRequest stamped it. With 60 seconds, a request created at time t is dropped
		// by the first call after t + 60000 ms. The seconds-to-milliseconds product is int
		// arithmetic, so timeouts above 2147483 seconds wrap before being added to the long
		// creation time.
		long now = System.currentTimeMillis();
		Iterator<PermissionRequest> it = permissionRequests.values().iterator();
		
		while (it.hasNext())
		{
			PermissionRequest request = it.next();
			
			// Check the timeout condition
			if (now > request.creationTime + (buddyPermissionTimeout * 1000))
			{
				SmartFoxServer.log.finer("Removing expired buddy list permission request: " + request);
				// Removing through an iterator over a ConcurrentHashMap view is allowed while
				// other threads add or update requests, and it throws no
				// ConcurrentModificationException.
				it.remove();
			}
		}
	}
	
	
	/**
	 * Clears a specified buddy list. Use with care!
	 *
	 * @param owner	name of the list owner
	 */
	public void clearBuddyList(String owner)
	{
		synchronized (buddyMap)
		{
			StorableBuddyList bList = buddyMap.get(owner);
			
			if (bList != null)
			{
				// Only the items are removed; the list object and its variables stay in the map.
				bList.buddies.clear();
			}
		}
	}
	
	
	/**
	 * Returns the maximum number of buddy variables allowed for each user. A value of zero or less allows none.
	 *
	 * @return int maximum number of buddy variables per user
	 */
	public int getMaxBuddyVars()
	{
		return maxBuddyVars;
	}
	
	
	/**
	 * Sets the maximum number of buddy variables allowed for each user. A value of zero or less allows none.
	 *
	 * @param maxBuddyVars  number of buddy variables
	 */
	public void setMaxBuddyVars(int maxBuddyVars)
	{
		this.maxBuddyVars = maxBuddyVars;
	}
	
}
