/*
 * Keeps the context and the resolved activity of an installed app offered as a share target, and
 * leaves the shown name to each subclass through getName.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.pm.ResolveInfo;

/**
 * A share target that is an installed app (mail, MMS) rather than a ShareSDK platform.
 */
public abstract class CustomShare {
	protected ResolveInfo mResolveInfo;
	private Context context;

	public CustomShare(Context context, ResolveInfo resolveInfo) {
		this.context = context;
		this.mResolveInfo = resolveInfo;
	}

	public Context getContext() {
		return context;
	}

	public abstract String getName();
}
