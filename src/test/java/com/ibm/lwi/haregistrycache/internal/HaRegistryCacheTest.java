/*
 * Drives HaRegistryCache directly, with no framework, checking its maps and the events it sends
 * for each call. One listener registered before all tests appends every EventInfo to events; each
 * test opens the cache, clears the list and later closes the cache. Helpers build the local
 * container node1 and the encoded entries updateCache takes: the container's own "name:properties"
 * first, then one per bundle.
 */
package com.ibm.lwi.haregistrycache.internal;

import static com.ibm.lwi.haregistrycacheservice.CacheEvent.EventType.ACTIVE_REMOVED;
import static com.ibm.lwi.haregistrycacheservice.CacheEvent.EventType.BUNDLE_STATE_CHANGE;
import static com.ibm.lwi.haregistrycacheservice.CacheEvent.EventType.NEW_STATE;
import static com.ibm.lwi.haregistrycacheservice.CacheEvent.EventType.RESET_ACTIVE;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.ACTIVE_MODE;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.ACTIVE_PASSIVE_POLICY_VALUE;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.CONTAINER_IP_ADDRESS;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.CONTAINER_NAME_KEY;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.CONTAINER_PORT_KEY;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.PASSIVE_MODE;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.RUNTIME_POLICY_KEY;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.RUNTIME_STATE_KEY;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.WEB_PORT_KEY;
import static com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService.WEB_SECURE_PORT_KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.lwi.haregistrycacheservice.CacheEvent;
import com.ibm.lwi.haregistrycacheservice.EventInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cache's maps and listener are static: one recording listener, standing for the caller
 * bundle, serves every test, and each test closes the cache.
 */
public class HaRegistryCacheTest {

	/**
	 * Filled by the listener from addListener; cleared after open and in startLocal, so asserts
	 * see only the events of the call under test.
	 */
	private static final List<EventInfo> events = new ArrayList<EventInfo>();
	private final HaRegistryCache cache = new HaRegistryCache();

	@BeforeClass
	public static void addListener() {

		// The published state of node1 and the router list are checked against these two ports
		// below.
		System.setProperty("com.ibm.pvc.webcontainer.port", "8080");
		System.setProperty("com.ibm.pvc.webcontainer.port.secure", "8443");
		// Registered on a throwaway instance; this listener still receives the events of every
		// test's cache instance.
		new HaRegistryCache().addCacheListener(events::add);

	}

	@Before
	public void open() {

		cache.open();
		// Cleared after open so that any event open sends is not counted.
		events.clear();

	}

	@After
	public void close() {

		cache.close();

	}

	@Test
	public void closeEmptiesTheCache() {

		startLocal("app|1.0");
		assertFalse(cache.registryClosed());
		cache.close();
		assertTrue(cache.registryClosed());
		assertTrue(cache.getContainerIdList().isEmpty());
		assertTrue(cache.getAllRunningBundles().isEmpty());
		assertNull(cache.getLocalContainerName());
		assertNull(cache.findActive("app|1.0"));

	}

	@Test
	public void addContainerPublishesTheLocalContainer() throws Exception {

		// Two threads ask for the local container name before one exists.
		final String[] localName = new String[2];
		Thread[] waiters = new Thread[2];
		for (int w = 0; w < waiters.length; w++) {
			final int index = w;
			waiters[w] = new Thread(() -> localName[index] = cache.getLocalContainerName());
			waiters[w].start();
			// Polls up to 500 times at 10 ms, about five seconds, until the waiter is blocked;
			// WAITING shows the call waits for a local container rather than returning null.
			for (int i = 0; i < 500 && waiters[w].getState() != Thread.State.WAITING; i++)
				Thread.sleep(10);
			assertEquals(Thread.State.WAITING, waiters[w].getState());
		}

		// Adding the local container wakes both waiters and sends one NEW_STATE whose second
		// element is "node1:" followed by the encoded properties.
		cache.addContainer("node1", true, "127.0.0.1", "9000");
		for (Thread waiter : waiters)
			waiter.join(5000);
		assertArrayEquals(new String[] { "node1", "node1" }, localName);
		assertEquals(Arrays.asList(NEW_STATE), types());
		String[] state = events.get(0).newMetaData;
		assertTrue(state[1].startsWith("node1:"));
		// stringToProperties reverses propertiesToString, which entry uses to build the same
		// format.
		Properties published = HaRegistryCache.stringToProperties(state[1].substring("node1:".length()));
		assertEquals("127.0.0.1", published.get(CONTAINER_IP_ADDRESS));
		assertEquals("9000", published.get(CONTAINER_PORT_KEY));
		assertEquals("8080", published.get(WEB_PORT_KEY));
		assertEquals("8443", published.get(WEB_SECURE_PORT_KEY));

		cache.addContainer("node2", false, "127.0.0.1", "9001");
		assertEquals(set("node1", "node2"), cache.getContainerIdList());
		assertEquals(2, cache.currentClusterSize());
		assertEquals("node2", cache.getContainerProperties("node2").get(CONTAINER_NAME_KEY));
		events.clear();
		// Re-adding node2, a non-local container, with a new address sends no event, and its
		// properties carry no web port, unlike node1's published state.
		cache.addContainer("node2", false, "127.0.0.2", "9002");
		assertNull(cache.getContainerProperties("node2").get(WEB_PORT_KEY));
		assertTrue(events.isEmpty());
		// An unknown container gives null here, while getBundleProperties gives empty Properties
		// for one.
		assertNull(cache.getContainerProperties("node3"));

	}

