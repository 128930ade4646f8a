/*
 * Always reports the extension as supported by returning true; null comes back only if the object
 * cannot be built on the calling thread.
 */
package net.gardetor.igniteaneandroid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupported implements FREFunction {
    @Override
	public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject returnValue = null;
        try {
            returnValue = FREObject.newObject(true);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        return returnValue;
    }
}
