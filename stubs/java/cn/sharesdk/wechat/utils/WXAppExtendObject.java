package cn.sharesdk.wechat.utils;

/** Stand-in for WeChat's app-extend message content. */
public class WXAppExtendObject {
	public String extInfo;
}
