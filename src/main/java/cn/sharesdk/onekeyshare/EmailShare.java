/*
 * Shares one image by email: sendEmail aims an ACTION_SEND intent at the activity in mResolveInfo,
 * adds the subject, a link line and the image file as a stream, then starts it.
 */
package cn.sharesdk.onekeyshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.veldelin.image.R;

import java.io.File;

public class EmailShare extends CustomShare {

	public EmailShare(Context context, ResolveInfo resolveInfo) {
		super(context, resolveInfo);
	}

	@Override
	public String getName() {
		return "Email";
	}

	/**
	 * 发送邮件
	 */
	public void sendEmail(String subject, String imagePath) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		// Naming the resolved package and activity sends the intent to that one app, not to any
		// matching handler.
		ComponentName componentName = new ComponentName(
				mResolveInfo.activityInfo.packageName,
				mResolveInfo.activityInfo.name);
		intent.setComponent(componentName);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("image/*");

		String from = getContext().getString(R.string.send_from);
		String appUrl = "http://app.sample-host.example/gxtp.htm";
		// send_from is a format pattern, and appUrl fills its placeholder.
		String url = String.format(from, appUrl);
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append(url);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		try {
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
