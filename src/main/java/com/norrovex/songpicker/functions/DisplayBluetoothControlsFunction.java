/*
 * Opens the system Bluetooth settings screen from the extension's current activity; it ignores its
 * arguments and always returns null.
 */
package com.norrovex.songpicker.functions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class DisplayBluetoothControlsFunction implements FREFunction {

	public static final String TAG = "DisplayBluetoothControls";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG,TAG + " got in");

		Activity activity = context.getActivity();

		try
		{
			// Open the system Bluetooth settings screen
			Intent myIntent = new Intent();
			myIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			// On a device with no activity for this action, the ActivityNotFoundException is
			// printed and swallowed, so the caller cannot tell this apart from success.
			activity.startActivity(myIntent);
			Log.d(TAG, TAG + " should have started");
		}
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
