/*
 * Keeps each owner's list as one serialized file, named after the owner, inside a single folder.
 * saveList writes the file and loadList reads it back. removeOfflineBuddy and getOfflineVariables
 * are built on top of these two by loading, editing or filtering, and then saving. The folder path
 * is the only state, so calls on different owners don't interact.
 */
package it.ixnetec.smartfoxserver.data.buddylist.persistence;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.data.buddylist.BuddyListManager;
import it.ixnetec.smartfoxserver.data.buddylist.StorableBuddyItem;
import it.ixnetec.smartfoxserver.data.buddylist.StorableBuddyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the buddy lists in a folder, one file per owner holding its serialized {@link StorableBuddyList}.
 *
 */
public class DefaultBuddyListPersister implements IBuddyListPersister
{
	public static final String DEFAULT_FOLDER = "buddylists";
	
	private File folder;
	
	
	/**
	 * Constructor: the lists are stored in {@link #DEFAULT_FOLDER}, relative to the working directory.
	 */
	public DefaultBuddyListPersister()
	{
		this(new File(DEFAULT_FOLDER));
	}
	
	
	/**
	 * Constructor
	 *
	 * @param folder	the folder holding the lists, made when missing
	 */
	public DefaultBuddyListPersister(File folder)
	{
		this.folder = folder;
	}
	
	
	public boolean saveList(String owner, StorableBuddyList list)
	{
		// The result of mkdirs is not checked. If the path is a regular file, the stream opened
		// next throws IOException and the method returns false.
		folder.mkdirs();
		
		// The file name is the owner string exactly as given. try-with-resources closes the stream
		// on both success and failure.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, owner))))
		{
			// Holding the monitor of list.buddies keeps any code that also synchronizes on that
			// list from changing it while it is being written.
			synchronized (list.buddies)
			{
				out.writeObject(list);
			}
			return true;
		}
		catch (IOException e)
		{
			SmartFoxServer.log.warning("Could not save the buddy list of: " + owner + ", " + e);
			return false;
		}
	}
	
	
	public StorableBuddyList loadList(String owner)
	{
		File file = new File(folder, owner);
		
		// A missing file gives null, just as a failed read does; only the log tells the two apart.
		if (!file.exists())
			return null;
		
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			return (StorableBuddyList) in.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			SmartFoxServer.log.warning("Could not load the buddy list of: " + owner + ", " + e);
			return null;
		}
	}
	
	
	/**
	 * The boolean result of each save is ignored here, so a failure shows only in the log.
	 */
	public void saveAll(Map<String, StorableBuddyList> lists)
	{
		for (Map.Entry<String, StorableBuddyList> entry : lists.entrySet())
		{
			saveList(entry.getKey(), entry.getValue());
		}
	}
	
	
	public boolean removeOfflineBuddy(String buddyName, String owner)
	{
		// Loads the buddy's stored list, not the owner's. Removal matches on name through
		// StorableBuddyItem.equals. The method returns false without writing anything when nothing
		// is stored or the owner is absent.
		StorableBuddyList list = loadList(buddyName);
		
		if (list == null || !list.buddies.remove(new StorableBuddyItem(owner)))
			return false;
		
		saveList(buddyName, list);
		return true;
	}
	
	
	public Map<String, String> getOfflineVariables(String owner)
	{
		// A new map is built on every call and stays empty when nothing is stored, so the result
		// is never null. Only keys starting with OFFLINE_VARS_PREFIX are copied.
		Map<String, String> vars = new HashMap<String, String>();
		StorableBuddyList list = loadList(owner);
		
		if (list != null)
		{
			for (Map.Entry<String, String> entry : list.variables.entrySet())
			{
				if (entry.getKey().startsWith(BuddyListManager.OFFLINE_VARS_PREFIX))
					vars.put(entry.getKey(), entry.getValue());
			}
		}
		
		return vars;
	}
	
	
	/**
	 * A file store holds nothing open between calls.
	 */
	public void destroy(Object o)
	{
	}
}
