/*
 * Shows a swipeable set of pictures, one page per picture, each with the image, its details and a
 * paged comment list. The static list set by launch feeds every step, and onCreate finishes at
 * once without it. The SlipPage adapter builds pages through createPage, and the ListView of each
 * page is the key in three maps. Those maps link the page to its header, its load-more footer and
 * its pull-to-refresh wrapper. bindPage then fills a page through bindImageDetail and
 * bindCommentList, and loadComments fetches comment pages into commentPages, keyed by picture id,
 * so loaded comments survive page recycling.
 */
package com.veldelin.image;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelin.image.ImageDataManager.LoadCallback;
import com.veldelin.image.a.CommentAdapter;
import com.veldelin.image.model.Comment;
import com.veldelin.image.model.Comment.CommentDetail;
import com.veldelin.image.model.Picture;
import com.veldelin.image.util.ImageTools;
import com.veldelin.image.view.LoadingProgress;
import com.veldelin.image.view.SlipPage;
import com.veldelin.image.view.SlipPage.SlipPageAdapter;
import com.veldelin.image.view.pull.PullListener.OnRefreshListener;
import com.veldelin.image.view.pull.PullToRefreshListView;
import com.veldelin.web.ImageLoader;
import com.veldelin.web.ImageLoader.ImageLoadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the header buttons of every page and for the top bar, and as
 * the refresh listener that appends the next comment page.
 */
public class ViewImagePage extends TrackingActivity implements OnClickListener, OnRefreshListener {
    /**
     * 待浏览的图片列表，由launch设置
     */
    static List<Picture>     imageList;

    private TextView         titleView;

    /**
     * Index of the picture on the visible page, updated by onPageSelected; onClick, onRefresh and
     * refreshCurrentComments all act on this picture.
     */
    private int              currentIndex     = 0;

    private SlipPage         slipPage;

    /**
     * Maps each page's ListView to the header inflated for it in createPage, so code holding only
     * the list can reach the image and buttons above it.
     */
    private Map<ListView, View> headerViews        = new HashMap<ListView, View>(3);

    /**
     * Maps each page's ListView to its load-more footer, which setLoadMoreState shows or hides.
     */
    private Map<ListView, View> footerViews        = new HashMap<ListView, View>(3);

    /**
     * Maps each page's ListView to the PullToRefreshListView wrapping it, so the load callbacks
     * can end its refreshing state.
     */
    private Map<ListView, PullToRefreshListView> refreshViews = new HashMap<ListView, PullToRefreshListView>(3);

    /**
     * Comment pages loaded so far, keyed by picture id rather than page, so a page bound again to
     * the same picture reuses them.
     */
    private Map<Integer, CommentDetail> commentPages = new HashMap<Integer, CommentDetail>();

    /**
     * 内容宽度
     */
    private int              contentWidth;

    /**
     * 屏幕方向
     */
    private int              orientation;

    /**
     * Padding in pixels on each side, set to 15 dp in onCreate and subtracted twice from the
     * display width.
     */
    private int              horizontalPadding = 0;

    /**
     * Runs on the thread that creates the activity and takes the UI steps posted from image and
     * comment callbacks.
     */
    Handler                   handler          = new Handler() {

                                               @Override
                                                public void handleMessage(Message msg) {
                                                    switch (msg.what) {
                                                    // Posted one second after an image finishes loading,
                                                    // to rebind the header of the current page.
                                                    case 1000:
                                                        refreshCurrentComments();
                                                        break;
                                                    // Sent by both loadComments callbacks with the
                                                    // page's PullToRefreshListView as obj; arg1 is 1
                                                    // after success and 0 after failure.
                                                    case 1001:
                                                        PullToRefreshListView refreshView = (PullToRefreshListView) msg.obj;
                                                        if (refreshView != null) {
                                                            refreshView.onRefreshComplete();
                                                        }
                                                        if (msg.arg1 == 1) {
                                                        }
                                                        break;

                                                    default:

                                                        break;
                                                    }
                                                };
                                            };

