package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the activity WeChat calls into. The intent carries the request: extra
 * "wx_request" is "get" or "show", and "wx_ext_info" (if present) makes the message an
 * app-extend message with that text. It hands the message on and closes.
 */
public class WechatHandlerActivity extends Activity {

	/**
	 * The request comes from plain extras here, not from WeChat's SDK intent, and the activity
	 * finishes after any request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		WXMediaMessage msg = new WXMediaMessage();
		if (intent.hasExtra("wx_ext_info")) {
			WXAppExtendObject obj = new WXAppExtendObject();
			obj.extInfo = intent.getStringExtra("wx_ext_info");
			msg.mediaObject = obj;
		}
		String request = intent.getStringExtra("wx_request");
		if ("get".equals(request)) {
			onGetMessageFromWXReq(msg);
		} else if ("show".equals(request)) {
			onShowMessageFromWXReq(msg);
		}
		finish();
	}

	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
