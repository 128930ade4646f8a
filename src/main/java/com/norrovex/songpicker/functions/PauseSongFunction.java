package com.norrovex.songpicker.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norrovex.songpicker.SongPickerExtension;

/**
 * Pauses the shared song player, so that resumeSong can go on from there. Does nothing when no
 * player exists.
 */
public class PauseSongFunction implements FREFunction {

	public static final String TAG = "PauseSongFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		if (SongPickerExtension.songMediaPlayer != null) {
			SongPickerExtension.songMediaPlayer.pause();
		}
		return null;
	}
}