    /**
     * Rebinds only the image and details header of the visible page, with refresh false so the
     * comment section visibility stays as it is.
     */
    private void refreshCurrentComments() {
        View currentScreenView = slipPage.getCurrentScreenView();
        PullToRefreshListView refreshView = (PullToRefreshListView) currentScreenView.findViewById(R.id.pullToRefreshListView_comment);
        // The header comes from headerViews through the inner ListView, the same key createPage
        // used.
        bindImageDetail(headerViews.get(refreshView.getRefreshableView()), currentIndex, false);
    }

    /**
     * Does nothing when the list is null or empty, or when index is not below its size; otherwise
     * it stores the list statically and starts the page with the index as an extra.
     */
    public static void launch(final Context context, List<Picture> pictures, final int index) {
        if (pictures == null || pictures.size() == 0 || index >= pictures.size()) {
            return;
        }
        imageList = pictures;
        Intent intent = new Intent(context, ViewImagePage.class);
        intent.putExtra("extra_start_index", index);
        context.startActivity(intent);
    }
    
    /**
     * Sizes the view to the content width and keeps the source aspect ratio; in landscape only
     * half the content width is used.
     */
    private void updateImageLayout(View imageView, Drawable drawable, Picture picture, boolean usePictureSize) {
        //计算控件应有宽高
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        int width, height;
        // When usePictureSize is true, or there is no drawable yet, the picture's stated
        // size is used instead of the drawable's intrinsic size.
        if (usePictureSize || drawable == null) {
            height = picture.height;
            width = picture.width;
        } else {
            height = drawable.getIntrinsicHeight();
            width = drawable.getIntrinsicWidth();
        }
        // Multiplies before dividing so integer math keeps precision; the source width is the
        // divisor and must be positive. For example, in portrait with contentWidth 660 and a 400
        // by 300 source, height = 300 * 660 / 400 = 495.
        height = height * (orientation == Configuration.ORIENTATION_LANDSCAPE ? contentWidth / 2 : contentWidth) / width;
        // Portrait uses MATCH_PARENT, so the view spans the parent and the height computed from
        // contentWidth matches that width.
        width = orientation == Configuration.ORIENTATION_LANDSCAPE ? contentWidth / 2
                : RelativeLayout.LayoutParams.MATCH_PARENT;
        params.width = width;
        params.height = height;
        // The cast above requires the view to sit in a RelativeLayout.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageView.setLayoutParams(params);
    }

    /**
     * @param loadMore  是否显示加载更多按钮
     */
    private void setLoadMoreState(View footerView, boolean isLoading, boolean loadMore) {
        setLoadingState(footerView, isLoading, loadMore, true);
    }

    /**
     * footerVisible drives both the footer and its load-more row; isLoading switches the progress
     * spinner and the label between the refreshing text and the load-more text.
     */
    private void setLoadingState(View footerView, boolean isLoading, boolean footerVisible,
            boolean updateFooterVisibility) {
        // When false, the footer view keeps its current visibility and only its inner parts
        // change.
        if (updateFooterVisibility) {
            footerView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        }
        footerView.findViewById(R.id.layout_load_more).setVisibility(
                footerVisible ? View.VISIBLE : View.GONE);
        footerView.findViewById(R.id.progress_loadmore).setVisibility(
                isLoading ? View.VISIBLE : View.GONE);
        ((TextView) footerView.findViewById(R.id.text_loading)).setText(isLoading ? R.string.pull_to_refresh_refreshing_label : R.string.load_more);
    }
    