	@Test
	public void addApplicationRegistersAndPublishesLocalBundles() {

		startLocal();
		cache.addApplication("node1", "app|1.0", props("Color", "blue"));
		// A local addApplication sends BUNDLE_STATE_CHANGE as [container, "0", bundle] and then a
		// NEW_STATE that carries the bundle as a third element; the new bundle starts passive.
		assertEquals(Arrays.asList(BUNDLE_STATE_CHANGE, NEW_STATE), types());
		assertArrayEquals(new String[] { "node1", "0", "app|1.0" }, events.get(0).newMetaData);
		assertTrue(events.get(1).newMetaData[2].startsWith("app|1.0:"));
		assertEquals(PASSIVE_MODE, cache.getBundleProperties("node1", "app|1.0").get(RUNTIME_STATE_KEY));

		// node2 reports app|1.0, also on node1, and app|2.0, which only it runs.
		cache.updateCache("node2", new String[] { node("node2"), entry("app|1.0"), entry("app|2.0") });
		assertEquals(set("app|1.0"), cache.getContainerBundlesIdList("node1"));
		// The bare name "app" resolves to node1's app|1.0, and below it matches the containers of
		// either version.
		assertEquals("blue", cache.getBundleProperties("node1", "app").get("Color"));
		assertTrue(cache.getBundleProperties("node3", "app|1.0").isEmpty());
		assertTrue(cache.isRegisteredLocally("app|1.0"));
		assertFalse(cache.isRegisteredLocally("app|2.0"));
		assertEquals(set("node2"), cache.getBundleContainers("app|2.0"));
		assertEquals(set("node1", "node2"), cache.getBundleContainers("app"));
		// Counts app|1.0 once on node1 and once on node2.
		assertEquals(2, cache.bundleInstancesCount("app|1.0"));
		assertEquals(set("app|1.0", "app|2.0"), new HashSet<String>(cache.getAllRunningBundles()));

	}

	@Test
	public void setActiveMakesFindActiveAnswerTheContainer() {

		startLocal();
		cache.addApplication("node1", "app|1.0", props());
		// Before setActive the answer is an empty list; after close it is null.
		assertEquals(Collections.emptyList(), cache.findActive("app|1.0"));
		cache.setActive("app|1.0", "node1");
		assertEquals(Arrays.asList("node1"), cache.findActive("app|1.0"));

	}

	@Test
	public void updateCacheRebuildsARemoteContainer() {

		startLocal();
		cache.updateCache("node2", new String[] { node("node2", WEB_PORT_KEY, "8081"), entry("a|1"), entry("b|1") });
		// The second update replaces node2's properties and bundle list as a whole: web port 8082,
		// only b|1, and a|1 no longer runs anywhere.
		cache.updateCache("node2", new String[] { node("node2", WEB_PORT_KEY, "8082"), entry("b|1", "Color", "red") });
		assertEquals("8082", cache.getContainerProperties("node2").get(WEB_PORT_KEY));
		assertEquals(set("b|1"), cache.getContainerBundlesIdList("node2"));
		assertEquals("red", cache.getBundleProperties("node2", "b|1").get("Color"));
		assertFalse(cache.getAllRunningBundles().contains("a|1"));

		// An update whose container entry names node3 while sent for node2 leaves node2's bundles
		// as they were.
		cache.updateCache("node2", new String[] { node("node3") });
		assertEquals(set("b|1"), cache.getContainerBundlesIdList("node2"));

	}

