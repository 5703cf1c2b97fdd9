/*
 * Static wrappers over android.util.Log. e, d and v log at error, debug and verbose priority, and
 * the overloads taking a Throwable also log its stack trace.
 */
package com.ixvaren.android;

import android.util.Log;

/**
 * Every message is logged under the single tag "IxvaRen".
 */
public class TLog {
	public static void e(Object msg) {
		log(Log.ERROR, msg);
	}
	
	public static void e(Object msg, Throwable e) {
		Log.e("IxvaRen", "" + msg, e);
	}
	
	public static void d(Object msg) {
		log(Log.DEBUG, msg);
	}
	
	public static void v(Object msg) {
		log(Log.VERBOSE, msg);
	}
	
	public static void v(Object msg, Throwable e) {
		Log.v("IxvaRen", "" + msg, e);
	}
	
	private static void log(int priority, Object msg) {
		// Concatenating with "" turns any object into text, so a null message logs as "null".
		Log.println(priority, "IxvaRen", "" + msg);
	}
}
