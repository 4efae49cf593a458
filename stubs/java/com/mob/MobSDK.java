package com.mob;

import android.content.Context;

/** Stand-in for the MobSDK entry point: keeps the context the sharing stand-in stores its accounts with. */
public class MobSDK {
	private static Context context;

	/**
	 * appKey and appSecret are ignored in this stub, while the real init registers them.
	 */
	public static void init(Context ctx, String appKey, String appSecret) {
		context = ctx.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
