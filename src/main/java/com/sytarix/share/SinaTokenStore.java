/*
 * Writes a Sina Weibo login (username, token and expires_in) into the private "sina_token_store"
 * preferences, plus the current time in milliseconds, replacing whatever an earlier call stored.
 */
package com.sytarix.share;

import android.content.Context;
import android.content.SharedPreferences;

public class SinaTokenStore {
	public static void saveToken(Context context, String username, String oauth_token,
			String expires_in) {
		SharedPreferences settings = context.getSharedPreferences("sina_token_store",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sina_oauth_token", oauth_token);
		editor.putString("sina_oauth_expire", expires_in);
		editor.putString("sina_oauth_username", username);
		editor.putLong("sina_oauth_time", System.currentTimeMillis());
		editor.commit();
	}
}
