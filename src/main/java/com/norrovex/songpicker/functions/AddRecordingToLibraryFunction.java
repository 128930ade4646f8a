/*
 * Bridges an ActionScript call to AddRecordingToLibraryActivity. It reads a recording URI string
 * from the first argument and starts that activity from the extension's current activity, passing
 * the URI under PARAM_KEY_URI.
 */
package com.norrovex.songpicker.functions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norrovex.songpicker.AddRecordingToLibraryActivity;

public class AddRecordingToLibraryFunction implements FREFunction {

	public static final String TAG = "AddRecordingToLibrary";
	
	/**
	 * Intent extra key under which call hands the URI string to AddRecordingToLibraryActivity.
	 */
	public static final String PARAM_KEY_URI = "PARAM_KEY_URI";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Activity activity = context.getActivity();
		String recordingFileUri;
		// A missing or non-string first argument ends the call here, with no activity started.
		try {
			recordingFileUri = args[0].getAsString();
			Log.i(TAG, "recordingFileUri == '" +recordingFileUri + "';");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	    
	    try
	    {
	        
			Intent i = new Intent(activity, AddRecordingToLibraryActivity.class);
			i.putExtra(PARAM_KEY_URI, recordingFileUri);
			
			// Failures to start are only printed, and the caller gets null whether or not the
			// activity opened.
			activity.startActivity(i);
	        Log.d(TAG, "AddRecordingToLibraryActivity should have started");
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
