package net.gardetor.igniteaneandroid;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * Returns true where Android asks for permissions at run time (API 23 and up), false below.
 */
public class CanRequestPermission implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject retVal = null;
		try {
			retVal = FREObject.newObject(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return retVal;
	}
}
