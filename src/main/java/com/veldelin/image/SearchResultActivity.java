/*
 * Searches the already-loaded picture cache for titles containing a keyword and shows the matches
 * in a waterfall grid. onCreate sizes the columns, binds the views and starts a background scan.
 * The scan fills images and then messages handler, which runs on the UI thread and either lays the
 * grid out or reports that nothing matched and closes the screen. layoutImages passes each picture
 * to addImage, which places it in the currently shortest column and records it in the waterfall
 * view's shared column arrays and maps. A rotation, seen in onResume or onConfigurationChanged,
 * recomputes the columns and lays the same list out again.
 */
package com.veldelin.image;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelin.image.model.Picture;
import com.veldelin.image.util.ImageTools;
import com.veldelin.image.util.Logger;
import com.veldelin.image.view.pull.PullListener;
import com.veldelin.image.view.pull.PullToRefreshWaterFallView;
import com.veldelin.waterfall.FlowView;
import com.veldelin.waterfall.ImageItemView;
import com.veldelin.waterfall.WaterFallView;
import com.veldelin.waterfall.WaterfallConfig;

import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends TrackingActivity implements
		View.OnClickListener, PullListener.OnRefreshListener {
	private static final int MSG_SEARCH_IMAGES_FINISHED = 1000;

	private String keyword;
	private PullToRefreshWaterFallView pullRefreshView;
	private WaterFallView waterfallView;
	private ProgressDialog progressDialog;
	private int orientation;
	private List<Picture> images = new ArrayList<Picture>();
	private int columnWidth = 0;
	private int columnCount = 2;

	/**
	 * Created during construction on the UI thread, so its messages are handled there even when
	 * sent from the search thread; an empty result shows a toast and closes the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCH_IMAGES_FINISHED:
				dismissProgress();
				if (images.size() > 0) {
					layoutImages();
				} else {
					Toast.makeText(SearchResultActivity.this,
							getString(R.string.search_result_null),
							Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
		}
	};

	/**
	 * After a rotation the column geometry must be recomputed and pushed into the waterfall view
	 * before the items are laid out again at the new width.
	 */
	private void reload() {
		calculateColumns();
		waterfallView.setLayout(columnWidth, columnCount);
		layoutImages();
	}

	/**
	 * index is the 1-based position from layoutImages and row is its grid row; index also keys
	 * fileNames and itemViews.
	 */
	private void addImage(Picture picture, int row, int index) {
		Logger.info("SearchResultActivity", "Add Imagem, row = " + row
				+ "; id = " + index);

		ImageItemView itemView = new ImageItemView(this, row, index,
				columnWidth, picture);

		itemView.getFlowView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlowView flowView = (FlowView) v;
				int index = flowView.getIndexID();
				// The flow view carries the 1-based index it was created with, so subtracting one
				// gives the position in images to open.
				ViewImagePage.launch(SearchResultActivity.this, images,
						index - 1);
			}
		});

		// put the item into the shortest column
		int minIndex = FlowView.indexOfMin(waterfallView.columnCounts);
		itemView.setColumnIndex(minIndex);
		waterfallView.columns.get(minIndex).addView(itemView);
		waterfallView.columnCounts[minIndex] += itemView.getItemHeight();

		// Maps the item's slot within the column (the per-column counter before its increment
		// below) to the column's total height after this item.
		waterfallView.columnIndexes[minIndex].put(
				waterfallView.columnTops[minIndex],
				waterfallView.columnCounts[minIndex]);
		waterfallView.columnBottoms[minIndex] = waterfallView.columnTops[minIndex];
		waterfallView.fileNames.put(index, itemView.getFileName());
		waterfallView.itemViews.put(index, itemView);
		waterfallView.columnTops[minIndex]++;
	}

	/**
	 * Uses the preferred column width on screens wider than maxWidth and the minimum width
	 * otherwise, then splits the screen evenly; e.g. a 720-pixel screen with a 240 minimum gives 3
	 * columns of 240, and integer division drops any remainder.
	 */
	private void calculateColumns() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		if (screenWidth > VeldelinApplication.maxWidth) {
			columnCount = screenWidth / VeldelinApplication.columnWidth;
		} else {
			columnCount = screenWidth / VeldelinApplication.minColumnWidth;
		}
		columnWidth = screenWidth / columnCount;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		keyword = getIntent().getStringExtra("extra_keyword");
		setContentView(R.layout.favorite_tab);

		orientation = ImageTools.getScreenOrientation(this);
		// Must run before initViews, which configures the waterfall with the resulting width and
		// count.
		calculateColumns();
		initViews();
		searchImages();
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void searchImages() {
		// With a null or empty keyword nothing is searched, no dialog appears and the grid stays
		// empty.
		if (!TextUtils.isEmpty(keyword)) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// Lowercasing the keyword and each title makes matching ignore case; trimming drops
			// spaces around the keyword.
			final String lowerKeyword = keyword.toLowerCase().trim();
			new Thread() {
				public void run() {
					for (List<Picture> pictures : AppConfig.getDataManager()
							.getCache().values()) {
						for (Picture pic : pictures) {
							if (pic.title.toLowerCase().contains(lowerKeyword)) {
								// A picture found in more than one cached list is added once,
								// judged by Picture equality.
								if (!images.contains(pic)) {
									images.add(pic);
								}
							}
						}
					}
					// Sent even when nothing matched, so the dialog is dismissed and the empty
					// case is handled.
					handler.sendEmptyMessage(MSG_SEARCH_IMAGES_FINISHED);
				};
			}.start();
		}
	}

	private void initViews() {
		View backView = findViewById(R.id.btn_back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.text_layout_title);
		title.setText(String.format(getString(R.string.search_result), keyword));
		pullRefreshView = (PullToRefreshWaterFallView) findViewById(R.id.waterfall_scroll);
		pullRefreshView.setPullToRefreshEnabled(false);
		waterfallView = pullRefreshView.getRefreshableView();
		WaterfallConfig waterfallConfig = new WaterfallConfig(columnWidth,
				columnCount);
		waterfallView.setup(waterfallConfig, waterfallView);
	}

	private void layoutImages() {
		int count = images.size();
		// reset runs only when there is something to show; the loop then starts at lastPosition,
		// so positions already counted there are skipped.
		if (count > 0) {
			waterfallView.reset();
		}
		for (int i = waterfallView.lastPosition; i < count; i++) {
			waterfallView.lastPosition++;
			// The row is the 1-based position divided by the column count, rounded up: with 3
			// columns, positions 1 to 3 are row 1 and position 4 is row 2.
			int itemRow = (int) Math.ceil((double) waterfallView.lastPosition
					/ columnCount);
			addImage(images.get(i), itemRow, waterfallView.lastPosition);
		}
		waterfallView.requestLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		int screenOrientation = ImageTools.getScreenOrientation(this);
		// Lays out again only when the orientation differs from the one recorded at creation or at
		// the last change.
		if (screenOrientation != orientation) {
			reload();
			orientation = screenOrientation;
		}
	}

	@Override
	public void onRefresh(int direction) {
		pullRefreshView.onRefreshComplete();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissProgress();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		reload();
	}
}
