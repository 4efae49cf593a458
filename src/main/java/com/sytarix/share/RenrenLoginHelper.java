/*
 * Pulls access_token and expires_in out of a Renren redirect URL, from either its query or its
 * fragment, and stores them only when a token is present.
 */
package com.sytarix.share;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class RenrenLoginHelper {
	public static boolean handleRenrenToken(Context context, String url) {
		Bundle params = UrlParams.parseUrl(url);

		String token = params.getString("access_token"); // 得到token为TOKEN.
		String expires_in = params.getString("expires_in");
		// A missing key gives null from the Bundle, and isEmpty treats null like "", so both count
		// as a failed login.
		boolean has_token = (!TextUtils.isEmpty(token));

		if (has_token) {
			RenrenTokenStore.saveToken(context, token, expires_in);
			return true;
		} else {
			return false;
		}
	}
}
