package com.a.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK: b(Context) on page resume, a(Context) on pause,
 * a(Context, Throwable) for a crash. It logs them and keeps the crashes reported.
 */
public class b {
	public static Throwable lastError;
	public static int errorCount;

	public static void a(Context context) {
		Log.d("Analytics", "pause " + context.getClass().getName());
	}

	public static void b(Context context) {
		Log.d("Analytics", "resume " + context.getClass().getName());
	}

	public static synchronized void a(Context context, Throwable t) {
		lastError = t;
		errorCount++;
		Log.e("Analytics", "crash reported", t);
	}
}
