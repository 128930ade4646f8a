/*
 * An activity that launches ScanUSB with startActivityForResult under request code 100. Its
 * onActivityResult logs the "USB_Devices" extra returned for that code. Its own onCreate ends in a
 * finally block that returns an empty RESULT_OK and finishes right after the launch.
 */
package net.gardetor.igniteaneandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ScanUSBWrapper extends Activity {
	
	/**
	 * The code that onActivityResult switches on to recognise the ScanUSB reply.
	 */
	static final int SCAN_USB_REQUEST = 100;  // The request code

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			
			IgniteANEAndroidExt.asyncEvent("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode,"IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode) {
				case (SCAN_USB_REQUEST) : {    	    	   
    	    	   // A RESULT_CANCELED reply is read as well; if it carries no Intent, the failed
    	    	   // getStringExtra call is caught and logged below.
    	    	   if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
    	    		   String usbAmps = data.getStringExtra("USB_Devices");
    	
    	    		   IgniteANEAndroidExt.asyncEvent("usbAmps found = " + usbAmps, "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
    	    	   }
    	    	   
    	    	   break;
    	       }
			} 
		}
        catch (Exception ex){
        	IgniteANEAndroidExt.asyncEvent("Error: " + ex.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
        }
    }	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Nothing is appended to this builder, so this activity's own result extra is always "".
		StringBuilder ampDeviceList = new StringBuilder();
		
		try {
		
		super.onCreate(savedInstanceState);
		
	    IgniteANEAndroidExt.asyncEvent("Setting up intent for ScanUSB", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

		IgniteANEAndroidExt.asyncEvent("currentActivity = " + this.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	    
		Intent intent = new Intent(this, ScanUSB.class);

		startActivityForResult(intent, SCAN_USB_REQUEST);
	    
	    IgniteANEAndroidExt.asyncEvent("Started activity for ScanUSB", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
	    

		}		
		catch (Exception ex){
			IgniteANEAndroidExt.asyncEvent("Error: " + ex.toString(), "IgniteError", IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
		}
		finally {
			Intent i = new Intent();	
			i.putExtra("USB_Devices", ampDeviceList.toString());
			
			setResult(Activity.RESULT_OK, i);
			IgniteANEAndroidExt.asyncEvent("setResult to " + ampDeviceList.toString(), "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

			IgniteANEAndroidExt.asyncEvent("About to finish() in ScanUSBWrapper.onCreate()", "IgniteInfo", IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
			// Runs straight after startActivityForResult, whether or not the launch succeeded.
			finish();
		}		
	}	

	
}
