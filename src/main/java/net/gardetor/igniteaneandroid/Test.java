/*
 * An FREFunction that ignores its arguments and returns a fixed greeting string, or null if the
 * FREObject cannot be created on this thread.
 */
package net.gardetor.igniteaneandroid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class Test implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		FREObject retVal = null;
		try {
			retVal = FREObject.newObject("Hello from Ignite ANE in Android!");
		}
		catch (FREWrongThreadException e){
			e.printStackTrace();
		}
	
		return retVal;
	}	
}
