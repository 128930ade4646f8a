/*
 * An Activity subclass that adds no behaviour of its own.
 */
package net.gardetor.igniteaneandroid;

import android.app.Activity;

public class UsbPermission extends Activity {
}
