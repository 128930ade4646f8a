/*
 * Returns the shared SongPickerExtension.songMediaPlayer's current position to ActionScript, or
 * null when no player exists.
 */
package com.norrovex.songpicker.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norrovex.songpicker.SongPickerExtension;

public class GetPlaybackPosFunction implements FREFunction {

	public static final String TAG = "GetPlaybackPos";
	

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, TAG);
	    FREObject outputObject = null;

	    try
	    {
	    	if (SongPickerExtension.songMediaPlayer != null) {
	    		// Errors from the player are printed and also yield null.
	    		outputObject = FREObject.newObject(SongPickerExtension.songMediaPlayer.getCurrentPosition());
	    	}
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }

	    return outputObject;
	}

}
