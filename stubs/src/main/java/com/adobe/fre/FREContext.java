// Stand-in for Adobe AIR's Java API (com.adobe.fre), which no registry serves. The AIR runtime
// stand-in hands a context its activity and drains the status events that it dispatches.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class FREContext {
	Activity activity;
	/** Status events as {code, level}, in the order dispatched, from any thread. */
	final LinkedBlockingQueue<String[]> events = new LinkedBlockingQueue<String[]>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		events.add(new String[] {code, level});
	}
}
