/*
 * Shows the pictures of one category in a pull-to-refresh waterfall grid and loads its numbered
 * pages on demand. Pages reach the shared data manager by several paths: loadPage for one page per
 * pull, preloadPages for a range on a background thread, and updateCountHint or loadTypeData for
 * the newest page. Each path posts message 1000 to the handler, which rebuilds or extends the grid
 * through appendItems on the UI thread. loadedPages is kept sorted, and its first and last entries
 * are saved as the display page range that bindTypeData restores on the next visit. A broadcast
 * receiver keeps typeInfo and totalPages in step with type-list refreshes.
 */
package com.veldelin.image;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelin.image.model.Category;
import com.veldelin.image.model.Picture;
import com.veldelin.image.util.ImageTools;
import com.veldelin.image.util.Logger;
import com.veldelin.image.util.UpdateTimeStore;
import com.veldelin.image.view.PagePicker;
import com.veldelin.image.view.pull.PullListener;
import com.veldelin.image.view.pull.PullToRefreshWaterFallView;
import com.veldelin.waterfall.FlowView;
import com.veldelin.waterfall.ImageItemView;
import com.veldelin.waterfall.WaterFallView;
import com.veldelin.waterfall.WaterfallConfig;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Pull events go straight to loadPage through onRefresh, and one onClick serves the toolbar
 * buttons and the title.
 */
