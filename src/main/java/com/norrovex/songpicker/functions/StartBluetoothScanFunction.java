/*
 * Starts Bluetooth discovery and streams each found device back to ActionScript as a status event.
 * call stores the default adapter in the shared static SongPickerExtension.mBluetoothAdapter and
 * cancels any running scan. It then starts a new one and registers mReceiver on the current
 * activity for found and finished actions, but only if the start succeeded. The receiver writes
 * each found device to SongPickerExtension.mBluetoothDevice and sends its "name|address" through
 * SongPickerExtension.extensionContext, so that context must be set before a scan reports
 * anything. finalize unregisters the receiver and cancels a scan still running.
 */
package com.norrovex.songpicker.functions;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norrovex.songpicker.SongPickerExtension;

public class StartBluetoothScanFunction implements FREFunction {

	public static final String TAG = "StartBluetoothScanFunction";

	/**
	 * Holds only the most recent found device as "name|address"; each ACTION_FOUND overwrites it,
	 * so it is not a running list.
	 */
	private String devicesFound = new String();
    /**
     * Activity the receiver is registered on, or null before the first successful scan; call
     * unregisters through it before re-registering.
     */
    private Activity activityListeningForDevices;


    // Receives found devices and the end of discovery
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
    		Log.d(TAG, TAG + " - onReceive");
            String action = intent.getAction();
    		Log.d(TAG, TAG + " - action == "+ action);
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        		Log.d(TAG, TAG + " - Found a device!!!");
                // Get the BluetoothDevice object from the Intent
                SongPickerExtension.mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Report the name and address to the extension context
    			devicesFound = SongPickerExtension.mBluetoothDevice.getName() + "|" + SongPickerExtension.mBluetoothDevice.getAddress();
    			Log.d(TAG, TAG + " - devicesFound == "+ devicesFound);
				// Each found device produces its own event, with code "bluetoothScanDeviceFound"
				// and the device string as level; a scan that finds three devices sends three
				// events.
				SongPickerExtension.extensionContext.dispatchStatusEventAsync( "bluetoothScanDeviceFound", devicesFound);
	    		Log.d(TAG, TAG + " - raisedEvent bluetoothScanDeviceFound");
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Shut down the scan if we are in the middle of it
        		Log.d(TAG, TAG + " - Scan Finished: "+ action);
                // Reads the same shared adapter that call stored; the null and isDiscovering
                // checks turn the cancel into a no-op when there is no adapter or no scan.
                if ((SongPickerExtension.mBluetoothAdapter != null) && (SongPickerExtension.mBluetoothAdapter.isDiscovering())) {
                	SongPickerExtension.mBluetoothAdapter.cancelDiscovery();
                }

            }
            else {
        		Log.d(TAG, TAG + " - Other Action: "+ action);
            }

        }
    		
    };

    @Override
    protected void finalize()
    {
    	
		Log.d(TAG, TAG + " FINALIZED!");
        // One unregister removes both filter registrations made in call, because both use the same
        // receiver instance.
        activityListeningForDevices.unregisterReceiver(mReceiver);
        if ((SongPickerExtension.mBluetoothAdapter != null) && (SongPickerExtension.mBluetoothAdapter.isDiscovering())) {
        	SongPickerExtension.mBluetoothAdapter.cancelDiscovery();
        }
    }
    
	/**
	 * Always returns null, and results reach ActionScript only through mReceiver's events. Nothing
	 * is registered when there is no adapter, it is off, or the scan fails to start.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG,TAG + " got in yes");
		Log.d(TAG,TAG + " 0");
	    boolean discovering = false;

		Log.d(TAG,TAG + " 0.5");
		// Kept in the shared static so the receiver and finalize act on this same adapter.
		SongPickerExtension.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Log.d(TAG,TAG + " 1");
		if (SongPickerExtension.mBluetoothAdapter != null)
		{
			Log.d(TAG,TAG + " 2");
			if (SongPickerExtension.mBluetoothAdapter.isEnabled())
			{

				Log.d(TAG,TAG + " 3");
				if (SongPickerExtension.mBluetoothAdapter.isDiscovering())
				{
					// Cancel any discovery already running
		    		Log.d(TAG, TAG + " - Cancelling an existing discovery");
		    		SongPickerExtension.mBluetoothAdapter.cancelDiscovery();
				}

				Log.d(TAG,TAG + " 4");
	    		Log.d(TAG, TAG + " - Start discovery?");
				try {
				// A false result or a caught exception both leave discovering false, which skips
				// the registration below.
				discovering = SongPickerExtension.mBluetoothAdapter.startDiscovery();
				} catch (Exception e) {
		    		Log.d(TAG, TAG + " - startDiscovery ERROR: " + e.getLocalizedMessage() + " --- " + e.getMessage());
				}
	    		Log.d(TAG, TAG + " - Passed Start discovery");
	    		
	    		if (discovering) {
		    		Log.d(TAG, TAG + " - Start discovery RESULT TRUE");

			        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			        // A call that starts a scan again drops the earlier registration first.
			        if (activityListeningForDevices != null) activityListeningForDevices.unregisterReceiver(mReceiver);
			        // The receiver is tied to the activity current at this call, and later
			        // unregister calls go through that same activity.
			        activityListeningForDevices = context.getActivity();
		            // One receiver instance is registered once for each action, so it handles both
		            // found-device and scan-finished events.
		            activityListeningForDevices.registerReceiver(mReceiver, filter);
		            activityListeningForDevices.registerReceiver(mReceiver, filter2);
		    		Log.d(TAG, TAG + " - Added listener");
	    		} else {
		    		Log.d(TAG, TAG + " - StartDiscovery Failed, no listeners added");
	    		}

			}
		}
		Log.d(TAG, TAG + " return");

		return null;
	}

}
