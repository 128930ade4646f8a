/*
 * Hands the next incoming SysEx message to ActionScript as a ByteArray, removing it from the
 * shared queue or, when the queue is null or empty, using the single stored payload.
 */
package net.gardetor.igniteaneandroid;

import android.util.Log;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.ByteBuffer;

public class GetSysExPayload implements FREFunction {

    public static final String TAG = "GetSysExPayload";

    @Override
    public FREByteArray call(FREContext context, FREObject[] passedArgs) {

        FREByteArray iAry = null;
        try
        {
            // A complete Bluetooth or USB SysEx waits in mSysExQueueIn, oldest first.
            byte[] rdata = IgniteANEAndroidExt.mSysExQueueIn != null && !IgniteANEAndroidExt.mSysExQueueIn.isEmpty()
                    ? IgniteANEAndroidExt.mSysExQueueIn.remove(0) : IgniteANEAndroidExt.mSysExPayload;

            // No data gives length 0, so the caller receives an empty ByteArray rather than null.
            int resultLen = rdata != null ? rdata.length : 0;

            iAry = FREByteArray.newByteArray();

            // The length is set before acquire, because the byte buffer obtained while acquired
            // has a fixed size.
            iAry.setProperty("length", FREObject.newObject(resultLen));
            iAry.acquire();

            ByteBuffer resultBytes = iAry.getBytes();
            if (rdata != null) {
                resultBytes.put(rdata, 0, resultLen);
            }

            iAry.release();

        } catch (Exception ex) {
           Log.e("MYANE", "testFunction Exception "+ex.getMessage());
        }

        return iAry;
    }

}
