package com.ibm.lwi.haregistrycache.internal;

import com.ibm.lwi.haregistrycacheservice.CacheEvent;
import com.ibm.lwi.haregistrycacheservice.EventInfo;
import com.ibm.lwi.haregistrycacheservice.HaRegistryCacheEventListener;
import com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * This class keeps track of all containers in a cluster and 
 * the bundles running in each container. 
 *
 */
public class HaRegistryCache implements HaRegistryCacheService {
	
	/** Keeps track of all containers in the cluster */
	private static HashMap<String, Container> containers = new HashMap<String, Container>();
	
	/** Keeps track of all runnable bundles and their properties, status etc */
	private static HashMap<String, Bundle> bundles = new HashMap<String, Bundle>();
	
	/** This container */
	public static Container _localContainer=null; 
	
	/**
	 * All instances share these static maps and guard them with Lock. new Integer gives each
	 * monitor its own object, so Lock and waitForLocalContainer never alias.
	 */
	private static Integer Lock = new Integer(1);
	private static Integer waitForLocalContainer = new Integer(1);
	private static boolean running = false;
	private static boolean consolePrintout = false;
	private static String VersionString = "";
	private Properties systemProperties = System.getProperties(); 
	
    /** Listeners for all cache events */
	static List<HaRegistryCacheEventListener> listeners = new ArrayList<HaRegistryCacheEventListener>();
    static HaRegistryCacheEventListener cacheListener = null;
	
	// For trace
	static final Class<HaRegistryCache> CLASS = HaRegistryCache.class;
	static final String CLASS_NAME = CLASS.getName();
	static final Logger LOGGER = Logger.getLogger(CLASS.getPackage().getName());
	
	/**
	 * Sets the state of a bundle to Active
	 * 
	 * @param bundleName Name of the bundle
	 * @param containerName Name of the container that the bundle runs in
	 * @return true
	 */
	public boolean setActive(String bundleName, String containerName){
		// The bundle must already be in the cache, and a local container must be set for the
		// NEW_STATE event.
		synchronized (Lock) {
			Bundle bundle = bundles.get(bundleName);
			bundle.setRuntimeState(containerName, ACTIVE_MODE);
			EventInfo event = createNewState(containerName, CacheEvent.NEW_STATE);
			cacheListener.newCacheEvent(event);
		}
		return true;
	}
	
	/**
	 * Opens the cache. The first registered listener becomes the target 
	 * for all cache change events.
	 */
	public void open() {
		synchronized(Lock){
			// A repeated open does nothing, so the event target stays fixed until close.
			if (running) return;
			running = true;
			// Requires at least one listener registered through addCacheListener, because get(0)
			// on an empty list throws IndexOutOfBoundsException. Later listeners never receive
			// events.
			cacheListener = listeners.get(0);
		}
	}
	
	public boolean registryClosed(){
		return !running;
	}
	
	/**
	 * Closes the cache
	 */
	public void close() {
		synchronized (Lock) {
			if (running) {				
				// cacheListener and the listeners list survive close; the next open picks
				// listeners.get(0) again.
				_localContainer = null;
				containers.clear();
				for (Bundle b : bundles.values())
					b.propsMap.clear();
				bundles.clear();
				running = false;
			}
		}
	}
	
