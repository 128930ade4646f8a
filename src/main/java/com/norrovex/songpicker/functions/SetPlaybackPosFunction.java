/*
 * Seeks the shared song player to the position given as the first argument, read as an integer.
 */
package com.norrovex.songpicker.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norrovex.songpicker.SongPickerExtension;

public class SetPlaybackPosFunction implements FREFunction {

	public static final String TAG = "SetPlaybackPos";
	

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		// With no player, the argument is never read; a bad argument or a player error is printed
		// and the seek is skipped.
		if (SongPickerExtension.songMediaPlayer != null) {
			try {
				int pos = args[0].getAsInt();
			    Log.i(TAG,"in SetPlaybackPos " + pos);
	  
				SongPickerExtension.songMediaPlayer.seekTo(pos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
		
	}

}
