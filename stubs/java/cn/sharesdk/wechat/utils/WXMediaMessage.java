package cn.sharesdk.wechat.utils;

/** Stand-in for a WeChat message; mediaObject is its content. */
public class WXMediaMessage {
	/**
	 * Only mediaObject here, while WeChat's message also carries title, description and thumbnail.
	 */
	public Object mediaObject;
}
