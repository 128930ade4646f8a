/*
 * A ListActivity that also implements FREFunction; its call ignores its arguments and always
 * returns null.
 */
package net.gardetor.igniteaneandroid;

import android.app.ListActivity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class aaTemplate extends ListActivity implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		return null;
	}

}