	@Test
	public void removeContainerHandsOverBundlesThatWereActiveThere() {

		startLocal();
		cache.addApplication("node1", "app|1.0", props());
		// app|1.0 is active on node2 and passive on node1; only|1.0 runs on node2 alone.
		cache.updateCache("node2", new String[] { node("node2"), entry("app|1.0", RUNTIME_STATE_KEY, ACTIVE_MODE), entry("only|1.0") });
		events.clear();
		cache.removeContainer("node2", null);
		// Removing node2 sends, in this order, the bundles it lost, a RESET_ACTIVE for app|1.0, a
		// new state and an ACTIVE_REMOVED for the bundle that was active there.
		assertEquals(Arrays.asList(BUNDLE_STATE_CHANGE, RESET_ACTIVE, NEW_STATE, ACTIVE_REMOVED), types());
		String[] lost = events.get(0).newMetaData;
		// The second element is "1" here, where single-bundle changes carry "0"; the lost bundles
		// are compared as a set because their order is not fixed.
		assertEquals(Arrays.asList("node2", "1"), Arrays.asList(lost).subList(0, 2));
		assertEquals(set("app|1.0", "only|1.0"), new HashSet<String>(Arrays.asList(lost).subList(2, lost.length)));
		assertEquals("app|1.0", events.get(1).newMetaData[0]);
		assertEquals("false", events.get(1).newMetaData[2]);
		assertArrayEquals(new String[] { "ACTIVE_REMOVED", "app|1.0" }, events.get(3).newMetaData);
		assertEquals(set("node1"), cache.getContainerIdList());
		assertEquals(set("node1"), cache.getBundleContainers("app|1.0"));
		// only|1.0 had no other container, so it leaves the running list; app|1.0 remains on
		// node1.
		assertFalse(cache.getAllRunningBundles().contains("only|1.0"));

	}

	@Test
	public void removeApplicationLocallyStopsTheTimerAndDropsTheBundle() {

		startLocal("app|1.0");
		cache.removeApplication("app|1.0");
		// Removing the active local bundle resets it with "true" as third element, where the
		// remote removal below sends "false".
		assertEquals(Arrays.asList(RESET_ACTIVE, BUNDLE_STATE_CHANGE, NEW_STATE), types());
		assertArrayEquals(new String[] { "app|1.0", "node1", "true" }, events.get(0).newMetaData);
		assertArrayEquals(new String[] { "node1", "0", "app|1.0" }, events.get(1).newMetaData);
		// With no bundle left, the NEW_STATE holds two elements instead of the three seen after
		// addApplication.
		assertEquals(2, events.get(2).newMetaData.length);
		assertFalse(cache.getAllRunningBundles().contains("app|1.0"));

	}

	@Test
	public void removeApplicationFromRemoteContainerWhileLocalCopyIsActive() {

		startLocal("app|1.0", "svc|2.0");
		cache.updateCache("node2", new String[] { node("node2"),
				entry("app|1.0", RUNTIME_STATE_KEY, PASSIVE_MODE, RUNTIME_POLICY_KEY, ACTIVE_PASSIVE_POLICY_VALUE) });
		events.clear();
		// Only node2's passive copy goes; the RESET_ACTIVE names node1, which still holds the
		// active copy.
		cache.removeApplication("node2", "app|1.0");
		assertEquals(set("node1"), cache.getBundleContainers("app|1.0"));
		assertEquals(Arrays.asList(RESET_ACTIVE, BUNDLE_STATE_CHANGE), types());
		assertArrayEquals(new String[] { "app|1.0", "node1", "false" }, events.get(0).newMetaData);
		assertArrayEquals(new String[] { "node2", "0", "app|1.0" }, events.get(1).newMetaData);

	}

	@Test
	public void activeBundlesLeaveOutBundlesThatRunOnlyElsewhere() {

		startLocal("app|1.0");
		cache.updateCache("node2", new String[] { node("node2"), entry("remote|1.0", RUNTIME_STATE_KEY, ACTIVE_MODE) });
		// Local active bundles leave out remote|1.0, which node2 reports as active.
		assertEquals(Arrays.asList("app|1.0"), cache.getLocalActiveBundles());
		assertEquals(Arrays.asList("remote|1.0"), cache.getActiveBundlesOnContainer("node2"));
		assertFalse(cache.isActiveLocally("remote|1.0"));

	}

