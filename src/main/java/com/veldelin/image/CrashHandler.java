/*
 * Handles uncaught exceptions by printing and logging them, passing them to b.a, then ending the
 * process with status -1.
 */
package com.veldelin.image;

import android.util.Log;

import com.a.a.b;

public class CrashHandler  implements Thread.UncaughtExceptionHandler{

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		Log.e("Error", String.valueOf(ex.getMessage()));
		b.a(VeldelinApplication.getInstance(), ex);
		System.exit(-1);
	}

}
