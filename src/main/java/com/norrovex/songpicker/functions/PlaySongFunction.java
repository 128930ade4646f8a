package com.norrovex.songpicker.functions;

import android.media.MediaPlayer;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norrovex.songpicker.SongPickerExtension;

/**
 * Plays the song at the file path or URI in args[0] on the shared song player, releasing any
 * earlier one. A missing argument or a song that cannot be played is logged and ignored.
 */
public class PlaySongFunction implements FREFunction {

	public static final String TAG = "PlaySongFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		if (SongPickerExtension.songMediaPlayer != null) {
			SongPickerExtension.songMediaPlayer.release();
			SongPickerExtension.songMediaPlayer = null;
		}
		String song;
		try {
			song = args[0].getAsString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.i(TAG, "playing " + song);
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(song);
			player.prepare();
			player.start();
			SongPickerExtension.songMediaPlayer = player;
		} catch (Exception e) {
			player.release();
			e.printStackTrace();
		}
		return null;
	}
}
