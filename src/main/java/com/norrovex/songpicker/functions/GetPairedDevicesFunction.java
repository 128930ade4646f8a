/*
 * Reports the bonded Bluetooth devices to ActionScript as one string built from the default
 * adapter's bond list.
 */
package com.norrovex.songpicker.functions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.util.Set;

public class GetPairedDevicesFunction implements FREFunction {

	public static final String TAG = "GetPairedDevicesFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG,TAG + " Start");
		String dataToReturn = "";

		// The bonded devices as "name|address", comma-separated; "" with no adapter or none bonded.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null)
		{
		    // Entries follow the iteration order of the returned Set, which is not a fixed order.
		    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		    // If there are paired devices
		    if (pairedDevices.size() > 0) {
		        // Loop through paired devices
		        for (BluetoothDevice device : pairedDevices) {
		    		if (dataToReturn != "") {
		    			dataToReturn +=",";
		    		}
		    		// With two bonded devices named Car and Headset, the result is
		    		// "Car|<addr1>,Headset|<addr2>". A device whose name is unavailable appears as
		    		// "null|" plus its address, because string concatenation renders null that
		    		// way.
		    		dataToReturn += device.getName() + "|"+ device.getAddress();
		        }
		    }
		}
		
		FREObject outputObject = null;

		try
		{
			outputObject = FREObject.newObject(dataToReturn);
		}
		catch (FREWrongThreadException e)
		{
			// Wrapping fails this way only when called off the runtime's thread, and then null is
			// returned instead of the string.
			Log.e(TAG, e.toString());
		}

		return outputObject;
	}

}
