/*
 * Builds one "~"-separated string of the phone's manufacturer, model, Android release and API
 * level for the ActionScript side.
 */
package net.gardetor.igniteaneandroid;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * Returns "manufacturer~model~release~API level", for example "Google~Pixel 7~14~34".
 */
public class GetDeviceInfo implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject retVal = null;
		try {
			retVal = FREObject.newObject(Build.MANUFACTURER + "~" + Build.MODEL + "~"
					+ Build.VERSION.RELEASE + "~" + Build.VERSION.SDK_INT);
		} catch (FREWrongThreadException e) {
			// When newObject throws here, the trace is printed and null is returned.
			e.printStackTrace();
		}
		return retVal;
	}
}
