package cn.sharesdk.framework;

import android.util.Log;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/** Stand-in for the ShareSDK entry point: one instance of each platform for the process. */
public class ShareSDK {
	private static Platform[] platforms;

	/**
	 * Always these six platforms in this stub, whatever the app's ShareSDK configuration lists.
	 */
	public static synchronized Platform[] getPlatformList() {
		if (platforms == null) {
			platforms = new Platform[] { new SinaWeibo(), new QZone(), new QQ(), new Wechat(),
					new WechatMoments(), new Twitter() };
		}
		return platforms.clone();
	}

	public static Platform getPlatform(String name) {
		for (Platform p : getPlatformList()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public static void logDemoEvent(int event, Platform platform) {
		Log.d("ShareSDK", "event " + event + (platform == null ? "" : " " + platform.getName()));
	}
}
