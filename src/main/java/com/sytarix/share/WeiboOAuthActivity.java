/*
 * Hosts a WebView that loads the OAuth page passed in the "oauth_url" extra and checks each page
 * start for a provider's redirect. QQ, Sina and Renren callback prefixes are routed to handlers
 * that read the token from the URL, save it through the matching token store and close the
 * activity. The messageHandler shows a progress dialog on message 1000 and hides it on 1001, so
 * any thread can toggle it. The Sina path runs on its own thread because it makes blocking API
 * calls.
 */
package com.sytarix.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.veldelin.image.ApiException;
import com.veldelin.image.R;

public class WeiboOAuthActivity extends Activity {

	WebView webView;
	ProgressDialog progressDialog;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there;
	 * exceptions from the dialog are swallowed.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				try {
					progressDialog.show();
				} catch (Exception e) {
				}
				break;
			case 1001:
				try {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Runs off the main thread, so its toast, save and finish are all posted through
	 * runOnUiThread.
	 */
	private void handleSinaCallback(String url) {
		Bundle params = UrlParams.parseUrl(url);
		String error = params.getString("error");
		String errorCode = params.getString("error_code");

		// Any error or error_code parameter skips the login, and access_denied lands in an empty
		// branch, so the activity stays open.
		if (error == null && errorCode == null) {
			messageHandler.sendEmptyMessage(1001);
			String token = params.getString("access_token");
			String expires_in = params.getString("expires_in");
			// A uid in the redirect saves one request; without it, -1 makes the loop call
			// fetchUid.
			long uid = TextUtils.isEmpty(params.getString("uid")) ? -1 : Long.parseLong(params.getString("uid"));
			String username = null;
			// Up to three attempts, and a uid obtained in an earlier attempt is kept. If fetchUid
			// succeeds and fetchUserName fails twice and then succeeds, that is 1 uid call and 3
			// name calls.
			int times = 3;
			while (times > 0) {
				try {
					if (uid < 0) {
						uid = WeiboApi.fetchUid(token);
					}
					// fetchUid returns 0 for an empty token, so the name lookup is skipped and the
					// attempt counts as a failure.
					if (uid > 0) {
						username = WeiboApi.fetchUserName(uid, token);
					}
				} catch (ApiException e) {
					e.printStackTrace();
				}

				if (username != null) {
					final String name = username;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WeiboOAuthActivity.this,
									getString(R.string.sina_blog_login_ok),
									Toast.LENGTH_SHORT).show();
							// The save runs on the main thread, using the token and expires_in
							// captured from the enclosing method.
							SinaTokenStore.saveToken(WeiboOAuthActivity.this, name, token, expires_in);
						}
					});
					break;
				} else {
					// try again
					times--;
				}
			}

			// Runs whether or not a name was found, so after three failed attempts the activity
			// closes without saving anything.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});

		} else if ("access_denied".equals(error)) {
		}
	}

	/**
	 * Runs on the main thread; if no token is found, the WebView stays open for the user.
	 */
	private void handleRenrenCallback(String url) {
		if (RenrenLoginHelper.handleRenrenToken(this, url)) {
			Log.d("OAuthActivity", "Login to renren success");
			finish();
		} else {
			Log.d("OAuthActivity", "Login to renren failed");
		}
	}

	protected void handleQqCallback(String url) {
		Log.d("OAuthActivity", "url = " + url);
		Bundle params = UrlParams.parseUrl(url);

		String token = params.getString("access_token"); // 得到token为TOKEN.
		String expires_in = params.getString("expires_in");
		String nickName = params.getString("name");
		String openId = params.getString("openid");

		Log.d("OAuthActivity",
				"access_token = " + (TextUtils.isEmpty(token) ? "" : "<hidden>"));
		Log.d("OAuthActivity", "expires_in = " + params.getString("expires_in"));
		Log.d("OAuthActivity", "openid = " + params.getString("openid"));
		Log.d("OAuthActivity", "name = " + params.getString("name"));
		Log.d("OAuthActivity", "nick = " + params.getString("nick"));

		// Without a token nothing is saved and the activity stays open.
		if (token != null && token.length() > 0) {
			messageHandler.sendEmptyMessage(1001);
			QqTokenStore
					.saveToken(this, nickName, token, expires_in, openId);
			Toast.makeText(this, getString(R.string.qq_blog_login_ok),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth_activity);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.dialog_loading));

		webView = (WebView) findViewById(R.id.webView_oauth);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("OAuthActivity", "onPageFinished():" + url);
				super.onPageFinished(view, url);
				messageHandler.sendEmptyMessage(1001);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.d("OAuthActivity", "onPageStarted():" + url);
				messageHandler.sendEmptyMessage(1000);
				// Checked on page start, so the token is read from the redirect URL itself,
				// whatever that page later loads.
				if (url.startsWith("http://oauth.example/qq#access_token")) {
					Log.d("OAuthActivity", "got qq call back");
					handleQqCallback(url);
				} else if (url.startsWith("http://oauth.example/#access_token")) {
					Log.d("OAuthActivity", "got sina call back");
					// handleSinaCallback blocks on network requests, so it runs on a new thread to
					// keep the main thread free.
					new Thread() {
						@Override
						public void run() {
							handleSinaCallback(url);
						}
					}.start();
				} else if (url
						.startsWith("http://callback.example/renren")) {
					handleRenrenCallback(url);
				}
			}
		});

		Intent i = getIntent();
		String oauthUrl = i.getStringExtra("oauth_url");

		webView.loadUrl(oauthUrl);

		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the dialog in case a page load left it showing.
		messageHandler.sendEmptyMessage(1001);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

}
