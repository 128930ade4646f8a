// Stand-in for Adobe AIR's Java API (com.adobe.fre), which no registry serves: an ActionScript
// ByteArray. Its "length" property sizes it; its bytes are read or written between acquire and release.
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREByteArray extends FREObject {
	private byte[] bytes = new byte[0];
	private ByteBuffer acquired;

	private FREByteArray() throws FREWrongThreadException {
		super(null, "flash.utils.ByteArray");
	}

	public static FREByteArray newByteArray() throws FREWrongThreadException {
		return new FREByteArray();
	}

	@Override
	public void setProperty(String name, FREObject propertyValue) {
		if ("length".equals(name)) {
			byte[] resized = new byte[propertyValue.getAsInt()];
			System.arraycopy(bytes, 0, resized, 0, Math.min(bytes.length, resized.length));
			bytes = resized;
		} else {
			super.setProperty(name, propertyValue);
		}
	}

	public void acquire() {
		acquired = ByteBuffer.wrap(bytes);
	}

	public ByteBuffer getBytes() {
		if (acquired == null) {
			throw new IllegalStateException("ByteArray not acquired");
		}
		return acquired;
	}

	public long getLength() {
		if (acquired == null) {
			throw new IllegalStateException("ByteArray not acquired");
		}
		return bytes.length;
	}

	public void release() {
		acquired = null;
	}

	@Override
	public String toString() {
		StringBuilder hex = new StringBuilder("ByteArray[");
		for (byte b : bytes) {
			hex.append(String.format(hex.length() > 10 ? " %02X" : "%02X", b));
		}
		return hex.append(']').toString();
	}
}