	@Test
	public void routersListsContainersRunningARouter() {

		startLocal();
		cache.addApplication("node1", "com.ibm.lwi.ha.Router|1.0", props());
		cache.updateCache("node2", new String[] { node("node2", CONTAINER_IP_ADDRESS, "127.0.0.1", WEB_PORT_KEY, "8081"), entry("svc|1.0") });
		cache.updateCache("node3", new String[] { node("node3", CONTAINER_IP_ADDRESS, "127.0.0.1", WEB_PORT_KEY, "8082"),
				entry("com.ibm.lwi.ha.Router.web|1.0") });
		HashMap<String, String[]> routers = cache.getRoutersList();
		assertEquals(set("node1", "node3"), routers.keySet());
		// node1's port 8080 comes from the system property set in addListener; node3's comes from
		// its published WEB_PORT_KEY.
		assertArrayEquals(new String[] { "127.0.0.1", "8080" }, routers.get("node1"));
		assertArrayEquals(new String[] { "127.0.0.1", "8082" }, routers.get("node3"));

	}

	@Test
	public void viewsShowContainersAndBundleStates() {

		startLocal("app|1.0");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			cache.printView();
			// Nothing is printed until the property is set and setConsolePrintout reads it.
			assertEquals(0, printed.size());
			System.setProperty("com.ibm.lwi.ha.console.printout", "true");
			cache.setConsolePrintout();
			cache.printView();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("*node1:<app|1.0>"));
		assertTrue(printed.toString().contains("app|1.0[active:node1]"));

		final List<LogRecord> logged = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// The handler captures what dumpHaRegistry logs and is removed in finally so later tests
		// do not feed it.
		HaRegistryCache.LOGGER.addHandler(handler);
		try {
			cache.dumpHaRegistry();
		} finally {
			HaRegistryCache.LOGGER.removeHandler(handler);
		}
		// The dump yields two records, the first at SEVERE, holding the same container and bundle
		// views that printView shows.
		assertEquals(2, logged.size());
		assertEquals(Level.SEVERE, logged.get(0).getLevel());
		assertTrue(logged.get(0).getMessage().contains("*node1:<app|1.0>"));
		assertTrue(logged.get(1).getMessage().contains("app|1.0[active:node1]"));

	}

	/**
	 * Adds the local container node1, then each bundle named, active with the active-passive
	 * policy, and forgets the events sent so far.
	 */
	private void startLocal(String... activeBundles) {

		// true marks node1 as the local container.
		cache.addContainer("node1", true, "127.0.0.1", "9000");
		for (String bundle : activeBundles) {
			cache.addApplication("node1", bundle, props(RUNTIME_POLICY_KEY, ACTIVE_PASSIVE_POLICY_VALUE));
			// Setting each bundle active on node1 makes it the active copy for later asserts.
			cache.setActive(bundle, "node1");
		}
		events.clear();

	}

	private static List<CacheEvent.EventType> types() {

		List<CacheEvent.EventType> result = new ArrayList<CacheEvent.EventType>();
		for (EventInfo event : events)
			result.add(event.eventType);
		return result;

	}

	/**
	 * Takes keys and values in pairs, so the argument count must be even; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Properties props(String... keysAndValues) {

		Properties props = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2)
			props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		return props;

	}

	/**
	 * An entry of updateCache: "name:" and the properties.
	 */
	private static String entry(String name, String... keysAndValues) {

		// For example, entry("b|1", "Color", "red") gives "b|1:" followed by propertiesToString of
		// {Color=red}.
		return name + ":" + HaRegistryCache.propertiesToString(props(keysAndValues));

	}

	/**
	 * The first entry of updateCache, for the container itself.
	 */
	private static String node(String name, String... keysAndValues) {

		// Appends CONTAINER_NAME_KEY and the name as a last pair: node("node2", WEB_PORT_KEY,
		// "8081") becomes entry("node2", WEB_PORT_KEY, "8081", CONTAINER_NAME_KEY, "node2").
		String[] withName = Arrays.copyOf(keysAndValues, keysAndValues.length + 2);
		withName[keysAndValues.length] = CONTAINER_NAME_KEY;
		withName[keysAndValues.length + 1] = name;
		return entry(name, withName);

	}

	private static Set<String> set(String... values) {

		return new HashSet<String>(Arrays.asList(values));

	}
}
