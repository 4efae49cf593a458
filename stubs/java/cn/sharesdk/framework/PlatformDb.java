package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.mob.MobSDK;

/** Stand-in for the ShareSDK account store: one platform's account in SharedPreferences. */
public class PlatformDb {
	private final String platformName;

	PlatformDb(String platformName) {
		this.platformName = platformName;
	}

	SharedPreferences.Editor edit() {
		return prefs().edit();
	}

	private SharedPreferences prefs() {
		return MobSDK.getContext().getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return prefs().getString(key, null);
	}

	public String getUserId() {
		return get("userID");
	}

	public String getUserName() {
		return get("nickname");
	}

	/**
	 * This stub's sign-in stores no icon, so this gives null, unlike real sign-in.
	 */
	public String getUserIcon() {
		return get("icon");
	}

	public String getUserGender() {
		return get("gender");
	}
}
