/*
 * Returns true to ActionScript when a default Bluetooth adapter exists and false when there is
 * none; a wrapping failure returns null.
 */
package com.norrovex.songpicker.functions;

import android.bluetooth.BluetoothAdapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class IsBluetoothSupportedFunction implements FREFunction {

	public static final String TAG = "IsBluetoothSupportedFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject outputObject = null;
	    // Only the adapter's presence is checked, so an adapter that exists but is switched off
	    // still counts as supported.
	    boolean supported = true;
		
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null)
		{
			supported = false;
		}

		try
		{
			outputObject = FREObject.newObject(supported);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return outputObject;
	}

}
