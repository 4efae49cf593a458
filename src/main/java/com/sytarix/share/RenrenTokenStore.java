/*
 * Saves a Renren token and its expires_in string into the private "renren_token_store"
 * preferences, stamped with the save time in milliseconds.
 */
package com.sytarix.share;

import android.content.Context;
import android.content.SharedPreferences;

public class RenrenTokenStore {
	public static void saveToken(Context context, String oauth_token,
			String expires_in) {
		SharedPreferences settings = context.getSharedPreferences("renren_token_store",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("renren_oauth_token", oauth_token);
		editor.putString("renren_oauth_expire", expires_in);
		editor.putLong("renren_oauth_time", System.currentTimeMillis());
		// Each call overwrites the previous values under the same keys.
		editor.commit();
	}
}
