package cn.sharesdk.twitter;

import cn.sharesdk.framework.Platform;

/** Stand-in for the ShareSDK Twitter platform. */
public class Twitter extends Platform {
	public static final String NAME = "Twitter";

	public static class ShareParams extends Platform.ShareParams {
	}
}
