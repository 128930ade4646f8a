/*
 * Exposes an extension function that takes a Bluetooth address from the first argument and tries
 * to connect to that device in the background, so audio can be sent to it. call validates the
 * address against the default adapter and registers an ACL-connected receiver on the calling
 * activity. It then starts ConnectThread, which opens an RFCOMM socket on channel 1 through
 * reflection and blocks on connect. When the receiver sees an audio-class device connect, it turns
 * on A2DP routing and plays a click. call then stops the extension's shared song player and
 * returns null.
 */
package com.norrovex.songpicker.functions;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norrovex.songpicker.SongPickerExtension;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class UseBluetoothAudioOutputFunction implements FREFunction {
	public static final String TAG = "UseBluetoothAudioOutput";
	/**
	 * Written by the receiver on the main thread and read by ConnectThread, so it reflects
	 * whichever device last raised ACL_CONNECTED, which is not necessarily the address passed to
	 * call; it stays null until such a broadcast arrives.
	 */
	BluetoothDevice mConnectedSpeaker = null; 

    // Create a BroadcastReceiver for ACTION_ACL_CONNECTED
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG,"onReceive action=="+action);
            // When a device connects
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            	Log.d(TAG,"DEVICE CONNECTED YEAH!!!");
            	mConnectedSpeaker = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
            	Log.d(TAG,"DEVICE CONNECTED 1");
            	// The broadcast's EXTRA_DEVICE is dereferenced directly; a device with no reported
            	// class skips the audio handling below.
            	BluetoothClass bluetoothClass = mConnectedSpeaker.getBluetoothClass();
            	Log.d(TAG,"DEVICE CONNECTED 2");
            	if (bluetoothClass != null) {
            		Log.d(TAG,"DEVICE CONNECTED 3");
            		int deviceClass = bluetoothClass.getDeviceClass();
            		Log.d(TAG,"DEVICE CONNECTED 4 - deviceClass=="+deviceClass);
               
            		// getDeviceClass returns major and minor bits combined, so only these four
            		// exact classes switch routing; any other audio class, such as a hands-free
            		// device, falls through to the final log only.
            		if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
            				|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO
            				|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
            				|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER) {          
            			Log.d(TAG,"DEVICE CONNECTED 5");
            			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            			// A2DP routing is turned on and a key-click effect is played as an audible
            			// sign that output moved to the speaker.
            			am.setBluetoothA2dpOn(true);
            			am.playSoundEffect(AudioManager.FX_KEY_CLICK, -1);
            			Log.d(TAG,"DEVICE CONNECTED 6");
            		}
            		Log.d(TAG,"DEVICE CONNECTED 7");
            	}
            }
        }
    };   
	/**
	 * Assigned in call and read later by ConnectThread.run, so call must run before the thread
	 * starts.
	 */
	private BluetoothAdapter btAdapter;    
	private Activity mReceiverActivity = null;	// where mReceiver is registered
	@Override 
	public FREObject call(FREContext context, FREObject[] args)     { 
		try {
			Log.d(TAG,"call 1");
			// A missing or non-string first argument throws here; the catch below logs it, and the
			// player is still stopped.
			String bluetoothAddress =  args[0].getAsString();
			Log.d(TAG,"call 2 bluetoothAddress=="+bluetoothAddress);
		    btAdapter = BluetoothAdapter.getDefaultAdapter();
		    Log.d(TAG,"call 3");
			if(btAdapter != null){
				Log.d(TAG,"call 4");
				if(btAdapter.isEnabled()){
					Log.d(TAG,"call 5");
					Activity androidContext  = context.getActivity();
					// checkBluetoothAddress accepts only uppercase colon-separated hex, so
					// "00:11:22:AA:BB:CC" passes while the lowercase form fails and only logs 5.1.
					if(BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)){
						Log.d(TAG,"call 6");
						BluetoothDevice btDeviceToSwitchTo = btAdapter.getRemoteDevice(bluetoothAddress);  
						Log.d(TAG,"call 7");
						

						 IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
						 Log.d(TAG,"call 8");
						 // The receiver is registered before the thread starts, so the ACL
						 // broadcast caused by the connect attempt is not missed. An earlier
						 // registration is dropped first, so it is registered once.
						 if (mReceiverActivity != null) mReceiverActivity.unregisterReceiver(mReceiver);
						 androidContext.registerReceiver(mReceiver, filter1); 
						 mReceiverActivity = androidContext;
						 Log.d(TAG,"call 9");
					    // The constructor runs on the calling thread and creates the socket there;
					    // only the blocking connect runs on the new thread, so call returns
					    // without waiting for the outcome.
					    ConnectThread connectionThread = new ConnectThread(btDeviceToSwitchTo);
					    Log.d(TAG,"call 10");
					    connectionThread.start();	
					    Log.d(TAG,"call 11");
					}else{
						Log.d(TAG,"call 5.1");
					}

				}
			}
		} catch (Exception e) {
			Log.e(TAG,e.getLocalizedMessage());
		}
		// Playback is stopped after the try block, whether or not a connection attempt was
		// started.
		MediaPlayer mp = SongPickerExtension.songMediaPlayer;
		if(mp != null){
        	mp.stop();
        }
        return null; 
	}  
	
	/**
	 * Non-static inner class, so run reads the outer btAdapter and mConnectedSpeaker fields
	 * directly.
	 */
	private class ConnectThread extends Thread {
	    private final BluetoothSocket mmSocket; 

	    public ConnectThread(BluetoothDevice device) {
	        // Use a temporary object that is later assigned to mmSocket,
	        // because mmSocket is final.
	    	Log.d(TAG,"ConnectThread 1");
	        BluetoothSocket tmp = null;
	    	Log.d(TAG,"ConnectThread 2");

	        try {
		    	Log.d(TAG,"ConnectThread 3");
		        UUID.fromString("00001108-0000-1000-8000-00805f9b34fb");
		    	Log.d(TAG,"ConnectThread 4");
		    	// Open an RFCOMM socket on channel 1 through the hidden createRfcommSocket method
		    	Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
		        // The channel is fixed at 1 instead of being found by service lookup, so the
		        // device must offer its service on that channel.
		        tmp = (BluetoothSocket) m.invoke(device, 1);
		    	Log.d(TAG,"ConnectThread 5");

			} catch (Exception e) {
				Log.d(TAG,"ConnectThread 6 error =="+e.getLocalizedMessage());
			}
	        // If the reflective lookup or invoke threw, tmp is still null here, and so is
	        // mmSocket: run() then has nothing to connect.
	        mmSocket = tmp;
	    }
	 
	    public void run() {
	    	Log.d(TAG,"run 1");
	    	if (mmSocket == null) {
	    		return;
	    	}
	        // Cancel discovery before connecting
	        btAdapter.cancelDiscovery();
	    	Log.d(TAG,"run 2");
	        boolean success = false;
	        try {
		    	Log.d(TAG,"run 3");
	            // Connect the device through the socket. This will block
	            // until it succeeds or throws an exception
	            mmSocket.connect();	
	            success = true;
	            // Whether the receiver has set the field by now depends on broadcast timing, so
	            // this log only shows how the two raced.
	            if(mConnectedSpeaker != null){
	            	Log.d(TAG,"run 3.5 it exists");
	            }else{
	            	Log.d(TAG,"run 3.5 it DOESNT exist");	            			
	            }
		    	Log.d(TAG,"run 4");
		    	// On success the socket is left open, and the thread object is its only holder, so
		    	// the link lasts while that object does.
		    	return;
	        } catch (IOException connectException) {
	            // Unable to connect; close the socket and get out
	            if(mConnectedSpeaker != null){
	            	Log.d(TAG,"run 4.5 it exists mConnectedSpeaker.getName()=="+mConnectedSpeaker.getName());
	            }else{
	            	Log.d(TAG,"run 4.5 it DOESNT exist");	            			
	            }
		    	Log.d(TAG,"run 5 error=="+connectException.getLocalizedMessage());
		    	Log.d(TAG,"run 5 error=="+connectException.getMessage());
		    	// Each frame of the failure is logged piece by piece for diagnosis.
		    	StackTraceElement[] st = connectException.getStackTrace();
		    	for (StackTraceElement stackTraceElement : st) {
			    	Log.d(TAG,"run 5 error st =="+stackTraceElement.getClassName());
			    	Log.d(TAG,"run 5 error st =="+stackTraceElement.getFileName());
			    	Log.d(TAG,"run 5 error st =="+stackTraceElement.getLineNumber());
			    	Log.d(TAG,"run 5 error st =="+stackTraceElement.getMethodName());
			    	Log.d(TAG,"run 5 error st =="+stackTraceElement.toString());
				}
		    	Log.d(TAG,"run 5 error=="+connectException.toString());
	            try {
	    	    	Log.d(TAG,"run 6");
	                // The failed socket is closed so its resources are released before the thread
	                // ends.
	                mmSocket.close();
	    	    	Log.d(TAG,"run 7");
	            } catch (IOException closeException) {
	    	    	Log.d(TAG,"run 8 error == "+closeException.getLocalizedMessage());

	            }
	            if(success){
			    	Log.d(TAG,"run 9 mConnectedSpeaker.getName() == "+mConnectedSpeaker.getName());

	            }
	            return;
	        } 
	    }
	 
	    /** Will cancel an in-progress connection, and close the socket */
	    public void cancel() {
	        try {
	    	    	Log.d(TAG,"cancel 1");
	            // Closing from another thread makes a blocked connect() throw IOException, which
	            // run handles in its catch branch.
	            mmSocket.close();
	        } catch (IOException e) { }
	    }
	}  
}
