/*
 * Stand-in for Flurry analytics' FlurryAgent (Maven Central serves only Flurry releases without
 * init(Context, String)): nothing is sent anywhere; the key it is started with and the events it is
 * given are kept in memory.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	public static final class Event {
		public final String name;
		public final Map<String, String> parameters;
		public final boolean timed;
		public boolean ended;

		Event(String name, Map<String, String> parameters, boolean timed) {
			this.name = name;
			this.parameters = new HashMap<String, String>(parameters);
			this.timed = timed;
		}
	}

	private static String apiKey;
	public static final List<Event> events = new ArrayList<Event>();

	/** Nothing is logged by the stand-in. */
	public static void setLogEnabled(boolean enabled) {
	}

	public static void init(Context context, String key) {
		apiKey = key;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static boolean isSessionActive() {
		return apiKey != null;
	}

	/** Events are only kept once init has given a key. */
	public static FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		if (!isSessionActive()) {
			return FlurryEventRecordStatus.kFlurryEventFailed;
		}
		events.add(new Event(eventId, parameters, timed));
		return FlurryEventRecordStatus.kFlurryEventRecorded;
	}

	/** Ends the latest open timed event of that name. */
	public static void endTimedEvent(String eventId) {
		for (int i = events.size() - 1; i >= 0; i--) {
			Event event = events.get(i);
			if (event.timed && !event.ended && event.name.equals(eventId)) {
				event.ended = true;
				return;
			}
		}
	}
}