	/**
	 * Returns a list of names of all containers in the cluster
	 */
	public Set<String> getContainerIdList() {

		// A copy is returned so callers can iterate without holding Lock.
		Set<String> result = new HashSet<String>();
		synchronized (Lock) {
			result = new HashSet<String>(containers.keySet());
		}

		return result;
	}
	

	
	/**
	 * Add new container 
	 * 
	 * @param containerName name of container
	 * @param local True if container runs on the same JVM as this component
	 * @param address String representation of InetSocketAdddress
	 * @param port Service Router port for the container
	 */
    public void addContainer(String containerName,
							 boolean local, String address, String port) {

		synchronized (Lock){ 
			// For a known container only the local one's properties are refreshed, since they are
			// this machine's; the local flag is ignored and no waiter is woken.
			if (containers.containsKey(containerName)){
				Container c = containers.get(containerName);
				if (c.isLocal()) addPropertiesAndPropagate(c, address, port);

			} else {
				Container c = new Container(containerName);
				c.setLocal(local);
				containers.put(containerName, c);	
				if(local){
					// Set before addPropertiesAndPropagate, because createNewState reads
					// _localContainer to build the NEW_STATE event.
					_localContainer = c;

					addPropertiesAndPropagate(c, address, port);

					// Lock is still held here, so the order is always Lock then
					// waitForLocalContainer. notifyAll wakes every thread waiting in
					// getLocalContainerName.
					synchronized(waitForLocalContainer){
						waitForLocalContainer.notifyAll();
					}
				} 
			}
		}
	}
	/**
	 * Called on receipt of accurate membership from DRCS.
	 * Information to update HaRegistry cache is supplied in newSet
	 * 
	 * @param containerName Name of the connection that triggered the event 
	 * @param newSet Description of state of the object that triggered the event, reflects accurate membership information   
	 */
	public void removeContainer(String containerName,
								String[] newSet) {

		// Remove container from HARegistry cache

		synchronized(Lock){


			// Applied first, so a container named only in newSet is created and its listed bundles
			// are rebuilt before being removed below. A null or empty newSet changes nothing.
			updateCache(containerName, newSet);

			Container target = containers.get(containerName);
			if (target == null) return;

			/* Send bundle state change event to local subscribers. */
			Set<String> containerBundles = target.bundles.keySet();
			// Names are copied before target.bundles is cleared, because the key set is a live
			// view.
			String[] allBundles = new String[containerBundles.size()];
			int i = 0;
			for (String name : containerBundles){
				allBundles[i++] = name;
			}
			sendBundleStateChange(containerName, "1", allBundles);

			target.bundles.clear();
			containers.remove(containerName);

			Container cTemp = null;
			HashSet<Bundle> removeBundles = new HashSet<Bundle>();
			HashSet<Bundle> removeActiveBundle = new HashSet<Bundle>();
			boolean containerFound = true;
			/* Remove containerName container from remaining bundles. */ 
			while (containerFound && !bundles.isEmpty()){
				for(Bundle b: bundles.values()) {
					if ((cTemp = b.containers.get(containerName)) != null){

						String bName = b.getId();

						if(b.isActive(containerName)){

							/* If local container holds copy of removed bundle and is passive, 
							 * notify it that it should become active and take over timer.
							 */
							if(_localContainer.bundles.containsKey(bName)){
								if(b.isPassive(_localContainer.getContainerName())){
									sendResetActive(bName, containerName, false);
									removeActiveBundle.add(b);
								}
							}
						}

						b.containers.remove(cTemp.getContainerName());

						if (b.containers.isEmpty()) removeBundles.add(b);
					} else {
						containerFound = false;
					}
				}
			}

			// Bundles left with no container are removed after the loop, so the bundles map is not
			// modified while it is being iterated.
			for(Bundle b : removeBundles){
				b.propsMap.clear();
				bundles.remove(b.getId());
			}
			removeBundles.clear();

			/* Send the new state to subscribers */
			EventInfo event = createNewState(_localContainer.getContainerName(),
					CacheEvent.NEW_STATE);
			cacheListener.newCacheEvent(event);

			/* Set to be removed contains only bundles that contain the local container. 
			 * No other bundle state changed */
			if (!removeActiveBundle.isEmpty()) {
				int size = removeActiveBundle.size();
				int count = 0;
				String[] removedBundles = new String[size];
				for (Bundle b : removeActiveBundle)
					removedBundles[count++] = b.getId();
				sendActiveRemoved(removedBundles);
				removeActiveBundle.clear();
			}
		}
	}
	
