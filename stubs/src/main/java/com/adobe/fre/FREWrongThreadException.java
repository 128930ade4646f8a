// Stand-in for Adobe AIR's Java API (com.adobe.fre), which no registry serves: thrown when an
// ActionScript value is touched off the runtime's thread.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
	public FREWrongThreadException() {
		super("ActionScript values can only be used on the AIR runtime's thread");
	}
}
