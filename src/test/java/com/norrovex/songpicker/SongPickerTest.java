/*
 * Drives the song picker extension through an AirRuntime harness under Robolectric. Functions are
 * called by the names SongPickerContext registers. The tests check return values, emitted events,
 * and the activities and intents that calls start. Each test loads a fresh extension with one fake
 * song and unloads it afterwards. Bluetooth devices are added per test with an address, a name, a
 * type, a paired flag and a class value.
 */
package com.norrovex.songpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import com.adobe.fre.AirRuntime;
import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongPickerTest {
	private static final String SONG = "/sdcard/Music/song.mp3";
	private final AirRuntime air = new AirRuntime();

	@Before
	public void load() throws Exception {
		// Length is in milliseconds: 180000 is three minutes, long enough for the later seek to
		// 60000 plus 500 ms of play.
		air.addSong(SONG, 180000);
		air.load(SongPickerExtension.class.getName());
	}

	@After
	public void unload() {
		air.unload();
	}

	/**
	 * Wraps a Java string as the FREObject argument that functions read with getAsString.
	 */
	private static FREObject string(String value) throws Exception {
		return FREObject.newObject(value);
	}

	@Test
	public void answersWhatThePhoneSupports() throws Exception {
		assertEquals("This string came from Android", air.call("androidTestClass").getAsString());
		assertTrue(air.call("isBluetoothSupported").getAsBool());
		assertTrue(air.call("isBluetoothEnabled").getAsBool());
		// Turning the shadow adapter off changes only isBluetoothEnabled; isBluetoothSupported was
		// already checked as true.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(air.call("isBluetoothEnabled").getAsBool());
	}

	@Test
	public void pairedDevicesAreListedAsNameAndAddress() throws Exception {
		// No paired devices gives the empty string; entries are "name|address", joined by commas
		// in the order they were added.
		assertEquals("", air.call("getPairedDevices").getAsString());
		air.addBluetoothDevice("00:11:22:33:44:01", "Speaker", "classic", true, 0x0414);
		air.addBluetoothDevice("00:11:22:33:44:02", "Headset", "classic", true, 0x0404);
		assertEquals("Speaker|00:11:22:33:44:01,Headset|00:11:22:33:44:02", air.call("getPairedDevices").getAsString());
	}

	@Test
	public void scanReportsEachDeviceFound() throws Exception {
		air.addBluetoothDevice("00:11:22:33:44:03", "Speaker", "classic", false, 0x0414);
		// startBluetoothScan returns null; each device found arrives as an event of code and
		// "name|address", and discovery has stopped by the time the call returns.
		assertNull(air.call("startBluetoothScan"));
		String[] found = air.events.get(0);
		assertEquals("bluetoothScanDeviceFound", found[0]);
		assertEquals("Speaker|00:11:22:33:44:03", found[1]);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void theSongPlaysPausesSeeksAndResumes() throws Exception {
		// Before any playSong there is no player, so the position is null.
		assertNull(air.call("getPlaybackPos"));
		air.call("playSong", string(SONG));
		air.waitMs(1000);
		// Position follows simulated time: 1000 ms of play gives 1000; 1000 ms more while paused
		// stays 1000; a seek to 60000 then 500 ms of play gives 60500.
		assertEquals(1000, air.call("getPlaybackPos").getAsInt());
		air.call("pauseSong");
		air.waitMs(1000);
		assertEquals(1000, air.call("getPlaybackPos").getAsInt());
		air.call("setPlaybackPos", FREObject.newObject(60000));
		air.call("resumeSong");
		air.waitMs(500);
		assertEquals(60500, air.call("getPlaybackPos").getAsInt());

		// A path that was never added fails to play, and the earlier player has already been
		// released, so no player is kept.
		air.call("playSong", string("/sdcard/Music/missing.mp3"));
		assertNull(SongPickerExtension.songMediaPlayer);
	}

	@Test
	public void aLoudspeakerTakesTheAudioAndStopsTheSong() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Two paired devices with different class values: routing to the first leaves A2DP off and
		// stops the song; routing to the second turns A2DP on.
		air.addBluetoothDevice("00:11:22:33:44:04", "Phone", "classic", true, 0x020C);
		air.addBluetoothDevice("00:11:22:33:44:05", "Speaker", "classic", true, 0x0414);
		air.call("playSong", string(SONG));

		air.call("useBluetoothAudioOutput", string("00:11:22:33:44:04"));
		assertFalse(audio.isBluetoothA2dpOn());
		assertFalse(SongPickerExtension.songMediaPlayer.isPlaying());

		air.call("useBluetoothAudioOutput", string("00:11:22:33:44:05"));
		assertTrue(audio.isBluetoothA2dpOn());
	}

	@Test
	public void enableBluetoothAsksAndFinishesOnTheAnswer() throws Exception {
		air.call("enableBluetooth");
		// launched holds the activities the runtime created and started holds the intents they
		// started; EnableBluetoothActivity and its request are the first of each.
		Activity asking = air.launched.get(0);
		Intent request = air.started.get(0);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertFalse(asking.isFinishing());
		// Delivering any result makes the activity finish.
		shadowOf(asking).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(asking.isFinishing());
	}

	@Test
	public void opensTheBluetoothSettingsAndAUrl() throws Exception {
		air.call("displayBluetoothControls");
		// An empty URL starts nothing, so only the settings intent and the one real URL make up
		// the two intents counted.
		air.call("openUrl", string(""));
		air.call("openUrl", string("https://example.com/help"));
		assertEquals(2, air.started.size());
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, air.started.get(0).getAction());
		assertEquals(Intent.ACTION_VIEW, air.started.get(1).getAction());
		assertEquals(Uri.parse("https://example.com/help"), air.started.get(1).getData());
		// A URI that no installed app handles opens nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// openUrl returns null without throwing, and no third intent is recorded.
		assertNull(air.call("openUrl", string("nosuchscheme:help")));
		assertEquals(2, air.started.size());
	}

	@Test
	public void aRecordingIsHandedToTheMediaScanner() throws Exception {
		air.call("addRecordingToLibrary", string("/sdcard/Recordings/take1.wav"));
		// addRecordingToLibrary goes through AddRecordingToLibraryActivity, which sends the scan
		// broadcast for a file: URI of the path and then finishes.
		assertEquals(AddRecordingToLibraryActivity.class, air.launched.get(0).getClass());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is taken because other broadcasts may have been sent before it.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.parse("file:///sdcard/Recordings/take1.wav"), scan.getData());
		assertTrue(air.launched.get(0).isFinishing());
	}
}
