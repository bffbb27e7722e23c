/*
 * Static state on a ConcurrentHashMap: add replaces an existing value, get returns null when the
 * key is absent, and null keys or values throw NullPointerException.
 */
package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key/value store for counters shared between requests.
 */
public class MemoryStore {

	private static final Map<String, Object> STORE = new ConcurrentHashMap<>();

	public static Object get(String key) {
		return STORE.get(key);
	}

	public static void add(String key, Object value) {
		STORE.put(key, value);
	}

	public static void delete(String key) {
		STORE.remove(key);
	}
}
