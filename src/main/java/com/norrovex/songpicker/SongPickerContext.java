/*
 * Gives AIR the table of native functions that the ActionScript side may call, mapping each call
 * name to a new function object. getFunctions builds a new HashMap on every call, so the functions
 * share no state through this class. Shared state such as the song player lives in
 * SongPickerExtension's static fields. dispose does nothing here, because the song player is
 * released by the extension's own dispose.
 */
package com.norrovex.songpicker;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.norrovex.songpicker.functions.AddRecordingToLibraryFunction;
import com.norrovex.songpicker.functions.AndroidTestClass;
import com.norrovex.songpicker.functions.DisplayBluetoothControlsFunction;
import com.norrovex.songpicker.functions.EnableBluetoothFunction;
import com.norrovex.songpicker.functions.GetPairedDevicesFunction;
import com.norrovex.songpicker.functions.GetPlaybackPosFunction;
import com.norrovex.songpicker.functions.IsBluetoothEnabledFunction;
import com.norrovex.songpicker.functions.IsBluetoothSupportedFunction;
import com.norrovex.songpicker.functions.OpenUrlFunction;
import com.norrovex.songpicker.functions.PauseSongFunction;
import com.norrovex.songpicker.functions.PlaySongFunction;
import com.norrovex.songpicker.functions.ResumeSongFunction;
import com.norrovex.songpicker.functions.SetPlaybackPosFunction;
import com.norrovex.songpicker.functions.StartBluetoothScanFunction;
import com.norrovex.songpicker.functions.UseBluetoothAudioOutputFunction;

import java.util.HashMap;
import java.util.Map;

public class SongPickerContext extends FREContext {

	/**
	 * Empty because the context holds no resources of its own; SongPickerExtension.dispose
	 * releases and clears the song player.
	 */
	@Override
	public void dispose() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// The keys are the names the ActionScript side calls: each class name less "Function", in
		// lower camel case.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		// A repeated key would replace the earlier entry in the map, so each call name must appear
		// once, and a function not put here cannot be reached by name from ActionScript.
		functionMap.put("addRecordingToLibrary", new AddRecordingToLibraryFunction());
		// AndroidTestClass has no "Function" suffix to drop, so its key is just the class name in
		// lower camel case; the test expects it to return "This string came from Android".
		functionMap.put("androidTestClass", new AndroidTestClass());
		functionMap.put("displayBluetoothControls", new DisplayBluetoothControlsFunction());
		functionMap.put("enableBluetooth", new EnableBluetoothFunction());
		functionMap.put("getPairedDevices", new GetPairedDevicesFunction());
		functionMap.put("getPlaybackPos", new GetPlaybackPosFunction());
		functionMap.put("isBluetoothEnabled", new IsBluetoothEnabledFunction());
		functionMap.put("isBluetoothSupported", new IsBluetoothSupportedFunction());
		functionMap.put("openUrl", new OpenUrlFunction());
		functionMap.put("playSong", new PlaySongFunction());
		functionMap.put("pauseSong", new PauseSongFunction());
		functionMap.put("resumeSong", new ResumeSongFunction());
		functionMap.put("setPlaybackPos", new SetPlaybackPosFunction());
		functionMap.put("startBluetoothScan", new StartBluetoothScanFunction());
		functionMap.put("useBluetoothAudioOutput", new UseBluetoothAudioOutputFunction());
		return functionMap;
	}
}