public class TypeGridPage extends TrackingActivity implements
		View.OnClickListener, PullListener.OnRefreshListener {
	/**
	 * Read from the "type_id" extra, with 0 when it is absent; it keys the data manager list, the
	 * saved page range and the update-time labels.
	 */
	protected int typeId;
	protected TextView countHintView;
	protected Category typeInfo;
	protected PullToRefreshWaterFallView refreshView;
	private InterstitialAD iad;
	private WaterFallView waterfallLayout;
	private Random random;
	/**
	 * Page numbers whose pictures are already in the data manager list; loadPage and preloadPages
	 * sort it, and background fetches lock on it.
	 */
	private List<Integer> loadedPages;
	/**
	 * Page used when loadedPages is empty; after a load it becomes the highest loaded page, and it
	 * is the page picker's starting selection.
	 */
	private int currentPage;
	/**
	 * Taken from the category's page count; PULL_DOWN loads stop past it, and 0 turns off both
	 * preloading in bindTypeData and the page picker.
	 */
	private int totalPages;
	/**
	 * Set while a loadPage request is in flight so further pulls are ignored; the load callback
	 * clears it.
	 */
	private boolean loading;
	/**
	 * Set once loadTypeData has fetched the last page; while set, a pull past totalPages only
	 * shows a toast. updateCountHint clears it when new items appear.
	 */
	private boolean reachedLatest;
	private int orientation;
	private int columnWidth;
	private int columnCount;
	private boolean lastShowHotComment;
	/**
	 * Counts loadPage requests while ads are enabled, so that an interstitial is shown on every
	 * fifth one.
	 */
	private int adCounter;
	private boolean adEnabled;

	public TypeGridPage() {
		this.random = new Random();
		this.loadedPages = new ArrayList(8);
		this.currentPage = 1;
		this.loading = false;
		this.reachedLatest = false;
		this.columnWidth = 0;
		this.columnCount = 2;
		this.lastShowHotComment = AppConfig.Options.showHotComment;
		this.adCounter = 0;
		this.adEnabled = true;
	}

	public static void start(Context context, int typeId) {
		Intent intent = new Intent(context, TypeGridPage.class);
		intent.putExtra("type_id", typeId);
		context.startActivity(intent);
	}

	/**
	 * indexID is the 1-based position in the category list, so a click maps back to list index
	 * indexID - 1 for the image viewer.
	 */
	private void addItemView(Picture picture, int row,
			int indexID) {
		ImageItemView itemView = new ImageItemView(this, row,
				indexID, this.columnWidth, picture);
		itemView.getFlowView().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int position = ((FlowView) view)
								.getIndexID() - 1;
						List<Picture> itemList = AppConfig.getDataManager()
								.getList(TypeGridPage.this.typeId);
						ViewImagePage.launch(TypeGridPage.this, itemList,
								position);
					}
				});
		// The column comes from the running height totals in columnCounts, and the next lines grow
		// that total by this item's height.
		int columnId = FlowView.indexOfMin(waterfallLayout.columnCounts);
		itemView.setColumnIndex(columnId);
		waterfallLayout.columns.get(columnId).addView(itemView);
		waterfallLayout.columnCounts[columnId] += itemView
				.getItemHeight();
		// The column's item ordinal (columnTops) is mapped to its new bottom height; columnTops is
		// incremented last, so the mapping and columnBottoms use the ordinal from before the
		// increment.
		waterfallLayout.columnIndexes[columnId].put(
				waterfallLayout.columnTops[columnId],
				waterfallLayout.columnCounts[columnId]);
		waterfallLayout.columnBottoms[columnId] = waterfallLayout.columnTops[columnId];
		waterfallLayout.fileNames.put(indexID,
				itemView.getFileName());
		waterfallLayout.itemViews.put(indexID, itemView);
		waterfallLayout.columnTops[columnId]++;
	}

	/**
	 * Starts at waterfallLayout.lastPosition, so repeated calls add views only for list entries
	 * that have no view yet.
	 */
	private void appendItems(boolean reset) {
		if (reset)
			waterfallLayout.reset();
		List<Picture> itemList = AppConfig.getDataManager().getList(typeId);
		int count = itemList.size();
		// Rows are ceil(position / columnCount): with 2 columns, positions 1 and 2 fall in row 1
		// and position 3 in row 2.
		for (int i = waterfallLayout.lastPosition; i < count; ++i) {
			waterfallLayout.lastPosition = 1 + waterfallLayout.lastPosition;
			addItemView(itemList.get(i),
					(int) Math.ceil((double) waterfallLayout.lastPosition / columnCount),
					waterfallLayout.lastPosition);
		}
		// A list shorter than one page triggers a PULL_UP load of the next older page; loadPage's
		// loading flag stops these from stacking, and page 0 ends the chain with a toast.
		if (count < AppConfig.pageSize) {
			Logger.info("TypeGridPage",
					"Image count less than 20, try to load more");
			refreshView.setRefreshing();
			loadPage(PullListener.PULL_UP, false);
		}
	}

	/**
	 * Picks the neighbour of the loaded range: with loadedPages [4, 5], PULL_UP asks for 3 and
	 * PULL_DOWN for 6. If totalPages is 5, 6 is past the end, so the type is saved and the code
	 * either reports that nothing is newer or refreshes the last page through loadTypeData.
	 */
	private void loadPage(final int loadType, final boolean reload) {
		if (!this.loading) {
			boolean isNewPage;
			int newPage;
			// PULL_UP: load the page before the first loaded one, otherwise the page after the last one
			if (loadType == PullListener.PULL_UP) {
				if (loadedPages.size() > 0)
					newPage = loadedPages.get(0) - 1;
				else
					newPage = currentPage;
				if (newPage == 0) {
					Toast.makeText(this,
							getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT)
							.show();
					refreshView.onRefreshComplete();
					return;
				}
				isNewPage = false;
			} else {
				if (loadedPages.size() > 0)
					newPage = loadedPages.get(-1 + loadedPages.size()) + 1;
				else
					newPage = currentPage;
				if (newPage > totalPages) {
					ImageTypeManager.saveType(getApplicationContext(),
							AppConfig.getDataManager().findType(typeId));
					if (reachedLatest) {
						Toast.makeText(this,
								getResources().getString(R.string.no_latest_data), Toast.LENGTH_SHORT)
								.show();
						refreshView.onRefreshComplete();
						handler.obtainMessage(1002)
								.sendToTarget();
						return;
					}
					loadTypeData(false);
					AppConfig.getDataManager().refreshTypes(this, true, null);
					return;
				}
				isNewPage = true;
			}
			loading = true;
			// page is copied to a final local so the callback records the page that was requested.
			final int page = newPage;
			AppConfig
					.getDataManager()
					.loadPage(
							getApplicationContext(),
							typeId,
							newPage,
							isNewPage,
							reload,
							new ImageDataManager.LoadCallback() {
								@Override
								public void onFailure() {
									// Failure is reported as message 1000 with arg1 1, which shows
									// the load-failed toast.
									loading = false;
									handler.obtainMessage(
											1000, 1,
											loadType).sendToTarget();
								}

								@Override
								public void onSuccess(Object loadedData) {
									Category category = AppConfig
											.getDataManager().findType(typeId);
									// If the category has gone from the type list, the list is
									// reloaded and the load is reported as failed.
									if (category == null) {
										reloadTypeList();
										handler.obtainMessage(
												1000,
												1, loadType).sendToTarget();
									} else {
										if (page == category.getPageCount())
											ImageTypeManager.saveType(
													getApplicationContext(),
													AppConfig.getDataManager()
															.findType(typeId));
										// Locks the same list that preloadPages' background thread
										// holds during its whole run.
										synchronized (loadedPages) {
											if (!loadedPages.contains(page)) {
												loadedPages.add(page);
												Collections.sort(loadedPages);
												if (loadedPages.size() > 0) {
													int max = loadedPages
															.get(-1
																	+ loadedPages
																			.size());
													currentPage = max;
													ImageTypeManager
															.saveDisplayPageRange(
																	getApplicationContext(),
																	typeId,
																	loadedPages
																			.get(0),
																	max);
												}
											}
										}
										// arg2 carries loadType, and the handler rebuilds the grid
										// from scratch only when it is 0.
										handler.obtainMessage(
												1000, 0,
												loadType).sendToTarget();
									}
									loading = false;
								}
							});
			// Example: the counter goes from 4 to 5 and an ad is shown if one is ready; if not, it
			// goes back to 4 and an ad is requested, so the next request reaches 5 again.
			if (AppConfig.showBanner && adEnabled) {
				++adCounter;
				if ((adCounter % 5 == 0)) {
					if (adReady) {
						iad.show();
					} else {
						--adCounter;
						iad.loadAD();
					}
				}
			}
		}
	}

	/**
	 * Fetches the last page (totalPages) through runWithNetwork. On success it marks
	 * reachedLatest, rebuilds the grid with message 1000 and arg2 0, saves the type, hides the
	 * count hint and can broadcast a type-list refresh. On failure it posts message 1000 with arg1
	 * 1.
	 */
	private void loadTypeData(final boolean sendBroadcast) {
		ImageDataManager.runWithNetwork(this, new Runnable() {
			@Override
			public void run() {
				boolean loaded = AppConfig
						.getDataManager()
						.fetchList(typeId, totalPages, true, false, true, true);
				if (loaded) {
					reachedLatest = true;
					handler.obtainMessage(
							1000, 0, 0)
							.sendToTarget();
					ImageTypeManager.saveType(getApplicationContext(),
							AppConfig.getDataManager().findType(typeId));
					handler.obtainMessage(1002)
							.sendToTarget();
					if (sendBroadcast)
						sendBroadcast(new Intent(
								"com.veldelin.image.type_list_refresh"));
					return;
				}
				handler.obtainMessage(1000, 1, 0)
						.sendToTarget();
				return;
			}
		});
	}

	/**
	 * Compares the item count of the matching typeItems entry (the last match wins) with the count
	 * from findType and shows the difference as the new-item hint. If findType returns null,
	 * getItemCount throws and the catch leaves the hint as it was.
	 */
	private void updateCountHint(boolean hintOnly) {
		try {
			Category savedType = null;
			Iterator iterator = AppConfig.getDataManager().typeItems
					.iterator();
			while (iterator.hasNext()) {
				Category type = (Category) iterator.next();
				if (type.id == typeId)
					savedType = type;
			}
			Category loadedType = AppConfig.getDataManager().findType(typeId);
			int itemCount = loadedType.getItemCount();
			int newCount = 0;
			if (savedType != null) {
				int oldCount = savedType.getItemCount();
				newCount = itemCount - oldCount;
			} else {
				// With no matching entry, the type is saved and newCount stays 0, so the hint is
				// hidden below.
				ImageTypeManager.saveType(getApplicationContext(),
						AppConfig.getDataManager().findType(typeId));
			}
			if (newCount > 0) {
				countHintView.setText(String.valueOf(newCount));
				countHintView.setVisibility(View.VISIBLE);
				// hintOnly callers stop after showing the number. Otherwise the grid jumps to the
				// newest page: loaded pages are dropped, the range is saved as that single page
				// and the page is fetched.
				reachedLatest = false;
				if (hintOnly)
					return;
				loadedPages.clear();
				this.currentPage = loadedType.getPageCount();
				final int page = this.currentPage;
				ImageTypeManager.saveDisplayPageRange(getApplicationContext(),
						typeId, this.currentPage, this.currentPage);
				this.refreshView.setRefreshing();
				ImageDataManager.runWithNetwork(getApplicationContext(),
						new Runnable() {
							@Override
							public void run() {
								if (AppConfig.getDataManager().fetchList(
										typeId, page, true, true, false, true)) {
									synchronized (loadedPages) {
										if (loadedPages.contains(page))
											;
										else
											loadedPages.add(page);
									}
									handler.obtainMessage(
											1000, 0, 0)
											.sendToTarget();
									ImageTypeManager
											.saveType(getApplicationContext(),
													AppConfig.getDataManager()
															.findType(typeId));
									handler.obtainMessage(
											1002)
											.sendToTarget();
									// This broadcast reaches this page's own receiver, which calls
									// updateCountHint with hintOnly true, so it does not loop back
									// into another fetch.
									sendBroadcast(new Intent(
											"com.veldelin.image.type_list_refresh"));
									return;
								}
								handler.obtainMessage(
										1000, 1, 0)
										.sendToTarget();
							}
						});
				return;
			}
			countHintView.setVisibility(View.GONE);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used after the screen size has changed; items are appended with reset false, so the layout's
	 * own setLayout decides what is redrawn.
	 */
	private void relayoutAndReload() {
		computeColumns();
		waterfallLayout.setLayout(this.columnWidth, this.columnCount);
		appendItems(false);
	}

	/**
	 * Same as relayoutAndReload, but the scroll offset read beforehand is restored after the items
	 * are added again.
	 */
	private void relayoutKeepScroll() {
		int x = waterfallLayout.getScrollX();
		int y = waterfallLayout.getScrollY();
		computeColumns();
		waterfallLayout.setLayout(this.columnWidth, this.columnCount);
		appendItems(false);
		waterfallLayout.scrollTo(x, y);
	}

	private void computeColumns() {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// A screen wider than VeldelinApplication.maxWidth uses the columnWidth setting, otherwise
		// the minimum width. For example, a 720 px screen with a 240 px column gives 3 columns of
		// 240 px.
		columnCount = screenWidth
				/ (screenWidth > VeldelinApplication.maxWidth ? VeldelinApplication.columnWidth
						: VeldelinApplication.minColumnWidth);
		// Integer division leaves the remainder unused: a 1000 px screen with 3 columns gives 333
		// px columns and 1 spare pixel.
		this.columnWidth = (screenWidth / columnCount);
	}
	/**
	 * Set when an interstitial arrives and cleared when it closes; loadPage shows the ad only
	 * while this is true.
	 */
	private boolean adReady = false;
	AbstractInterstitialADListener adListener = new AbstractInterstitialADListener() {
		@Override
		public void onADClosed() {
			super.onADClosed();
			adReady = false;
			// A closed ad is replaced at once, so the next fifth request can usually show one.
			iad.loadAD();
		}

		@Override
		public void onADReceive() {
			adReady = true;
		}

		@Override
		public void onNoAD(int errorCode) {
			// Only logged; adReady stays false, so loadPage keeps requesting ads.
			Log.i("AD_DEMO", "LoadInterstitialAd Fail:" + errorCode);
		}
	};

	/**
	 * Fetches every page between startPage and endPage on a new thread, counting up or down
	 * depending on which is larger, and holds the loadedPages lock for the whole run. needClear
	 * empties the list first, and the result message then rebuilds the grid rather than appending.
	 */
	protected void preloadPages(final int startPage, final int endPage,
			final boolean needClear, final ImageDataManager.LoadCallback callback, final boolean saveRange) {
		if (needClear)
			AppConfig.getDataManager().clearList(typeId);
		this.refreshView.setRefreshing();
		new Thread() {
			public void run() {
				synchronized (loadedPages) {
					int oldCount = loadedPages.size();
					int pageNo = startPage;
					if (startPage <= endPage) {
						while (pageNo <= endPage) {
							// Counting up skips pages already loaded, and the third fetchList
							// argument is true only when the range covers more than one page;
							// counting down fetches every page in the range.
							if (loadedPages.contains(pageNo))
								;
							else if (AppConfig.getDataManager().fetchList(
									typeId, pageNo, startPage != endPage,
									false, false, false))
								if (!loadedPages.contains(pageNo))
									loadedPages.add(pageNo);
							pageNo++;
						}
					} else {
						while (pageNo >= endPage) {
							if (AppConfig.getDataManager().fetchList(typeId,
									pageNo, false, false, false, false))
								if (!loadedPages.contains(pageNo))
									loadedPages.add(pageNo);
							pageNo--;
						}
					}
					Collections.sort(loadedPages);
					if (saveRange && typeId >= 0
							&& loadedPages.size() > 0) {
						int lastPage = loadedPages
								.get(-1 + loadedPages.size());
						ImageTypeManager.saveDisplayPageRange(
								getApplicationContext(), typeId,
								loadedPages.get(0), lastPage);
					}
					// Success means at least one page was added: a range that is already loaded
					// reports failure.
					if (loadedPages.size() > oldCount) {
						handler.obtainMessage(1000, 0,
								needClear ? 0 : 1).sendToTarget();
					} else {
						handler.obtainMessage(1000, 1,
								needClear ? 0 : 1).sendToTarget();
					}
					// The callback gets onSuccess on this background thread whatever the outcome,
					// which is why startDownload moves its work to the UI thread.
					if (callback != null) {
						callback.onSuccess(null);
					}
					return;
				}
			}

		}.start();
	}

	protected String getTypeTitle() {
		String title = typeInfo.getName();
		// A null category name becomes an empty title.
		return title != null ? title : "";
	}

	protected int getTypeIdExtra() {
		return getIntent().getIntExtra("type_id", 0);
	}

	/**
	 * Hook called on every successful load message, before the grid is updated.
	 */
	protected void onDataReady() {
	}

	protected void reloadFromPage(int page) {
		loadedPages.clear();
		// Pages are cleared and loadType PULL_DOWN is used, so the grid is rebuilt with only the
		// chosen page.
		this.currentPage = page;
		ImageTypeManager.saveDisplayPageRange(getApplicationContext(), typeId,
				this.currentPage, this.currentPage);
		refreshView.setRefreshing();
		loadPage(PullListener.PULL_DOWN, true);
	}

	/**
	 * Restores the saved display range: with a saved range [3, 6], pages 6 down to 3 are preloaded
	 * and currentPage becomes 6. With no saved range, only the last page is loaded. A null
	 * typeInfo shows a toast and closes the page.
	 */
	protected void bindTypeData() {
		if (typeInfo == null) {
			Toast.makeText(TypeGridPage.this, R.string.load_type_fail, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		totalPages = typeInfo.getPageCount();
		((TextView) findViewById(R.id.text_layout_title))
				.setText(getTypeTitle());
		if (totalPages != 0) {
			int[] pageRange = ImageTypeManager.getDisplayPageRange(this, typeId);
			int oldPage = pageRange[0];
			int newPage = pageRange[1];
			final int startPage;
			if (oldPage > 0)
				startPage = oldPage;
			else
				startPage = typeInfo.getPageCount();
			final int endPage;
			// An end page that is not after the start collapses the range to the start page alone.
			if ((newPage > 0) && (newPage > startPage))
				endPage = newPage;
			else
				endPage = startPage;
			this.currentPage = endPage;

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Arguments are passed end first, so preloadPages counts down from the newest
					// page; needClear true empties the list before the first fetch.
					preloadPages(endPage, startPage, true, null, false);
				}
			}, 200L);
		}
	}

	protected void loadRandomPage() {
		int max = this.typeInfo.getPageCount();
		// nextInt(max) + 1 covers 1 to max: a category with 5 pages gives a page from 1 to 5.
		if (max > 0)
			reloadFromPage(this.random.nextInt(max) + 1);
	}

	/**
	 * Callbacks post to the handler so their toasts run on the UI thread; success calls
	 * updateCountHint(false), which may move the grid to the newest page.
	 */
	protected void refreshTypeList() {
		AppConfig.getDataManager().refreshTypes(this, true, new ImageDataManager.LoadCallback() {
			@Override
			public void onFailure() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), 
								R.string.refresh_list_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}

			public void onSuccess(Object data) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.refresh_list_success, Toast.LENGTH_SHORT).show();
						updateCountHint(false);
					}
				});
			}
		});
	}

	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			// Both type-list actions refresh the hint only (hintOnly true) and take the new
			// category object if one exists; refresh_uistate only redraws the item views.
			if (action.equals("com.veldelin.image.type_list_refresh")
					|| action.equals("com.veldelin.image.update_type_list")) {
				updateCountHint(true);
				Category type = AppConfig.getDataManager().findType(
						typeId);
				// Keeps totalPages in step with the refreshed list, since it bounds how far
				// loadPage goes toward newer pages.
				if (type != null) {
					typeInfo = type;
					totalPages = typeInfo.getPageCount();
				}
			} else if (action.equals("com.veldelin.image.refresh_uistate")) {
				handler.sendEmptyMessage(1003);
			}
		}
	};

	/**
	 * Called when a successful load finds the category missing; on success typeInfo is looked up
	 * again and bindTypeData runs on the handler, closing the page if the category is still
	 * absent.
	 */
	protected void reloadTypeList() {
		AppConfig.getDataManager().refreshTypes(getApplicationContext(), true,
				new ImageDataManager.LoadCallback() {
					@Override
					public void onFailure() {
						Logger.info("TypeGridPage", "type list loaded failed!");
					}

					public void onSuccess(Object data) {
						Logger.info("TypeGridPage",
								"type list loaded success!");
						typeInfo = AppConfig.getDataManager().findType(typeId);
						handler.post(new Runnable() {
							@Override
							public void run() {
								bindTypeData();
							}
						});
					}
				});
	}

	// 1000: page load finished, 1002: hide the new-count hint, 1003: refresh the item views
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				// arg1 0 means success. An arg2 of 0 stores the "head" timestamp and rebuilds the
				// grid; any other value stores the "foot" timestamp and appends. The keys match
				// the ones initViews reads.
				if (msg.arg1 == 0) {
					refreshView.onRefreshComplete();
					Toast.makeText(getApplicationContext(), R.string.load_success, Toast.LENGTH_SHORT).show();
					onDataReady();
					if (msg.arg2 == 0) {
						String updateTime = UpdateTimeStore
								.saveUpdateTime(getApplicationContext(),
										"TypeGridPage"
												+ typeId + "head", System.currentTimeMillis());
						refreshView.setLastUpdateLabel(true, updateTime);
						appendItems(true);
					} else {
						String updateTime = UpdateTimeStore
								.saveUpdateTime(getApplicationContext(),
										"TypeGridPage"
												+ typeId + "foot", System.currentTimeMillis());
						refreshView.setLastUpdateLabel(false, updateTime);
						appendItems(false);
					}
					break;
				} else {
					refreshView.onRefreshComplete();
					Toast.makeText(getApplicationContext(), R.string.load_failed , Toast.LENGTH_SHORT).show();
				}
				break;
			case 1002:
				countHintView.setVisibility(View.GONE);
				break;
			case 1003:
				if (waterfallLayout != null) {
					waterfallLayout.refreshItems();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Needs typeId already set, since the update-time keys include it, and runs computeColumns
	 * before WaterfallConfig is built from the column width and count.
	 */
	private void initViews() {
		countHintView = (TextView) findViewById(R.id.text_count_hint);
		countHintView.setVisibility(View.GONE);
		computeColumns();
		refreshView = (PullToRefreshWaterFallView) findViewById(R.id.waterfall_scroll);
		refreshView.setPullToRefreshEnabled(true);
		refreshView.setOnRefreshListener(this);
		refreshView.getHeaderView().setRefreshTimeLabel(
				getResources().getString(R.string.pull_to_refresh_last_load));
		refreshView.getFootView().setRefreshTimeLabel(
				getResources().getString(R.string.pull_to_refresh_last_load));
		refreshView.getHeaderView().setLabels(
				getResources().getString(R.string.pull_to_load_new),
				getResources()
						.getString(R.string.pull_to_refresh_refreshing_label),
				getResources().getString(R.string.pull_to_refresh_release));
		refreshView.getFootView().setLabels(
				getResources().getString(R.string.pull_to_load_old),
				getResources()
						.getString(R.string.pull_to_refresh_refreshing_label),
				getResources().getString(R.string.pull_to_refresh_release));

		waterfallLayout = refreshView.getRefreshableView();
		String header = UpdateTimeStore.getUpdateTime(this,
				"TypeGridPage" + typeId + "head");
		refreshView.setLastUpdateLabel(true, header);
		String foot = UpdateTimeStore.getUpdateTime(this,
				"TypeGridPage" + typeId + "foot");
		refreshView.setLastUpdateLabel(false, foot);
		WaterfallConfig config = new WaterfallConfig(columnWidth, columnCount);
		waterfallLayout.setup(config, waterfallLayout);
		findViewById(R.id.btn_random).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_download).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		findViewById(R.id.text_layout_title).setOnClickListener(this);
	}

	/**
	 * Shown when a download starts without Wi-Fi; only OK starts it, and Cancel just closes the
	 * dialog.
	 */
	private void showDownloadWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.download_waring_title)
				.setMessage(R.string.download_waring_content)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TypeGridPage.this.startDownload();
					}
				});
		builder.show();
	}

	/**
	 * Downloads the pages just older than the oldest one shown; when the oldest is page 1, nothing
	 * is older and only a toast appears.
	 */
	private void startDownload() {
		if (waterfallLayout.isLoading()) {
			Toast.makeText(this,
					getResources().getString(R.string.already_in_downloading),
					Toast.LENGTH_SHORT).show();
		} else {
			int pageBegin;
			if (loadedPages.size() > 0)
				pageBegin = loadedPages.get(0);
			else
				pageBegin = currentPage;
			// Both arrays are indexed by AppConfig.Options.downloadCountIndex, so each needs an entry for
			// every version value.
			int downloadPageCount = getResources().getIntArray(
					R.array.download_page_counts)[AppConfig.Options.downloadCountIndex];
			String downloadCount = getResources().getStringArray(
					R.array.download_counts)[AppConfig.Options.downloadCountIndex];
			if (pageBegin == 1) {
				Toast.makeText(this,
						getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT)
						.show();
				refreshView.onRefreshComplete();
			} else {
				Toast.makeText(
						this,
						String.format(
								getString(R.string.notify_predownload_count),
								downloadCount), Toast.LENGTH_SHORT).show();
				// count is the list size before the new pages arrive and goes to loadItems in both
				// callbacks.
				final int count = AppConfig.getDataManager()
						.getList(typeId).size();
				// The batch covers downloadPageCount pages just before the oldest one shown, never
				// below page 1. An oldest page of 10 and a count of 5 give pages 9 down to 5.
				final int endPage = pageBegin - 1;
				final int startPage = Math.max(1, pageBegin - downloadPageCount);
				// preloadPages gets needClear false, so the grid is not cleared, and saveRange
				// true, so the saved display range grows to take in the downloaded pages.
				preloadPages(endPage, startPage, false,
						new ImageDataManager.LoadCallback() {
							@Override
							public void onFailure() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										waterfallLayout.loadItems(
												typeInfo.getName(),
												typeId, count);
									}
								});
							}

							public void onSuccess(Object data) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												getApplicationContext(),
												R.string.notify_predownload_finish, Toast.LENGTH_SHORT)
												.show();
										waterfallLayout
												.loadItems(
														typeInfo.getName(),
														typeId, count);
									}
								});
							}
						}, true);
			}
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.text_layout_title:
			if (this.totalPages > 0) {
				PagePicker pagePicker = new PagePicker(view,
						this.totalPages,
						this.currentPage,
						new PagePicker.OnPageSelectedListener() {
							@Override
							public void onPageSelected(int position,
									int page) {
								reloadFromPage(page);
							}
						});
				Rect rect = new Rect();
				view.getGlobalVisibleRect(rect);
				// The picker is 160 dp wide, centered horizontally, 5 px below the title and half
				// the screen tall: on a 1080 px screen where 160 dp is 480 px, hspace is 300.
				int pickerWidth = ImageTools.dpToPx(this, 160.0F);
				int hspace = (ImageTools.getScreenWidth(this) - pickerWidth) / 2;
				pagePicker.showAt(hspace, 5 + rect.bottom, pickerWidth,
						ImageTools.getScreenHeight(this) / 2);
			}

			return;
		case R.id.btn_refresh:
			ImageTools.rotateView(view);
			refreshTypeList();
			return;
		case R.id.btn_download:
			if (!VeldelinApplication.isNetworkConnected()) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// On Wi-Fi the download starts at once; otherwise the user must confirm.
			if (VeldelinApplication.isWifi)
				startDownload();
			else
				showDownloadWarning();
			return;
		case R.id.btn_return:
			finish();
			return;
		case R.id.btn_random:
			loadRandomPage();
			return;
		}
	}

	/**
	 * Records the new orientation so onResume does not lay the grid out a second time.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		relayoutAndReload();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type_grid_page);
		this.typeId = getTypeIdExtra();
		// typeId must be read before initViews, whose update-time labels are keyed by it.
		initViews();
		this.orientation = ImageTools.getScreenOrientation(this);
		typeInfo = AppConfig.getDataManager().findType(typeId);
		// With no category yet, the grid stays empty until a type-list refresh arrives or the
		// title picker is used.
		if (typeInfo != null)
			bindTypeData();
		IntentFilter filter = new IntentFilter(
				"com.veldelin.image.type_list_refresh");
		filter.addAction("com.veldelin.image.update_type_list");
		filter.addAction("com.veldelin.image.refresh_uistate");
		// Registered here and unregistered in onDestroy, so type-list updates are handled for as
		// long as the page exists.
		registerReceiver(refreshReceiver, filter);
		updateCountHint(true);

		// 插屏广告
		iad = new InterstitialAD(this, "YOUR_APP_ID", "YOUR_POSITION_ID");
		iad.setADListener(adListener);
		iad.loadAD();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.refreshReceiver);
	}

	@Override
	public void onRefresh(int direction) {
		// The pull direction is passed to loadPage as its loadType.
		loadPage(direction, false);
	}

	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		int currentOrientation = ImageTools.getScreenOrientation(this);
		// A changed hot-comment option forces a relayout that keeps the scroll, and a changed
		// orientation forces a full relayout. Otherwise item views are only refreshed through
		// message 1003.
		if (AppConfig.Options.showHotComment != this.lastShowHotComment) {
			relayoutKeepScroll();
			this.lastShowHotComment = AppConfig.Options.showHotComment;
			// This branch returns before orientation is compared, so a rotation made at the same
			// time is handled on a later resume.
			return;
		} else if (currentOrientation != this.orientation) {
			relayoutAndReload();
			this.orientation = currentOrientation;
		} else {
			handler.sendEmptyMessage(1003);
		}
	}
}
