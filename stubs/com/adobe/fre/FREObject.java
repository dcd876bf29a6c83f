package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's ActionScript value, holding a Java string or boolean.
 */
public class FREObject {
	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public String getAsString() {
		return (String) value;
	}

	/**
	 * A string value throws ClassCastException here, where AIR's FREObject throws
	 * FRETypeMismatchException.
	 */
	public boolean getAsBool() {
		return (Boolean) value;
	}
}
