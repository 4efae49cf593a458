/*
 * Shows which ShareSDK platforms are authorized and lets the user toggle each one: tapping an
 * authorized entry removes its account, and tapping an unauthorized one requests user info with
 * this activity as listener. The three listener callbacks pack the outcome into a Message (arg1 is
 * 1 for success, 2 for error and 3 for cancel, arg2 is the action code, obj is the platform) and
 * send it to a Handler created in onCreate, so handleMessage runs on the UI thread. Only Sina
 * Weibo, Twitter and QZone map to views; taps on other entries just reset them to the unauthorized
 * state.
 */
package com.veldelin.image;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;

import com.veldelin.image.util.ImageTools;

import java.util.HashMap;

/**
 * 授权设置页面，主要是为了汇总各个平台的认证操作，用户可以在此处，得知应用共开通了多少个平台的账号， 也可以通过手动取消授权的方式，切换不同的账号。
 */
public class OAuthSettingPage extends TrackingActivity implements Handler.Callback,
		View.OnClickListener, PlatformActionListener {

	private Handler handler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
		setContentView(R.layout.oauth_setting_page);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ctvSw).setOnClickListener(this);
		findViewById(R.id.ctvTc).setOnClickListener(this);
		findViewById(R.id.ctvFb).setOnClickListener(this);
		findViewById(R.id.ctvTw).setOnClickListener(this);
		findViewById(R.id.ctvRr).setOnClickListener(this);
		findViewById(R.id.ctvQz).setOnClickListener(this);
		findViewById(R.id.ctvKaixin).setOnClickListener(this);

		Platform[] pmArray = ShareSDK.getPlatformList();
		for (Platform pm : pmArray) {
			if (pm.isAuthValid()) {
				CheckedTextView ctv = findPlatformView(pm);
				if (ctv == null) {
					continue;
				}
				ctv.setChecked(true);
				// A stored nickname labels the entry. When it is absent, empty or the text "null",
				// the display name is shown instead and user info is requested; if that request
				// succeeds, handleMessage later replaces the label.
				String account = pm.getDb().get("nickname");
				if (account == null || account.length() <= 0 || "null".equals(account)) {
					account = getPlatformDisplayName(pm);
					pm.setPlatformActionListener(this);
					pm.showUser(null);
				}
				ctv.setText(account);
			}
		}
	}

	/** 定位各个平台的控件 */
	private CheckedTextView findPlatformView(Platform pm) {
		if (pm == null) {
			return null;
		}
		String name = pm.getName();
		if (name == null) {
			return null;
		}
		View v = null;
		if (SinaWeibo.NAME.equals(name)) {
			v = findViewById(R.id.ctvSw);
		} else if (Twitter.NAME.equals(name)) {
			v = findViewById(R.id.ctvTw);
		} else if (QZone.NAME.equals(name)) {
			v = findViewById(R.id.ctvQz);
		}

		if (v == null) {
			return null;
		}
		// Null for an unmapped platform or a view of another type, which callers treat as nothing
		// to update.
		return v instanceof CheckedTextView ? (CheckedTextView) v : null;
	}

	/** 返回动作名称 */
	public static String getActionName(int action) {
		// Maps ShareSDK action codes to names, used only in the failure log; codes without a case,
		// such as 3 or 4, give UNKNOWN.
		switch (action) {
		case 1:
			return "ACTION_AUTHORIZING";
		case 2:
			return "ACTION_GETTING_FRIEND_LIST";
		case 5:
			return "ACTION_SENDING_DIRECT_MESSAGE";
		case 6:
			return "ACTION_FOLLOWING_USER";
		case 7:
			return "ACTION_TIMELINE";
		case 8:
			return "ACTION_USER_INFOR";
		case 9:
			return "ACTION_SHARE";
		default:
			return "UNKNOWN";
		}
	}

	private Platform getPlatformByViewId(int viewId) {
		String name = null;
		switch (viewId) {
		case R.id.ctvSw:
			name = SinaWeibo.NAME;
			break;
		case R.id.ctvTw:
			name = Twitter.NAME;
			break;
		case R.id.ctvQz:
			name = QZone.NAME;
			break;
		}
		// Only the three mapped view ids yield a platform; any other id gives null.
		return name == null ? null : ShareSDK.getPlatform(name);
	}

	private String getPlatformDisplayName(Platform pm) {
		if (pm == null) {
			return null;
		}
		String name = pm.getName();
		if (name == null) {
			return null;
		}
		// Zero means no mapped string, in which case the raw getName value is returned.
		int resid = 0;
		if (SinaWeibo.NAME.equals(name)) {
			resid = R.string.sinaweibo;
		} else if (Twitter.NAME.equals(name)) {
			resid = R.string.twitter;
		} else if (QZone.NAME.equals(name)) {
			resid = R.string.qzone;
		}
		if (resid == 0) {
			return name;
		}
		return getResources().getString(resid);
	}

	public boolean handleMessage(Message msg) {
		String text = "";
		Platform pm = (Platform) msg.obj;
		// The toast uses the display name from ImageTools, while the entry label below uses this
		// class's own getPlatformDisplayName.
		String platform = ImageTools.getPlatformDisplayName(pm);
		String action = getActionName(msg.arg2);
		// Error and cancel share the failure text; any other code leaves the toast text empty.
		switch (msg.arg1) {
		case 1: // 成功
		{
			text = platform + getString(R.string.oauth_success);
			Log.e("OAuthSettingPage", text);
		}
			break;
		case 2: // 失败
		case 3: // 取消
		{
			text = platform + getString(R.string.oauth_failed);
			Log.e("OAuthSettingPage", text + action);
		}
			break;
		}
		Toast.makeText(OAuthSettingPage.this, text, Toast.LENGTH_SHORT).show();

		CheckedTextView ctv = findPlatformView(pm);
		// The entry is checked and relabeled only on success; failures change no view.
		if (ctv != null && msg.arg1 == 1) {
			ctv.setChecked(true);
			String account = pm.getDb().get("nickname");
			if (account == null || account.length() <= 0 || "null".equals(account)) {
				account = getPlatformDisplayName(pm);
			}
			ctv.setText(account);
		}
		return false;
	}

	public void onCancel(Platform pm, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = pm;
		handler.sendMessage(msg);
	}

	public void onClick(View v) {
		if(v.getId() == R.id.btn_back){
			finish();
		} else {
			Platform pm = getPlatformByViewId(v.getId());
			// Every view registered in onCreate apart from btn_back is one of the ctv entries,
			// which this cast treats as a CheckedTextView.
			CheckedTextView ctv = (CheckedTextView) v;
			if (pm == null) {
				ctv.setChecked(false);
				ctv.setText(R.string.not_yet_authorized);
			} else {
				if (pm.isAuthValid()) {
					// After removeAccount the entry is reset to unchecked with the
					// not-yet-authorized text.
					pm.removeAccount(true);
					ctv.setChecked(false);
					ctv.setText(R.string.not_yet_authorized);
				} else {
					pm.setPlatformActionListener(this);
					pm.showUser(null);
				}
			}
		}
	}

	public void onComplete(Platform pm, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = pm;
		handler.sendMessage(msg);
	}

	public void onError(Platform pm, int action, Throwable t) {
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = pm;
		handler.sendMessage(msg);
	}
}
