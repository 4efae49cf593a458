/*
 * Shows a pull-to-refresh list of recommended items and, once the user confirms in a dialog, opens
 * the tapped item's apk URL. Every load goes through loadApps, which either starts a fetch thread
 * or only posts message 10000. The thread posts 10001 with a non-empty result and then 10000, so
 * the handler swaps the list contents and refreshes the adapter on the UI thread. The list is
 * static and shared by every instance, so a later onCreate reuses it without fetching unless
 * clearApps has emptied it.
 */
package com.veldelin.image;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldelin.image.model.Joke;
import com.veldelin.image.util.UpdateTimeStore;
import com.veldelin.image.view.pull.PullToRefreshListView;
import com.veldelin.image.view.pull.PullListener;
import com.veldelin.web.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SuggestAppActivity extends TrackingActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullListener.OnRefreshListener
{

	private PullToRefreshListView refreshListView;
	private ListView listView;
	/**
	 * Never reassigned, only cleared and refilled, so the adapter, which wraps this same object,
	 * sees each new result after notifyDataSetChanged.
	 */
	private static List<Joke> apps = new ArrayList<Joke>();
	private AppListAdapter adapter;
	private ProgressDialog progressDialog;

	// 10000: show the loaded list, 10001: take the fetched list, store and show the update time
	protected Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 10000:
					// After a failed or empty first fetch no adapter is set, but the dialog and
					// the refresh indicator are still closed below.
					if (apps != null && apps.size() > 0){
						if (null == adapter){
							adapter = new AppListAdapter(SuggestAppActivity.this, apps);
							listView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					}
					if (null != progressDialog){
						progressDialog.dismiss();
					}
					// Runs on every 10000, including the first load from onCreate that no pull
					// started.
					refreshListView.onRefreshComplete();
					break;
				case 10001:
					// The adapter's list is replaced here, on the UI thread.
					apps.clear();
					apps.addAll((List<Joke>) msg.obj);
					refreshListView.setLastUpdated(true, 
							UpdateTimeStore.saveUpdateTime(getApplicationContext(), 
									"SuggestAppActivity", 
									System.currentTimeMillis()));
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.btn_back:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_suggest_page);
		initViews();
		loadApps(false);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// A fetch still running at stop would otherwise leave the dialog up; when its 10000
		// arrives, the handler dismisses the dialog again.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	private void initViews()
	{
		refreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		refreshListView.setOnRefreshListener(this);
		// Reads the time stored under the same key that message 10001 writes.
		refreshListView.setLastUpdated(true, UpdateTimeStore.getUpdateTime(this, "SuggestAppActivity"));
		listView = refreshListView.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.drawable.line_gray));
		// A cache hint of 0 is transparent, so rows don't flash a solid background while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	public synchronized void loadApps(boolean loadNew)
	{
		// onCreate passes false, so returning to the screen after a successful load shows the kept
		// list with no network call; a pull passes true and always fetches.
		if (loadNew || apps == null || apps.size() <= 0)
		{
			if (progressDialog == null){
				// Created once and reused by later loads.
				progressDialog = new ProgressDialog(SuggestAppActivity.this);
				progressDialog.setMessage(getString(R.string.dialog_loading));
			}
			progressDialog.show();
			new Thread(){
				public void run(){
					// Runs off the UI thread; a null or empty result leaves the current list as it
					// was.
					List<Joke> list = AppConfig.getDataManager().fetchRecommendations();
					if (list != null && list.size() > 0)
					{
						// Queued before 10000, so the list and the time change only for a load
						// that returned items.
						handler.obtainMessage(10001, list).sendToTarget();
					}
					handler.sendEmptyMessage(10000);
				}
			}.start();
		} else {
			handler.sendEmptyMessage(10000);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.down_load_app);
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				downloadApp(position);
			}
		});
		builder.show();
	}

	private void downloadApp(int position)
	{
		// The index is checked against the current size because the list may have been cleared or
		// replaced between the tap and the confirm.
		if (apps != null && position < apps.size())
		{
			Uri u = Uri.parse(apps.get(position).apkUrl);
			Intent i = new Intent(Intent.ACTION_VIEW, u);
			try
			{
				// A failure to start the view intent, such as no app handling the URL, is caught
				// and only printed.
				startActivity(i);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empties the shared list, so the next onCreate call to loadApps(false) fetches again.
	 */
	public static void clearApps()
	{
		apps.clear();
	}

	class AppListAdapter extends ArrayAdapter<Joke>
	{

		private LayoutInflater inflater;

		public AppListAdapter(Context context, List<Joke> objects)
		{
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates a fresh row on every call instead of reusing convertView.
			convertView = inflater.inflate(R.layout.app_list_item, parent, false);
			TextView appTitle = (TextView) convertView.findViewById(R.id.app_title);
			TextView appFeature = (TextView) convertView.findViewById(R.id.app_feature);
			ImageView appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
			Joke joke = getItem(position);
			appTitle.setText(joke.title);
			appFeature.setText(joke.feature);
			Drawable drawable = ImageLoader.loadDrawable(joke.imgUrl, appIcon, new ImageLoader.ImageLoadCallback()
			{
				@Override
				public void onImageLoaded(Drawable d, ImageView imageView, String url)
				{
					if (d != null){
						imageView.setImageDrawable(d);
					} else {
						imageView.setImageResource(R.drawable.default_thumbnail);
					}
				}

				@Override
				public void onProgress(int progress, ImageView imageView, String url,
						int max) {	
				}
			});
			// A non-null return is shown at once; otherwise the default thumbnail shows until the
			// callback, when invoked, sets the loaded image or the default.
			if (drawable != null){
				appIcon.setImageDrawable(drawable);
			} else {
				appIcon.setImageResource(R.drawable.default_thumbnail);
			}
			return convertView;
		}

	}

	@Override
	public void onRefresh(int direction) {
		// The direction is ignored: a pull either way forces a fetch.
		loadApps(true);		
	}
}
