/*
 * Keeps the state that the song functions share, as public static fields: the one AIR context, the
 * current song player and the Bluetooth handles. createContext replaces the stored context on
 * every call. dispose releases the player and clears the context.
 */
package com.norrovex.songpicker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.media.MediaPlayer;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension that AIR loads. Its static fields are shared by the functions of its context.
 */
public class SongPickerExtension implements FREExtension {
	public static final String TAG = "SongPickerExtension";

	public static FREContext extensionContext;
	public static MediaPlayer songMediaPlayer;
	public static BluetoothAdapter mBluetoothAdapter;
	public static BluetoothDevice mBluetoothDevice;

	@Override
	public void initialize() {
		Log.d(TAG, "Extension initialized.");
	}

	@Override
	public FREContext createContext(String contextType) {
		// Each call overwrites extensionContext, so only the latest context can be reached through
		// the static field.
		extensionContext = new SongPickerContext();
		return extensionContext;
	}

	@Override
	public void dispose() {
		Log.d(TAG, "Extension disposed.");
		if (songMediaPlayer != null) {
			songMediaPlayer.release();
			songMediaPlayer = null;
		}
		extensionContext = null;
	}
}
