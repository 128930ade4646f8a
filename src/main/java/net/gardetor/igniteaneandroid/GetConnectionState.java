/*
 * Answers "getConnectionState" with the device model string Build.MODEL; if wrapping it fails, the
 * exception is printed and null is returned.
 */
package net.gardetor.igniteaneandroid;

import android.app.ListActivity;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetConnectionState extends ListActivity implements FREFunction {

    public GetConnectionState() {
    }

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject retVal = null;

        try {

            retVal = FREObject.newObject(Build.MODEL);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }


}
