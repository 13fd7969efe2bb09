/*
 * Public-field carrier pairing an event type with its parameter strings.
 */
package com.ibm.lwi.haregistrycacheservice;

public class EventInfo {
	public CacheEvent.EventType eventType;
	public String[] newMetaData;
}
