/*
 * Shows the pictures from the data manager's list for AppConfig.defaultTypeId as a waterfall grid
 * whose column count follows the screen width. onCreate computes the columns and sets up the grid.
 * onResume posts a message whose handler rebuilds the grid from a fresh copy of the list, and a
 * change of orientation recomputes the columns and rebuilds it again. Tapping an item opens
 * ViewImagePage on that copy at the item's position.
 */
package com.veldelin.image;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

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

/**
 * 收藏夹标签页
 *
 */
public class FavoriteTab extends TrackingActivity implements PullListener.OnRefreshListener {

	/** 瀑布流显示 */
	private WaterFallView waterfallGrid;

	/** 瀑布流分列 */
	private int columnsCount = 1;

	/** 布局状态布尔 */
	private boolean loaded = false;

	/** 栏目宽度 */
	private int columnWidth = 0;

	/** 栏目数量 */
	private int columnCount = 2;

	/** 屏幕朝方向 */
	private int orientation;

	/**
	 * Pull-to-refresh wrapper whose refreshable view is the waterfall grid.
	 */
	private PullToRefreshWaterFallView waterfallView;

	/** The pictures that loadImages last built the grid from */
	private List<Picture> listData;

	/**
	 * 加载图片的消息处理器
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000: {// 加载图片
				loadImages();
			}
				break;

			}
		}

	};

	/**
	 * Picks a reference width by display size, then fits whole columns and spreads the display
	 * width over them. For example, a 1080-pixel display with a 240-pixel reference gives 1080 /
	 * 240 = 4 columns of 270 pixels.
	 */
	private void computeColumnLayout() {
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		int standardWidth = displayWidth > VeldelinApplication.maxWidth ? VeldelinApplication.columnWidth
				: VeldelinApplication.minColumnWidth;// 参考的标准宽度
		this.columnCount = displayWidth / standardWidth;
		this.columnWidth = displayWidth / columnCount;
	}

	/**
	 * 向瀑布流添加项目
	 * 
	 * @param picture
	 *            用来创建图片视图的数据
	 * @param indexID
	 *            展示次序ID
	 */
	private void addImage(Picture picture, int row, int indexID) {
		Logger.info("FavoriteTab", "Add Imagem, row = " + row + "; id = " + indexID);

		ImageItemView imageItemView = new ImageItemView(this, row, indexID, columnWidth, picture);

		// 点击图片打开图片详细信息页
		imageItemView.getFlowView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开图片的详细信息页
				FlowView flowView = (FlowView) v;
				// Index IDs start at 1, as loadImages assigns them, while listData positions start
				// at 0.
				int position = flowView.getIndexID() - 1;
				ViewImagePage.launch(FavoriteTab.this, listData, position);
			}
		});

		// columnCounts holds the summed item heights of each column, so each new item goes to the
		// currently shortest column.
		int columnIndex = FlowView.indexOfMin(waterfallGrid.columnCounts);
		// 放入高度最小的列
		imageItemView.setColumnIndex(columnIndex);
		LinearLayout colLayout = waterfallGrid.columns.get(columnIndex);
		colLayout.addView(imageItemView);
		waterfallGrid.columnCounts[columnIndex] += imageItemView.getItemHeight();
		// columnTops counts the items in each column; this map stores, for the item's slot in the
		// column, the column height after adding it.
		waterfallGrid.columnIndexes[columnIndex].put(waterfallGrid.columnTops[columnIndex], waterfallGrid.columnCounts[columnIndex]);
		waterfallGrid.columnBottoms[columnIndex] = waterfallGrid.columnTops[columnIndex];
		waterfallGrid.fileNames.put(indexID, imageItemView.getFileName());
		waterfallGrid.itemViews.put(indexID, imageItemView);
		waterfallGrid.columnTops[columnIndex]++;
	}

	/**
	 * New column sizes must be in place before loadImages rebuilds the items.
	 */
	private void refreshLayout() {
		computeColumnLayout();

		waterfallGrid.setLayout(columnWidth, columnCount);

		loadImages();
	}

	private void initViews() {
		findViewById(R.id.btn_back).setVisibility(View.GONE);
		waterfallView = (PullToRefreshWaterFallView) this.findViewById(R.id.waterfall_scroll);
		// Refresh is disabled; onRefresh only ends the refresh state.
		waterfallView.setPullToRefreshEnabled(false);
		waterfallGrid = waterfallView.getRefreshableView();
		// Uses the width and count that onCreate has already computed.
		WaterfallConfig config = new WaterfallConfig(columnWidth, columnCount);
		waterfallGrid.setup(config, waterfallGrid);
		
	}

	/**
	 * Items are added from the grid's lastPosition up to the list size, and each step advances
	 * lastPosition first, so index IDs run 1, 2, 3 and so on. The row is the ID divided by the
	 * column count, rounded up: with 2 columns, ID 5 lands in row ceil(2.5) = 3.
	 */
	private void loadImages() {
		int size = AppConfig.getDataManager().getList(AppConfig.defaultTypeId).size();

		waterfallGrid.reset();
		// listData is a copy, so the click handler opens the same list the grid was built from
		// even if the manager's list changes later.
		listData = new ArrayList<Picture>(AppConfig.getDataManager().getList(AppConfig.defaultTypeId));
		for (int i = waterfallGrid.lastPosition; i < size; i++) {
			waterfallGrid.lastPosition++;
			addImage(listData.get(i), (int) Math.ceil((double) waterfallGrid.lastPosition / columnCount),
					waterfallGrid.lastPosition);
		}

		waterfallGrid.requestLayout();
	}

	@Override
	public void onRefresh(int direction) {
		// 结束刷新状态
		waterfallView.onRefreshComplete();
	}

	/**
	 * Keeps orientation current so that onResume does not rebuild the grid a second time for the
	 * same rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		this.orientation = newConfig.orientation;
		
		refreshLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_tab);

		// 初始化各组件
		orientation = ImageTools.getScreenOrientation(this);
		
		computeColumnLayout();
		
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The rebuild runs from the message queue after onResume returns, not during this call.
		handler.obtainMessage(1000).sendToTarget();
		
		// Catches a rotation that happened while the page was not in front.
		int newOrientation = ImageTools.getScreenOrientation(this);
		if (newOrientation != this.orientation) {
			this.refreshLayout();
			this.orientation = newOrientation;
		}
	}
}
