/*
 * Answers whether the device has a default Bluetooth adapter, sends that answer as an
 * "IgniteEvent" status event and returns it as a Boolean, or null if building the result fails.
 */
package net.gardetor.igniteaneandroid;

import android.bluetooth.BluetoothAdapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class IsBluetoothSupported implements FREFunction {

    public static final String TAG = "IsBluetoothSupported";
    
    @Override
	public FREObject call( FREContext context, FREObject[] args ) {
	
    	boolean blueToothSupported=true;
    	
        // A null default adapter is the only case treated as unsupported.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter == null){
			blueToothSupported=false;
		}
		
		FREObject returnValue = null;
		try {
			context.dispatchStatusEventAsync("IsBluetoothSupported: " + blueToothSupported, "IgniteEvent");
			returnValue = FREObject.newObject(blueToothSupported);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return returnValue;
		
    }

}
