/*
 * Persists a QQ login result (nickname, token, expires_in and openId) in the private
 * "qq_token_store" preferences, plus the wall-clock milliseconds at the moment of saving.
 */
package com.sytarix.share;

import android.content.Context;
import android.content.SharedPreferences;

public class QqTokenStore {
	public static void saveToken(Context context, String username, String oauth_token,
			String expires_in, String openId) {
		SharedPreferences settings = context.getSharedPreferences("qq_token_store",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("qq_oauth_token", oauth_token);
		editor.putString("qq_oauth_expire", expires_in);
		editor.putString("qq_oauth_username", username);
		editor.putString("qq_oauth_openId", openId);
		editor.putLong("qq_oauth_time", System.currentTimeMillis());
		// commit writes synchronously on the calling thread, so all five keys are stored together.
		editor.commit();
	}
}
