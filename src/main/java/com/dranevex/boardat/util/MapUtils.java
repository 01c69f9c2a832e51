/*
 * Reads typed values from a string-keyed map and falls back to a caller default instead of
 * throwing.
 */
package com.dranevex.boardat.util;

import java.util.Map;

public class MapUtils {
	/**
	 * Returns dflt if the map is null or the key is absent. A key mapped to null also gives dflt,
	 * because the failing toString is caught.
	 */
	public static String getString(Map<String, Object> m, String key,
			String dflt) {
		String ret = dflt;
		try {
			if (m.containsKey(key)) {
				ret = m.get(key).toString();
			}
		} catch (Exception e) {

		}
		return ret;
	}
	
	/**
	 * Parses the value's text, so "42" gives 42, while "4.2", "abc" or an out-of-range number
	 * gives dflt.
	 */
	public static int getInt(Map<String, Object> m, String key,
			int dflt) {
		int ret = dflt;
		try {
			if (m.containsKey(key)) {
				ret = Integer.parseInt(m.get(key).toString());
			}
		} catch (Exception e) {

		}
		return ret;
	}
	
	public static long getLong(Map<String, Object> m, String key,
			long dflt) {
		long ret = dflt;
		try {
			if (m.containsKey(key)) {
				ret = Long.parseLong(m.get(key).toString());
			}
		} catch (Exception e) {

		}
		return ret;
	}
	
	/**
	 * Only an absent or null-valued key yields dflt. Any present text other than true, in any
	 * letter case, parses to false.
	 */
	public static boolean getBoolean(Map<String, Object> m, String key,
			boolean dflt) {
		boolean ret = dflt;
		try {
			if (m.containsKey(key)) {
				ret = Boolean.parseBoolean(m.get(key).toString());
			}
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * A key mapped to null returns null, not dflt, since no toString is called.
	 */
	public static Object getObject(Map<String, Object> m, String key,
			Object dflt) {
		Object ret = dflt;
		try {
			if (m.containsKey(key)) {
				ret = m.get(key);
			}
		} catch (Exception e) {

		}
		return ret;
	}
}
