/*
 * Exercises BuddyListManager against a new zone and a file persister in a temporary folder,
 * checking results both through the manager's methods and through what the persister stores. setUp
 * logs in alice, bob and carol, so dave, eve and any other name count as offline. The manager is
 * built with a buddy list limit of 3. Several tests switch to SECURITY_MODE_ADVANCED partway
 * through to show the same call behaving differently. Tests that reload data start a second
 * manager on the same persister, so that one manager reads back what another saved.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

import static org.junit.Assert.*;

import it.ixnetec.smartfoxserver.SmartFoxServer;
import it.ixnetec.smartfoxserver.data.User;
import it.ixnetec.smartfoxserver.data.Zone;
import it.ixnetec.smartfoxserver.data.buddylist.persistence.DefaultBuddyListPersister;
import it.ixnetec.smartfoxserver.data.buddylist.persistence.IBuddyListPersister;
import it.ixnetec.smartfoxserver.exceptions.BuddyListException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the BuddyListManager, run for a zone of the stand-in server as the host runs them.
 *
 */
public class BuddyListManagerTest
{
	/**
	 * TemporaryFolder creates an empty directory before each test and deletes it afterwards, so
	 * stored lists never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private Zone zone;
	private User alice;
	private User bob;
	private IBuddyListPersister persister;
	private BuddyListManager manager;
	
	
	@Before
	public void setUp()
	{
		// createZone replaces any earlier zone named test, so each test starts with only the three
		// users logged in below.
		zone = SmartFoxServer.getInstance().createZone("test");
		alice = new User(1, "alice");
		bob = new User(2, "bob");
		zone.logIn(alice, "alice-channel");
		zone.logIn(bob, "bob-channel");
		zone.logIn(new User(3, "carol"), "carol-channel");
		persister = new DefaultBuddyListPersister(folder.getRoot());
		manager = startManager();
	}
	
	
	private BuddyListManager startManager()
	{
		// The name matches the zone made in setUp, and 3 is the limit the full-list checks rely
		// on. Every call registers the new manager on the zone, replacing the previous one.
		BuddyListManager m = new BuddyListManager("test", 3, persister);
		zone.setBuddyManager(m);
		m.init(null);
		return m;
	}
	
	
	private String refusal(String owner, String buddyName)
	{
		// Returns the message of the BuddyListException that addBuddy must throw; the assertion
		// fails if addBuddy returns normally.
		return assertThrows(BuddyListException.class, () -> manager.addBuddy(owner, buddyName)).getMessage();
	}
	
	
	@Test
	public void addBuddyRefusesDuplicateAndFullList() throws Exception
	{
		manager.addBuddy("alice", "bob");
		assertTrue(refusal("alice", "bob").startsWith("Duplicate"));
		manager.addBuddy("alice", "carol");
		// dave is not logged in, yet the add is accepted in the default mode. As the third buddy,
		// he fills the limit of 3, so eve is refused as full and the size stays 3.
		manager.addBuddy("alice", "dave");
		assertTrue(refusal("alice", "eve").endsWith("is full"));
		assertEquals(3, manager.getBuddyList("alice").buddies.size());
	}
	
	
	@Test
	public void removeBuddyIsMutualOnlyInAdvancedMode() throws Exception
	{
		manager.addBuddy("alice", "bob");
		manager.addBuddy("bob", "alice");
		// In the default mode only alice's list changes: the first call finds bob and returns
		// true, the second finds nothing and returns false, and bob still lists alice.
		assertTrue(manager.removeBuddy("alice", "bob"));
		assertFalse(manager.removeBuddy("alice", "bob"));
		assertEquals(1, manager.getBuddyList("bob").buddies.size());
		
		manager.setSecurityMode(BuddyListManager.SECURITY_MODE_ADVANCED);
		manager.addBuddy("alice", "bob");
		// After the switch, removing bob from alice's list is expected to empty bob's list as
		// well.
		assertTrue(manager.removeBuddy("alice", "bob"));
		assertTrue(manager.getBuddyList("bob").buddies.isEmpty());
	}
	
	
	@Test
	public void listsInMemoryAreClearedAndRemoved() throws Exception
	{
		manager.addBuddy("alice", "bob");
		// getBuddyList is expected to return the very object held in getBuddyLists, not a copy.
		assertSame(manager.getBuddyList("alice"), manager.getBuddyLists().get("alice"));
		// Clearing empties the buddies but keeps the list object; removing then drops the list, so
		// getBuddyList gives null.
		manager.clearBuddyList("alice");
		assertTrue(manager.getBuddyList("alice").buddies.isEmpty());
		manager.removeBuddyList("alice");
		assertNull(manager.getBuddyList("alice"));
	}
	
	
	@Test
	public void buddyVariablesHonourTheLimit() throws Exception
	{
		manager.setMaxBuddyVars(1);
		// LinkedHashMap keeps insertion order, so with a limit of 1 the variable accepted is
		// always a.
		Map<String, String> vars = new LinkedHashMap<String, String>();
		vars.put("a", "1");
		vars.put("b", "2");
		vars.put("c", "3");
		// The returned list names only the variables actually set; b and c never reach
		// alice.buddyVariables.
		assertEquals(Arrays.asList("a"), manager.setBuddyVariables(alice, vars));
		assertEquals("1", manager.getBuddyVariables("alice").get("a"));
		assertFalse(alice.buddyVariables.containsKey("b"));
		
		manager.setBuddyVariables("alice", vars);
		manager.addBuddy("bob", "alice");
		// The name-based overload is expected to keep the map itself: the buddy item read back
		// from bob's list returns the same instance, while an unknown name gives null.
		assertSame(vars, manager.getBuddyVariables(manager.loadBuddyList("bob").buddies.get(0)));
		assertNull(manager.getBuddyVariables("dave"));
	}
	
	
	@Test
	public void equalBuddyVariableIsUnchanged()
	{
		manager.setBuddyVariables(alice, Map.of("x", "1"));
		// An equal but distinct string is reported as no change, so the test expects values to be
		// compared with equals; only "2" counts as a change.
		assertEquals(Arrays.asList(), manager.setBuddyVariables(alice, Map.of("x", new String("1"))));
		assertEquals(Arrays.asList("x"), manager.setBuddyVariables(alice, Map.of("x", "2")));
	}
	
	
	@Test
	public void presenceReachesTheOwnersHoldingTheBuddy() throws Exception
	{
		// Online means logged into the zone: bob is, and dave never was.
		assertTrue(manager.isBuddyOnline("bob"));
		assertFalse(manager.isBuddyOnline("dave"));
		manager.addBuddy("alice", "bob");
		manager.addBuddy("carol", "bob");
		manager.addBuddy("bob", "alice");
		// Expected are the channels of the owners whose lists hold bob, namely alice and carol.
		// Bob's own channel is not included, even though his list holds alice.
		List<?> channels = manager.getClientsToUpdate("bob");
		assertEquals(2, channels.size());
		assertTrue(channels.containsAll(Arrays.asList("alice-channel", "carol-channel")));
	}
	
	
	@Test
	public void buddyListUpdateReachesTheSender()
	{
		List<String> logged = new ArrayList<String>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				logged.add(record.getMessage());
			}
			
			public void flush()
			{
			}
			
			public void close()
			{
			}
		};
		// The handler collects every message logged while the update is sent. It is removed right
		// afterwards so that later tests don't keep it.
		SmartFoxServer.log.addHandler(handler);
		manager.sendBuddyListUpdate(alice);
		SmartFoxServer.log.removeHandler(handler);
		assertTrue(logged.toString().contains("alice"));
	}
	
	
	@Test
	public void blockedBuddyFiltersMessages() throws Exception
	{
		manager.addBuddy("alice", "bob");
		manager.addBuddy("bob", "alice");
		manager.setBuddyBlockStatus(alice, "bob", true);
		// Blocking bob in alice's list is expected to mark alice's buddy list as changed.
		assertTrue(alice.isBuddyListChanged());
		
		// Non-mutual: only the recipient's list counts
		assertTrue(manager.validateRecipient(alice, bob));
		// bob sending to alice is refused because alice blocked bob; alice sending to bob passes
		// because bob blocked nobody.
		assertFalse(manager.validateRecipient(bob, alice));
		
		manager.setSecurityMode(BuddyListManager.SECURITY_MODE_ADVANCED);
		// In advanced mode a block in either list refuses the message, so alice to bob now fails
		// too; a null sender is refused as well.
		assertFalse(manager.validateRecipient(alice, bob));
		assertFalse(manager.validateRecipient(null, bob));
	}
	
	
	@Test
	public void addRequestIsChecked() throws Exception
	{
		manager.setSecurityMode(BuddyListManager.SECURITY_MODE_ADVANCED);
		assertTrue(manager.checkBuddyListSize("carol"));
		// carol is online and her list is empty, well under the limit of 3, so the request passes
		// without throwing.
		manager.checkValidAddRequest(alice, "carol");
		
		manager.addPermissionRequest("alice", "carol");
		// The first argument of assertThrows is only the failure label. A second request from
		// alice to carol is refused while the first is pending, and dave is refused for being
		// offline.
		assertThrows("identical", BuddyListException.class, () -> manager.checkValidAddRequest(alice, "carol"));
		assertThrows("off-line", BuddyListException.class, () -> manager.checkValidAddRequest(alice, "dave"));
		
		manager.addBuddy("bob", "x");
		manager.addBuddy("bob", "y");
		// With 2 buddies, bob has room for one more under the limit of 3. After z he holds 3,
		// checkBuddyListSize turns false, and a request to bob throws with the message set just
		// before.
		assertTrue(manager.checkBuddyListSize("bob"));
		manager.addBuddy("bob", "z");
		assertFalse(manager.checkBuddyListSize("bob"));
		manager.setTargetListFullErrorMessage("Bob is full");
		assertEquals("Bob is full", assertThrows(BuddyListException.class, () -> manager.checkValidAddRequest(alice, "bob")).getMessage());
		
		manager.addBuddy("alice", "carol");
		// Clearing the pending requests drops the earlier alice-to-carol request, so the refusal
		// can only come from carol already being in alice's list.
		manager.getPendingRequests().clear();
		assertThrows("listed", BuddyListException.class, () -> manager.checkValidAddRequest(alice, "carol"));
	}
	
	
	@Test
	public void permissionRequestIsAnsweredOnceAndExpires()
	{
		manager.addPermissionRequest("alice", "bob");
		// Both maps are searched with a new key object. This works because PermissionRequestKey
		// compares sender and target by value, and both maps are expected to return the same
		// request.
		PermissionRequest request = manager.getPermissionRequests().get(new PermissionRequestKey("alice", "bob"));
		assertSame(request, manager.getPendingRequests().get(new PermissionRequestKey("alice", "bob")));
		assertTrue(manager.setPermissionStatus("alice", "bob", PermissionStatus.GRANTED));
		assertFalse(manager.setPermissionStatus("alice", "bob", PermissionStatus.GRANTED));
		assertEquals(PermissionStatus.REJECTED, request.status);
		// The reversed pair, bob to alice, was never requested, so answering it returns false.
		assertFalse(manager.setPermissionStatus("bob", "alice", PermissionStatus.GRANTED));
		
		manager.clearExpiredPermissionRequests();
		// A request created moments ago survives the sweep, even though it has already been
		// answered.
		assertEquals(1, manager.getPendingRequests().size());
		// Moving creationTime back by the timeout in milliseconds plus 1 makes the request just
		// older than the timeout (for example 30001 ms for a 30-second timeout), so the next sweep
		// removes it.
		request.creationTime -= manager.getBuddyPermissionTimeout() * 1000 + 1;
		manager.clearExpiredPermissionRequests();
		assertTrue(manager.getPendingRequests().isEmpty());
	}
	
	
	@Test
	public void mutualSettingsNeedAdvancedMode()
	{
		// All three flags are off by default. Advanced mode turns them all on, and mutual remove
		// can then be switched off on its own.
		assertFalse(manager.isMutualAddBuddy() || manager.isMutualRemoveBuddy() || manager.isAdvancedMode());
		manager.setSecurityMode(BuddyListManager.SECURITY_MODE_ADVANCED);
		assertTrue(manager.isMutualAddBuddy() && manager.isMutualRemoveBuddy() && manager.isAdvancedMode());
		manager.setMutualRemoveBuddy(false);
		assertFalse(manager.isMutualRemoveBuddy());
	}
	
	
	@Test
	public void serviceIsSetUpAndDestroySavesTheLists() throws Exception
	{
		assertSame(manager, zone.getBuddyManager());
		// Each default persister class name must load and construct with no arguments as an
		// IBuddyListPersister, the way BuddyListExample builds its persister.
		assertTrue(Class.forName(BuddyListManager.DEFAULT_PERSISTER_CLASS).getDeclaredConstructor().newInstance() instanceof IBuddyListPersister);
		assertTrue(Class.forName(BuddyListManager.DEFAULT_ADVANCED_PERSISTER_CLASS).getDeclaredConstructor().newInstance() instanceof IBuddyListPersister);
		
		manager.addBuddy("alice", "bob");
		// destroy is expected to write the lists held in memory to the persister; contains then
		// matches the stored item by name only.
		manager.destroy(null);
		assertTrue(persister.loadList("alice").buddies.contains(new StorableBuddyItem("bob")));
	}
	
	
	@Test
	public void savedListIsLoadedByANewManager() throws Exception
	{
		manager.addBuddy("alice", "bob");
		manager.addBuddy("alice", "dave");
		manager.setBuddyBlockStatus(alice, "dave", true);
		manager.getBuddyList("alice").variables.put("$mood", "happy");
		manager.getBuddyList("alice").buddies.get(0).variables.put("nick", "b");
		// saveAndRemove writes alice's list and drops it from memory; carol's list is then stored
		// by saveAllBuddyLists.
		manager.saveAndRemove("alice");
		assertNull(manager.getBuddyList("alice"));
		manager.addBuddy("carol", "alice");
		manager.saveAllBuddyLists();
		assertNotNull(persister.loadList("carol"));
		
		// The new manager has no lists in memory, so it reads alice's list from the folder. It
		// also replaces the zone's manager, while the manager field still holds the old one.
		LoadableBuddyList list = startManager().loadBuddyList("alice");
		LoadableBuddyItem first = list.buddies.get(0);
		LoadableBuddyItem second = list.buddies.get(1);
		// bob is online with user id 2 and keeps his nick; dave is offline, so his id is -1, and
		// his block flag was kept through storage.
		assertEquals(Arrays.asList("bob", true, 2, false, "b"), Arrays.asList(first.getName(), first.isOnline(), first.getId(), first.isBlocked(), first.getVariables().get("nick")));
		assertEquals(Arrays.asList("dave", false, -1, true), Arrays.asList(second.getName(), second.isOnline(), second.getId(), second.isBlocked()));
		assertEquals("happy", list.variables.get("$mood"));
		// An owner with nothing stored is expected to get an empty list, not null.
		assertTrue(manager.loadBuddyList("nobody").buddies.isEmpty());
	}
	
	
	@Test
	public void saveReportsAStoreThatCannotBeWritten() throws Exception
	{
		// newFile creates a regular file, so the persister's folder is a file. mkdirs cannot turn
		// it into a directory, opening a stream inside it throws IOException, and saving reports
		// false.
		manager.setPersister(new DefaultBuddyListPersister(folder.newFile()));
		manager.addBuddy("alice", "bob");
		assertFalse(manager.saveBuddyList("alice"));
	}
	
	
	@Test
	public void offlineVariablesComeFromTheStoreThenTheCache()
	{
		StorableBuddyList stored = new StorableBuddyList("alice");
		stored.variables.put("$mood", "happy");
		stored.variables.put("plain", "x");
		persister.saveList("alice", stored);
		// With offline variables switched off, the manager returns null even though the store
		// holds variables.
		assertNull(manager.getOfflineBuddyVariables("alice"));
		
		manager.setUseOfflineVariables(true);
		// Only the key expected to start with OFFLINE_VARS_PREFIX comes back, and "plain" is
		// dropped.
		assertEquals(Map.of("$mood", "happy"), manager.getOfflineBuddyVariables("alice"));
		stored.variables.put("$mood", "sad");
		persister.saveList("alice", stored);
		// The store now holds "sad", yet "happy" comes back, so the second read is served from the
		// cache filled by the first.
		assertEquals("happy", manager.getOfflineBuddyVariables("alice").get("$mood"));
		assertTrue(manager.getVarCache().containsKey("alice"));
		
		// Loading alice's list is expected to drop her cached offline variables.
		manager.loadBuddyList("alice");
		assertFalse(manager.getVarCache().containsKey("alice"));
	}
	
	
	@Test
	public void mutualRemoveEditsTheBuddysStoredList() throws Exception
	{
		// bob's list exists only in the store here and is never loaded into this manager.
		StorableBuddyList stored = new StorableBuddyList("bob");
		stored.buddies.add(new StorableBuddyItem("alice"));
		persister.saveList("bob", stored);
		manager.setSecurityMode(BuddyListManager.SECURITY_MODE_ADVANCED);
		manager.addBuddy("alice", "bob");
		// In advanced mode the removal is expected to take alice out of bob's stored list as well.
		assertTrue(manager.removeBuddy("alice", "bob"));
		assertTrue(persister.loadList("bob").buddies.isEmpty());
	}
}
