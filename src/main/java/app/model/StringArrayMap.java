/*
 * Maps string keys to string arrays in insertion order; getKeys returns the keys in that order as
 * a new array.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class StringArrayMap implements Serializable {

	private LinkedHashMap values = new LinkedHashMap();

	public StringArrayMap() {
	}

	public void putValues(String key, String[] data) {
		values.put(key, data);
	}

	public String[] getValues(String key) {
		return (String[]) values.get(key);
	}

	public String[] getKeys() {
		ArrayList keys = new ArrayList(values.keySet());
		return (String[]) keys.toArray(new String[0]);
	}

	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	/**
	 * Clears first and then copies, so keys missing from other are dropped; the arrays are shared,
	 * not copied. Only this method locks on values.
	 */
	public void copyFrom(StringArrayMap other) {
		synchronized (values) {
			values.clear();
			values.putAll(other.values);
		}
	}
}
