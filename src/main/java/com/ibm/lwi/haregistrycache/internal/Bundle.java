/*
 * Record for one bundle id that keeps one Properties set per container name, holding the runtime
 * state and optionally a port. Every constructor seeds its container's entry with passive state,
 * the Properties-taking one only when no state is given. setRuntimeState creates a missing entry,
 * while setPort, isPassive and getPort assume it exists. removeContainer drops the name from both
 * propsMap and containers.
 */
package com.ibm.lwi.haregistrycache.internal;

import com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService;

import java.util.HashMap;
import java.util.Properties;

public class Bundle {

	private String id;
	public HashMap<String, Properties> propsMap; // key =
													// Container_name,Value
													// =Properties
	HashMap<String, Container> containers;

	public Bundle(String container_name, String id, Properties props) {

		this.id = id;

		propsMap = new HashMap<String, Properties>();
		// The caller's own Properties object gets the default and is stored, so later changes
		// through either reference are shared.
		if (!props.containsKey(HaRegistryCacheService.RUNTIME_STATE_KEY))
			props.setProperty(HaRegistryCacheService.RUNTIME_STATE_KEY, HaRegistryCacheService.PASSIVE_MODE);
		propsMap.put(container_name, props);
		containers = new HashMap<String, Container>();

	}

	public Bundle(String container_name, String id) {

		this.id = id;

		propsMap = new HashMap<String, Properties>();
		final Properties props = new Properties();
		props.setProperty(HaRegistryCacheService.RUNTIME_STATE_KEY, HaRegistryCacheService.PASSIVE_MODE);
		propsMap.put(container_name, props);
		containers = new HashMap<String, Container>();

	}

	public Bundle(String container_name, String id, String container_port) {

		this.id = id;

		propsMap = new HashMap<String, Properties>();
		final Properties props = new Properties();
		props.setProperty(HaRegistryCacheService.RUNTIME_STATE_KEY, HaRegistryCacheService.PASSIVE_MODE);
		props.setProperty("port", container_port);
		propsMap.put(container_name, props);
		containers = new HashMap<String, Container>();

	}

	public void setPort(String name, String port) {

		// Throws NullPointerException when the container has no entry, since unlike
		// setRuntimeState this creates none.
		final Properties props = propsMap.get(name);
		props.setProperty("port", port);

	}

	public void setRuntimeState(String name, String newRuntimeState) {

		// Creates an empty entry on demand, so a state can be set for a container not seen before.
		if (propsMap.get(name) == null)
			propsMap.put(name, new Properties());
		final Properties props = propsMap.get(name);
		props.setProperty(HaRegistryCacheService.RUNTIME_STATE_KEY, newRuntimeState);

	}

	/**
	 * Answers false if the container is unknown or its entry has no runtime state. isPassive throws
	 * NullPointerException there, for example for an entry stored through setProperties.
	 */
	public boolean isActive(String name) {

		return HaRegistryCacheService.ACTIVE_MODE.equals(getState(name));

	}

	public boolean isPassive(String name) {

		final Properties props = propsMap.get(name);
		// A stored state other than active or passive makes both isActive and isPassive false.
		return props.getProperty(HaRegistryCacheService.RUNTIME_STATE_KEY).equals(HaRegistryCacheService.PASSIVE_MODE);

	}

	public String getId() {

		return id;

	}

	public String getPort(String name) {

		// Throws NullPointerException for an unknown container and returns null when the entry has
		// no port, for example one created by setRuntimeState.
		return propsMap.get(name).getProperty("port");

	}

	public void addContainer(Container new_container) {

		// A second container with the same name replaces the first; no propsMap entry is created
		// here.
		containers.put(new_container.getContainerName(), new_container);

	}

	public void removeContainer(Container toRemove) {

		final String containerName = toRemove.getContainerName();
		propsMap.remove(containerName);
		containers.remove(containerName);

	}

	public Properties getProperties(String containerName) {

		return propsMap.get(containerName);

	}

	public void setProperties(String containerName, Properties props) {

		// Replaces the whole entry, so an earlier runtime state is lost unless props carries it.
		propsMap.put(containerName, props);

	}

	/**
	 * Unlike isPassive, an unknown container yields null instead of an exception.
	 */
	public String getState(String containerName) {

		final Properties props = propsMap.get(containerName);
		if (props == null)
			return null;
		return props.getProperty(HaRegistryCacheService.RUNTIME_STATE_KEY);
	}

	public HashMap<String, Properties> getPropertiesMap() {

		// The live map is returned, so callers' edits change this bundle.
		return propsMap;
	}
}
