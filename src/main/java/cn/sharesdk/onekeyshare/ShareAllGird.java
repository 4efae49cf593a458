/*
 * Shows a bottom-sheet grid of share targets and shares one picture to the tapped target. The
 * targets are every ShareSDK platform plus entries for the email, Gmail and MMS apps found on the
 * device. A tap goes through the instance shareSilently, while the static shareSilently overloads
 * share to one or several platforms with no grid; every path reads the picture, text, URLs and
 * notification icon/title from Intent extras. When the picture is not cached, a path downloads it
 * with BatchDownloader, copies it into the ImageLoader cache dir, writes that path back into the
 * same Intent as imagePath and re-enters itself to share. Platform outcomes come back through
 * PlatformActionListener callbacks and appear as short-lived status-bar notifications or toasts.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.veldelin.image.R;
import com.veldelin.image.a.ShareGridAdapter;
import com.veldelin.image.download.BatchDownloader;
import com.veldelin.image.download.BatchDownloader.BatchListener;
import com.veldelin.image.model.Picture;
import com.veldelin.image.util.ImageTools;
import com.veldelin.web.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as the PlatformActionListener for tapped Platform items, so their outcomes
 * arrive in onComplete, onError and onCancel and are forwarded to mHandler.
 */
public class ShareAllGird extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PlatformActionListener {
	private static final int MSG_TOAST = 1;
	private static final int MSG_ACTION_CCALLBACK = 2;
	private static final int MSG_CANCEL_NOTIFY = 3;
	protected static final String TAG = "ShareAllGird";
	
	
	/**
	 * Wanted grid height in dp; layoutGrid converts it to pixels and caps it by the screen height.
	 */
	private static final int DESIRE_HEIGHT = 450;
	
	private View mContentView;
	private Button btnCancel;
	
	private View mLayoutGrid;
	private GridView mGridView ;
	private ShareGridAdapter mAdatper;
	private Animation animShow, animHide;

	/**
	 * Share targets in grid order: Platform objects first, then EmailShare, GmailShare or MMSShare
	 * entries. onItemClick indexes it by adapter position, so it must stay the list handed to
	 * mAdatper.
	 */
	private List<Object> weiboList;

	/**
	 * Built with the no-argument constructor, so it runs messages on the thread that creates the
	 * activity. Listener results are sent here so toasts and notifications run on that thread, and
	 * it also schedules the delayed notification cancels.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_ACTION_CCALLBACK: {
						
						if(msg.obj instanceof Platform) {
							Platform plat = (Platform) msg.obj;
							
							// arg1 holds the outcome set by the listener callbacks: 1 completed, 2
							// failed, 3 canceled, 4 WeChat client missing or unsupported, 5 QQ
							// client missing.
							switch(msg.arg1) {
								case 1: {
									showNotification(2000, String.format(getString(R.string.share_completed_with), ImageTools.getPlatformLabel(ShareAllGird.this, plat)));
								}
								break;
								case 2: {
									showNotification(2000, String.format(getString(R.string.share_failed_with), ImageTools.getPlatformLabel(ShareAllGird.this, plat)));
								}
								break;
								case 3: {
									showNotification(2000, String.format(getString(R.string.share_canceled_with), ImageTools.getPlatformLabel(ShareAllGird.this, plat)));
								}
								break;
								case 4: {
									Toast.makeText(getApplicationContext(), R.string.wechat_client_inavailable,
											Toast.LENGTH_SHORT).show();
								}
								break;
								case 5: {
									Toast.makeText(getApplicationContext(), R.string.qq_client_inavailable,
											Toast.LENGTH_SHORT).show();
								}
								break;
							}
						} else {
							Log.e(TAG, "obj not a platform");
						}
					}
					break;
			}
		}
	};
	private void initAnim() {
		// Slides the sheet up over 300 ms, from one full own height below its place to its place.
		animShow = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,0);
		animShow.setDuration(300);
		
		animHide = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,1.0f);
		animHide.setDuration(300);
		animHide.setFillBefore(false);
		// Keeping the end position stops the sheet from jumping back into view between the
		// animation's end and the real finish.
		animHide.setFillAfter(true);
		
	}
	
	private void initContentView() {
		// Inflated with no parent. layoutGrid casts the grid's params to
		// RelativeLayout.LayoutParams, so layout_app_grid must sit inside a RelativeLayout.
		mContentView = LayoutInflater.from(this).inflate(R.layout.share_all_grid, null);
		
		mGridView = (GridView)mContentView.findViewById(R.id.grid_apps);
		btnCancel = (Button)mContentView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		mLayoutGrid = mContentView.findViewById(R.id.layout_app_grid);
		
		layoutGrid();
	}
	
	private void layoutGrid() {
		if(mLayoutGrid != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayoutGrid.getLayoutParams();
			// Example: if dpToPx turns 450 dp into 900 px and the screen is 800 px high, the grid
			// gets 800 - 80 = 720 px. On a 1920 px screen it gets the full 900 px.
			int desiredHeight = ImageTools.dpToPx(this, DESIRE_HEIGHT);
			int h = ImageTools.getScreenHeight(this);
			if (h < desiredHeight) {
				lp.height = h - 80;
			} else {
				lp.height = desiredHeight;
			}
			mLayoutGrid.setLayoutParams(lp);		
			}
	}
	
	/**
	 * Public single-target entry. nocallback true also posts a sharing notification up front, and
	 * hasCache is always passed as false, so an uncached picture is downloaded first.
	 */
	public static void shareSilently(Context context, Intent intent, Object weibo, boolean nocallback) {
		shareSilently(context, intent, weibo, false, nocallback);
	}
	
