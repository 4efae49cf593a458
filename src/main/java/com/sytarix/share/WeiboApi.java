/*
 * Calls the Weibo v2 REST API through WebUtil.get, first to resolve an access token to its numeric
 * uid and then to turn a uid into the user's display name. Network failures become ApiException
 * 5003, and parse failures become 5001. An empty token returns at once without sending a request.
 */
package com.sytarix.share;

import android.text.TextUtils;

import com.veldelin.image.ApiException;
import com.veldelin.web.WebUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboApi {

	public static String baseUrl = "https://api.weibo.com/2/";

	public static long fetchUid(String accessToken) throws ApiException {
		String url = "https://api.weibo.com/2/account/get_uid.json?access_token=%s";

		if ( TextUtils.isEmpty(accessToken) ) {
			// 0 means there is no token, and callers only accept a positive uid as usable.
			return 0;
		}
		try {
			String data = WebUtil.get(String.format(url, accessToken));
			if (data==null) {
				throw new ApiException(5003, "Get response from network failed");
			}
			try {
				JSONObject jsonObject = new JSONObject(data);
				return jsonObject.getLong("uid");
			} catch (JSONException e) {
				e.printStackTrace();
				throw new ApiException(5001, e);
			}
		} catch (ApiException e) {
			// Rethrown unchanged so that the 5003 and 5001 codes raised above are not replaced by
			// the generic handler below.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw	new ApiException(5003, "Get response from network failed");
		}
	}

	public static String fetchUserName(long uid, String accessToken)
			throws ApiException {
		String url = "https://api.weibo.com/2/users/show.json?uid=%s&access_token=%s";
		String username = null;
		
		if ( TextUtils.isEmpty(accessToken) ) {
			return null;
		}

		try {
			String data = WebUtil.get(String.format(url, String.valueOf(uid),
					accessToken));
			if ( data == null ) {
				throw new ApiException(5003, "Get response from network failed");
			}
			JSONObject jsonObject = new JSONObject(data);
			username = jsonObject.getString("name");
		} catch (Exception e) {
			// This catch also wraps the 5003 thrown for a null response, so here every failure
			// surfaces as code 5001.
			throw new ApiException(5001, e);
		}

		return username;
	}

}
