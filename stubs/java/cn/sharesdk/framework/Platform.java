package cn.sharesdk.framework;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for a ShareSDK platform: signing in creates a local account (id, nickname, token) in
 * its PlatformDb; results reach the listener through the main looper.
 */
public abstract class Platform {
	private static final int ACTION_AUTHORIZING = 1;
	private static final int ACTION_USER_INFOR = 8;
	private static final int ACTION_SHARE = 9;

	private final PlatformDb db = new PlatformDb(getName());
	private PlatformActionListener listener;

	public String getName() {
		return getClass().getSimpleName();
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public boolean isAuthValid() {
		return db.get("token") != null;
	}

	/**
	 * Always true in this stub, unlike ShareSDK, which checks whether the platform's client app is
	 * installed.
	 */
	public boolean isClientValid() {
		return true;
	}

	/**
	 * Creates a local account with no login page or client app, unlike ShareSDK, which runs the
	 * platform's own authorization.
	 */
	public void authorize() {
		signIn();
		callBack(ACTION_AUTHORIZING, userInfo());
	}

	/**
	 * account is ignored in this stub: the result is always the signed-in user's own profile.
	 */
	public void showUser(String account) {
		if (!isAuthValid()) {
			signIn();
		}
		callBack(ACTION_USER_INFOR, userInfo());
	}

	public void share(ShareParams sp) {
		if (!isAuthValid()) {
			signIn();
		}
		Log.i("ShareSDK", getName() + " share " + sp.params);
		callBack(ACTION_SHARE, new HashMap<String, Object>(sp.params));
	}

	public void removeAccount(boolean removeCookie) {
		db.edit().clear().commit();
	}

	/** The user's profile as the platform's user-info call returns it. */
	protected HashMap<String, Object> userInfo() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", db.getUserId());
		map.put("nickname", db.getUserName());
		return map;
	}

	private synchronized void signIn() {
		SharedPreferences.Editor e = db.edit();
		if (db.getUserId() == null) {
			String id = String.valueOf(System.currentTimeMillis() % 100000000L);
			e.putString("userID", id).putString("nickname", getName() + "_" + id);
		}
		e.putString("token", UUID.randomUUID().toString()).commit();
	}

	private void callBack(final int action, final HashMap<String, Object> res) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onComplete(Platform.this, action, res);
			}
		});
	}

	public static class ShareParams {
		private final HashMap<String, Object> params = new HashMap<String, Object>();

		public void setTitle(String title) {
			params.put("title", title);
		}

		public void setText(String text) {
			params.put("text", text);
		}

		public void setTitleUrl(String titleUrl) {
			params.put("titleUrl", titleUrl);
		}

		public void setUrl(String url) {
			params.put("url", url);
		}

		public void setImagePath(String imagePath) {
			params.put("imagePath", imagePath);
		}

		public void setImageUrl(String imageUrl) {
			params.put("imageUrl", imageUrl);
		}

		public void setShareType(int shareType) {
			params.put("shareType", shareType);
		}
	}
}
