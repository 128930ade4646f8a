// Stand-in for Adobe AIR's Java API (com.adobe.fre), which no registry serves: an ActionScript Array.
package com.adobe.fre;

import java.util.Arrays;

public class FREArray extends FREObject {
	private final FREObject[] elements;

	private FREArray(int length) throws FREWrongThreadException {
		super(null, "Array");
		elements = new FREObject[length];
	}

	public static FREArray newArray(int numElements) throws FREWrongThreadException {
		return new FREArray(numElements);
	}

	/**
	 * Unlike AIR, where these calls throw FREWrongThreadException off the runtime's thread,
	 * getLength, getObjectAt and setObjectAt check no thread in this stub.
	 */
	public long getLength() {
		return elements.length;
	}

	public FREObject getObjectAt(long index) {
		return elements[(int) index];
	}

	public void setObjectAt(long index, FREObject value) {
		elements[(int) index] = value;
	}

	@Override
	public String toString() {
		return Arrays.toString(elements);
	}
}