	/**
	 * Add new bundle to local component metadata
	 * 
	 * @param containerName Name of the sender
	 * @param bundleName The full name of the added bundle (id|version:passive|active)
	 * @param props The properties of the bundle running in the container that sent the message 
	 */
	public void addApplication(String containerName, String bundleName, Properties props) {

        boolean fromLocal = false;
        
		synchronized (Lock) {
			Container target = null;

			// With no local container yet, the first sender is adopted as local, with an empty
			// address and port. This also sends a NEW_STATE event. Lock is reentrant, so the
			// nested call does not block.
			if (_localContainer==null){
				//Must have come from DRCS first
				addContainer(containerName,true, "", "");
			}
			target = containers.get(containerName);
			if (target == null){
				//DRCS coming in late
				target = new Container(containerName);
				containers.put(containerName, target);
			}

			if(containerName.equals(_localContainer.getContainerName()))
				fromLocal=true;

			// Retrieve the bundle if it exists
			Bundle bundleExists = target.bundles.get(bundleName);

			String cName = target.getContainerName();

			if (bundleExists != null) {

				bundleExists.setProperties(cName, props);

			} else { // Doesn't exist, add to the bundle list

				// There is one global Bundle per name, shared by every container running it and
				// holding per-container properties.
				Bundle b = bundles.get(bundleName);
				// Bundle doesn't exist on this container but somewhere else 
				if (b != null) {   
					b.addContainer(target);
					bundleExists = b;
					bundleExists.setProperties(cName, props);
				} //if b != null
				// Bundle doesn't exist at all
				if (bundleExists == null) {  
					bundleExists = new Bundle(cName, bundleName, props);
					bundleExists.addContainer(target);
					bundles.put(bundleName, bundleExists);
				} //if bundleExists == null
				target.addBundle(bundleExists);

			} //added
			HashMap<String, Properties> pMap = bundleExists.getPropertiesMap();
			// A bundle that arrives without RuntimeState starts as passive.
			if(pMap.get(cName).get(RUNTIME_STATE_KEY)==null) bundleExists.setRuntimeState(containerName, PASSIVE_MODE);

			// Events go out only for the local sender; bundles added through updateCache from
			// remote containers raise no event here.
			if (fromLocal){
				String[] singleBundle = {bundleName};
				sendBundleStateChange(containerName, "0", singleBundle);
				EventInfo event = createNewState(target.getContainerName(), 
						CacheEvent.NEW_STATE);
				cacheListener.newCacheEvent(event);
			}
		}// synch lock
	}
	/**
	 * Generate new NEW_STATE meta data change event 
	 * 
	 * @param containerName Name of the container that the bundle runs in
	 * @param metadataType Type of metadata change
	 * @return An EventInfo object with the list of bundles  
	 */
	private EventInfo createNewState(String containerName, String metadataType){

		EventInfo event = new EventInfo();
		int bundlesCount = _localContainer.bundles.size();
		// Entry 0 is the type, entry 1 is "containerName:props" and each local bundle adds one
		// "id:props" entry, so 3 local bundles give 5 entries. The properties are always the local
		// container's; containerName only labels entry 1.
		int size = 2+bundlesCount;
		String[] containerInfo = new String[size];
		containerInfo[0] = metadataType;
		containerInfo[1] = containerName+":"
		+HaRegistryCache.propertiesToString(_localContainer.getProperties());

		int i = 2;
		for(Bundle b : _localContainer.bundles.values()){
		    containerInfo[i] = b.getId()+":"
			+HaRegistryCache.propertiesToString(b.getProperties(_localContainer.getContainerName()));
		    i++;
		}
		event.eventType = CacheEvent.EventType.NEW_STATE;
		event.newMetaData = containerInfo;
		return event;
	}
	
	/**
	 * Local notification of a bundle that has been removed from the cluster
	 * 
	 * @param bundles The list of bundles removed from all containers in the cluster
	 */
	private void sendActiveRemoved(String[] bundles){

		EventInfo event = new EventInfo();
		event.eventType = CacheEvent.EventType.ACTIVE_REMOVED;
		event.newMetaData = new String[bundles.length + 1];
		event.newMetaData[0] = CacheEvent.ACTIVE_REMOVED;
		for(int i=0; i<bundles.length; i++){
			event.newMetaData[1+i] = bundles[i];
		}
		cacheListener.newCacheEvent(event);
	}
	
	/**
	 * 
	 * @param bundleName Name of the bundle to be set to active 
	 * @param containerName The name of the container that should activate the bundle
	 * @param stopTimer Handle to stop the timer that notifies all passive bundles in a container that the active bundle has been removed
	 */
	private void sendResetActive(String bundleName, String containerName, boolean stopTimer){
		EventInfo event = new EventInfo();
		event.eventType = CacheEvent.EventType.RESET_ACTIVE;
		event.newMetaData = new String[3];
		event.newMetaData[0] = bundleName;
		event.newMetaData[1] = containerName;
		event.newMetaData[2] = stopTimer? "true" : "false";
		cacheListener.newCacheEvent(event);
	}
	
	/**
	 * 
	 * @param containerName Name of container that has fired the event
	 * @param containerStopped Always "0" for new container represented by Passive or local bundles.
	 *          "1" for removed containers
	 * @param bundles The list of bundles that have been added or removed 
	 */
	private void sendBundleStateChange(String containerName, String containerStopped, 
			String[] bundles){

		EventInfo event = new EventInfo();
		int i = 0;
		event.eventType = CacheEvent.EventType.BUNDLE_STATE_CHANGE;
		int size = 2+bundles.length;
		event.newMetaData = new String[size];
		event.newMetaData[0] = containerName; 
		event.newMetaData[1] = containerStopped;
		for(i = 2; i< size; i++){	
			event.newMetaData[i] = bundles[i-2];
		}
		cacheListener.newCacheEvent(event);
	}
	
	
	/**
	 * Return a copy of the properties of the requested bundle in the requested container.
	 * Returns empty properties object if bundle or container is not found
	 * 
	 * @param containerName Name of the container that the requested bundle is running in 
	 * @param bundleName Name of the requested bundle. Contains name of bundle and versionId
	 * @return The properties of the requested bundle
	 */
	public Properties getBundleProperties(String containerName, String bundleName) {

		Properties props = new Properties();
		Bundle target = null;
		Container targetContainer = null;

		synchronized(Lock){
			targetContainer = containers.get(containerName);
			if (targetContainer == null) return props; 

			/* Client has the bundle name but not the version ID */
			if (bundleName.indexOf("|")<=0) {
				
				Set<String> containerKeys = targetContainer.bundles.keySet();
				for(Iterator<String> i = containerKeys.iterator(); i.hasNext();){
				    String s = i.next();
				    String[] parts = s.split("[|]");
				    if(parts[0].equals(bundleName)){
						target = targetContainer.bundles.get(s);
						break;
				    }
				}
			} else {
				target = targetContainer.bundles.get(bundleName);
			}
			if (target != null)
				props = target.getProperties(containerName);
			return props;
		}
	}

