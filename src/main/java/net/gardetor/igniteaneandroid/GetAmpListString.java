/*
 * Answers "getAmpListString" with the same amps as getAmpList flattened into one string, for
 * callers that parse text instead of reading Amp objects. Bluetooth devices come first, each with
 * its name, address and a short type code. Each USB name from the "~"-separated mUsbDevices
 * follows, with an empty address and type "USB". A failure returns null. With one LE amp and USB
 * string "X" the result is "<name>~<address>~BTLE~^X~~USB~".
 */
package net.gardetor.igniteaneandroid;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetAmpListString implements FREFunction {
/*
return a string of the known amps.
The format of each individual device is:
<name>~<address>~<connType>~
Devices are separated with "^".
*/
    public static final String TAG = "GetAmpList";

    public GetAmpListString() {
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        context.dispatchStatusEventAsync("GetAmpList", IgniteStatus.INFO);

        // Returned only when an exception is caught, since the success path returns from inside
        // the try.
        FREObject iAry = null;

        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < IgniteANEAndroidExt.btleAmps.size(); i++) {
                // UUIDs are only logged here; unlike in getAmpList, they never replace the address
                // in the string.
                ParcelUuid[] uids = IgniteANEAndroidExt.btleAmps.get(i).getUuids();
                if (uids != null && uids.length > 0) {
                    for (ParcelUuid uid: uids) {
                        Log.d(TAG,"UUID: "+uid.getUuid().toString());
                    }
                }

                // The "^" goes before every entry except the first, so the string has no leading
                // or trailing separator.
                if (sb.length() > 0)
                    sb.append("^");

                // format is <name>~<address>~<connType>~
                sb.append(IgniteANEAndroidExt.btleAmps.get(i).getName());
                sb.append("~");
                sb.append(IgniteANEAndroidExt.btleAmps.get(i).getAddress());
                sb.append("~");

                // Codes here differ from getAmpList's: classic is "BTC" and dual is "BTD" rather
                // than "BTClassic" and "BTDual".
                switch (IgniteANEAndroidExt.btleAmps.get(i).getType()) {
                    case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                        sb.append("BTC");
                        break;
                    case BluetoothDevice.DEVICE_TYPE_LE:
                        sb.append("BTLE");
                        break;
                    case BluetoothDevice.DEVICE_TYPE_DUAL:
                        sb.append("BTD");
                        break;
                    default:
                        sb.append("Unknown");
                        break;
                }
                // The trailing "~" leaves an empty fourth field in each entry; appending "" adds
                // nothing.
                sb.append("~");
                sb.append("");
            }

            IgniteANEAndroidExt.asyncEvent("GetAmpListString.call() mUsbDevices = " + IgniteANEAndroidExt.mUsbDevices, IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

            // Null or empty mUsbDevices adds no USB entries, as in GetAmpList.
            if (IgniteANEAndroidExt.mUsbDevices != null && IgniteANEAndroidExt.mUsbDevices.length() > 0) {
                String[] usbDevices = IgniteANEAndroidExt.mUsbDevices.split("~");

                if (usbDevices.length > 0) for (int i = 0; i < usbDevices.length; i++) {
                    if (sb.length() > 0)
                        sb.append("^");

                    // format is <name>~<address>~<connType>~
                    sb.append(usbDevices[i]);
                    // The address field stays empty for USB entries, giving "<name>~~USB~".
                    sb.append("~");
                    sb.append("");
                    sb.append("~");
                    sb.append("USB");
                    sb.append("~");
                    sb.append("");
                }
            }

            IgniteANEAndroidExt.asyncEvent("[Debug]Amps:" + sb.toString(), IgniteStatus.EVENT, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);

            String result = sb.toString();
            IgniteANEAndroidExt.asyncEvent("AmpListString: "+result, IgniteStatus.INFO, IgniteANEAndroidExt.DEBUG_LEVEL_NORMAL);
            return FREObject.newObject(result);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return iAry;
    }
}
