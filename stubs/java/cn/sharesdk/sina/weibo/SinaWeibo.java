package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

/** Stand-in for the ShareSDK Sina Weibo platform; its profile names the nickname "name". */
public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	@Override
	protected HashMap<String, Object> userInfo() {
		HashMap<String, Object> map = super.userInfo();
		map.put("name", getDb().getUserName());
		return map;
	}
}