  public boolean isRegisteredLocally(String bundleName){
		boolean result = false;
		Bundle b = null;
		String localContainerName = _localContainer.getContainerName();
		synchronized(Lock){
			b = bundles.get(bundleName);
			if(b!=null){
				if(b.containers.containsKey(localContainerName)){
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Remove a bundle from component metadata
	 * Overloaded variant when container name is not known 
	 * 
	 * @param applicationName Name of the requested bundle
	 */
	public void removeApplication(String applicationName) {

		removeApplication(null, applicationName);
	}
	
	/**
	 * Remove a bundle from the cluster
	 * 
	 * @param containerName Name of the snder
	 * @param bundleName Full name of the requested bundle to be removed (name|version:passive|active)
	 */
	public void removeApplication(String containerName, String bundleName) {

		synchronized (Lock) {

			Container target = null;

			if (containerName == null) {
				if (_localContainer == null) {
					Iterator<Container> i = containers.values().iterator();
					while (i.hasNext()){
						Container c = i.next();
						if (c.isLocal()){
							target = c;
							_localContainer = c;
							break;
						}
					}
				} else target = _localContainer;
			} else target = containers.get(containerName);

			if (target == null) return;
			containerName = target.getContainerName();

			// Check that this is running on the target container
			String localContainerName = _localContainer.getContainerName();
			Bundle temp = target.bundles.get(bundleName);
			if (temp == null) return;

			Bundle b = bundles.get(bundleName);
			// Captured before the bundle is removed from target, for the ACTIVE_REMOVED check
			// below.
			boolean activeOnTarget = target.bundles.get(bundleName).isActive(target.getContainerName());
			
			Bundle c = _localContainer.bundles.get(bundleName);
			if (c != null && c.isActive(localContainerName)) {
				Properties props = c.getProperties(localContainerName);				
				boolean stopTimer = true;
				// An active local bundle must carry RuntimePolicy, since equals is called on its
				// value. stopTimer becomes false when another non-passive local bundle also uses
				// active-passive.
				if (props.get(RUNTIME_POLICY_KEY).equals(ACTIVE_PASSIVE_POLICY_VALUE)){
					// Check if another non-passive local bundle also uses the active-passive policy 
					for (Bundle other : _localContainer.bundles.values()){
						if(other.getId().equals(bundleName)) continue;
						if (other.isPassive(localContainerName)) continue;
						props = other.getProperties(localContainerName);
						if (props.get(RUNTIME_POLICY_KEY).equals(ACTIVE_PASSIVE_POLICY_VALUE)){
							stopTimer = false;
							break;
						}
					}
					sendResetActive(bundleName, localContainerName, stopTimer);}
			}

			/* Notify subscribers */
			if(c != null){
				String[] singleBundle = {c.getId()};
				sendBundleStateChange(containerName, "0", singleBundle); }
			
			if(c != null && c.isPassive(localContainerName) && activeOnTarget){
				String[] removedBundles = new String[1];
				removedBundles[0] = bundleName;
				sendActiveRemoved(removedBundles);
			}

			/* Remove the bundle from the container */
			target.bundles.remove(bundleName);

			Bundle to_remove = null;
			Container temp1 = null;

			// The target's entry and properties are dropped; the global entry goes only when no
			// container remains, after NEW_STATE is sent.
			if (b != null){
				temp1 = b.containers.get(containerName);
				if (temp1 != null){				
					b.containers.remove(containerName);
					b.getPropertiesMap().remove(containerName);
					if(b.containers.isEmpty())
						to_remove = b;
				}
			}

			// Notify the listener of the new local state
			if (target.isLocal()){
				EventInfo event = createNewState(target.getContainerName(), 
						CacheEvent.NEW_STATE);
				cacheListener.newCacheEvent(event);
			}

			if(to_remove != null)
				bundles.remove(to_remove.getId());

		} //synchronized
	}
 	
	/**
	 * Get a list of the id's of all the Bundles running in the specified container
	 * 
	 * @param containerName Name of the container that the target bundle runs on
	 * @return The set of names of bundles running in the targeted container
	 */
	public Set<String> getContainerBundlesIdList(String containerName) {
		Set<String> result = new HashSet<String>();

		synchronized (Lock) {
			Container target = containers.get(containerName);
			if (target != null)
				result = new HashSet<String>(target.bundles.keySet());
		}

		return result;
	}
	/**
	 * Get a list of all the containers that a specified bundle is running in
	 * 
	 * @param bundleName The full name of the running bundle (name|version:passive|active)
	 * @return The list of containers the specified bundle is running in
	 */
	public Set<String> getBundleContainers(String bundleName){

		Set<String> result = new HashSet<String>();

		// "app|1.0" is looked up exactly; "app" collects containers for every version, such as
		// "app|1.0" and "app|2.0".
		if (bundleName.indexOf("|")>0){ 
			result = getExactContainers(bundleName);
		} else {
			result = getAllContainers(bundleName);
		}

		return result;
	}
	
	/**
	 * Returns the list of containers the specified bundle with name|version format is running in
	 * 
	 * @param bundleName The name plus versionId of the requested bundle 
	 * @return The list of containers running the specified bundle in this version
	 */
	private static Set<String> getExactContainers(String bundleName){
		Set<String> result = new HashSet<String>();
		synchronized (Lock) {

			Bundle target = bundles.get(bundleName);
			if(target != null)
				result = new HashSet<String>(target.containers.keySet());
		}
		return result;
	}
	
	/**
	 * Returns containers running the specified app in any version
	 * 
	 * @param bundleName The name of the requested bundle, version is not required
	 * @return The list of containers running the specified bundle
	 */
	private static Set<String> getAllContainers(String bundleName){
		Set<String> result = new HashSet<String>();
		synchronized (Lock) {
			Collection<Bundle> cBundles = bundles.values();
			for (Bundle b : cBundles){

				String bTemp = b.getId();
				String[] parts = bTemp.split("[|]");

				if(parts[0].equals(bundleName))
					result.addAll(b.containers.keySet());
			}
		}
		return result;
	}

	/**
	 * Return a copy of the properties of the target container
	 * 
	 * @param containerName Name of the target container
	 * @return The properties of the target container
	 */
	public Properties getContainerProperties(String containerName) {

		// Unknown containers give null here, unlike getBundleProperties, which returns empty
		// Properties.
		Properties props = null;
		synchronized (Lock) {

			Container target = containers.get(containerName);
			if (target != null)
				props = target.getProperties();
		}
		return props;
	}
	
	/**
	 * Print the entire view of all containers and their bundles to the command line
	 */
	public void printView() {
		// Prints only after setConsolePrintout has enabled it.
		if(!consolePrintout) return;
		String name = null;
		System.out.println("\n===> New view - Containers");
		System.out
		.println("     =====================");
		synchronized (Lock) {

			Collection<Container> cContainers = containers.values();
			for (Container c : cContainers) {
				name = c.getPrintName();
				Properties props = c.getProperties();

				System.out
				.println("     " + name + ":" + getBundlesIdList(c));

				if (props != null) {
					System.out.println("          Host: "
							+ props.getProperty(WEB_HOST_KEY));
					System.out.println("          Web Port: "
							+ props.getProperty(WEB_PORT_KEY));
					System.out.println("          Web Secure Port: "
							+ props.getProperty(WEB_SECURE_PORT_KEY));
					System.out.println("          SR Port: "
							+ props.getProperty(CONTAINER_PORT_KEY));
					System.out.println("          IP Address: "
							+ props.getProperty(CONTAINER_IP_ADDRESS));
				}
				System.out.println("\n   ");

			}
			System.out.println("===> New view - Bundles");
			System.out.println("     ==================");
			if (! bundles.isEmpty()) {
				Collection<Bundle> cBundles = bundles.values();
				for (Bundle b : cBundles) {
					name = b.getId();
					System.out
					.println("     " + name + getBundleStates(b));

					System.out.println("\n   ");
				}
			} else {
				System.out
				.println("     No Bundles started");
			}
		}
	}

	/**
	 * Return a full list of the running routers in the cluster
	 * 
	 * @return The list of running routers
	 */
	public HashMap<String, String[]> getRoutersList() {
		
		HashMap<String, String[]> routersList = new HashMap<String, String[]>();
		String name = null;
		boolean found = false;
		
		synchronized (Lock) {
			Collection<Container> cContainers = containers.values();
			for (Container c : cContainers) {
				found = false;
				for (Bundle b : c.bundles.values()) {
					String bundleName = b.getId();
					// Any bundle whose id contains this name anywhere marks the container as a router.
					// routerInfo holds [IP address, web port].
					if (bundleName.indexOf("com.ibm.lwi.ha.Router")>=0){
						found = true;
						break;
					}
				}
				if (found) {
					Properties props = c.getProperties();
					name = c.getContainerName();
					String[] routerInfo = new String[2];
					routerInfo[0] = props.getProperty(CONTAINER_IP_ADDRESS);
					routerInfo[1] = props.getProperty(WEB_PORT_KEY);
					routersList.put(name, routerInfo);
				}
			}	
		}
		return routersList;
	}

	/**
	 * Print the content of the haRegistry cache to the log
	 */
	public void dumpHaRegistry()
	{
		String method = "dumpHaRegistry";
		String name = null;

		StringBuilder result = new StringBuilder("\n\nHaRegistry Dump\n===============\n\n");
		result.append("Running Containers\n=================\n");
		result.append("Note: '*' by container name designates the local container which executed the dump command.\n");
		synchronized (Lock) {
			Collection<Container> cContainers = containers.values();		
			for (Container c : cContainers) {
				name = c.getPrintName();
				Properties props = c.getProperties();

				result.append("     " + name + ":" + getBundlesIdList(c)+ "\n");

				if (props != null) {
					result.append("          Host: "
							+ props.getProperty(WEB_HOST_KEY)+"\n");
					result.append("          Web Port: "
							+ props.getProperty(WEB_PORT_KEY)+"\n");
					result.append("          Web Secure Port: "
							+ props.getProperty(WEB_SECURE_PORT_KEY)+"\n");
					result.append("          SR Port: "
							+ props.getProperty(CONTAINER_PORT_KEY)+"\n");
					result.append("          IP Address: "
							+ props.getProperty(CONTAINER_IP_ADDRESS)+"\n");
				}	
		    }
			result.append("\n");
			// Logged at SEVERE so the dump appears under default logging levels.
			if (LOGGER.isLoggable(Level.SEVERE)) 
				LOGGER.logp(Level.SEVERE, CLASS_NAME, method, result.toString());
		
			result = new StringBuilder("\n\nRunning Bundles\n===============\n");
			if (! bundles.isEmpty()) {			
				Collection<Bundle> cBundles = bundles.values();
				for (Bundle b : cBundles) {
					name = b.getId();
					result.append("     " + name + getBundleStates(b)+"\n");
				}			
			}else {
				result.append("     No Bundles started");
			}
			result.append("\n\n");
			if (LOGGER.isLoggable(Level.SEVERE)) 
				LOGGER.logp(Level.SEVERE, CLASS_NAME, method, result.toString());	
		}
	}

	/**
	 * Get the state of the bundle in all containers it's running in
	 * 
	 * @param bundle The desired bundle
	 * @return string representation of requested bundle 
	 */
	public static String getBundleStates(Bundle bundle){
		String result = "";
		String cName = "";
		for (Container c : bundle.containers.values()){
			cName = c.getContainerName();
			result = result + "[" + bundle.getState(cName) + ":"+cName+"]";
		}
		return result;
	}

	/**
	 * Return list of bundle id's in a container
	 * 
	 * @param c The desired container
	 * @return string representation of the bundles in the requested container
	 */
    public static String getBundlesIdList(Container c) {

		String result = "";
		Collection<Bundle> cBundles = c.bundles.values();
		for (Bundle b : cBundles) {
			result = result + "<" + b.getId() + "> ";
		}
		// Returns a placeholder text when the container has no bundles.
		if (result.length() == 0) result = "     No Bundles started";
		return result;
	}
	
	/**
	 * Return the container in which the specified bundle is active
	 * 
	 * @param bundleName Name of the requested bundle 
	 * @return List holding the first container found with the bundle active 
	 */
    public ArrayList<String> findActive(String bundleName) {
		
		ArrayList<String> result = new ArrayList<String>();
		
		synchronized(Lock){
			// Returns null when closed and an empty list when no container has the bundle active.
			// Only the first active container found is listed, in HashSet order.
			if (!running) return null;	
		
			Set<String> bundleContainers = getBundleContainers(bundleName);
			for (String containerName : bundleContainers){		
				Properties prop = getBundleProperties(containerName, bundleName);
				if(prop!=null)
					if(ACTIVE_MODE.equals(prop.get(RUNTIME_STATE_KEY))){
						result.add(containerName);
						break;
					}
			}
			return result;
		}
	}
	/**
	 * Return list of container ids running the designated bundle
	 * 
	 * @param b Desired bundle
	 * @return String representation of list of containers 
	 */
	public static String getContainersIdList(Bundle b) {

		String result = "";
		for (Container c : b.containers.values()) {
			result = result + "<" + c.getPrintName() + "> ";
		}
		if (result.length() == 0)
			result = "<null>";
		return result;
	}
	
	/**
	 * Transform a properties object into a string for serialization
	 * 
	 * @param source Properties object to be serialized
	 * @return string representation of the properties object 
	 */
	public static String propertiesToString(Properties source){

		ByteArrayOutputStream output_buffer = new ByteArrayOutputStream();
		String s = "";

		if (source != null) {
			try {
				source.store(output_buffer, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			s = output_buffer.toString();
		}

		return s;
	}
	
	/**
	 * Recreate a properties object from a string representation
	 * 
	 * @param s String representation of the properties
	 * @return The recreated properties object
	 */
	public static Properties stringToProperties(String s){

		// s must be non-null, because getBytes runs before the null check. An empty string yields
		// empty Properties.
		ByteArrayInputStream inStream = new ByteArrayInputStream(s.getBytes());
		Properties target = new Properties();
		if ((s != null) && (s.length()>0)) {
			try {

				target.load(inStream);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return target;
	}

	/**
	 * Called on receipt of a CACHE_UPDATE message from DRCS
	 * 
	 * @param nodeName Name of the sender
	 * @param attributeSet String[] of properties for Containers and list of Bundles 
	 */
	public void updateCache(String nodeName,
			String[] attributeSet){

		String method = "updateCache";
		String[] attribute;
		Container target = null;

		//Create new properties object and update the cache

		if((attributeSet!=null) && (attributeSet.length != 0)){

			synchronized(Lock){
				
				target = containers.get(nodeName);
				if (target == null){		//New container	
					target = new Container(nodeName);
					target.setLocal(false);
					containers.put(nodeName, target);
				}

				attribute = parseAttributeString(attributeSet[0]);

				// attributeSet[0] must be "nodeName:props". On a mismatch the event is logged and
				// dropped, but a container created just above stays in the map.
				if(!(nodeName.equals(attribute[0]))){
					if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.logp(Level.SEVERE, CLASS_NAME, method, 
					"Internal ERROR: Container name triggering the event is different from the one listed in the attriute set.");
					return;
				}

				Properties props = stringToProperties(attribute[1]);
				target.setProperties(props);

				//clear all bundles in this container
				target.bundles = new HashMap<String, Bundle>();
				String targetName = target.getContainerName();
				
				Set<String>newBundles = new HashSet<String>();
				// Entries from index 1 on are "bundleName:props"; null entries are skipped.
				// addApplication re-enters Lock.
				for (int i=1; i< attributeSet.length;i++){
					if(attributeSet[i] != null){					
						attribute = parseAttributeString(attributeSet[i]);
						addApplication(targetName, attribute[0], stringToProperties(attribute[1]));
						newBundles.add(attribute[0]);
					}	
				}

				// Clean up where needed
				Bundle b;
				HashSet<Bundle> toRemove = new HashSet<Bundle>();
				// Bundles not listed lose this container. Emptied bundles are removed after the
				// loop, so the map is not changed while it is being iterated.
				for (String bundleName : bundles.keySet()){
					if(!(newBundles.contains(bundleName))){
						b = bundles.get(bundleName);
						if(b.containers.containsKey(targetName)){
							b.removeContainer(target);
							if(b.containers.isEmpty())
								toRemove.add(b);			
						}
					}
				} 
				for (Bundle bun : toRemove)
					bundles.remove(bun.getId());

				toRemove.clear();
			}
		}
	}
	
	/**
	 * Parse attribute string received in a message
	 * 
	 * @param attr CacheEvent attribute, containing the nodeId:propertyString
	 * @return String[] containing nodeId and marshalled properties  
	 */
	public String[] parseAttributeString(String attr){
		
		String[] result = new String[2];

		// Splits at the first ':' only, so "c1:#x\nWebPort=80" gives ["c1", "#x\nWebPort=80"].
		// Container and bundle names must not contain ':', and the input must contain one, since
		// indexOf -1 makes substring throw StringIndexOutOfBoundsException.
		int index1 = attr.indexOf(":");

		result[0] = attr.substring(0,index1);
		result[1] = attr.substring(index1+1);
	
		return result;
	}

	/**
	 * Register a listener for cache events
	 * 
	 * @param cacheEventListener object that listens for all cache changes  
	 */
	public void addCacheListener(HaRegistryCacheEventListener cacheEventListener){
		listeners.add(cacheEventListener);
	}

	/**
	 * Add necessary properties to the initial properties object of the container
	 * Calls createNewState to generate NEW_STATE event, then notifies listener of the change
	 * 
	 * @param c Descriptor of the container 
	 * @param containerAddress IP address of container
	 * @param containerPort Service Router port of the container	 
	 */
	private void addPropertiesAndPropagate(Container c, String containerAddress, String containerPort){
		
		Properties props = c.getProperties();
		String hostName = "";
		String port = getWebPort();
		if (port == null) port = "";
		props.setProperty(WEB_PORT_KEY, port);
		
		port = getWebSecurePort();
		if (port == null) port = "";
		props.setProperty(WEB_SECURE_PORT_KEY, port);
		
		try {
		    // The host name is this machine's even when c is a remote container; it stays "" if
		    // the lookup fails.
		    InetAddress localMachine = InetAddress.getLocalHost();
		    hostName = localMachine.getHostName();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		props.setProperty(WEB_HOST_KEY, hostName);
		// Properties rejects null values, so address and port must be non-null.
		props.put(CONTAINER_IP_ADDRESS, containerAddress);
		props.put(CONTAINER_PORT_KEY, containerPort );
		c.setProperties(props);
		
		// Requires _localContainer to be set, since createNewState reads it.
		EventInfo event = createNewState(c.getContainerName(), CacheEvent.NEW_STATE);
		cacheListener.newCacheEvent(event);
	}

	/**
	 * Get web container port
	 * 
	 * @return String representation of port 
	 */
	private static String getWebPort() {
		String port = System.getProperty("com.ibm.pvc.webcontainer.port");
		return port;
	}

	/**
	 * Get web container secure port
	 * 
	 * @return String representation of Secure Port  
	 */
	private static String getWebSecurePort() {
		String port = System.getProperty("com.ibm.pvc.webcontainer.port.secure");
		return port;
	}
	
	/**
	 * Return the name of the container that this component resides on
	 * 
	 * @return local container name
	 */
	public String getLocalContainerName(){
		// Returns null when the cache is closed. Otherwise it blocks until addContainer registers
		// a local container; an interrupt ends the wait with null and keeps the interrupt set.
		if(!running) return null;
		synchronized(waitForLocalContainer){
			while (_localContainer == null)
				try{
					waitForLocalContainer.wait();
				} catch (InterruptedException  e){
					Thread.currentThread().interrupt();
					return null;
				}
		}

		return _localContainer.getContainerName(); 
	}
	
	/**
	 * Return the number of instances of the specified bundle in the cluster
	 * 
	 * @param bundleName Name of the bundle
	 * @return Number of instances of the specified bundle in the cluster
	 */
	public int bundleInstancesCount(String bundleName){
		Bundle c = bundles.get(bundleName);
		if(c == null) return 0;
		return c.containers.size();
	}

	/**
	 * Is the specified bundle active on the local container?
	 * 
	 * @param bundlename Name of the bundle
	 * @return true if bundle is active locally
	 */
	public boolean isActiveLocally(String bundlename){
		// Requires the bundle to be known and a local container to be set.
		return bundles.get(bundlename).isActive(
				_localContainer.getContainerName());
	}

	/**
	 * Get a list of all bundles that are active locally
	 * 
	 * @return The ArrayList of local active bundles
	 */
	public ArrayList<String> getLocalActiveBundles(){
		String localContainerName = _localContainer.getContainerName();
		return getActiveBundlesOnContainer(localContainerName);
	}
	
	/**
	 * How many containers in the cluster?
	 * 
	 * @return Number of containers in the cluster
	 */
	public int currentClusterSize(){
		return containers.size();
	}

	/**
	 * Return a handle to the list of runnable bundles
	 * 
	 * @return The list of bundles runnable in this cluster
	 */
	public HashMap<String, Bundle> getAllBundles(){
		// Returns the live map, not a copy.
		return bundles;
	}

	/**
	 * Check a system property for a flag to grant ability to print nodes and bundles to the console
	 */
	public void setConsolePrintout(){		
		String doPrint = 
			systemProperties.getProperty	
			("com.ibm.lwi.ha.console.printout","false");
		// Only the exact value "true" enables printing, and nothing here turns it off again.
		if (doPrint.equals("true"))
				consolePrintout = true;
	}
	
	/**
	 * Return the version number
	 * 
	 * @return version number
	 */
	public String getVersion(){
		return VersionString;
	}

	/**
	 * Set the version variable
	 * 
	 * @param version Value to set the version
	 */
	public void setVersion(String version){
		VersionString = version;
	}

	/**
	 * Returns the list of runnable bundles that are active in the requested container
	 * 
	 * @param containerName The name of the container that contains the active bundles
	 * @return The list of active bundles in the specified container
	 */
	public ArrayList<String> getActiveBundlesOnContainer(String containerName) {		
		ArrayList<String> result = new ArrayList<String>();
		synchronized(Lock){
			Set<String> allBundles = bundles.keySet();
			for (String name : allBundles){
				if(bundles.get(name).isActive(containerName))
					result.add(name);
			}
		}
		return result;
	}
	
	/**
	 * Returns the list of all running bundles any version in the entire cluster 
	 * 
	 * @return List of all bundle names
	 */
	public ArrayList<String> getAllRunningBundles(){
		
		ArrayList<String> result;
		synchronized(Lock){
			result = new ArrayList<String>();
			result.addAll(bundles.keySet());
		}
		
		return result;
	}
}
