package com.ibm.lwi.haregistrycache.internal;

import com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator extends Plugin {

	public static final String PLUGIN_ID = "HaRegistryCache";
	private static HaRegistryCacheService haregistryCacheservice;
	private static Activator plugin;
	private static ServiceRegistration haRegistryCacheService;

	@Override
	public void start(BundleContext context) throws Exception {

		super.start(context);
		plugin = this;
		haregistryCacheservice = new HaRegistryCache();
		HaRegistryCacheFactory haRegistryserviceFactory = new HaRegistryCacheFactory(haregistryCacheservice);
		// Registers a ServiceFactory rather than the cache itself, so every bundle asking for the
		// service goes through the factory's name check before it gets the one shared cache.
		haRegistryCacheService = context.registerService(HaRegistryCacheService.class.getName(), haRegistryserviceFactory, null);

	}

	@Override
	public void stop(BundleContext context) throws Exception {

		// Assumes start completed, since both static fields set there are dereferenced here.
		plugin = null;
		haregistryCacheservice.close();
		haRegistryCacheService.unregister();
		super.stop(context);

	}

	public static Activator getDefault() {

		return plugin;

	}

}
