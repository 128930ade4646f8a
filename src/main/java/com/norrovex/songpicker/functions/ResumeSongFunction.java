/*
 * Starts or resumes playback on the shared SongPickerExtension.songMediaPlayer, does nothing when
 * no player has been created, and always returns null.
 */
package com.norrovex.songpicker.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norrovex.songpicker.SongPickerExtension;

public class ResumeSongFunction implements FREFunction {

	public static final String TAG = "ResumeSongFunction";
	
	

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		if (SongPickerExtension.songMediaPlayer != null) {
			SongPickerExtension.songMediaPlayer.start();
		}
		
		return null;
		
	}
}