	/**
	 * hasCache true skips the download step. new Handler() here needs a Looper on the calling
	 * thread.
	 */
	private static void shareSilently(final Context context, final Intent intent, final Object weibo, boolean hasCache, boolean nocallback) {
		if(intent == null){
			return;
		}
		final Handler h = new Handler();
		if (nocallback) {
			int icon = intent.getIntExtra("notif_icon", 0);
			String title = intent.getStringExtra("notif_title");

			showNotification(context, icon, title, h, 2 * 1000, context.getString(R.string.sharing));
		}
		boolean isPlat = (weibo instanceof Platform);
		if(isPlat){
			Platform frmPlatform=(Platform) weibo;
			// Set for every Platform target, whether or not nocallback is set. Each outcome
			// becomes a two-second notification naming the target's label.
			frmPlatform.setPlatformActionListener(new PlatformActionListener() {
				int icon = intent.getIntExtra("notif_icon", 0);
				String title = intent.getStringExtra("notif_title");
				@Override
				public void onError(Platform platform, int action, Throwable t) {
					showNotification(context, icon, title, h, 2 * 1000,
							String.format(context.getString(R.string.share_failed_with),
									ImageTools.getPlatformLabel(context, weibo)));
				}
				
				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					showNotification(context, icon, title, h, 2 * 1000,
							String.format(context.getString(R.string.share_completed_with),
									ImageTools.getPlatformLabel(context, weibo)));
				}
				
				@Override
				public void onCancel(Platform platform, int action) {
					showNotification(context, icon, title, h, 2 * 1000,
							String.format(context.getString(R.string.share_canceled_with),
									ImageTools.getPlatformLabel(context, weibo)));
				}
			});
		}
		// The intent must carry a picture extra, because thumbnailUrl is read below without a null
		// check.
		final Picture pic = (Picture) intent.getParcelableExtra("picture");
		String addr = intent.getStringExtra("address");
		String title = intent.getStringExtra("title");
		String titleUrl = intent.getStringExtra("titleUrl");
		final String text = intent.getStringExtra("text");
		String imagePath = intent.getStringExtra("imagePath");
		// Removes every "/images" substring, e.g. "a/images/b.jpg" becomes "a/b.jpg". Only QQ and
		// QZone use the result, as an image URL.
		final String thumbUrl = pic.thumbnailUrl.replace("/images", "");
		final String url = intent.getStringExtra("url");
		String comment = intent.getStringExtra("comment");
		String site = intent.getStringExtra("site");
		String siteUrl = intent.getStringExtra("siteUrl");
		int image_id = intent.getIntExtra("image_id", 0);
		// name of the chosen share target, used to pick how to share
		String platformName = "";
		if (isPlat) {
			Platform plat=(Platform)weibo;
			platformName = plat.getName();
		} else if (weibo instanceof CustomShare) {
			platformName = ((CustomShare)weibo).getName();
		}
		// QZone never downloads, since it shares thumbUrl rather than a local file. Any other
		// target downloads when hasCache is false and the picture is not cached. Example: Twitter
		// with hasCache false and an uncached picture takes the download branch, while the same
		// call with hasCache true goes straight to building share params.
		if ((QZone.NAME.equals(platformName) ? false : !hasCache) && !pic.isCached()) { // download if there are no cache
				BatchDownloader downloader = new BatchDownloader();
				List<Picture> l = new ArrayList<Picture>(1);
				l.add(pic);
				downloader.start(l, new BatchListener() {
					
					@Override
					public void onTaskFinish(int finished, int failed, int total, int id, boolean ok) {
						// With one picture queued, the share goes ahead only when finished reaches
						// total; any other count shows a failure toast and shares nothing.
						if(finished == total) {
							File srcFile = ImageLoader.getCacheFile(pic.imageUrl);
							String strPath = ImageLoader.getCacheDir(); // 取缓存的目录路径
							String dstPath= strPath + pic.getLocalFileName();
							File file = new File(dstPath); // 获得图片的路径
							File parentFile = file.getParentFile();
							if (parentFile != null && !parentFile.exists()) {
								parentFile.mkdirs();
							}
							// The copied path is written into the same Intent, so the re-entered
							// call reads it as imagePath. If the copy fails, imagePath keeps
							// whatever value it had.
							if (ImageTools.copyFile(srcFile.getAbsolutePath(), file.getAbsolutePath())) {
								intent.putExtra("imagePath", srcFile == null ? null : dstPath);
								intent.putExtra("thumbPath", srcFile == null ? null : dstPath);
							}
							// Re-enters through the public overload with nocallback true. That
							// overload passes hasCache false, so the cache check runs again and
							// another sharing notification is posted.
							shareSilently(context, intent, weibo, true);
							context.sendBroadcast(new Intent("com.veldelin.image.refresh_uistate"));
						} else {
							Toast.makeText(context, 
									String.format(context.getString(R.string.share_failed_with), 
									ImageTools.getPlatformLabel(context, weibo)), Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else if ("ShortMessage".equals(platformName)) {
				((MMSShare)weibo).sendMMS(text, imagePath);
			} else if ("Email".equals(platformName)) {
				((EmailShare)weibo).sendEmail(text, imagePath);
			} else if ("Gmail".equals(platformName)) {
				((GmailShare)weibo).sendEmail(text, imagePath);
			} else {
				// Only the six named ShareSDK platforms get params; any other name leaves sp null
				// and nothing is shared.
				Platform.ShareParams sp = null;
				if (Wechat.NAME.equals(platformName)) {
					//让微信分享支持文/图。
					sp = new Platform.ShareParams();
					sp.setTitle(context.getString(R.string.share_default_title));
					sp.setText(text);
					// Type 1 stays unless imagePath names an existing file; in that case the image
					// is attached and the type becomes 4.
					sp.setShareType(1);
					if(imagePath != null && new File(imagePath).exists()) {
						sp.setImagePath(imagePath);
						sp.setShareType(4);
					}
					sp.setUrl(titleUrl);
					Platform plat=(Platform)weibo;
					// The client check runs after sp is built. Without a valid client, this
					// returns before share is called, leaving only the log line.
					if(!plat.isClientValid()){
						Log.e("Test", "wechat not valid");
						return;
					}
				}else if (WechatMoments.NAME.equals(platformName)) {
					//朋友圈分享需要在图文消息上显示文字。
					sp = new Platform.ShareParams();
					sp.setTitle(text);
					sp.setShareType(1);
					if(imagePath != null && new File(imagePath).exists()) {
						sp.setImagePath(imagePath);
						sp.setShareType(4);
					}
					sp.setUrl(titleUrl);
					Platform plat=(Platform)weibo;
					if(!plat.isClientValid()){
						Log.e("Test", "wechat not valid");
						return;
					}
				}  else if (QQ.NAME.equals(platformName)) {
					sp = new Platform.ShareParams();
					sp.setTitle(context.getString(R.string.share_default_title));
					sp.setText(text);
					sp.setTitleUrl(titleUrl);
					sp.setImageUrl(thumbUrl);
					Platform plat=(Platform)weibo;
					if(!plat.isClientValid()){
						Log.e("Test", "QQ not valid");
						return;
					}
				} else if (QZone.NAME.equals(platformName)) {
					sp = new Platform.ShareParams();
					sp.setTitle(text);
					sp.setTitleUrl(titleUrl);
					// QZone gets the text as its title and a single space as its body text.
					sp.setText(" ");
					sp.setImageUrl(thumbUrl);
				} else if (SinaWeibo.NAME.equals(platformName)) {
					sp = new Platform.ShareParams();
					sp.setText(text);
					sp.setImagePath(imagePath);
				} else if (Twitter.NAME.equals(platformName)) {
					// Twitter uses its own ShareParams subclass; assigning it to sp lets the
					// common share call below handle it.
					Twitter.ShareParams  twsp = new Twitter.ShareParams();
					twsp.setText(text);
					twsp.setImagePath(imagePath);
					sp=twsp;
				}

				if (sp != null) {
				    // Exceptions from share are caught and only printed, so they never reach this
				    // method's caller.
				    if(isPlat){
					try {
						((Platform) weibo).share(sp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				    }
				}
		}
	}
	
	/**
	 * Shares one picture to several platforms with a single sharing notification and at most one
	 * download. It then calls the per-target path with hasCache true, so no target downloads
	 * again.
	 */
	public static void shareSilently(Context context, Intent intent, Platform[] weibos) {
		if(intent == null){
			return;
		}
		
		final Handler h = new Handler();
		int icon = intent.getIntExtra("notif_icon", 0);
		String title = intent.getStringExtra("notif_title");

		showNotification(context, icon, title, h, 2 * 1000, context.getString(R.string.sharing));
		final Picture pic = (Picture) intent.getParcelableExtra("picture");
		
		// QZone gets no exemption here: an uncached picture is downloaded before any target is
		// shared.
		if(!pic.isCached()) {
			Toast.makeText(context, R.string.download_share_image_background, Toast.LENGTH_SHORT).show();
			BatchDownloader downloader = new BatchDownloader();
			List<Picture> l = new ArrayList<Picture>(1);
			l.add(pic);
			
			downloader.start(l, new BatchListener() {
				
				@Override
				public void onTaskFinish(int finished, int failed, int total, int id, boolean ok) {
					if(finished == total) {
						File srcFile = ImageLoader.getCacheFile(pic.imageUrl);
						String strPath = ImageLoader.getCacheDir(); // 取缓存的目录路径
						String dstPath= strPath + pic.getLocalFileName();
						File file = new File(dstPath); // 获得图片的路径
						File parentFile = file.getParentFile();
						if (parentFile != null && !parentFile.exists()) {
							parentFile.mkdirs();
						}
						if (ImageTools.copyFile(srcFile.getAbsolutePath(), file.getAbsolutePath())) {
							intent.putExtra("imagePath", srcFile == null ? null : dstPath);
							intent.putExtra("thumbPath", srcFile == null ? null : dstPath);
						}
						
						// Here the refresh broadcast goes out before the shares; the single-target
						// path sends it after re-entering.
						context.sendBroadcast(new Intent("com.veldelin.image.refresh_uistate"));
						
						for (Object weibo : weibos) {
							// nocallback false avoids an extra sharing notification per platform,
							// but each Platform still gets the outcome listener.
							shareSilently(context, intent, weibo, true, false);
						}
					} else {
						// On a failed download, every requested platform gets its own failure
						// toast and none is shared.
						for(Object weibo : weibos) {
							Toast.makeText(context, 
									String.format(context.getString(R.string.share_failed_with), 
									ImageTools.getPlatformLabel(context, weibo)), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} else {
			for (Object weibo : weibos) {
				shareSilently(context, intent, weibo, true, false);
			}
		}
	}
	/**
	 * Grid-tap version: reads extras from the launching Intent and posts notifications through
	 * mHandler. Unlike the static path, it skips client-validity checks and does not catch
	 * exceptions from share.
	 */
	private void shareSilently(Object weibo, boolean hasCache) {
		Intent intent = getIntent();
		if(intent == null){
			return;
		}
		 final Picture pic = (Picture) intent.getParcelableExtra("picture");
		 String addr = intent.getStringExtra("address");
		 String title = intent.getStringExtra("title");
		 String titleUrl = intent.getStringExtra("titleUrl");
		 String text = intent.getStringExtra("text");
		 String imagePath = intent.getStringExtra("imagePath");
		 String thumbUrl = pic.thumbnailUrl.replace("/images", "");
		 String url = intent.getStringExtra("url");
		 String comment = intent.getStringExtra("comment");
		 String site = intent.getStringExtra("site");
		String siteUrl = intent.getStringExtra("siteUrl");
		int image_id = intent.getIntExtra("image_id", 0);
		
		 String platformName = "";
		if (weibo instanceof Platform) {
			 platformName = ((Platform)weibo).getName();
		} else if (weibo instanceof CustomShare) {
			platformName = ((CustomShare)weibo).getName();
		}

		// Same download rule as the static path: QZone skips it, and other targets download when
		// hasCache is false and the picture is uncached.
		if ((QZone.NAME.equals(platformName) ? false : !hasCache) && !pic.isCached()) { // download if there are no cache
			Toast.makeText(getApplicationContext(), R.string.download_share_image_background, Toast.LENGTH_SHORT).show();
			
			BatchDownloader downloader = new BatchDownloader();
			List<Picture> l = new ArrayList<Picture>(1);
			l.add(pic);
			downloader.start(l, new BatchListener() {
				
				@Override
				public void onTaskFinish(int finished, int failed, int total, int id, boolean ok) {
					if(finished == total) {
						File srcFile = ImageLoader.getCacheFile(pic.imageUrl);
						String strPath = ImageLoader.getCacheDir(); // 取缓存的目录路径
						String dstPath= strPath + pic.getLocalFileName();
						File file = new File(dstPath); // 获得图片的路径
						File parentFile = file.getParentFile();
						if (parentFile != null && !parentFile.exists()) {
							parentFile.mkdirs();
						}
						if (ImageTools.copyFile(srcFile.getAbsolutePath(), file.getAbsolutePath())) {
							intent.putExtra("imagePath", srcFile == null ? null : dstPath);
							intent.putExtra("thumbPath", srcFile == null ? null : dstPath);
						}
					
						
						// Re-enters with hasCache true, so the download step cannot run twice for
						// this tap.
						shareSilently(weibo, true);
						sendBroadcast(new Intent("com.veldelin.image.refresh_uistate"));
					} else {
						Toast.makeText(getApplicationContext(), 
								String.format(getString(R.string.share_failed_with), 
								ImageTools.getPlatformLabel(getApplicationContext(), weibo)), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else if ("ShortMessage".equals(platformName)) {
			((MMSShare)weibo).sendMMS(text, imagePath);
		} else if ("Email".equals(platformName)) {
			((EmailShare)weibo).sendEmail(text, imagePath);
		} else if ("Gmail".equals(platformName)) {
			((GmailShare)weibo).sendEmail(text, imagePath);
		} else {
			Platform.ShareParams sp = null;
			if (Wechat.NAME.equals(platformName)) {
				//让微信分享连续分享可以带有一句话和一张图片。
				sp = new Platform.ShareParams();
				sp.setTitle(getString(R.string.share_default_title));
				sp.setText(text);
				sp.setShareType(1);
				if(imagePath != null && new File(imagePath).exists()) {
					sp.setImagePath(imagePath);
					sp.setShareType(4);
				}
				sp.setUrl(titleUrl);
			}else if (WechatMoments.NAME.equals(platformName)) {
				//朋友圈分享需要在图文消息上显示文字。
				sp = new Platform.ShareParams();
				sp.setTitle(text);
				sp.setShareType(1);
				if(imagePath != null && new File(imagePath).exists()) {
					sp.setImagePath(imagePath);
					sp.setShareType(4);
				}
				sp.setUrl(titleUrl);
			}  else if (QQ.NAME.equals(platformName)) {
				sp = new Platform.ShareParams();
				sp.setTitle(getString(R.string.share_default_title));
				sp.setText(text);
				sp.setTitleUrl(titleUrl);
				sp.setImageUrl(thumbUrl);
				
			} else if (QZone.NAME.equals(platformName)) {
				sp = new Platform.ShareParams();
				sp.setTitle(text);
				sp.setTitleUrl(titleUrl);
				sp.setText(" ");
				sp.setImageUrl(thumbUrl);
			} else if (SinaWeibo.NAME.equals(platformName)) {
				sp = new Platform.ShareParams();
				sp.setText(text);
				sp.setImagePath(imagePath);
			} else if (Twitter.NAME.equals(platformName)) {
				Twitter.ShareParams  twsp = new Twitter.ShareParams();
				twsp.setText(text);
				twsp.setImagePath(imagePath);
				sp=twsp;
			}
			// The sharing notification is posted only in this branch, after params are built, and
			// even when sp ends up null.
			int icon = intent.getIntExtra("notif_icon", 0);
			String notif_title = intent.getStringExtra("notif_title");
			showNotification(getApplicationContext(), icon, notif_title, mHandler, 2 * 1000, getString(R.string.sharing));
			if (sp != null) {
				if (weibo instanceof Platform) {
					((Platform) weibo).share(sp);
				}
			}
		}
	}
	
	/**
	 * Fills in the icon and title from the launching Intent's extras and passes mHandler to the
	 * static builder for the delayed cancel.
	 */
	private void showNotification(long cancelTime, String text) {
		Intent intent = getIntent();
		if(intent == null) {
			return;
		}
		int icon = intent.getIntExtra("notif_icon", 0);
        String title = intent.getStringExtra("notif_title");
        showNotification(getApplicationContext(), icon, title, mHandler, cancelTime, text);
	}
	
	private static void showNotification(Context context, int icon, String title, Handler handler, long cancelTime, String content) {
		try {
			final NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears every notification this app has posted before showing the new one, so only
			// the latest status stays visible.
			nm.cancelAll();

			// 更新状态栏上的图标
			
			Notification notification = null;
	
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setTicker(content);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			builder.setOngoing(false);

			builder.setContentTitle(title);
			builder.setContentText(content);
			// A tap fires a PendingIntent for an empty Intent; auto-cancel also removes the
			// notification on tap.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
			notification = builder.build();
			
			// The seed is the current time, so two notifications built in the same millisecond get
			// the same id, and the second replaces the first.
			int id = new Random(System.currentTimeMillis()).nextInt();
			nm.notify(id, notification);
			
			// Callers pass 2000, so each notification is cancelled two seconds later on the
			// handler's thread. Zero or a negative value leaves it until it is tapped or cleared.
			if(cancelTime > 0) {
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(nm != null) {
							nm.cancel(id);
						}
					}
				}, cancelTime);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Plays the slide-down animation and calls the real finish only when it ends. onItemClick
	 * calls super.finish() directly and skips this.
	 */
	public void finish() {
		animHide.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ShareAllGird.super.finish();
				
			}
		});
		mContentView.clearAnimation();
		mContentView.startAnimation(animHide);
	}

	
	

	
	protected List<Object> getCustomizedWeiboList() {
		Platform[] totalPlats = ShareSDK.getPlatformList();
		List<Object> list = null;
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		
		// The +2 capacity is only a size hint; the list grows if all three custom kinds are found.
		list = new ArrayList<Object>(totalPlats.length + 2);
		for(Platform p : totalPlats) {
			list.add(p);
		}
		
		final PackageManager pm = getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		if (apps.size() > 0) {
			for (ResolveInfo info : apps) {
				if (info.activityInfo.packageName.equalsIgnoreCase("com.android.email")) {
					EmailShare share = new EmailShare(this, info);
					// contains compares with equals, so repeats are dropped only if these classes
					// define equals; otherwise each matching activity adds its own entry.
					if(!list.contains(share)) {
						list.add(share);
					}
				}else if (info.activityInfo.packageName.equalsIgnoreCase("com.google.android.gm")) {
					GmailShare share = new GmailShare(this, info);
					if(!list.contains(share)) {
						list.add(share);
					}
				}else if (info.activityInfo.packageName.equalsIgnoreCase("com.android.mms")) {
					MMSShare share = new MMSShare(this, info);
					if(!list.contains(share)) {
						list.add(share);
					}
				} 	
			}
		}
		
		return list;
	}
	
	/**
	 * Outcome code 3, handled on mHandler's thread rather than the callback's.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		if(v.equals(btnCancel)) finish();
	}
	
	/**
	 * Outcome code 1, handled on mHandler's thread.
	 */
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		mHandler.sendMessage(msg);
		
		
	}

	/**
	 * Recomputes the grid height against the new screen height.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		layoutGrid();
	}
	
	/**
	 * initContentView must run before setContentView and before the grid gets its adapter.
	 * weiboList must be built before ShareGridAdapter wraps it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		initContentView();
		initAnim();
		setContentView(mContentView);
		
		
		
	
		weiboList = getCustomizedWeiboList();
		
		mAdatper = new ShareGridAdapter(this, weiboList);
        	mGridView.setAdapter(mAdatper);
        	mGridView.setOnItemClickListener(this);
		mContentView.clearAnimation();
		mContentView.startAnimation(animShow);

		ShareSDK.logDemoEvent(1, null);
	}

	
	/**
	 * Failure code 2 by default. The exception's simple class name raises it to 4 for the three
	 * WeChat errors or 5 for a missing QQ client; those show a toast instead of a notification.
	 * Example: a QQClientNotExistException yields arg1 5.
	 */
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = platform;
		String clsName=t.getClass().getSimpleName();
		if("WechatClientNotExistException".equals(clsName)
				||"WechatTimelineNotSupportedException".equals(clsName)
				||"WechatFavoriteNotSupportedException".equals(clsName)){
			msg.arg1 = 4;
		}else if("QQClientNotExistException".equals(clsName)) {
			msg.arg1 = 5;
		}
		mHandler.sendMessage(msg);
	}

	@Override
    public void onItemClick(android.widget.AdapterView<?> parent,
            View view, int position, long id) {
    	// position indexes weiboList directly, matching the order given to the adapter.
    	Object item = weiboList.get(position);
    	// Only Platform items report outcomes back to this activity; custom shares get no
    	// listener.
    	if (item instanceof Platform) {
    		((Platform) item).setPlatformActionListener(this);
    	}
    	shareSilently(item, false);
    	// Closes at once, bypassing the overridden finish and its hide animation.
    	super.finish();
    }
}
