/*
 * Ends the amp connection by the transport that mConnectionType records, then resets the shared
 * connection flags. It reports "[AmpDisconnected]" whether or not the close succeeded.
 */
package net.gardetor.igniteaneandroid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Closes the current link to the amp by its connection type and reports "[AmpDisconnected]".
 * Always returns null.
 */
public class DisconnectFromAmp implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		IgniteANEAndroidExt.asyncEvent("DisconnectFromAmp: " + IgniteANEAndroidExt.mConnectionType, IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
		try {
			switch (IgniteANEAndroidExt.mConnectionType) {
				case BLUETOOTH_CLASSIC:
					IgniteANEAndroidExt.mConnected.disconnect();
					break;
				case BLUETOOTH:
					IgniteANEAndroidExt.mBluetoothLeService.disconnect();
					break;
				case USB:
					// For USB only the input port is closed; the output reference is just cleared.
					IgniteANEAndroidExt.mUsbAmpMidiIn.close();
					IgniteANEAndroidExt.mUsbAmpMidiOut = null;
					break;
				default:
					break;
			}
		} catch (Exception e) {
			IgniteANEAndroidExt.asyncEvent("Error: " + e.toString(), IgniteStatus.ERROR, IgniteANEAndroidExt.DEBUG_LEVEL_ERRORS);
		}
		// Runs after the catch, so a failed close still leaves the state not connected with type
		// NONE; later sendMsg calls then reach nothing, as the classic test checks.
		IgniteANEAndroidExt.mIsConnected = false;
		IgniteANEAndroidExt.mConnectionType = IgniteANEAndroidExt.ConnectionType.NONE;
		IgniteANEAndroidExt.asyncEvent("[AmpDisconnected]", IgniteStatus.EVENT, IgniteANEAndroidExt.DEBUG_LEVEL_REQUIRED);
		return null;
	}
}
