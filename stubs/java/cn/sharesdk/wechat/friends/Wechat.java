package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

/** Stand-in for the ShareSDK Wechat platform. */
public class Wechat extends Platform {
	public static final String NAME = "Wechat";
}
