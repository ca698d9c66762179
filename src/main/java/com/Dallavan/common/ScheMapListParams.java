/*
 * Ordered string parameter map: a HashMap holds the values and a list keeps the keys in
 * first-insertion order. Index-based getKey and getValue therefore walk parameters in the order
 * they were first added, and re-adding a key replaces its value but keeps its position.
 */
package com.Dallavan.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheMapListParams {
	private Map<String, String> mParameters;
	private List<String> mKeys;

	public ScheMapListParams() {
		mParameters = new HashMap<String, String>();
		mKeys = new ArrayList<String>();
	}

	public void add(String key, String value) {
		if (mKeys.contains(key)) {
			mParameters.put(key, value);
		} else {
			mKeys.add(key);
			mParameters.put(key, value);
		}
	}

	public void remove(String key) {
		mKeys.remove(key);
		mParameters.remove(key);
	}

	public String getValue(String key) {
		return mParameters.get(key);
	}

	/**
	 * The index is not range-checked here; it goes straight to List.get, which throws
	 * IndexOutOfBoundsException when out of range.
	 */
	public String getValue(int index) {
		String key = mKeys.get(index);
		return mParameters.get(key);
	}

	public int size() {
		return mKeys.size();
	}

	public void clear() {
		mKeys.clear();
		mParameters.clear();
	}

	/**
	 * Returns an empty string for an out-of-range index instead of throwing.
	 */
	public String getKey(int index) {
		if (index >= 0 && index < mKeys.size()) {
			return mKeys.get(index);
		} else {
			return "";
		}
	}
}
