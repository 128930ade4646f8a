// Stand-in for Adobe AIR's Java API (com.adobe.fre), which no registry serves: the interface that the
// AIR runtime stand-in (stubs/src/test/java/com/adobe/fre/AirRuntime.java) loads an extension through.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
