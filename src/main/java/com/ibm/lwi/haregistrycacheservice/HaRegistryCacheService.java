package com.ibm.lwi.haregistrycacheservice;

import com.ibm.lwi.haregistrycache.internal.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Although public, getAllBundles exposes the internal Bundle type, so users of this interface
 * depend on the internal package.
 */
public interface HaRegistryCacheService {
	// constant used as the service name when it is registered.
	public final static String NAME = HaRegistryCacheService.class.getName();

	// constants used as entries names for the
	// a bundle with specific Id
	public final static String WEB_PORT_KEY = "WebPort";
	public final static String WEB_SECURE_PORT_KEY = "WebSecurePort";
	public final static String CONTAINER_PORT_KEY = "ContainerPort";
	public final static String CONTAINER_IP_ADDRESS = "ContainerIpAddress";
	public final static String WEB_HOST_KEY = "WebHost";
	/**
	 * Container stores its own name under this key and getContainerName reads it back.
	 */
	public final static String CONTAINER_NAME_KEY = "ContainerName";
	/**
	 * Each bundle's per-container properties hold this key set to ACTIVE_MODE or PASSIVE_MODE, and
	 * Bundle defaults it to PASSIVE_MODE.
	 */
	public final static String RUNTIME_STATE_KEY = "RuntimeState";

	/**
	 * Bundle compares these with equals, so case must match exactly.
	 */
	public final static String ACTIVE_MODE = "active";
	public final static String PASSIVE_MODE = "passive";

	// runtime policy type
	public final static String RUNTIME_POLICY_KEY = "RuntimePolicy";

	/**
	 * Values expected under RUNTIME_POLICY_KEY.
	 */
	public final static String ACTIVE_ACTIVE_POLICY_VALUE = "active-active";
	public final static String ACTIVE_PASSIVE_POLICY_VALUE = "active-passive";

	/*
	 * add new service to the registry; name, id and config are registered with
	 * each service.
	 */
	public void addApplication(String containerName, String bundle_id, Properties configuration);

	/**
	 * remove the application instance from the cache
	 * 
	 * @param containerName
	 * 
	 * @param bundle_id
	 */
	public void removeApplication(String containerName, String bundle_id);

	/**
	 * remove the container with all the applications from the cache
	 * 
	 * @param containerName
	 */
	public void removeApplication(String containerName);

	/**
	 * 
	 * @return a list of containeres names
	 */

	public Set<String> getContainerIdList();

	/**
	 * return the set of bundles that are registered in the cache
	 * 
	 * @param containerName
	 */
	public Set<String> getContainerBundlesIdList(String containerName);

	Properties getBundleProperties(String containerName, String bundleName);

	public boolean isRegisteredLocally(String bundleName);

	/**
	 * get list of names of all containers where this bundle is registered
	 * bundleName.
	 * 
	 * @return a set to hold the names of every container registering this
	 *         bundleName
	 */
	public Set<String> getBundleContainers(String bundleName);

	public void open();

	public void close();

	public void addContainer(String containerName, boolean local, String address, String port);

	public void removeContainer(String containerName, String[] meta);

	public void updateCache(String name, String[] meta);

	public void addCacheListener(HaRegistryCacheEventListener listener);

	public Properties getContainerProperties(String containerName);

	public ArrayList<String> findActive(String bundleName);

	public boolean setActive(String bundleName, String containerName);

	public String getLocalContainerName();

	public boolean isActiveLocally(String bundleName);

	public int currentClusterSize();

	public HashMap<String, Bundle> getAllBundles();

	public int bundleInstancesCount(String bundleName);

	public void printView();

	public void dumpHaRegistry();

	public void setConsolePrintout();

	public void setVersion(String _srLog);

	public String getVersion();

	public ArrayList<String> getLocalActiveBundles();

	public ArrayList<String> getActiveBundlesOnContainer(String containerName);

	public ArrayList<String> getAllRunningBundles();

	public HashMap<String, String[]> getRoutersList();

	public boolean registryClosed();
}
