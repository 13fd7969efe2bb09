/*
 * Batches cache events: each addEvent wraps a type and its parameter array in an EventInfo and
 * appends it to the public list in call order.
 */
package com.ibm.lwi.haregistrycacheservice;

import java.util.ArrayList;

public class CacheEvent {
	public final static String NEW_STATE = "NEW_STATE";
	public final static String ACTIVE_REMOVED = "ACTIVE_REMOVED";
	public final static String RESET_ACTIVE = "RESET_ACTIVE";
	public final static String SET_SRLOG = "SET_SRLOG";

	public enum EventType {
		/**
		 * SET_SRLOG has no enum value and BUNDLE_STATE_CHANGE has no string constant.
		 */
		NEW_STATE, ACTIVE_REMOVED, RESET_ACTIVE, BUNDLE_STATE_CHANGE
	}

	public ArrayList<EventInfo> events = new ArrayList<EventInfo>();

	public void addEvent(EventType eventType, String[] eventParams) {

		final EventInfo eventInfo = new EventInfo();
		eventInfo.eventType = eventType;
		eventInfo.newMetaData = eventParams;
		events.add(eventInfo);

	}
}
