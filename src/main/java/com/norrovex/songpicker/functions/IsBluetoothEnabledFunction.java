/*
 * Returns a Boolean to ActionScript that is true only when a default Bluetooth adapter exists and
 * is switched on.
 */
package com.norrovex.songpicker.functions;

import android.bluetooth.BluetoothAdapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class IsBluetoothEnabledFunction implements FREFunction {

	public static final String TAG = "IsBluetoothEnabledFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject outputObject = null;
	    // Starts false, so a device with no adapter reports disabled instead of failing.
	    boolean enabled = false;
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null)
		{
			enabled = mBluetoothAdapter.isEnabled();
		}

		try
		{
			// If wrapping fails, the caller receives null, not false.
			outputObject = FREObject.newObject(enabled);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return outputObject;
	}

}
