package com.norrovex.songpicker.functions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Opens args[0] with whatever app handles ACTION_VIEW for that URI.
 */
public class OpenUrlFunction implements FREFunction {

	public static final String TAG = "OpenUrlFunction";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Activity activity = context.getActivity();
		String strUrl = "";
		try {
			strUrl = args[0].getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// An unreadable argument leaves strUrl empty, and then nothing is opened; so does a URI
		// that no installed app handles.
		if (strUrl != null && !strUrl.isEmpty()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, e.toString());
			}
		}
		return null;
	}

}
