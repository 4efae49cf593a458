package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

/** Stand-in for the ShareSDK QQ platform. */
public class QQ extends Platform {
	public static final String NAME = "QQ";
}
