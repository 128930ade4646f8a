/*
 * Returns a fixed string to the ActionScript caller, which shows the native call path works; if
 * wrapping fails, the error is printed and null is returned.
 */
package com.norrovex.songpicker.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AndroidTestClass implements FREFunction {

	public static final String TAG = "AndroidTestClass";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG,TAG);
		FREObject outputObject = null;

		try
		{
			outputObject = FREObject.newObject("This string came from Android");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return outputObject;
	}
	
}
