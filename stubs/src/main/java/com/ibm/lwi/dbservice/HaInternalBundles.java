/*
 * Stand-in for HaInternalBundles of the com.ibm.lwi.dbservice bundle, which can't be had here.
 * It holds only what HaRegistryCacheFactory calls: the bundles permitted to use the cache service
 * are read from the system property com.ibm.lwi.ha.internal.bundles (symbolic names, comma
 * separated), each name mapped to itself. With the property unset no bundle is permitted.
 */
package com.ibm.lwi.dbservice;

import java.util.HashMap;

public class HaInternalBundles {

	private final HashMap<String, String> internalBundles = new HashMap<String, String>();

	public HaInternalBundles() {

		for (String name : System.getProperty("com.ibm.lwi.ha.internal.bundles", "").split(",")) {
			name = name.trim();
			if (name.length() > 0)
				internalBundles.put(name, name);
		}

	}

	public HashMap<String, String> getInternalBundles() {

		return internalBundles;

	}
}
