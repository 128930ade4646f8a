// Stand-in for Adobe AIR's Java API (com.adobe.fre), which no registry serves: a function that
// ActionScript calls by the name its context maps it to.
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
