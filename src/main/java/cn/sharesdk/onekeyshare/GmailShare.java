/*
 * Shares one image by Gmail: sendEmail sends the resolved activity an ACTION_SEND intent holding
 * the subject, a newline then the formatted link as body, and the image file as a stream.
 */
package cn.sharesdk.onekeyshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.veldelin.image.R;

import java.io.File;

public class GmailShare extends CustomShare {

	public GmailShare(Context context, ResolveInfo resolveInfo) {
		super(context, resolveInfo);
	}

	@Override
	public String getName() {
		return "Gmail";
	}

	/**
	 * 发送邮件
	 */
	public void sendEmail(String subject, String imagePath) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		// The explicit component skips the chooser and goes to the app named in mResolveInfo.
		ComponentName componentName = new ComponentName(
				mResolveInfo.activityInfo.packageName,
				mResolveInfo.activityInfo.name);
		intent.setComponent(componentName);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("image/*");

		// The link text comes from the send_from resource pattern, formatted with appUrl.
		String from = getContext().getString(R.string.send_from);
		String appUrl = "http://app.sample-host.example/gxtp.htm";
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
