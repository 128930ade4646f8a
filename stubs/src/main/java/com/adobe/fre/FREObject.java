// Stand-in for Adobe AIR's Java API (com.adobe.fre), which no registry serves: an ActionScript value,
// either a primitive (String, int, Boolean, Number) or an instance of an ActionScript class with
// properties. As in AIR, a getAs... of the wrong type and a property set on a primitive throw, and a
// value is made only on the runtime's thread.
package com.adobe.fre;

import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class FREObject {
	final Object value;
	final String className;
	final Map<String, FREObject> properties = new LinkedHashMap<String, FREObject>();

	FREObject(Object value, String className) throws FREWrongThreadException {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new FREWrongThreadException();
		}
		this.value = value;
		this.className = className;
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value, null);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value, null);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value, null);
	}

	public static FREObject newObject(double value) throws FREWrongThreadException {
		return new FREObject(value, null);
	}

	/** An instance of the ActionScript class className; its constructor arguments are not kept. */
	public static FREObject newObject(String className, FREObject[] constructorArgs)
			throws FREWrongThreadException {
		return new FREObject(null, className);
	}

	private Object as(Class<?> type) {
		if (!type.isInstance(value)) {
			throw new IllegalStateException("Type mismatch: " + this + " is not a " + type.getSimpleName());
		}
		return value;
	}

	public String getAsString() {
		return (String) as(String.class);
	}

	public int getAsInt() {
		return (Integer) as(Integer.class);
	}

	public boolean getAsBool() {
		return (Boolean) as(Boolean.class);
	}

	public void setProperty(String name, FREObject propertyValue) {
		if (className == null) {
			throw new IllegalStateException("Cannot create property " + name + " on " + this);
		}
		properties.put(name, propertyValue);
	}

	public FREObject getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public String toString() {
		if (className == null) {
			return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
		}
		return className + properties;
	}
}
