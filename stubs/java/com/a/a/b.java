package com.a.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK: b(Context) on page resume, a(Context) on pause,
 * a(Context, Throwable) for a crash. It keeps what it is given and logs it.
 */
public class b {
	public static String resumedPage;
	public static Throwable lastError;
	public static int errorCount;

	public static void a(Context context) {
		Log.d("Analytics", "pause " + context.getClass().getName());
		resumedPage = null;
	}

	public static void b(Context context) {
		resumedPage = context.getClass().getName();
		Log.d("Analytics", "resume " + resumedPage);
	}

	public static synchronized void a(Context context, Throwable t) {
		lastError = t;
		errorCount++;
		Log.e("Analytics", "crash reported", t);
	}
}
