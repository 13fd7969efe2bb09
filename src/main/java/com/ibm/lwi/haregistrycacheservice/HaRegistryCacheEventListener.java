/*
 * Callback receiving cache events, one EventInfo per call.
 */
package com.ibm.lwi.haregistrycacheservice;

public interface HaRegistryCacheEventListener {
	public void newCacheEvent(EventInfo event);
}
