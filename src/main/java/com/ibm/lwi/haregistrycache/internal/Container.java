/*
 * Describes one cluster member: properties that hold its name under CONTAINER_NAME_KEY instead of
 * a field, a map of its bundles by id, a local flag and a version number. getPrintName puts '*'
 * before the local container's name and a space before others, so printed names line up.
 */
package com.ibm.lwi.haregistrycache.internal;

import com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService;

import java.util.HashMap;
import java.util.Properties;

public class Container {

	private boolean local;
	HashMap<String, Bundle> bundles = null; // key = bundle_name, Value = Bundle
	private Properties properties; // key,value for container properties
	private long version;

	public void setLocal(boolean local) {

		this.local = local;

	}

	public boolean getLocal() {

		return local;

	}

	public Container() {

		bundles = new HashMap<String, Bundle>();
		properties = new Properties();
		local = false; // initialy not specified = false
		version = 0;

	}

	public Container(String name) {

		bundles = new HashMap<String, Bundle>();
		properties = new Properties();
		properties.setProperty(HaRegistryCacheService.CONTAINER_NAME_KEY, name);
		local = false; // initialy not specified = false
		version = 0;

	}

	public Container(String name, boolean local) {

		bundles = new HashMap<String, Bundle>();
		properties = new Properties();
		properties.setProperty(HaRegistryCacheService.CONTAINER_NAME_KEY, name);
		this.local = local;
		version = 0;
	}

	public long getVersion() {

		return version;

	}

	public void setVersion(long version) {

		this.version = version;

	}

	public void setContainerName(String name) {

		properties.setProperty(HaRegistryCacheService.CONTAINER_NAME_KEY, name);
		// Renaming also discards all added bundles and clears the local flag, so call it before
		// addBundle and setLocal.
		bundles = new HashMap<String, Bundle>();
		local = false; // initially container never local

	}

	public String getContainerName() {

		return properties.getProperty(HaRegistryCacheService.CONTAINER_NAME_KEY);

	}

	public String getPrintName() {

		String result = " ";
		if (local)
			result = "*";
		result = result + this.getContainerName();
		return result;

	}

	public boolean isLocal() {

		return local;

	}

	public void addBundle(Bundle bundle) {

		// A bundle whose id is already present replaces the earlier one.
		bundles.put(bundle.getId(), bundle);

	}

	public void setProperties(Properties props) {

		// The name now comes from props, so getContainerName returns null if props lacks
		// CONTAINER_NAME_KEY.
		properties = props;

	}

	public Properties getProperties() {

		return properties;

	}
}
