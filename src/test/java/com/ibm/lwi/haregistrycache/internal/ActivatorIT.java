/*
 * Boots an OSGi framework found through ServiceLoader, installs each jar named by config.ini's
 * osgi.bundles, and starts only the cache bundle. It then checks that a bundle named in
 * com.ibm.lwi.ha.internal.bundles gets the cache service and another gets null. Stopping the cache
 * bundle must close the registry and withdraw the service.
 */
package com.ibm.lwi.haregistrycache.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.lwi.haregistrycacheservice.HaRegistryCacheService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs the built bundle in Equinox with the bundles of the run's config.ini, as the README start
 * lays them out under target/equinox.
 */
public class ActivatorIT {

	private static final File EQUINOX = new File("target/equinox");

	@Test
	public void startsInEquinoxAndHandsTheCacheToInternalBundlesOnly() throws Exception {

		// Set before the framework starts; only test.internal is listed, so it is the one bundle
		// expected to get the service.
		System.setProperty("com.ibm.lwi.ha.internal.bundles", "test.internal");
		HashMap<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(EQUINOX, "test-storage").getPath());
		// Wiping storage on first init keeps bundles from an earlier run out of test-storage.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Takes the first FrameworkFactory on the class path; with none, next() throws
		// NoSuchElementException.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			Properties ini = new Properties();
			try (InputStream in = new FileInputStream(new File(EQUINOX, "configuration/config.ini"))) {
				ini.load(in);
			}
			Bundle cache = null;
			for (String entry : ini.getProperty("osgi.bundles").split(",")) {
				// Keeps the jar name before any @ and drops the start options, since the test
				// starts the cache bundle itself.
				String jar = entry.trim().split("@")[0];
				Bundle bundle = context.installBundle(new File(EQUINOX, "plugins/" + jar).toURI().toString());
				if (Activator.PLUGIN_ID.equals(bundle.getSymbolicName()))
					cache = bundle;
			}
			// config.ini must list the bundle whose symbolic name is Activator.PLUGIN_ID, or cache
			// is still null here.
			cache.start();
			assertEquals(Bundle.ACTIVE, cache.getState());

			Object service = serviceFor(context, "test.internal");
			// Compared by name rather than instanceof because the service class comes from the
			// bundle's class loader; registryClosed is called reflectively for the same reason.
			assertEquals(HaRegistryCache.class.getName(), service.getClass().getName());
			assertNull(serviceFor(context, "test.outsider"));

			cache.stop();
			assertEquals(Boolean.TRUE, service.getClass().getMethod("registryClosed").invoke(service));
			assertNull(context.getServiceReference(HaRegistryCacheService.NAME));
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/**
	 * Installs and starts an empty bundle with the given symbolic name and asks for the service
	 * through its context.
	 */
	private static Object serviceFor(BundleContext context, String symbolicName) throws Exception {

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// Closing at once writes a jar holding only the manifest.
		new JarOutputStream(jar, manifest).close();
		Bundle bundle = context.installBundle(symbolicName, new ByteArrayInputStream(jar.toByteArray()));
		bundle.start();
		BundleContext bundleContext = bundle.getBundleContext();
		ServiceReference<?> reference = bundleContext.getServiceReference(HaRegistryCacheService.NAME);
		// For test.outsider the test expects null here.
		return bundleContext.getService(reference);
	}
}
