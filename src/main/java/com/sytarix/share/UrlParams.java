/*
 * Splits a redirect URL into a Bundle of decoded parameters, merging the query string with the
 * fragment, since a token may arrive after "#".
 */
package com.sytarix.share;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class UrlParams {
	public static Bundle parseUrl(String url) {
		
		// turn a weiboconnect<appkey>:// callback scheme into http so the URL parses
		url = url.replace("weiboconnect", "http");
		
		try {
			URL u = new URL(url);
			Bundle b = decodeUrl(u.getQuery());
			// Fragment values are put after query values, so a key present in both keeps the
			// fragment's value: "?a=1#a=2" gives a=2.
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			// An unparseable URL yields an empty Bundle, so callers get null for every key rather
			// than an exception.
			return new Bundle();
		}
	}

	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				// "a=b=c" splits into three parts and is dropped; "flag" and "a=" both split to
				// one part and map to "".
				if (v.length == 2)
					params.putString(URLDecoder.decode(v[0]),
							URLDecoder.decode(v[1]));
				else if (v.length == 1)
					params.putString(URLDecoder.decode(v[0]), "");
			}
		}
		return params;
	}
}
