/*
 * Starts EnableBluetoothActivity from the extension's current activity. Arguments are ignored and
 * the result is always null, so this call tells ActionScript nothing about whether Bluetooth was
 * turned on.
 */
package com.norrovex.songpicker.functions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norrovex.songpicker.EnableBluetoothActivity;

public class EnableBluetoothFunction implements FREFunction {

	public static final String TAG = "EnableBluetoothFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "EnableBluetoothActivity got in");

		Activity activity = context.getActivity();

		try
		{
			Intent myIntent = new Intent(activity, EnableBluetoothActivity.class);
			// Any start failure is only printed; the call still returns null.
			activity.startActivity(myIntent);
			Log.d(TAG, "EnableBluetoothActivity should have started");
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
