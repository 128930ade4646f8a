/*
 * Answers the "getAmpList" native call by turning the amp state held in static fields of
 * IgniteANEAndroidExt into an ActionScript array. It sizes the array for both transports, fills
 * Bluetooth slots in list order and puts USB slots after them. Every element gets the same four
 * properties, so the ActionScript side sees one shape whatever the transport. Any exception drops
 * the result and returns null.
 */
package net.gardetor.igniteaneandroid;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Builds one net.gardetor.Amp object per Bluetooth amp, then one per USB name, all in a single
 * array.
 */
public class GetAmpList implements FREFunction {
/*
return an array of Amp objects for the known Bluetooth and USB amps.
*/
    public static final String TAG = "GetAmpList";

    public GetAmpList() {
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        // Sent before any work, so ActionScript sees it even when building the list fails.
        context.dispatchStatusEventAsync("GetAmpList", IgniteStatus.INFO);

        FREArray iAry = null;

        try {
            FREObject ampNameObj;
            FREObject ampUidObj;

            // USB entries come only from a non-empty mUsbDevices, as in GetAmpListString. Size is
            // Bluetooth count plus USB name count, e.g. 2 amps and "A~B" give 4.
            String[] usbDevices = IgniteANEAndroidExt.mUsbDevices != null && IgniteANEAndroidExt.mUsbDevices.length() > 0
                    ? IgniteANEAndroidExt.mUsbDevices.split("~") : new String[0];
            iAry = FREArray.newArray(IgniteANEAndroidExt.btleAmps.size() + usbDevices.length);

            for (int i = 0; i < IgniteANEAndroidExt.btleAmps.size(); i++) {
                // Instantiates the ActionScript class net.gardetor.Amp with no constructor
                // arguments; if the runtime cannot create it, this throws and the whole call
                // returns null.
                FREObject freO = FREObject.newObject("net.gardetor.Amp", null);
                ampNameObj = FREObject.newObject(IgniteANEAndroidExt.btleAmps.get(i).getName());
                String mUid;

                // the last advertised UUID, if any, replaces the address as uid
                ampUidObj = FREObject.newObject(IgniteANEAndroidExt.btleAmps.get(i).getAddress());
                // getUuids returns null when no service UUIDs are cached, and the check below then
                // keeps the address as uid.
                ParcelUuid[] uids = IgniteANEAndroidExt.btleAmps.get(i).getUuids();
                if (uids != null) {
                    for (ParcelUuid uid: uids) {
                        Log.d(TAG,"UUID: "+uid.getUuid().toString());
                        mUid = uid.getUuid().toString();
                        ampUidObj = FREObject.newObject(mUid);
                    }
                }

                FREObject ampConnectionTypeObj;
                // DEVICE_TYPE_UNKNOWN or any other value becomes "Unknown" and, unlike the three
                // named types, sends no status event.
                switch (IgniteANEAndroidExt.btleAmps.get(i).getType()) {
                    case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                        context.dispatchStatusEventAsync("Found BT Classic device", IgniteStatus.INFO);
                        ampConnectionTypeObj = FREObject.newObject("BTClassic");
                    break;
                    case BluetoothDevice.DEVICE_TYPE_LE:
                        context.dispatchStatusEventAsync("Found BT LE device", IgniteStatus.INFO);
                        ampConnectionTypeObj = FREObject.newObject("BTLE");
                        break;
                    case BluetoothDevice.DEVICE_TYPE_DUAL:
                        context.dispatchStatusEventAsync("Found BT Dual device", IgniteStatus.INFO);
                        ampConnectionTypeObj = FREObject.newObject("BTDual");
                        break;
                    default:
                        ampConnectionTypeObj = FREObject.newObject("Unknown");
                }

                freO.setProperty("name", ampNameObj);
                freO.setProperty("uid", ampUidObj);
                freO.setProperty("connectionType", ampConnectionTypeObj);
                // services is set to null for every Bluetooth amp, so ActionScript sees the
                // property but no service data.
                freO.setProperty("services", null);

                iAry.setObjectAt(i, freO);
            }

            for (int i = 0; i < usbDevices.length; i++) {
                FREObject freO = FREObject.newObject("net.gardetor.Amp", null);
                FREObject ampName = FREObject.newObject(usbDevices[i]);
                FREObject ampUid = null;

                // A USB entry's uid stays null: the Bluetooth amps' UUIDs belong to them alone.

                FREObject ampConnectionType = FREObject.newObject("USB");
                freO.setProperty("name", ampName);
                freO.setProperty("uid", ampUid);
                freO.setProperty("connectionType", ampConnectionType);
                freO.setProperty("services", null);

                // USB entries start right after the last Bluetooth slot: with 2 Bluetooth amps and
                // names "A~B", "A" goes to index 2 and "B" to index 3.
                iAry.setObjectAt(IgniteANEAndroidExt.btleAmps.size() + i, freO);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partly filled array is discarded, so the caller gets either a complete list or
            // null.
            iAry = null;
        }
        return iAry;
    }
}
