package net.gardetor.igniteaneandroid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Releases the Bluetooth state through IgniteANEAndroidExt.disposeBluetooth(). Always returns null.
 */
public class Dispose implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		IgniteANEAndroidExt.disposeBluetooth();
		return null;
	}
}
