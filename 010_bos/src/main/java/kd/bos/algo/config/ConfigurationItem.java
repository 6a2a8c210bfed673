/*
 * Pairs a configuration key with a typed default and a description; each getter hands the key and
 * the default to ConfigurationUtil.
 */
package kd.bos.algo.config;

import kd.bos.util.ConfigurationUtil;

public class ConfigurationItem<T> {

	private String key;
	private T defaultValue;
	private String description;
	
	public ConfigurationItem(String key, T defaultValue, String description) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.description = description;
	}
	
	/**
	 * The default is cast before the call, so the getter must match T: getLong on an Integer item
	 * throws ClassCastException.
	 */
	public int getInt() {
		return ConfigurationUtil.getInteger(key, (Integer)defaultValue);
	}
	
	public long getLong() {
		return ConfigurationUtil.getLong(key, (Long)defaultValue);
	}
	
	public String getString() {
		return ConfigurationUtil.getString(key, (String)defaultValue);
	}
	
	public boolean getBoolean() {
		return ConfigurationUtil.getBoolean(key, (Boolean)defaultValue);
	}

	@Override
	public String toString() {
		return String.format("[%s=%s,%s]", key, defaultValue, description);
	}

	public String getKey() {
		return key;
	}
}