    /**
     * 使用WebView显示已缓存的图片
     * @return 找到缓存文件并已显示时返回true
     */
    private boolean showImageInWebView(WebView webView, String imgUrl) {
        // Only a picture already on disk can be shown; a null file makes the method return false
        // and leaves the WebView as it was.
        File cacheFile = ImageLoader.getFile(imgUrl);
        boolean isShown = false;
        if (cacheFile != null) {
            // A one-cell table centred in the page with the image at 100% width, pointing at the
            // cached file through a file URI.
            final String data = "<body bgcolor = '#ffffff'><table cellpadding='0' cellspacing='0' border='0' width='100%' height = '100%'>" + 
            " <tr>" + 
             "  <td align='center'>" + 
             " <img width='100%' src='"
             + Uri.fromFile(cacheFile).toString() + "' />" +
             " </td> " + 
             "</tr> " + 
             "</table></body>";
            webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
            isShown = true;
        }
        return isShown;
    }

    /**
     * Called when the load-more footer is clicked, through onRefresh(1); pull-to-refresh itself is
     * turned off in createPage.
     */
    @Override
    public void onRefresh(int direction) {
        View screen = slipPage.getCurrentScreenView();
        PullToRefreshListView refreshView = (PullToRefreshListView) screen.findViewById(R.id.pullToRefreshListView_comment);
        if (refreshView != null) {
            // This always appends the next page of the current picture, so the direction argument
            // is not used.
            loadComments(refreshView.findViewById(R.id.btn_show_comment), refreshView.getRefreshableView(), currentIndex, false);
        } else {
            refreshView.onRefreshComplete();
        }
    }

