package com.bralelix.hpc.common;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event being built: each add puts one parameter as text, log sends it.
 */
public class FlurryEvent {
	private final String name;
	private final HashMap<String, String> parameters = new HashMap<String, String>();

	FlurryEvent(String name) {
		this.name = name;
	}

	public FlurryEvent add(String key, String value) {
		parameters.put(key, value);
		return this;
	}

	public FlurryEvent add(String key, long value) {
		return add(key, String.valueOf(value));
	}

	public FlurryEvent add(String key, float value) {
		return add(key, String.valueOf(value));
	}

	public FlurryEvent add(String key, boolean value) {
		return add(key, String.valueOf(value));
	}

	public FlurryEvent add(Map<String, String> values) {
		parameters.putAll(values);
		return this;
	}

	/**
	 * A null value adds nothing.
	 */
	public FlurryEvent addNonNull(String key, Object value) {
		return value == null ? this : add(key, value.toString());
	}

	public void log() {
		Flurry.logEvent(name, parameters);
	}
}
