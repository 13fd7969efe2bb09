package com.ibm.lwi.haregistrycache.internal;

import com.ibm.lwi.dbservice.HaInternalBundles;
import com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService;

import java.util.HashMap;

import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Hands the same cache instance to every permitted bundle. The permitted list is read once, at
 * construction.
 */
public class HaRegistryCacheFactory implements ServiceFactory {

	private final HaRegistryCacheService haRegistryCache;
	private HashMap<String, String> internalBundles = null;

	/**
	 * Only used to obtain the internal bundle list in the constructor.
	 */
	class InternalBundles extends HaInternalBundles {

		public InternalBundles() {

			super();

		}
	}

	/**
	 * Ctor which gets a reference to the HaRegsitryCache
	 * 
	 * @param haRegistryCache
	 */
	public HaRegistryCacheFactory(HaRegistryCacheService haRegistryCache) {

		this.haRegistryCache = haRegistryCache;
		internalBundles = new InternalBundles().getInternalBundles();

	}

	/**
	 * 
	 * this methods is getting called when a bundle tries to use
	 * haRegistryService reference
	 */
	@Override
	public Object getService(org.osgi.framework.Bundle bundle, ServiceRegistration registration) {

		// check if the service is authorized for use by the bundle.
		if (internalBundles.containsKey(bundle.getSymbolicName()))
			return haRegistryCache;
		// Any bundle whose symbolic name is not a key in the internal list gets this exception
		// instead of the service; the OSGi framework then gives that caller null.
		throw new RuntimeException("UnAuthorized access; this service is for internal use only!");

	}

	/**
	 * 
	 * this methode is for memory managment or cleanup relevant to the request
	 * bundle holding the HaRegisrtyCacheServer object.
	 */
	@Override
	public void ungetService(org.osgi.framework.Bundle bundle, ServiceRegistration registration, Object service) {

	}

}
