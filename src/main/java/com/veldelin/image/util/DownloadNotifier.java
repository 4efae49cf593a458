/*
 * Shows one ongoing notification for a download, keyed by the id passed in. The constructor builds
 * and posts it right away. updateProgress rewrites the text on the same builder and reposts it
 * under that id, removing it once progress reaches total, and cancel removes it early. Because the
 * builder is kept, each update keeps the icons, title and click action set at construction.
 */
package com.veldelin.image.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.veldelin.image.R;

public class DownloadNotifier {
	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private Notification notification;
	// name shown in the notification texts
	private String fileName;
	// the notification id of this download task
	private int notificationId;
	
	private Context context;
	private PendingIntent pendingIntent;

	@SuppressWarnings("deprecation")
	public DownloadNotifier(Context context, String fileName, int id){
		this.context = context;
		this.fileName = fileName;
		this.notificationId = id;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.builder = new Notification.Builder(this.context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
		
		builder.setTicker(String.format(this.context.getString(R.string.notify_download_title), this.fileName));
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(false);
		// Ongoing and not auto-cancelled, so the user cannot dismiss it; only cancel() or a
		// finished updateProgress removes it.
		builder.setOngoing(true);
		builder.setContentTitle(String.format(this.context.getString(R.string.notify_download_title), this.fileName));
		
		// Empty broadcast intent, clicking the notification does nothing
        Intent intent = new Intent("");
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
		notification = builder.build();
		// Cancelling first means any leftover notification with the same id is replaced by a fresh
		// post rather than updated in place.
		notificationManager.cancel(notificationId);
        notificationManager.notify(notificationId, notification);
	}
	
	public void cancel(){
		notificationManager.cancel(notificationId);
	}
	
	public void updateProgress(int progress, int total){
		String contentText = String.format(this.context.getString(R.string.notify_download_title_format), fileName, progress, total);
		builder.setContentText(String.format(this.context.getString(R.string.notify_download_title), fileName));
		builder.setTicker(contentText);
		builder.setContentText(contentText);
		notification = builder.build();
		notificationManager.notify(notificationId, notification);
		// Reaching total, e.g. 10 of 10, posts the final text and then removes the notification at
		// once; a progress past total never matches here.
		if(progress == total){
			notificationManager.cancel(notificationId);
		}
	}
}