    /**
     * Builds and fills the pages of the SlipPage; cycling is turned off in onCreate, so
     * onEdgeReached fires at the first and last picture.
     */
    private SlipPageAdapter pageAdapter = new SlipPageAdapter() {
        @Override
        public int getCount() {
            // Returns zero once onDestroy has cleared the static list.
            return imageList != null ? imageList.size() : 0;
        }

        @Override
        protected void onPageSelected(int index) {
            super.onPageSelected(index);
            // Keeps currentIndex in step with the visible page and shows that picture's title in
            // the top bar.
            currentIndex = index;
            titleView.setText(imageList.get(currentIndex).title);
        };

        @Override
        protected void bindPage(View screen, int index) {
            PullToRefreshListView refreshView = (PullToRefreshListView) screen
                    .findViewById(R.id.pullToRefreshListView_comment);
            // The header and details are bound with refresh true so the comment section matches
            // the picture's comment count; then the comment list is bound.
            ListView listview = refreshView.getRefreshableView();
            View topView = headerViews.get(listview);
            bindImageDetail(topView, index, true);
            bindCommentList(listview, index);
        }

        @Override
        protected void onEdgeReached(boolean first) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(first ? R.string.got_first_item
                            : R.string.got_last_item), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected View createPage() {
            View screen = LayoutInflater.from(ViewImagePage.this).inflate(
                    R.layout.image_detail_slip_item, null);

            PullToRefreshListView refreshView = (PullToRefreshListView) screen
                    .findViewById(R.id.pullToRefreshListView_comment);
            refreshView.setBackgroundColor(Color.WHITE);
            // Pull-to-refresh is turned off, so comments load only through the footer, the
            // show-comment button or the refresh button.
            refreshView.setPullToRefreshEnabled(false);

            ListView listView = refreshView.getRefreshableView();
            listView.setCacheColorHint(0);
            listView.setBackgroundColor(getResources().getColor(R.color.gray_bg));
            listView.setHeaderDividersEnabled(false);
            listView.setFooterDividersEnabled(false);
            listView.setDivider(getResources().getDrawable(R.drawable.line_both));
            listView.setVerticalScrollBarEnabled(false);
            // setOverScrollMode exists from API level 9 onward, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }

            // The list takes the height of its content, with the image header as its first row.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            listView.setLayoutParams(params);

            View topView = LayoutInflater.from(ViewImagePage.this).inflate(
                    R.layout.image_detail_header, null);
            View bottomView = LayoutInflater.from(ViewImagePage.this).inflate(
                    R.layout.image_detail_footer, null);
            View footerView = LayoutInflater.from(ViewImagePage.this).inflate(
                    R.layout.comment_lis_footer, null);
            // Order matters: the header holds the image and details, then the load-more footer,
            // then the bottom bar with the send-comment button. Adding header views makes the
            // ListView wrap its adapter in a HeaderViewListAdapter, which loadComments relies on.
            listView.addHeaderView(topView);
            // Footers are added as not selectable, with the header view as their data item.
            listView.addFooterView(footerView, topView, false);
            listView.addFooterView(bottomView, topView, false);
            refreshViews.put(listView, refreshView);
            headerViews.put(listView, topView);
            footerViews.put(listView, footerView);
            // The load-more footer stays hidden until a list of comments is bound or loaded.
            footerView.setVisibility(View.GONE);
            footerView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shows the spinner right away, then asks for the next comment page.
                    setLoadMoreState(v, true, true);
                    onRefresh(1);
                }
            });
            // Every header and bottom-bar button goes to the activity's onClick, which acts on the
            // current picture.
            topView.findViewById(R.id.image_content).setOnClickListener(ViewImagePage.this);
            topView.findViewById(R.id.btn_favourite).setOnClickListener(ViewImagePage.this);
            topView.findViewById(R.id.btn_share).setOnClickListener(ViewImagePage.this);
            topView.findViewById(R.id.btn_save).setOnClickListener(ViewImagePage.this);
            topView.findViewById(R.id.btn_like).setOnClickListener(ViewImagePage.this);
            topView.findViewById(R.id.btn_show_comment).setOnClickListener(ViewImagePage.this);
            bottomView.findViewById(R.id.btn_send_comment).setOnClickListener(ViewImagePage.this);
            WebView webView = (WebView) topView.findViewById(R.id.image_content_webview);
            // The WebView is used only for cached GIFs, at 100% scale with zoom off, and the HTML
            // from showImageInWebView fills its width.
            webView.setInitialScale(100);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setDrawingCacheBackgroundColor(0);
            webView.setBackgroundColor(Color.WHITE);
            return screen;
        }
    };

    /**
     * Fills a page header for the picture at index. refresh decides whether the comment section is
     * reset from picture.commentCount. The image comes from ImageLoader: a drawable it returns now
     * is shown at once, and its callback later replaces it.
     */
    protected void bindImageDetail(final View topView, int index, boolean refresh) {
        // The static list is gone once onDestroy has run, so the page closes instead of binding.
        if (imageList == null) {
            finish();
            return;
        }
        final Picture picture = imageList.get(index);
        // 创建图片
        final ImageView imageView = (ImageView) topView.findViewById(R.id.image_content);
        final WebView webView = (WebView) topView.findViewById(R.id.image_content_webview);
        final ImageView noCommentImage = (ImageView) topView.findViewById(R.id.image_no_comment);
        final TextView author = (TextView) topView.findViewById(R.id.text_author);
        final TextView created = (TextView) topView.findViewById(R.id.text_time);
        final TextView title = (TextView) topView.findViewById(R.id.text_title);
        final TextView comment = (TextView) topView.findViewById(R.id.text_comment_count);
        final TextView like = (TextView) topView.findViewById(R.id.text_like_count);
        final ImageButton fav = (ImageButton) topView.findViewById(R.id.btn_favourite);
        final ImageButton share = (ImageButton) topView.findViewById(R.id.btn_share);
        final ImageButton save = (ImageButton) topView.findViewById(R.id.btn_save);
        final ImageButton likeBtn = (ImageButton) topView.findViewById(R.id.btn_like);
        final Button showCommentBtn = (Button) topView.findViewById(R.id.btn_show_comment);
        final View showCommentLayout = topView.findViewById(R.id.layout_show_comment);
        final View loadCommentProgress = topView.findViewById(R.id.progressBar_loadingcomment);
        // Any comment-loading spinner left over from an earlier bind is hidden.
        if (loadCommentProgress != null) {
            loadCommentProgress.setVisibility(View.GONE);
        }
        final View gifImage = topView.findViewById(R.id.image_gif);
        final LoadingProgress progressBar = (LoadingProgress) topView
                .findViewById(R.id.loadingProgress);
        // Restores the progress saved on the picture by onProgress, so a page bound again during a
        // download shows where it stood.
        progressBar.setProgress(picture.downloadCount);

        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        author.setText(picture.author);
        created.setText(picture.getDate());
        title.setText(picture.title);
        like.setText(String.valueOf(picture.likeCount));
        comment.setText(String.format("(%d)", picture.commentCount));
        // With no comments the no-comment image shows and the button is made invisible; otherwise
        // the button is shown.
        if (refresh) {
            if (picture.commentCount <= 0) {
                showCommentLayout.setVisibility(View.VISIBLE);
                noCommentImage.setVisibility(View.VISIBLE);
                showCommentBtn.setVisibility(View.INVISIBLE);
            } else {
                showCommentBtn.setVisibility(View.VISIBLE);
                showCommentLayout.setVisibility(View.VISIBLE);
                noCommentImage.setVisibility(View.INVISIBLE);
            }
        }

        // Favourite and like states are read from two different data manager calls and only choose
        // the button icons.
        boolean faved = AppConfig.getDataManager().isItemFavorite(this, picture);
        boolean liked = AppConfig.getDataManager().isFavorite(picture.id);

        if (faved) {
            fav.setImageResource(R.drawable.ico_favourite_orange);
        } else {
            fav.setImageResource(R.drawable.ico_favourite_gray);    
        }
        if (liked) {
            likeBtn.setImageResource(R.drawable.ico_like_blue);
        } else {
            likeBtn.setImageResource(R.drawable.ico_like_gray);
        }
        
        gifImage.setVisibility(View.GONE);

        // The returned drawable is null while the image is still downloading, and then the
        // progress bar stays visible.
        Drawable drawable = ImageLoader.load(picture.id, picture.imageUrl, imageView, new ImageLoadCallback() {
            @Override
            public void onImageLoaded(Drawable drawable, ImageView image, String url) {
                // A cached GIF goes to the WebView, so both views are sized from the picture's
                // stated size; the ImageView is hidden only if the file was found and shown.
                if (picture.isCached() && picture.isGif()) {
                    updateImageLayout(webView, drawable, picture, true);
                    updateImageLayout(imageView, drawable, picture, true);
                    webView.setVisibility(View.VISIBLE);
                    if (showImageInWebView(webView, picture.imageUrl)) {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Static images are sized from the loaded drawable itself.
                    updateImageLayout(image, drawable, picture, false);
                    image.setImageDrawable(drawable);
                    image.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
                //1秒后刷新当前页
                handler.removeMessages(1000);
                handler.sendEmptyMessageDelayed(1000, 1000L);

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgress(int itemId, ImageView image, String url, int progress) {
                // Progress for another picture id is ignored; the value is also stored on the
                // picture so a later bind can restore it.
                if (picture.id == itemId) {
                    progressBar.setProgress(progress);
                    picture.downloadCount = progress;
                    if (progress >= 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        
        // Handles the image available now, by the same rules as the callback, so cached pictures
        // show without waiting.
        if (picture.isCached() && picture.isGif()) {
            updateImageLayout(webView, drawable, picture, true);
            updateImageLayout(imageView, drawable, picture, true);
            webView.setVisibility(View.VISIBLE);
            if (showImageInWebView(webView, picture.imageUrl)) {
                imageView.setVisibility(View.INVISIBLE);
            }
        } else {
            webView.setVisibility(View.GONE);
            updateImageLayout(imageView, drawable, picture, false);
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
        }
        
        if (drawable != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads one page of comments for the picture at index into list. refresh true loads page 1 and
     * replaces the list; false appends the next page. The header's loading spinner is shown while
     * the request runs, and the callbacks put the footer, spinner and button back when it ends.
     */
    protected void loadComments(final View buttonView, final ListView list, final int index, final boolean refresh) {
        if (imageList == null) {
            finish();
            return;
        }
        final Picture picture = imageList.get(index);

        // The show-comment button is hidden during the load; the failure path shows it again only
        // when the picture has comments.
        buttonView.setVisibility(View.INVISIBLE);
        View loadCommentProgress = headerViews.get(list).findViewById(R.id.progressBar_loadingcomment);
        if (loadCommentProgress != null) {
            loadCommentProgress.setVisibility(View.VISIBLE);
        }
        final CommentDetail detail = commentPages.get(picture.id);
        // loadedPage is the last page loaded. For example, with pageCount 3, once page 3 has
        // been appended, further appends stop here.
        if (!refresh && detail != null && detail.loadedPage >= detail.pageCount) {
            Toast.makeText(getApplicationContext(), R.string.no_more_comment, Toast.LENGTH_SHORT)
                    .show();
            // Ends the refreshing state and shows the load-more row again with its spinner off.
            refreshViews.get(list).onRefreshComplete();
            setLoadMoreState(footerViews.get(list), false, true);
            return;
        }
        // Page 1 is used for a refresh or when nothing has been loaded for this picture yet.
        int next = 1;
        if (!refresh && detail != null) {
            next = detail.getNextPage();
        }
        // Copied to a final local so the callback can record which page it appended.
        final int nextPage = next;

        AppConfig.getDataManager().loadItems(this, picture.id, next, new LoadCallback() {
            @Override
            public void onFailure() {
                // Message 1001 ends the refreshing state on the handler's thread; the other UI
                // steps go through runOnUiThread.
                handler.obtainMessage(1001, 0, 0, refreshViews.get(list))
                        .sendToTarget();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        View loadCommentProgress = headerViews.get(list).findViewById(R.id.progressBar_loadingcomment);
                        if (loadCommentProgress != null) {
                            loadCommentProgress.setVisibility(View.GONE);
                            if (picture.commentCount > 0) {
                                buttonView.setVisibility(View.VISIBLE);
                            }
                        }
                        CommentDetail storedDetail = commentPages.get(picture.id);
                        // The load-more row shows only if some comments are already stored for
                        // this picture.
                        if (storedDetail != null && storedDetail.comments != null && storedDetail.comments.size() > 0) {
                            setLoadMoreState(footerViews.get(list), false, true);
                        } else {
                            setLoadMoreState(footerViews.get(list), false, false);
                        }        
                    }
                });
            }

            @Override
            public void onSuccess(Object result) {

                handler.obtainMessage(1001, 1, 0, refreshViews.get(list))
                        .sendToTarget();
                final CommentDetail detail = (CommentDetail) result;
                //更新图片的评论总数
                picture.commentCount = detail.itemCount;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        CommentDetail old = commentPages.get(picture.id);
                        if (detail != null && detail.comments != null) {
                            // The ListView wraps the CommentAdapter set in bindCommentList in a
                            // HeaderViewListAdapter because of its header and footers.
                            CommentAdapter adapter = (CommentAdapter) ((HeaderViewListAdapter) list
                                    .getAdapter()).getWrappedAdapter();
                            // A refresh clears the shown comments before adding page 1, so no
                            // comment shows twice.
                            if (refresh) {
                                adapter.clear();
                            }
                            adapter.addComments(detail.comments);
                        }
                        // A refresh or a first load stores the new detail. Later pages are merged
                        // into the stored one, and loadedPage moves to the page just loaded.
                        if (refresh || old == null) {
                            commentPages.put(picture.id, detail);
                        } else {
                            old.comments.addAll(detail.comments);
                            old.loadedPage = nextPage;
                            old.itemCount = detail.itemCount;
                            old.pageCount = detail.pageCount;
                        }

                        // The footer and header are set from the stored total for the picture, not
                        // just the page that arrived.
                        View topView = headerViews.get(list);
                        View loadCommentProgress = topView.findViewById(R.id.progressBar_loadingcomment);
                        loadCommentProgress.setVisibility(View.GONE);
                        CommentDetail storedDetail = commentPages.get(picture.id);
                        boolean hasComments = false;
                        if (storedDetail != null && storedDetail.comments != null && storedDetail.comments.size() > 0) {
                            setLoadMoreState(footerViews.get(list), false, true);
                            hasComments = true;
                        } else {
                            setLoadMoreState(footerViews.get(list), false, false);
                        }        

                        View showLayout = topView.findViewById(R.id.layout_show_comment);
                        View noImgView = topView.findViewById(R.id.image_no_comment);
                        View showBtn = topView.findViewById(R.id.btn_show_comment);
                        TextView commentCount = (TextView) topView.findViewById(R.id.text_comment_count);
                        // The count label shows the total sent back by the server.
                        commentCount.setText(String.format("(%d)", detail.itemCount));
                        // When there are comments, the whole show-comment row is hidden since the
                        // list now shows them.
                        if (!hasComments) {
                            showLayout.setVisibility(View.VISIBLE);
                            noImgView.setVisibility(View.VISIBLE);
                            showBtn.setVisibility(View.INVISIBLE);
                        } else {
                            showLayout.setVisibility(View.GONE);
                        }
                    }

                });
            }

        });
    }

    /**
     * Gives the list a fresh adapter over a copy of the stored comments for this picture, so the
     * adapter's list and the stored list grow apart. With nothing stored, the list starts empty
     * and the load-more footer is hidden.
     */
    protected void bindCommentList(ListView listView, int index) {
        final Picture picture = imageList.get(index);
        final CommentDetail comments = commentPages.get(picture.id);
        View topView = headerViews.get(listView);
        View showBtn = topView.findViewById(R.id.btn_show_comment);
        if (comments != null) {
            CommentAdapter adapter = new CommentAdapter(getApplicationContext(), picture.id,
                    new ArrayList<Comment>(comments.comments));
            listView.setAdapter(adapter);
            View showLayout = topView.findViewById(R.id.layout_show_comment);
            View noImgView = topView.findViewById(R.id.image_no_comment);
            // A stored but empty result shows the no-comment image and hides the footer.
            if (comments.comments.size() <= 0) {
                showLayout.setVisibility(View.VISIBLE);
                noImgView.setVisibility(View.VISIBLE);
                showBtn.setVisibility(View.INVISIBLE);
                setLoadMoreState(footerViews.get(listView), false, false);
            } else {
                showLayout.setVisibility(View.GONE);
                setLoadMoreState(footerViews.get(listView), false, true);
            }
        } else {
            List<Comment> emptyComments = new ArrayList<Comment>();
            listView.setAdapter(new CommentAdapter(getApplicationContext(), picture.id, emptyComments));
            setLoadMoreState(footerViews.get(listView), false, false);
            // Only when AppConfig.Options.autoShowComment is set and the picture has comments is
            // page 1 loaded automatically.
            if (AppConfig.Options.autoShowComment && picture.commentCount > 0) {
                loadComments(showBtn, listView, index, true);
            }
        }
    }

    /**
     * Every click acts on the picture at currentIndex, the visible page.
     */
    @Override
    public void onClick(View v) {
        Picture picture = imageList.get(currentIndex);
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_like:
            // The like count is a sibling of the button in the header and is rewritten after
            // toggleLike updates picture.likeCount.
            TextView like = (TextView) ((View)v.getParent()).findViewById(R.id.text_like_count);
            ImageTools.toggleLike(this, (ImageButton)v, picture);
            like.setText(String.valueOf(picture.likeCount));
            break;
        case R.id.btn_refresh:
            // Rebinds the header of the visible page, then reloads page 1 of its comments with
            // refresh true.
            ImageTools.rotateView(v);
            refreshCurrentComments();
            View currentScreenView = slipPage.getCurrentScreenView();
            View refreshView = currentScreenView.findViewById(R.id.pullToRefreshListView_comment);
            if (refreshView != null) {
                loadComments(refreshView.findViewById(R.id.btn_show_comment), ((PullToRefreshListView)refreshView).getRefreshableView(), currentIndex, true);
            }
            break;
        case R.id.btn_send_comment:
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing platform preference counts as not logged in, so the account screen opens
            // with its login dialog.
            String platform = preferences.getString("login_user_platform", null);
            if (platform == null) {
                //未登录，需要先登录
                Intent intent = new Intent(this, AccountActivity.class);
                intent.putExtra("show_login_dialog", true);
                startActivity(intent);
            } else {
                //已登录，直接跳到评论界面
                Intent intent = new Intent(this, SendCommentActivity.class);
                intent.putExtra("extra_picture", picture);
                startActivity(intent);
            }
            break;
        case R.id.image_content:
            // The full-screen view opens only when the picture is already cached, as it needs a
            // file path.
            if (picture.isCached()) {
                File file = ImageLoader.getFile(picture.imageUrl);
                Intent intent = new Intent(this, ViewSingleImageActivity.class);
                intent.putExtra("image_file_path", file.getAbsolutePath());
                intent.putExtra("image_file_isgif", picture.isGif());
                startActivity(intent);
            }
            break;
        case R.id.btn_favourite:
            ImageTools.toggleFavourite(this, (ImageButton) v, picture);
            break;
        case R.id.btn_share:
            ImageTools.shareImage(this, picture, true);
            break;
        case R.id.btn_save:
            ImageTools.saveImage(this, picture);
            break;
        case R.id.btn_show_comment:
            // With no comments the button only reveals the no-comment image and hides itself.
            View container = (View) v.getParent();
            if (picture.commentCount <= 0) {
                View noImgView = container.findViewById(R.id.image_no_comment);
                if (noImgView != null) {
                    noImgView.setVisibility(View.VISIBLE);
                }
                v.setVisibility(View.INVISIBLE);
            } else {
                // 向上查找按钮所在的ListView
                container = v;
                // Climbs from the button up to the ListView holding the header; if none is found
                // before the root, the click is dropped.
                do {
                    container = (View) container.getParent();
                    if (container == null) {
                        return;
                    }
                } while (!(container instanceof ListView));
                loadComments(v, (ListView) container, currentIndex, true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Recomputes the content width and orientation, then refreshes the pages after 150 ms so they
     * are sized anew.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            Display display = getWindowManager().getDefaultDisplay();
            // For example, a 720 px wide display with 30 px of padding on each side gives 660.
            contentWidth = display.getWidth() - horizontalPadding * 2;
            orientation = newConfig.orientation;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    slipPage.refresh();
                }
            }, 150L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (imageList == null) {
            finish();
            return;
        }

        // Padding and width must be set before setAdapter, which binds the first page and calls
        // updateImageLayout.
        horizontalPadding = ImageTools.dpToPx(this, 15.0F);
        Display display = getWindowManager().getDefaultDisplay();
        contentWidth = display.getWidth() - horizontalPadding * 2;

        orientation = ImageTools.getScreenOrientation(this);
        currentIndex = getIntent().getIntExtra("extra_start_index", 0);

        setContentView(R.layout.image_detail_page);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.text_title);
        slipPage = (SlipPage) findViewById(R.id.slipPage);

        slipPage.setAdapter(pageAdapter, currentIndex);
        slipPage.setCyclic(false);
        titleView.setText(imageList.get(currentIndex).title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops a pending rebind so it cannot run after the page is gone, and clears the static
        // list so a later start without launch finishes.
        handler.removeMessages(1000);
        imageList = null;
    }

    @Override
    protected void onResume() {
        // Recomputes the content width on each resume, and refreshes the pages only when the
        // orientation differs from the stored one.
        super.onResume();
        try {
            Display display = getWindowManager().getDefaultDisplay();
            contentWidth = display.getWidth() - horizontalPadding * 2;
            int currentOrientation = ImageTools.getScreenOrientation(this);
            if (currentOrientation != orientation) {
                orientation = currentOrientation;
                slipPage.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
