/*
 * Shows who is signed in, lets the user sign in through QZone or Sina Weibo, and signs them out.
 * Sign-in starts from the login row: showLoginTypeDialog opens OptionDialog for a result,
 * onActivityResult turns the chosen option into a platform and calls authorize with this activity
 * as listener, and onComplete passes the resulting PlatformUser to updateCurrentUser through the
 * handler. The default shared preferences hold the signed-in user under login_user_* keys:
 * onCreate reads them, updateCurrentUser writes them and the logout dialog removes them.
 * loginPlatform mirrors those preferences and decides whether a tap on the login row signs in or
 * out.
 */
package com.veldelin.image;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.veldelin.image.model.PlatformUser;
import com.veldelin.image.util.Logger;

import java.util.HashMap;

/**
 * 账号设置页
 *
 */
public class AccountActivity extends TrackingActivity implements View.OnClickListener,
		PlatformActionListener {
	
	/**
	 * settingLoginImage and loginLayout are shown alternately: the image when nobody is signed in,
	 * the layout with name and icon when someone is.
	 */
	private ImageView settingLoginImage, loginIcon;
	private TextView loginUsername;

	private View loginLayout;

	/**
	 * loginPlatform is null when no user is stored; onClick uses it to choose between the sign-in
	 * picker and the logout dialog.
	 */
	private String loginPlatform, loginUserName;

	private ProgressDialog loadingDialog;

	/**
	 * Set only when the page was opened with the show_login_dialog extra while signed out. The
	 * page then closes itself once sign-in succeeds or the picker returns without a platform.
	 */
	private boolean finishWhenDone = false;
	
	/**
	 * 加载对话框的消息处理器
	 */
	private Handler handler = new Handler() {

		// The dialog is built once and reused for later shows, and a failure to show it is only
		// logged.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000: {// 显示ProgressDialog
				if (loadingDialog == null) {
					loadingDialog = new ProgressDialog(AccountActivity.this);
					loadingDialog.setMessage(getString(R.string.dialog_loading));
				}
				try {
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;

			
			case 1001: {// 隐藏ProgressDialog
				if (loadingDialog != null)
					loadingDialog.dismiss();
			}
				break;

			}
		}

	};
	
	/**
	 * Builds the drawable name from logo_ plus the lower-cased platform name, so a platform named
	 * Foo maps to logo_foo, and QZone reuses the QQ logo. getIdentifier returns 0 when no such
	 * drawable exists.
	 */
	private int getPlatformLogoId(String name) {
		String newName = name.equals(QZone.NAME)? QQ.NAME:name;
		return getResources().getIdentifier("logo_" + newName.toLowerCase(), "drawable", getPackageName());
	}

	/**
	 * Request code 1 is the OptionDialog started by showLoginTypeDialog. Its option_id extra picks
	 * the platform and defaults to 0 when the extra is absent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as backing out of the picker, closes the page
		// when finishWhenDone is set.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				int optionIndex = data.getIntExtra("option_id", 0);
				cn.sharesdk.framework.Platform plat = null;
				switch (optionIndex) {
					case 1:// QZone
						plat = ShareSDK.getPlatform(QZone.NAME);
						if (plat.isAuthValid()) {
		                    // Registering this activity as the listener routes the outcome of
		                    // authorize to onComplete, onError and onCancel.
		                    plat.setPlatformActionListener(this);
		                    plat.authorize();
						} else {
		                    plat.setPlatformActionListener(this);
		                    plat.authorize();
						}
						break;
					case 2:// Sina Weibo
						plat = ShareSDK.getPlatform(SinaWeibo.NAME);
						if (plat.isAuthValid()) {
		                    plat.setPlatformActionListener(this);
		                    plat.authorize();
						} else {
		                    plat.setPlatformActionListener(this);
		                    plat.authorize();
						}
						break;
					// Any other option, including a missing one, starts no sign-in, so a page
					// opened only to sign in closes here.
					default:
						if (finishWhenDone) {
							finish();
						}
						return;
				}
				
			}
		} else {
			if (finishWhenDone) {
				finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only action 8 hides the loading dialog; other cancelled actions leave the screen unchanged.
	 */
	@Override
	public void onCancel(cn.sharesdk.framework.Platform platform, int action) {
		switch (action) {
			case 8: {
				handler.sendEmptyMessage(1001);
			}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back: // 左上返回按钮
				finish();
				break;
			case R.id.layout_setting_login: {
				if (loginPlatform == null) {
					showLoginTypeDialog();
				} else {
					showLogoutDialog();
				}
			}
				break;
			case R.id.layout_setting_bind_account: {// 绑定设置
				startActivity(new Intent(this, OAuthSettingPage.class));
			}
				break;
		}
	}

	/**
	 * The view update is posted through the handler, so it runs on the thread the activity was
	 * created on, whichever thread delivers this callback. For action 8 the user is parsed from
	 * the returned map, and for action 1 from the platform's own stored data. A null user leaves
	 * the screen and preferences unchanged.
	 */
	@Override
	public void onComplete(final cn.sharesdk.framework.Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == 8) {// 获取用户资料
			handler.sendEmptyMessage(1001);
			PlatformUser user = PlatformUser.fromPlatformMap(platform, res);
			if (user != null) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						updateCurrentUser(platform, user);
					}
				});
			}
		} else if (action == 1) {// 授权完成
			PlatformUser user = PlatformUser.fromPlatform(platform);
			if (user != null) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						updateCurrentUser(platform, user);
					}
				});
			}
		}
	}

	/**
	 * Restores the signed-in state from the preferences that updateCurrentUser writes. With no
	 * stored platform, it opens the picker at once if the launching intent asks for it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_setting);

		findViewById(R.id.btn_back).setOnClickListener(this);
		
		findViewById(R.id.layout_setting_login).setOnClickListener(this);
		
		findViewById(R.id.layout_setting_bind_account).setOnClickListener(this);
		
		loginLayout = findViewById(R.id.layout_login_user);

		loginUsername = (TextView) findViewById(R.id.text_login_username);

		loginIcon = (ImageView) findViewById(R.id.image_login_icon);

		settingLoginImage = (ImageView) findViewById(R.id.image_setting_login);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		this.loginPlatform = prefs.getString("login_user_platform", null);
		this.loginUserName = prefs.getString("login_user_name", null);
		
		if (this.loginPlatform == null) {
			this.loginLayout.setVisibility(View.GONE);
			this.settingLoginImage.setVisibility(View.VISIBLE);
			
			finishWhenDone = getIntent().getBooleanExtra("show_login_dialog", false);
			if (finishWhenDone) {
				showLoginTypeDialog();
			}
		} else {
			this.loginLayout.setVisibility(View.VISIBLE);
			this.settingLoginImage.setVisibility(View.GONE);
			this.loginUsername.setText(loginUserName);
			
			int iconId = getPlatformLogoId(loginPlatform);
			this.loginIcon.setImageResource(iconId);
		}
	}

	/**
	 * As in onCancel, only action 8 hides the loading dialog, and the error is not shown to the
	 * user.
	 */
	@Override
	public void onError(cn.sharesdk.framework.Platform platform, int action, Throwable throwable) {
		switch (action) {
			case 8: {
				handler.sendEmptyMessage(1001);
			}
				break;
				
		}
	}

	/**
	 * Dismisses the loading dialog so it is not left showing after the page stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		
	}
	
	/**
	 * Passes the login type labels and a title to OptionDialog. Its answer comes back to
	 * onActivityResult under request code 1, so the two codes must stay in step.
	 */
	private void showLoginTypeDialog() {
		final String[] options = getResources().getStringArray(R.array.acount_login_types);
		Intent options_intent = new Intent(AccountActivity.this, OptionDialog.class);
		options_intent.putExtra("extra_params", options);
		options_intent.putExtra("extra_title", getString(R.string.account_login));
		AccountActivity.this.startActivityForResult(options_intent, 1);

	}
	
	/**
	 * Drops the result when the platform's authorization is no longer valid. Otherwise it
	 * refreshes the name and keeps the old icon if no logo drawable is found. It stores five
	 * login_user_* values with commit, which writes before returning, so they are saved before the
	 * possible finish.
	 */
	private void updateCurrentUser(cn.sharesdk.framework.Platform platform, PlatformUser user) {
		if (!platform.isAuthValid())
			return;
		Logger.info("AccountActivity", "updateCurrentUser, platform = " + platform.getName()
				+ "; userId = " + platform.getDb().getUserId());
		Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
		this.loginPlatform = platform.getName();
		this.loginUserName = user.nickname;
		this.loginUsername.setText(loginUserName);
		int iconId = getPlatformLogoId(this.loginPlatform);
		if (iconId != 0) {
			this.loginIcon.setImageResource(iconId);
		}
		
		this.settingLoginImage.setVisibility(View.GONE);
		this.loginLayout.setVisibility(View.VISIBLE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString("login_user_platform", platform.getName()).putString("login_user_name", user.nickname).putString("login_user_id", user.userId)
			.putString("login_user_sex", user.gender).putString("login_user_avatar", user.avatarUrl).commit();
		if (finishWhenDone) {
			finish();
		}
	}
	
	/**
	 * Confirming clears the fields, the shown user and all five stored login_user_* keys, so the
	 * next tap on the login row opens the picker again. Cancelling changes nothing.
	 */
	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.logout_dialog_title);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loginPlatform = null;
				loginUserName = null;
				loginUsername.setText("");
				loginIcon.setImageDrawable(null);
				
				//清除登录信息
				PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).edit().remove("login_user_platform")
					.remove("login_user_name").remove("login_user_id").remove("login_user_avatar").remove("login_user_sex").commit();
				
				settingLoginImage.setVisibility(View.VISIBLE);
				loginLayout.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
