/*
 * Shows the system prompt to turn Bluetooth on as soon as the activity is created, then closes
 * itself once the answer comes back, whatever the answer is.
 */
package com.norrovex.songpicker;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Asks Android to switch Bluetooth on and finishes when the answer comes.
 */
public class EnableBluetoothActivity extends Activity {
	public static final String TAG = "EnableBluetoothActivity";

	static final int REQUEST_ENABLE_BT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "Enable Bluetooth answered: " + (resultCode == RESULT_OK));
		// Finishes on a refusal or a cancel too, so the activity never stays open after the prompt
		// closes.
		finish();
	}
}
