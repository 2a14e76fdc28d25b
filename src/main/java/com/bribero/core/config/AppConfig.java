/*
 * Keeps process-wide key-value settings in one map per environment plus a shared map, all in a
 * SparseArray keyed by environment code. Reads look first in the current environment's map and
 * then in the shared one, so setEnvironment chooses which overrides apply. Typed setters box their
 * value and typed getters cast it back.
 */
package com.bribero.core.config;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
	
	/**
	 * Key of the shared fallback map that the setters without an environment argument write to.
	 */
	private static final int ALL = 0;
	
	public static final int DEV = 1;
	public static final int TEST = 2;
	public static final int RELEASE = 3;
	
	private static volatile AppConfig singleton = null;
	
	private int environment = AppConfig.DEV;
	private SparseArray<Map<String, Object>> settings =
			new SparseArray<Map<String, Object>>();
	
	public AppConfig() {
		this.settings.put(AppConfig.ALL, new HashMap<String, Object>());
		
		this.settings.put(AppConfig.DEV, new HashMap<String, Object>());
		this.settings.put(AppConfig.TEST, new HashMap<String, Object>());
		this.settings.put(AppConfig.RELEASE, new HashMap<String, Object>());
	}
	
	/**
	 * The volatile field lets the unlocked first check see a fully built instance, and the second
	 * check inside the lock stops two threads from each creating one. Because the constructor is
	 * public, separately created instances do not share these settings.
	 */
	public static AppConfig getSettings() {
		if (AppConfig.singleton == null) {
			synchronized (AppConfig.class) {
				if (AppConfig.singleton == null)
					AppConfig.singleton = new AppConfig();
			}
		}
		return AppConfig.singleton;
	}
	
	public int getEnvironment() {
		return this.environment;
	}
	
	public void setEnvironment(int environment) {
		this.environment = environment;
	}
	
	public void set(String key, Object value) {
		this.set(AppConfig.ALL, key, value);
	}
	
	public void set(String key, int value) {
		this.set(AppConfig.ALL, key, value);
	}
	
	public void set(String key, long value) {
		this.set(AppConfig.ALL, key, value);
	}
	
	public void set(String key, float value) {
		this.set(AppConfig.ALL, key, value);
	}
	
	public void set(String key, double value) {
		this.set(AppConfig.ALL, key, value);
	}
	
	public void set(String key, boolean value) {
		this.set(AppConfig.ALL, key, value);
	}
	
	public void set(String key, String value) {
		this.set(AppConfig.ALL, key, value);
	}
	
	/**
	 * The environment must be one of the four codes put in the constructor; any other code finds
	 * no map and throws NullPointerException.
	 */
	public void set(int environment, String key, Object value) {
		this.settings.get(environment).put(key, value);
	}
	
	public void set(int environment, String key, int value) {
		this.set(environment, key, (Object)value);
	}
	
	public void set(int environment, String key, long value) {
		this.set(environment, key, (Object)value);
	}
	
	public void set(int environment, String key, float value) {
		this.set(environment, key, (Object)value);
	}
	
	public void set(int environment, String key, double value) {
		this.set(environment, key, (Object)value);
	}
	
	public void set(int environment, String key, boolean value) {
		this.set(environment, key, (Object)value);
	}
	
	public void set(int environment, String key, String value) {
		this.set(environment, key, (Object)value);
	}
	
	/**
	 * A null stored under the current environment also falls through to the shared map, and a key
	 * absent from both returns null.
	 */
	public Object getObject(String key) {
		Object obj = this.settings.get(this.environment).get(key);
		
		if (obj == null)
			obj = this.settings.get(AppConfig.ALL).get(key);
		
		return obj;
	}
	
	/**
	 * The stored object must be an Integer, so a value set as long needs getLong; a missing key
	 * throws when null is unboxed.
	 */
	public int getInt(String key) {
		return (Integer)this.getObject(key);
	}
	
	public long getLong(String key) {
		return (Long)this.getObject(key);
	}
	
	public float getFloat(String key) {
		return (Float)this.getObject(key);
	}
	
	public double getDouble(String key) {
		return (Double)this.getObject(key);
	}
	
	public boolean getBoolean(String key) {
		return (Boolean)this.getObject(key);
	}
	
	public String getString(String key) {
		return (String)this.getObject(key);
	}
}
