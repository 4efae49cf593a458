/*
 * Shows the list of image categories held by the shared data manager, minus the category matching
 * AppConfig.defaultMode, and opens a category's grid page when a row is tapped. Data is reloaded
 * by a pull gesture, by the refresh button, and once 500 ms after creation. Each reload's callback
 * refills the shared types list, then posts message 1000 to the handler. The handler ends the pull
 * animation, redraws the adapter, and saves the update time only when the reload succeeded.
 */
package com.veldelin.image;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.veldelin.image.a.TypeListAdapter;
import com.veldelin.image.model.Category;
import com.veldelin.image.util.ImageTools;
import com.veldelin.image.util.UpdateTimeStore;
import com.veldelin.image.view.pull.PullListener;
import com.veldelin.image.view.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class TypeTab extends TrackingActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullListener.OnRefreshListener {
	/**Pull-to-refresh wrapper around the type list*/
	private PullToRefreshListView pullRefreshList;
	private ListView listView;
	List<Category> types = new ArrayList<Category>();
	private ImageButton refreshButton;
	TypeListAdapter adapter;
	
	/**
	 * Message 1000 carries the outcome in arg1: 1 for success, 0 for failure. arg2 holds the new
	 * list size but is not read here.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1000:
					pullRefreshList.onRefreshComplete();
					adapter.notifyDataSetChanged();
					if (msg.arg1 == 1) {
						// Saves the current time under this page's key and shows the returned
						// value as the last-updated label.
						pullRefreshList.setLastUpdated(true, UpdateTimeStore.saveUpdateTime(getApplicationContext(), "com.veldelin.image.type_page", System.currentTimeMillis()));
						Toast.makeText(getApplicationContext(), R.string.refresh_list_success, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), R.string.refresh_list_fail, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
	private void initViews(){
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		pullRefreshList.setOnRefreshListener(this);
		// Shows the last successful refresh time stored under the same key that the handler writes
		// on success.
		pullRefreshList.setLastUpdated(true, UpdateTimeStore.getUpdateTime(this, "com.veldelin.image.type_page"));
		listView = pullRefreshList.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.drawable.line_gray));
		// A cache colour hint of 0 keeps the list background transparent while scrolling.
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);
		refreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(this);
		// Seeds the list from types that are already loaded, so rows appear before the first
		// reload finishes. Removing a Category built from defaultMode drops the first entry that
		// compares equal to it.
		if (AppConfig.getDataManager().loadedTypes.size() > 0) {
			types.clear();
			types.addAll(AppConfig.getDataManager().loadedTypes);	
			types.remove(new Category(AppConfig.defaultMode));
		}
		adapter = new TypeListAdapter(getApplicationContext(), types);
		listView.setAdapter(adapter);
	}
	
	protected synchronized void loadData(){
		AppConfig.getDataManager().refreshTypes(getApplicationContext(), true, new ImageDataManager.LoadCallback() {
			@Override
			public void onFailure() {
				handler.obtainMessage(1000, 0, 0).sendToTarget();
			}
			
			@Override
			public void onSuccess(Object data) {
				// When the manager holds no types, the previous list is kept, but the reload is
				// still reported as a success.
				if (AppConfig.getDataManager().loadedTypes.size() > 0){
					types.clear();
					types.addAll(AppConfig.getDataManager().loadedTypes);
					types.remove(new Category(AppConfig.defaultMode));
				}
				handler.obtainMessage(1000, 1, types.size()).sendToTarget();
			}
		});
	}

	@Override
	public void onRefresh(int direction) {
		loadData();
	}

	@Override
	public void onClick(View v) {
		if (v == refreshButton) {
			ImageTools.rotateView(v);
			pullRefreshList.setRefreshing();
			loadData();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type_list_page);
			
		initViews();
		// The spinner is shown only when nothing is cached yet, but the reload always runs.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AppConfig.getDataManager().loadedTypes.size() == 0){
					pullRefreshList.setRefreshing();
				}
				loadData();
			}
		}, 500);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		// Row positions count the pull list's header views, so with one header, position 1 maps to
		// types.get(0).
		TypeGridPage.start(this, types.get(position-listView.getHeaderViewsCount()).id);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
