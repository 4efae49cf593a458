/*
 * Static helpers for the picture app's screens: screen metrics, ShareSDK share intents and
 * platform labels, comments, likes and favourites kept through AppConfig's data manager and
 * reported via PictureService, update checks, and small file tasks for the text cache and saved
 * images. Network calls run on a background thread, through ImageDataManager.runWithNetwork or a
 * plain Thread. Their results come back through runOnUiThread or a Handler created by the caller,
 * so UI work stays on the calling thread. cacheDir and platformNames are the only shared state,
 * and both are set when the class loads. Saving and sharing both copy a cached image with
 * copyFile, which relies on createFile.
 */
package com.veldelin.image.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.CustomShare;
import cn.sharesdk.onekeyshare.ShareAllGird;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;

import com.veldelin.image.AppConfig;
import com.veldelin.image.ImageDataManager;
import com.veldelin.image.VeldelinApplication;
import com.veldelin.image.R;
import com.veldelin.image.download.BatchDownloader;
import com.veldelin.image.model.Picture;
import com.veldelin.image.model.VersionInfo;
import com.veldelin.web.ImageLoader;
import com.veldelin.web.PictureService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageTools {
	/**
	 * Base directory for the cached text files read by getCachedText and written by writeTextFile;
	 * fixed once when the class loads.
	 */
	private static final String cacheDir = ImageLoader.getRootDir();
	
	public static int getScreenHeight(Activity context){
		WindowManager windowManager = context.getWindowManager(); 
		Display display = windowManager.getDefaultDisplay(); 
		int screenHeight = display.getHeight();
		return screenHeight;
	}
	
	/**
	 * This method converts dp unit to equivalent pixels, depending on device density. 
	 * 
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * @return the equivalent pixel count, rounded
	 */
	public static int dpToPx(Context context, float dp){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Adds 0.5 before the int cast to round to the nearest pixel: 11dp at density 1.5 gives
	    // 16.5 + 0.5 = 17.0, so 17.
	    return (int) ((dp * metrics.density) + 0.5f);
	}
	
	 /**
	  * Looks up a drawable named logo_ plus the lowercased platform name, so a name of SinaWeibo
	  * looks up logo_sinaweibo. Returns 0 when the platform or its name is null or no such
	  * drawable exists, since getIdentifier yields 0 then.
	  */
	 public static int getPlatformLogoId(Context context, Platform platform){
		final String bnLogoTargetName;
		int id = 0;
		if ((platform == null) || (platform.getName() == null))
		{
			return id;
		}

		bnLogoTargetName = "logo_" + platform.getName().toLowerCase();
		id = context.getResources().getIdentifier(bnLogoTargetName,
				"drawable", context.getPackageName());
		return id;
	}
	 
	
	/**
	 * Builds an ACTION_SEND intent pinned to the stock email app if it is installed, else to the
	 * Gmail app. When neither is found the package stays unset and the system picks a handler; the
	 * lookup exceptions are only logged.
	 */
	public static Intent getEmailIntent(Context context)
	{
		final String GOOGLE_MAIL_PACKAGE = "com.google.android.gm";
		final String MAIL_PACKAGE = "com.android.email";
		String packageName = null;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(MAIL_PACKAGE, PackageManager.GET_ACTIVITIES);
			packageName = MAIL_PACKAGE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageName == null)
		{
			try {
				pm.getPackageInfo(GOOGLE_MAIL_PACKAGE, PackageManager.GET_ACTIVITIES);
				packageName = GOOGLE_MAIL_PACKAGE;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (packageName != null)
		{
			intent.setPackage(packageName);
		}
		return intent;
	}
	
	/**
	 * Packs the picture and the share texts as extras for the ShareAllGird screen. When the
	 * picture is in the image cache, its file is copied under ImageLoader's cache dir with the
	 * picture's local file name. imagePath and thumbPath then both point at that copy, and they
	 * are added only if the copy succeeded.
	 */
	public static Intent createShareIntent(Context context, Picture pic){
		Intent intent = new Intent(context, ShareAllGird.class);
		intent.putExtra("picture", pic);
		
		// Title for notification
		intent.putExtra("notif_icon", R.drawable.ic_launcher);
		intent.putExtra("notif_title", context.getString(R.string.app_name));

		// Intent share to sina, or other remote sites
		intent.putExtra("title", context.getString(R.string.share_comment) + "\"" + pic.title + "\"");
		intent.putExtra("titleUrl", "http://www.picture-site.example/tupian/" + pic.id + ".htm");
		intent.putExtra("text", pic.title);
		intent.putExtra("imageUrl", pic.imageUrl);
		intent.putExtra("url", "http://www.picture-site.example");
		intent.putExtra("comment", context.getString(R.string.share_comment));
		intent.putExtra("site", context.getString(R.string.share_site));
		intent.putExtra("siteUrl", "http://www.picture-site.example");
		intent.putExtra("image_id", pic.id);
		if (pic.isCached()) {
			File srcFile = ImageLoader.getCacheFile(pic.imageUrl);
			String destName = ImageLoader.getCacheDir() + pic.getLocalFileName();
			File destFile = new File(destName);
			File destDir = destFile.getParentFile();
			if(destDir != null && !destDir.exists()){
				destDir.mkdirs();
			}
			
			boolean copySuccess = copyFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath());

			if(copySuccess){
				intent.putExtra("imagePath", srcFile == null ? null : destName);
				intent.putExtra("thumbPath", srcFile == null ? null : destName);
			}
		}

		return intent;
	}
	
	/**
	 * Decodes the file at 1/inSampleSize of its size. On OutOfMemoryError with retry set, it calls
	 * itself with the sample size doubled while that size is below 20. Starting from 1 the
	 * attempts go 1, 2, 4, 8, 16, 32, and a failure at 32 is only logged. Returns null when every
	 * attempt fails or any other exception occurs.
	 */
	public static Bitmap decodeSampledBitmap(String fileName, int inSampleSize, boolean retry){
		Options options;
		Bitmap bmp = null;
		// A sample size of 1 decodes at full size without Options.
		if(inSampleSize == 1){
			try{
				bmp = BitmapFactory.decodeFile(fileName);
			}catch(OutOfMemoryError e){
				if(retry && inSampleSize < 20){
					bmp = decodeSampledBitmap(fileName, inSampleSize*2, true);
				} else {
					e.printStackTrace();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		} else {
			options = new Options();
			options.inSampleSize = inSampleSize;
			try{
				bmp = BitmapFactory.decodeFile(fileName, options);
			}catch(OutOfMemoryError e){
				if(retry && inSampleSize < 20){
					bmp = decodeSampledBitmap(fileName, inSampleSize*2, true);
				} else {
					e.printStackTrace();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		return bmp;
	}
	
	
	
	/**
	 * Filled in a static initializer, so VeldelinApplication.getInstance() must already return the
	 * application when ImageTools is first loaded.
	 */
	static HashMap<String, String> platformNames = new HashMap<String, String>(8);
	static {
		platformNames.put(SinaWeibo.NAME, VeldelinApplication.getInstance().getString(R.string.sinaweibo));
		platformNames.put(QZone.NAME, VeldelinApplication.getInstance().getString(R.string.qzone));
		platformNames.put(Twitter.NAME, VeldelinApplication.getInstance().getString(R.string.twitter));
	}
	
	/**
	 * Resolves a label from a string resource named after the lowercased platform name, for either
	 * a ShareSDK Platform or a CustomShare. Returns an empty string for null, any other type, a
	 * null name or no matching resource.
	 */
	public static String getPlatformLabel(Context context, Object platform) {
		String label = "";
		if (platform == null)
			return label;
		String name = null;
		if (platform instanceof Platform) {
			name = ((cn.sharesdk.framework.Platform) platform).getName();
		} else if (platform instanceof CustomShare) {
			name = ((CustomShare) platform).getName();
		}

		if (name == null)
			return label;
		int labelId = context.getResources().getIdentifier(
				name.toLowerCase(), "string", context.getPackageName());
		if (labelId > 0) {
			label = context.getResources().getString(labelId);
		}
		return label;
	}
	
	/**
	 * Prefers the label from platformNames and falls back to the raw platform name when there is
	 * no entry or it is empty.
	 */
	public static String getPlatformDisplayName(Platform platform){
		String displayName = platformNames.get(platform.getName());
		if(TextUtils.isEmpty(displayName)){
			return platform.getName();
		}
		return displayName;
	}
	
	/**
	 * 从cache中获取字符串结果
	 */
	public static String getCachedText(String requestUrl) {
		// Same path rule as writeTextFile: cacheDir plus the file name ImageLoader derives from
		// the URL, so text written for a URL is read back here. Returns null when no such file
		// exists.
		String fileLocalPath = cacheDir + ImageLoader.getFileName(requestUrl);
		File f = new File(fileLocalPath);
		// cache file exist
		if (f.exists()) {
			return readTextFile(fileLocalPath, null);
		}
		return null;
	}
	
	/**
	 * Trims the text and rejects it locally if it is empty, reporting onFailure. Otherwise it
	 * posts the comment through ImageDataManager.runWithNetwork, and the server's JSON reply gives
	 * the toast text in fankui and the outcome in jieguo. Back on the UI thread the toast shows
	 * and the activity finishes only on success. onSuccess then receives the outcome, so it runs
	 * for failed posts too.
	 */
	public static void sendComment(final Activity activity, String text, final int picId, 
			final String userKey, final String userId, final String userName, final ImageDataManager.LoadCallback callback){
		
		final String content = text.trim();
		// Do not Send empty or null comments to server
		if(TextUtils.isEmpty(content)) {
			Toast.makeText(activity, R.string.comment_invalid_null, Toast.LENGTH_SHORT).show();
			if(callback != null){
				callback.onFailure();
			}
			return;
		}
			
		ImageDataManager.runWithNetwork(activity, new Runnable() {
			@Override
			public void run() {
				String postedName = userName;
				// The user name is cut to its first 12 characters before posting.
				if(postedName.length() > 12){
					postedName = postedName.substring(0, 12);					
				}
				// Defaults used when the reply is empty or not valid JSON: the failure message and
				// an empty status, which counts as not successful.
				String replyMessage = activity.getString(R.string.comment_failed);
				String status = "";
				String result = PictureService.postComment(picId, userKey, userId, postedName, content, AppConfig.isEnglish);
				if(!TextUtils.isEmpty(result)){
					Logger.info("Test", "Send comment result = " + result);
					try {
						JSONObject object = new JSONObject(result);
						replyMessage = object.getString("fankui");
						status = object.getString("jieguo");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final String toastMsg = replyMessage;
				// Success only when jieguo equals chenggong, ignoring case; any other value, or
				// the empty default, is a failure.
				final boolean success = status.equalsIgnoreCase("chenggong");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, toastMsg, Toast.LENGTH_SHORT).show();
						if(success){
							activity.finish();
						}
						if(callback != null){
							callback.onSuccess(success);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Shows the server's update message. OK opens downloadUrl through ACTION_VIEW, and Cancel only
	 * closes the dialog.
	 */
	public static void showUpdateDialog(final Context context, final VersionInfo info){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.update_content);
		builder.setMessage(info.getUpdateMessage());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(info.downloadUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(it);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * Checks connectivity before opening the share screen; isOneKeyShare is passed on as the
	 * silent extra.
	 */
	public static void shareImage(Context context, Picture pic, boolean isOneKeyShare){
		if(!VeldelinApplication.isNetworkConnected()){
			Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = createShareIntent(context, pic);
			if(intent != null){
				intent.putExtra("silent", isOneKeyShare);
				context.startActivity(intent);
			}
		}
	}
	
	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}
	
	/**
	 * Compares the installed versionCode with the one returned by the data manager's fetchInfo, on
	 * a background thread. showMessage switches on the progress dialog and the toasts for offline,
	 * failure and already-latest. The update dialog appears either way when a newer version
	 * exists.
	 */
	public static void checkUpdate(final Context context, final boolean showMessage){
		if(!VeldelinApplication.isNetworkConnected()){
			if(showMessage)
				Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(context);
		if(showMessage){
			progressDialog.setMessage(context.getString(R.string.update_checking));
			progressDialog.show();
		}

		// The Handler binds to the calling thread's Looper, so results are posted back to the
		// thread that called checkUpdate; that thread must have a Looper.
		final Handler handler = new Handler();
		new Thread(){
			@Override
			public void run() {
				// Falls back to 1 if the package lookup fails, so any server version above 1 is
				// offered.
				int versionCode = 1;
				PackageManager pm = context.getPackageManager();
				try {
					PackageInfo pkgInfo = pm.getPackageInfo(
							context.getPackageName(), PackageManager.GET_ACTIVITIES);
					versionCode = pkgInfo.versionCode;
					String versionName = pkgInfo.versionName;
					Logger.info("Tools", "Client version:" + versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				final VersionInfo info = AppConfig.getDataManager().fetchInfo();
				final int version = versionCode;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// The dialog is only showing when showMessage was true.
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						
						if(info == null){
							if(showMessage)
								Toast.makeText(context, R.string.check_version_failed, Toast.LENGTH_SHORT).show();
						} else if(info.versionCode > version) {
							showUpdateDialog(context, info);
						} else {
							if(showMessage)
								Toast.makeText(context, R.string.check_version_already_latest, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Does nothing for a null or empty platform list. A non-empty message replaces both the text
	 * and comment extras, and exceptions from the silent share are only logged.
	 */
	public static void shareToPlatforms(final Context context, final Platform[] platforms, Picture pic, String message){
		if(platforms == null || platforms.length <= 0){
			return;
		}
		final Intent shareIntent = createShareIntent(context, pic);
		if(shareIntent != null){
			if(!TextUtils.isEmpty(message)){
				shareIntent.putExtra("text", message);
				shareIntent.putExtra("comment", message);
			}
			try{
				ShareAllGird.shareSilently(context, shareIntent, platforms);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Turns the view once through 360 degrees over 1000 ms around its centre. The pivot is taken
	 * from the current size, so a view with zero width and height turns around its top-left
	 * corner.
	 */
	public static void rotateView(View view){
		float centerX = ((float)view.getWidth()) / 2;
		float centerY = ((float)view.getHeight()) / 2;
		Animation anim = new RotateAnimation(0, 360, centerX, centerY);
		anim.setDuration(1000);
		anim.setRepeatMode(Animation.RESTART);
		view.startAnimation(anim);
	}
	
	/**
	 * Only the MEDIA_MOUNTED state counts; read-only and all other states return false.
	 */
	public static boolean isSdCardMounted(){
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}
	
	public static int getScreenWidth(Activity context){
		WindowManager windowManager = context.getWindowManager(); 
		Display display = windowManager.getDefaultDisplay(); 
		int screenWidth = display.getWidth();
		return screenWidth;
	}
	
	/**
	 * Flips the favourite state through the data manager. The icon, toast and returned state
	 * change only when the add or remove call reports success; otherwise the old state is kept.
	 * The favourite_image broadcast is sent in every case, carrying the resulting state.
	 */
	public static boolean toggleFavourite(Context context, ImageButton b, Picture pic){
		boolean isFavourite = AppConfig.getDataManager().isItemFavorite(context, pic);
		if(isFavourite){
			if(AppConfig.getDataManager().removeFavorite(context, pic)){
				Toast.makeText(context, R.string.delete_favorite_success, Toast.LENGTH_SHORT).show();
				b.setImageResource(R.drawable.ico_favourite_gray);
				isFavourite = !isFavourite;
			}
		} else {
			if(AppConfig.getDataManager().addFavorite(context, pic)){
				Toast.makeText(context, R.string.add_favorite_success, Toast.LENGTH_SHORT).show();
				b.setImageResource(R.drawable.ico_favourite_orange);
				isFavourite = !isFavourite;
			}
		}
		
		Intent intent = new Intent("com.veldelin.image.favourite_image");
		intent.putExtra("com.veldelin.image.favourite_image", isFavourite);
		context.sendBroadcast(intent);
		return isFavourite;
	}
	
	/**
	 * Streams the source into the destination in 1024-byte chunks. The source is opened first, so
	 * a missing source fails before the destination is touched. createFile with overwrite true
	 * then deletes any existing destination and makes its parent folders. Any exception returns
	 * false.
	 */
	public static boolean copyFile(String srcFilePath, String destFilePath){
		try {
			@SuppressWarnings("resource")
			InputStream inStream = new FileInputStream(srcFilePath); // 读入原文件
			createFile(destFilePath, true);
			OutputStream fs = new FileOutputStream(destFilePath);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((length = inStream.read(buffer)) > 0) {
				fs.write(buffer, 0, length);
			}
			fs.flush();
			fs.close();
			inStream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 把字符串写入 cache 目录下的文件中
	 * 
	 * @param _isOverWrite
	 *            ：是否覆盖已有文件
	 */
	public static boolean writeTextFile(String requestUrl, String _outString, boolean _isOverWrite) {
		// Returns true whether the text was written or an existing file was kept, and false only
		// on an IOException.
		String fileName = ImageLoader.getFileName(requestUrl);
		try {
			// create cache file with full dir; an existing file that must not be overwritten is left as is
			if (!createFile(cacheDir + fileName, _isOverWrite)) {
				FileWriter _fileWriter = new FileWriter(cacheDir + fileName);
				PrintWriter _printWriter = new PrintWriter(_fileWriter);
				_printWriter.write(_outString);
				_fileWriter.close();
				_printWriter.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Makes the parent folders and an empty file. Returns true only when the file already exists
	 * and isOverWrite is false. After deleting, creating, or a failed creation it returns false,
	 * which writeTextFile reads as the cue to write.
	 */
	public static boolean createFile(String fileName , boolean isOverWrite)
	{
		boolean isCreate=false;
		File file=new File(fileName);
		//if file exist
		if(file.exists())
		{
			if(!isOverWrite)
				//file exist and not overwrite
				return true;
			else
				//file exist and need overwrite ,so delete it firstly
				file.delete();
		}
		try {
			// get parent dir
			File parentDir = file.getParentFile();
			if (parentDir != null) {
				parentDir.mkdirs();
			}
			// mk file
			file.createNewFile();
		} catch (IOException e) {
			System.out.println("Create file failed:"+file.getPath());
		}
		return isCreate;
	}
	
	/**
	 * Reads the file line by line with the given encoding, or UTF-8 when it is null. Lines are
	 * joined without separators because readLine strips them, so a file holding a, a newline and b
	 * yields ab. A missing or unreadable file gives whatever was read, down to an empty string.
	 */
	public static String readTextFile(String path, String encoding) {
		if(encoding == null) {
			encoding = "UTF-8";
		}
		StringBuilder sb = new StringBuilder("");
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding));
			String line = "";
			while ((line = br.readLine()) != null)
				sb.append(line);
		} catch (FileNotFoundException e) {
			// missing file: return what was read
		} catch (IOException e) {
			// read error: return what was read so far
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return sb.toString();
	}
	
	/**
	 * Recursively calls delete on each file beneath dirPath; does nothing if the path is missing
	 * or is not a directory.
	 */
	public static void deleteDirectory(String dirPath){
		File dir = new File(dirPath);
		if(dir.exists() && dir.isDirectory()){
			File[] files = dir.listFiles();
			if(files != null){
				for(File file : files){
					if(file.isDirectory()){
						deleteDirectory(file.getAbsolutePath());
					} else {
						file.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Toggles the like state of a picture and reports it to the server.
	 * @return true if pic is liked, otherwise false
	 */
	public static boolean toggleLike(final Context context, ImageButton b, final Picture pic){
		
		// The local state flips at once, and the icon and toast follow it. likeCount changes only
		// when the data manager reports that the id was actually added or removed.
		Boolean isLiked = AppConfig.getDataManager().isFavorite(pic.id);
		if(isLiked){
			isLiked = false;
			if(AppConfig.getDataManager().removeFavoriteId(context, pic.id)){
				pic.likeCount--;
			}
			b.setImageResource(R.drawable.ico_like_gray);
			Toast.makeText(context, R.string.delete_like_finish, Toast.LENGTH_SHORT).show();
		} else {
			isLiked = true;
			if(AppConfig.getDataManager().addFavoriteId(context, pic.id)){
				pic.likeCount++;
			}
			b.setImageResource(R.drawable.ico_like_blue);
			Toast.makeText(context, R.string.add_like_finish, Toast.LENGTH_SHORT).show();
		}
		
		// Handler bound to the calling thread, which must have a Looper. The like_image broadcast,
		// carrying the new state and the picture id, is posted through it after the server call
		// returns, whatever the server replied.
		final Handler handler = new Handler();
		final boolean likedValue = isLiked;
		ImageDataManager.runWithNetwork(context, new Runnable() {
			
			@Override
			public void run() {
				String status = context.getString(R.string.operation_failed);
				String result = PictureService.likePicture(pic.id, likedValue);
				if(!TextUtils.isEmpty(result)){
					Logger.info("Test", "Send like image result = " + result);
					try {
						JSONObject object = new JSONObject(result);
						String replyMessage = object.getString("fankui");
						if(replyMessage.equalsIgnoreCase("ok")){
							status = context.getString(R.string.operation_success);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent("com.veldelin.image.like_image");
						intent.putExtra("com.veldelin.image.like_image", likedValue);
						intent.putExtra("id", pic.id);
						context.sendBroadcast(intent);
					}
				});
			}
		});
		
		// Returns the new state at once, before the server has answered.
		return isLiked;
	}
	
	/**
	 * Saves with the cache check on, so an uncached picture is downloaded first.
	 */
	public static boolean saveImage(Context context, Picture pic){
		return saveImageInternal(context, pic, false);
	}
	
	public static int getScreenOrientation(Activity context){
		WindowManager windowManager = context.getWindowManager(); 
		Display display = windowManager.getDefaultDisplay(); 
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Width equal to height counts as portrait.
		return screenWidth > screenHeight ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * A cached picture is copied from the image cache to ImageLoader's save dir, and a media scan
	 * is requested so the gallery lists it right away. An uncached one is fetched by a single-item
	 * BatchDownloader while online. The listener then calls back in with userCached true, skipping
	 * the cache check, to copy it. The return value only reflects the immediate copy, so the
	 * download path returns false even when the later save works.
	 */
	private static boolean saveImageInternal(final Context context, final Picture pic, boolean userCached){
		boolean success = false;
		if(userCached || pic.isCached()){
			if(isSdCardMounted()){
				File srcFile = ImageLoader.getCacheFile(pic.imageUrl);
				String destName = ImageLoader.getSaveDir() + pic.getLocalFileName();
				File destFile = new File(destName);
				File destDir = destFile.getParentFile();
				if(destDir != null && !destDir.exists()){
					destDir.mkdirs();
				}
				
				boolean copySuccess = copyFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
				
				if(copySuccess){
					Uri destination = Uri.fromFile(destFile);
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destination));	//obtain latest SD card data, so you can find it in gallery immediately
					Toast.makeText(context, context.getString(R.string.image_save_success)+destName, Toast.LENGTH_LONG).show();	//the specific address for pictures located, tell users
					success = true;
				} else {
					Toast.makeText(context, R.string.image_save_failed, Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(context, R.string.insert_sd_card, Toast.LENGTH_LONG).show();	//prompt users to insert SD card
			}
		}else{
			if(VeldelinApplication.isNetworkConnected()){
				Toast.makeText(context, R.string.save_image_background, Toast.LENGTH_SHORT).show();
				
				BatchDownloader downloader = new BatchDownloader();
				List<Picture> pics = new ArrayList<Picture>(1);
				pics.add(pic);
				downloader.start(pics, new BatchDownloader.BatchListener() {
					
					@Override
					public void onTaskFinish(int finished, int failed, int total, int id, boolean ok) {
						// With one picture total is 1: when finished equals it the copy proceeds
						// and the UI refresh broadcast is sent; otherwise the save-failed toast
						// shows.
						if(finished == total){
							saveImageInternal(context, pic, true);
							context.sendBroadcast(new Intent("com.veldelin.image.refresh_uistate"));
						} else {
							Toast.makeText(context, R.string.image_save_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			} else {
				Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}
		
		return success;
	}
}
