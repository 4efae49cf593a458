/*
 * Lets the user write a comment on a picture passed in the intent and send it, optionally sharing
 * it to chosen social platforms. loadPlatforms reads the saved platform choice, fetches the
 * platform list on a worker thread, filters it and builds one tappable logo per platform on the UI
 * thread, tracking the choice in selectedPlatforms. Tapping an authorized logo toggles it. Tapping
 * an unauthorized one starts authorization, and onComplete then marks it selected. sendComment
 * checks network and login, saves the choice for next time, posts the comment and shares it only
 * when the server reports success.
 */
package com.veldelin.image;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.veldelin.image.model.Picture;
import com.veldelin.image.util.ImageTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SendCommentActivity extends TrackingActivity implements
		TextWatcher, View.OnClickListener, PlatformActionListener {

	private static final int MSG_SEND_COMMENT_FINISHED = 1000;

	private EditText commentEdit;
	private LinearLayout shareContainer;
	private TextView wordCounter;
	/**
	 * After loading, holds only the filtered platforms; markViews and platformNames are parallel
	 * to it by index.
	 */
	private Platform[] platforms;
	private View[] markViews;
	private String[] platformNames;
	private Picture picture;
	/**
	 * Platforms the comment will be shared to; sendComment also saves their names as the next
	 * default choice.
	 */
	private List<Platform> selectedPlatforms = new ArrayList<Platform>(5);
	private Button sendButton;
	/**
	 * Count of platforms left after filtering; while it is 0, sendComment saves nothing when the
	 * choice is empty.
	 */
	private int platformCount = 0;
	ProgressDialog progressDialog;

	private void loadPlatforms() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// 已保存的平台列表
		String weibos = prefs.getString("share_weibos_in_comment", null);
		// 从未保存过平台列表时，默认勾选已授权的平台
		final boolean defaultPlatform = (weibos == null);
		// null and empty were told apart above: an empty saved value means the user cleared every
		// platform, so nothing is preselected.
		if (weibos == null) {
			weibos = "";
		}
		// Empty pieces from splitting, such as the single piece from an empty string, are dropped
		// in the loop below.
		String[] weiboArray = weibos.split(",");
		final List<String> selectedWeiboList = new ArrayList<String>(
				weiboArray.length);
		for (String weibo : weiboArray) {
			if (!TextUtils.isEmpty(weibo)) {
				selectedWeiboList.add(weibo);
			}
		}

		new Thread() {
			public void run() {
				// The list is fetched off the UI thread; all view work below is posted back
				// through handler.
				platforms = ShareSDK.getPlatformList();
				if (platforms != null) {
					List<Platform> pList = new ArrayList<Platform>();
					for (Platform platform : platforms) {
						String platformName = platform.getName();
						// These platforms, plus any named ShortMessage or Email, are left out of
						// the picker.
						if (!(QZone.NAME.equals(platformName)
								|| QQ.NAME.equals(platformName)
								|| Wechat.NAME.equals(platformName)
								|| WechatMoments.NAME.equals(platformName)
								|| "ShortMessage".equals(platformName) || "Email"
									.equals(platformName))) {
							pList.add(platform);
						}
					}
					// With nothing left to offer, the whole platform row is hidden.
					if (pList.size() == 0) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								findViewById(R.id.layout_share_platforms)
										.setVisibility(View.GONE);
							}
						});
					} else {
						platformCount = pList.size();
						platforms = new Platform[pList.size()];
						for (int i = 0; i < platforms.length; i++) {
							platforms[i] = pList.get(i);

							// Only on first use are authorized platforms added to the choice.
							if (defaultPlatform && platforms[i].isAuthValid()) {
								selectedWeiboList.add(platforms[i].getName());
							}
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								int platformLen = platforms == null ? 0
										: platforms.length;
								markViews = new View[platformLen];
								platformNames = new String[platformLen];
								int dp36 = ImageTools.dpToPx(
										getApplicationContext(), 36.0F);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
										dp36, dp36);
								int dp9 = ImageTools.dpToPx(
										getApplicationContext(), 9.0F);
								lp.setMargins(0, 0, dp9, 0);

								FrameLayout.LayoutParams markLp = new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.MATCH_PARENT,
										FrameLayout.LayoutParams.MATCH_PARENT);
								markLp.gravity = Gravity.LEFT | Gravity.TOP;

								for (int i = 0; i < platformLen; i++) {
									FrameLayout platformLayout = new FrameLayout(
											SendCommentActivity.this);
									platformLayout.setLayoutParams(lp);
									// The last logo gets fresh params without the right margin
									// that the others share.
									if (i >= platformLen - 1) {
										lp = new LinearLayout.LayoutParams(
												dp36, dp36);
										platformLayout.setLayoutParams(lp);
									}
									shareContainer.addView(platformLayout);

									platformLayout
											.setOnClickListener(SendCommentActivity.this);
									ImageView logo = new ImageView(
											SendCommentActivity.this);
									logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									int logoResId = ImageTools
											.getPlatformLogoId(
													SendCommentActivity.this,
													platforms[i]);
									logo.setImageResource(logoResId);
									logo.setLayoutParams(new FrameLayout.LayoutParams(
											FrameLayout.LayoutParams.MATCH_PARENT,
											FrameLayout.LayoutParams.MATCH_PARENT));
									platformLayout.addView(logo);

									// The mark is added as the frame's second child, after the
									// logo; onClick finds it with getChildAt(1).
									markViews[i] = new View(
											SendCommentActivity.this);
									markViews[i]
											.setBackgroundResource(R.drawable.logo_mark);
									platformNames[i] = platforms[i].getName();
									markViews[i].setLayoutParams(markLp);

									// 已验证标识为已勾选
									if (platforms[i].isAuthValid()) {
										// An authorized platform's mark becomes a hidden check
										// unless the platform is selected below; an unauthorized
										// one keeps the plain mark, visible by default.
										markViews[i]
												.setVisibility(View.INVISIBLE);
										markViews[i]
												.setBackgroundResource(R.drawable.logo_mark_check);
									}

									// 如果被标识为勾选的平台
									if (selectedWeiboList.contains(platforms[i]
											.getName())) {
										// Selected platforms show their mark and join
										// selectedPlatforms whether or not they are authorized.
										markViews[i]
												.setVisibility(View.VISIBLE);
										selectedPlatforms.add(platforms[i]);
									}

									platformLayout.addView(markViews[i]);
								}
							}
						});
					}
				}
			};
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_COMMENT_FINISHED:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
		}
	};

	private void initViews() {
		commentEdit = (EditText) findViewById(R.id.edit_comment);
		commentEdit.addTextChangedListener(this);
		shareContainer = (LinearLayout) findViewById(R.id.layout_scroll_container);
		wordCounter = (TextView) findViewById(R.id.text_word_counter);
		// 140 is the character budget, so the counter starts at the full amount.
		wordCounter.setText(String.valueOf(140));

		sendButton = (Button) findViewById(R.id.button_send_comment);
		sendButton.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		picture = (Picture) getIntent().getParcelableExtra("extra_picture");
		if (picture != null) {
			setContentView(R.layout.write_comment);
			initViews();
			loadPlatforms();
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.sending_comment));
		} else {
			finish();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		int remain = 140 - commentEdit.length();
		wordCounter.setText(String.valueOf(remain));
		// The counter turns red once nothing remains, so exactly 140 characters (remaining 0)
		// already shows red.
		wordCounter.setTextColor(remain > 0 ? 0xffcfcfcf : 0xffff0000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:

			// Platform frames are found by matching their mark view by identity against markViews,
			// which yields the platform name.
			if (v instanceof FrameLayout) {
				View view = ((FrameLayout) v).getChildAt(1);
				String platformName = null;
				for (int i = 0; i < markViews.length; i++) {
					if (view == markViews[i]) {
						platformName = platformNames[i];
						break;
					}
				}
				if (platformName != null) {
					Platform platform = ShareSDK.getPlatform(platformName);
					// Only authorized platforms toggle here; others start authorization and become
					// selected in onComplete if it succeeds.
					if (platform.isAuthValid()) {
						if (view.getVisibility() == View.VISIBLE) {
							view.setVisibility(View.INVISIBLE);
							selectedPlatforms.remove(platform);
						} else {
							view.setVisibility(View.VISIBLE);
							selectedPlatforms.add(platform);
						}
					} else {
						platform.setPlatformActionListener(this);
						platform.authorize();
					}
				}
			} else if (v == sendButton) {
				sendComment();
			}
			break;
		}
	}

	private void sendComment() {
		if (!VeldelinApplication.isNetworkConnected()) {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			final String loginPlatform = prefs.getString("login_user_platform", null);
			String userName = prefs.getString("login_user_name", null);
			final String userId = prefs.getString("login_user_id", null);
			// The user id is sent under weiboid for a Sina Weibo login and under qqid for any
			// other platform.
			final String userKey = SinaWeibo.NAME.equals(loginPlatform) ? "weiboid"
					: "qqid";
			// Without a login the comment is not sent; the account screen opens with its login
			// dialog instead.
			if (loginPlatform == null) {
				// 跳转到账号页执行登录
				Intent intent = new Intent(this, AccountActivity.class);
				intent.putExtra("show_login_dialog", true);
				startActivity(intent);
			} else {
				StringBuilder builder = new StringBuilder();
				for (Platform platform : selectedPlatforms) {
					builder.append(platform.getName() + ",");
				}
				if (builder.length() > 0) {
					// Drops the trailing comma, so a choice of A and B is saved as A,B.
					builder.deleteCharAt(builder.length() - 1);
					PreferenceManager.getDefaultSharedPreferences(this).edit()
							.putString("share_weibos_in_comment",
									builder.toString()).commit();
				} else {
					// Saving an empty string makes the next loadPlatforms see a saved choice and
					// preselect nothing; when no platforms were offered, the preference is left
					// untouched.
					if (platformCount > 0) {
						PreferenceManager.getDefaultSharedPreferences(this)
								.edit().putString("share_weibos_in_comment", "")
								.commit();
					}
				}
				// The choice was saved before this check, so it is kept even when an empty comment
				// is rejected.
				final String comment = commentEdit.getText().toString().trim();
				if (TextUtils.isEmpty(comment)) {
					Toast.makeText(this, R.string.comment_invalid_null,
							Toast.LENGTH_SHORT).show();
				} else {
					progressDialog.show();
					final String nickName = TextUtils.isEmpty(userName) ? getString(R.string.default_username)
							: userName;
					ImageTools.sendComment(this, comment, picture.id, userKey,
							userId, nickName,
							new ImageDataManager.LoadCallback() {

								@Override
								public void onSuccess(Object result) {
									handler.sendEmptyMessage(MSG_SEND_COMMENT_FINISHED);
									// A null or false result counts as failure; sharing happens
									// only after the server accepts the comment.
									boolean success = result != null && (Boolean) result;
									if (success) {
										Platform[] platformArray = selectedPlatforms
												.toArray(new Platform[0]);
										ImageTools
												.shareToPlatforms(
														getApplicationContext(),
														platformArray, picture,
														comment);
									}
								}

								@Override
								public void onFailure() {
									handler.sendEmptyMessage(MSG_SEND_COMMENT_FINISHED);
								}
							});
				}
			}
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {

	}

	@Override
	public void onComplete(final Platform platform, int action,
			HashMap<String, Object> userInfo) {
		// Posted to the UI thread because it changes views and selectedPlatforms.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Matches by name against the filtered list. Visibility is left as is, and an
				// unauthorized platform's plain mark is already visible, so it now shows as
				// checked.
				int len = platforms.length;
				for (int i = 0; i < len; i++) {
					if (platform.getName().equals(platforms[i].getName())) {
						markViews[i]
								.setBackgroundResource(R.drawable.logo_mark_check);
						// A platform saved as selected is already in the list.
						if (!selectedPlatforms.contains(platform))
							selectedPlatforms.add(platform);
					}
				}
			}
		});
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Closes the sending dialog so it is not left showing after the activity leaves the
		// screen.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
