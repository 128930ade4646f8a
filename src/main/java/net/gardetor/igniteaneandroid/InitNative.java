/*
 * Sets up the extension's shared state on IgniteANEAndroidExt when the AIR side calls it. It saves
 * the application and extension contexts and starts binding BluetoothLeService. It also reads an
 * optional amp name prefix from the first argument and resets the scan flag and amp lists. When
 * the device has Bluetooth LE, it fetches the Bluetooth adapter. The returned Boolean is true only
 * when both contexts and the adapter are set. The service reference arrives asynchronously through
 * mServiceConnection, so it plays no part in that result.
 */
package net.gardetor.igniteaneandroid;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;

public class InitNative implements FREFunction {
    public static final String TAG = "Init";

        @Override
        public FREObject call( FREContext context, FREObject[] args ) {
        	IgniteANEAndroidExt.asyncEvent("InitNative.call", "IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
        	
        	// ****************** This is where BluetoothLeService is set up ************
            IgniteANEAndroidExt.appContext = context.getActivity().getApplicationContext();
            Intent gattServiceIntent = new Intent(IgniteANEAndroidExt.appContext, BluetoothLeService.class);
                        
            
            // BIND_AUTO_CREATE creates the service if it is not running; a false result is only
            // reported, and the rest of the setup still runs.
            Boolean bindServiceOK = IgniteANEAndroidExt.appContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);	//BluetoothLeService is registered as a service
            IgniteANEAndroidExt.asyncEvent("InitNative.call bindServiceOK = "+bindServiceOK, "IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
	        
	        IgniteANEAndroidExt.extensionContext = context;
	        IgniteANEAndroidExt.asyncEvent("InitNative.call 1", "IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			
			// Starts empty, so a missing or unreadable first argument splits into one empty field
			// and leaves the prefix unchanged.
			String argsAsTildeDelimString="";
			try{
				argsAsTildeDelimString = args[0].getAsString();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// parse argsAsTildeDelimString; the second "~"-separated part is the BTLE amp name prefix
			String [] parts = argsAsTildeDelimString.split("~");
			// Only a non-empty second field replaces the prefix: "x~AMP" sets "AMP", while "x" or
			// "x~" keep the earlier value because split drops trailing empty strings.
			if(parts.length>1){
				String BtleAmpLocalNamePrefix = parts[1];
				if(BtleAmpLocalNamePrefix.length()>0){
					IgniteANEAndroidExt.BtleAmpLocalNamePrefix = BtleAmpLocalNamePrefix;
				}
			}
			
			context.dispatchStatusEventAsync("initNative args: "+argsAsTildeDelimString, "IgniteInfo");
			context.dispatchStatusEventAsync("BtleAmpLocalNamePrefix: "+IgniteANEAndroidExt.BtleAmpLocalNamePrefix,"IgniteInfo");
            
            FREObject returnValue = null;
            

			try {
				
				IgniteANEAndroidExt.asyncEvent("InitNative.call 2", "IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				// Holds false in case a later step throws, so a failure after this point returns
				// false; if this call itself throws, null is returned.
				returnValue = FREObject.newObject(false);
				
				IgniteANEAndroidExt.mScanning = false;
				// The Handler binds to the Looper of the thread running this call.
				IgniteANEAndroidExt.mHandler = new Handler();
				
				// Initialize amps list
				IgniteANEAndroidExt.btleAmps = new ArrayList<>();
				// Both lists are replaced, so calling init again drops the amps found before.
				IgniteANEAndroidExt.usbAmps = new ArrayList<>();
				
				// check to see if BLUETOOTH is supported before we init bluetooth stack
				if (context.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					
					context.dispatchStatusEventAsync("FEATURE_BLUETOOTH_LE supported","IgniteInfo");
					
					// Initializes a Bluetooth adapter through BluetoothManager.
					IgniteANEAndroidExt.mBluetoothManager =  (BluetoothManager) context.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
					
					// Without a BluetoothManager the adapter field keeps whatever value an earlier
					// call left, and that value still counts toward initComplete.
					if(IgniteANEAndroidExt.mBluetoothManager!=null)	{
					
						context.dispatchStatusEventAsync("bluetoothManager created","IgniteInfo");
						IgniteANEAndroidExt.mBluetoothAdapter = IgniteANEAndroidExt.mBluetoothManager.getAdapter();
					}

					IgniteANEAndroidExt.asyncEvent("InitNative.call 3", "IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
				}else{
					
					context.dispatchStatusEventAsync("FEATURE_BLUETOOTH_LE not supported","IgniteInfo");
				}
				
				context.dispatchStatusEventAsync("extensionContext: "+(IgniteANEAndroidExt.extensionContext != null), "IgniteInfo");
			    context.dispatchStatusEventAsync("appContext: "+(IgniteANEAndroidExt.appContext != null), "IgniteInfo");
			    context.dispatchStatusEventAsync("mBluetoothAdapter: "+(IgniteANEAndroidExt.mBluetoothAdapter != null), "IgniteInfo");

				Boolean initComplete=(IgniteANEAndroidExt.extensionContext != null && IgniteANEAndroidExt.appContext != null && IgniteANEAndroidExt.mBluetoothAdapter != null);
				returnValue = FREObject.newObject(initComplete);
				
			} catch (Exception e) {
				
				IgniteANEAndroidExt.asyncEvent("Error: "+e.toString(),"IgniteError",IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
				e.printStackTrace();
			}
			
	        return returnValue;
        }
        
        
    	// Code to manage Service lifecycle.
        private final ServiceConnection mServiceConnection = new ServiceConnection() {

    		@Override
    		public void onServiceConnected(ComponentName componentName, IBinder service) {
    			
    			IgniteANEAndroidExt.asyncEvent("InitNative.ServiceConnection.onServiceConnected","IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
    			
    			
    			// The binder is cast to BluetoothLeService.LocalBinder, so the service must hand
    			// out that type when bound; the reference is kept even if initialize below fails.
    			IgniteANEAndroidExt.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
    			IgniteANEAndroidExt.asyncEvent("IgniteANEAndroidExt.mBluetoothLeService " + "111 = " + IgniteANEAndroidExt.mBluetoothLeService,"IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
    			
    			if (!IgniteANEAndroidExt.mBluetoothLeService.initialize()) {
    				Log.e(TAG, "Unable to initialize Bluetooth");
    				IgniteANEAndroidExt.asyncEvent("Unable to initialize Bluetooth","IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
    			}
    			
    		}

    		@Override
    		public void onServiceDisconnected(ComponentName componentName) {
    			
    			IgniteANEAndroidExt.asyncEvent("InitNative.ServiceConnection.onServiceConnected","IgniteInfo",IgniteANEAndroidExt.DEBUG_LEVEL_TERSE);
    			
    			// Clearing the reference marks the service as gone until a new connection arrives.
    			IgniteANEAndroidExt.mBluetoothLeService = null;
    			
    		}
    	};

}
