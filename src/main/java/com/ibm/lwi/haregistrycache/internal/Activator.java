/*
 * Builds one registry cache when the bundle starts and publishes it through a service factory
 * under the service interface name. On stop it closes the cache and then withdraws the
 * registration. All state is static, so getDefault returns the instance only between start and
 * stop.
 */
package com.ibm.lwi.haregistrycache.internal;

import com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator extends Plugin {

	public static final String PLUGIN_ID = "HaRegistryCache";
	private static HaRegistryCacheService haRegistryCache;
	private static Activator plugin;
	private static ServiceRegistration haRegistryCacheRegistration;

	@Override
	public void start(BundleContext context) throws Exception {

		super.start(context);
		plugin = this;
		haRegistryCache = new HaRegistryCache();
		HaRegistryCacheFactory haRegistryCacheFactory = new HaRegistryCacheFactory(haRegistryCache);
		// Registering the factory instead of the cache sends each request through
		// HaRegistryCacheFactory.getService, which returns the shared cache only to bundles on its
		// internal list and throws for any other.
		haRegistryCacheRegistration = context.registerService(HaRegistryCacheService.NAME, haRegistryCacheFactory, null);

	}

	@Override
	public void stop(BundleContext context) throws Exception {

		plugin = null;
		haRegistryCache.close();
		haRegistryCacheRegistration.unregister();
		super.stop(context);

	}

	public static Activator getDefault() {

		return plugin;

	}

}
