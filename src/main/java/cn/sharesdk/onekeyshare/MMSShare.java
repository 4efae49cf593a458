/*
 * Shares one image by message: sendMMS sends the activity in mResolveInfo an ACTION_SEND intent
 * carrying the subject text and the image file as a stream.
 */
package cn.sharesdk.onekeyshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;

public class MMSShare extends CustomShare {

	public MMSShare(Context context, ResolveInfo resolveInfo) {
		super(context, resolveInfo);
	}

	@Override
	public String getName() {
		return "ShortMessage";
	}

	public void sendMMS(String subject, String imagePath) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		ComponentName componentName = new ComponentName(
				mResolveInfo.activityInfo.packageName,
				mResolveInfo.activityInfo.name);
		intent.setComponent(componentName);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("image/*");

		// The text goes in the sms_body extra rather than EXTRA_TEXT, and no link line is added.
		intent.putExtra("sms_body", subject);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		try {
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
