/*
 * A card in the waterfall grid that shows one Picture. It holds the thumbnail in a FlowView sized
 * to the picture's aspect ratio, plus the title, author, like count, comment count and an optional
 * hot comment, and flags for an offline copy, a GIF and a height of at least 400. The constructor
 * inflates the layout, reads favourite and like state from the data manager, then sizes and
 * measures the card so getItemHeight() is known before any layout pass, and starts the thumbnail
 * load. Button clicks toggle like or favourite, or share or save through ImageTools. refresh()
 * re-reads the stored state after it changes elsewhere.
 */
package com.veldelin.waterfall;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.veldelin.image.AppConfig;
import com.veldelin.image.R;
import com.veldelin.image.model.Picture;
import com.veldelin.image.util.ImageTools;

import java.util.HashMap;

public class ImageItemView extends LinearLayout implements View.OnClickListener, PlatformActionListener {

    private FlowView flowView;
    private int rowIndex;
    private int indexID;
    private int itemWidth;
    private int itemHeight;
    private boolean liked;
    private boolean favourite;
    private View contentView;
    /**
     * Package-private so that WaterFallView can match a card to a picture by id and check whether
     * its file is cached.
     */
    Picture item;
    /**
     * Margin in pixels, worked out from 3dp by the first card built and then reused by every later
     * card.
     */
    private static int gap = 0;

    public ImageItemView(Context context, int rowIndex, int indexID, int itemWidth, Picture item) {
        super(context);

        if (gap <= 0)
            gap = ImageTools.dpToPx(context, 3.0f);
        this.rowIndex = rowIndex;
        this.indexID = indexID;
        // The margin is taken off both sides. With a 6px gap, a 300px slot gives a 288px card.
        this.itemWidth = itemWidth - gap * 2;
        this.item = item;
        initViews();
    }

    private void initViews() {
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.image_item, null);
        this.addView(contentView);
        // These params exist only because addView gave the inflated view LinearLayout defaults.
        // Inflating with no parent leaves none, and the cast relies on this.
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.width = itemWidth;
        lp.setMargins(gap, gap, gap, gap);
        contentView.setLayoutParams(lp);
        contentView.findViewById(R.id.btn_share).setOnClickListener(this);
        contentView.findViewById(R.id.btn_like).setOnClickListener(this);
        contentView.findViewById(R.id.btn_save).setOnClickListener(this);
        ImageButton btnFavourite = (ImageButton) contentView.findViewById(R.id.btn_favourite);
        ImageButton btnLike = (ImageButton) contentView.findViewById(R.id.btn_like);
        View image400 = contentView.findViewById(R.id.image_400);
        btnFavourite.setOnClickListener(this);
        btnLike.setOnClickListener(this);

        TextView textTitle = (TextView) contentView.findViewById(R.id.text_title);
        TextView textAuthor = (TextView) contentView.findViewById(R.id.text_author);
        TextView textTime = (TextView) contentView.findViewById(R.id.text_time);
        TextView textLikeCount = (TextView) contentView.findViewById(R.id.text_like_count);
        TextView textComment = (TextView) contentView.findViewById(R.id.text_hot_comment);

        // Favourite state is looked up by the whole item, but like state only by its id.
        favourite = AppConfig.getDataManager().isItemFavorite(getContext(), item);
        liked = AppConfig.getDataManager().isFavorite(item.id);
        if (favourite) {
            btnFavourite.setImageResource(R.drawable.ico_favourite_orange);
        } else {
            btnFavourite.setImageResource(R.drawable.ico_favourite_gray);
        }

        if (liked) {
            btnLike.setImageResource(R.drawable.ico_like_blue);
        } else {
            btnLike.setImageResource(R.drawable.ico_like_gray);
        }

        textTitle.setText(item.title);
        textAuthor.setText(item.author);
        textLikeCount.setText(String.valueOf(item.likeCount));

        // The hot comment shows only when showHotComment is on and there is a reply author. The
        // author is tinted ahead of the reply text.
        if(AppConfig.Options.showHotComment && !TextUtils.isEmpty(item.replyAuthor)){
            textComment.setText(Html.fromHtml(String.format("<font color=#15b4dc>%1$s： </font>%2$s", item.replyAuthor, item.replyContent)));
            textComment.setVisibility(VISIBLE);
        } else {
            textComment.setVisibility(GONE);
        }
        
        // text_time shows the comment count.
        textTime.setText(item.commentCount+"");

        flowView = (FlowView) contentView.findViewById(R.id.flow_view);
        flowView.setPadding(0, 0, 0, 0);
        flowView.setRowIndex(rowIndex);
        flowView.setIndexID(indexID);
        flowView.setFileName(item.thumbnailUrl);
        flowView.setItemWidth(itemWidth);

        // The tall-image badge shows when the source height is 400 or more.
        image400.setVisibility(item.height >= 400 ? View.VISIBLE : View.GONE);

        // Scales the source height to the card width and keeps the aspect ratio, rounding down.
        // For example, 800x600 at 288 wide gives 600*288/800 = 216. item.width must not be zero.
        int height = (item.height * flowView.getItemWidth()) / item.width;

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(flowView.getItemWidth(), height);
        flowView.setLayoutParams(p);

        // An exact width with a height spec of 0 (UNSPECIFIED) measures the card's natural height,
        // which is stored for getItemHeight().
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY);
        contentView.measure(widthMeasureSpec, 0);
        itemHeight = contentView.getMeasuredHeight();
        if(item.isCached()){
            contentView.findViewById(R.id.image_offline_flag).setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the flag's space, so the card does not shift when its cache state
            // changes.
            contentView.findViewById(R.id.image_offline_flag).setVisibility(INVISIBLE);
        }
        contentView.findViewById(R.id.image_gif).setVisibility(item.isGif()?VISIBLE:GONE);
        loadImage();
    }

    private void updateFavourite() {
        final ImageButton btn = (ImageButton) contentView.findViewById(R.id.btn_favourite);
        // toggleFavourite is given the button and returns the new favourite state, which is stored
        // here.
        favourite = ImageTools.toggleFavourite(getContext(), btn, item);
    }

    private void updateLike() {
        final ImageButton btn = (ImageButton) contentView.findViewById(R.id.btn_like);
        liked = ImageTools.toggleLike(getContext(), btn, item);

        final TextView likeCountText = (TextView) contentView.findViewById(R.id.text_like_count);
        // The count is read again after the toggle, because the toggle may have changed
        // item.likeCount.
        likeCountText.setText(String.valueOf(item.likeCount));
    }

    /**
     * Re-reads favourite, like and cache state and the like count, and applies hot-comment
     * visibility again. Title, author, comment text and thumbnail are left as they are.
     */
    public void refresh() {

        ImageButton btnFavourite = (ImageButton) contentView.findViewById(R.id.btn_favourite);
        ImageButton btnLike = (ImageButton) contentView.findViewById(R.id.btn_like);
        TextView textLikeCount = (TextView) contentView.findViewById(R.id.text_like_count);
        favourite = AppConfig.getDataManager().isItemFavorite(getContext(), item);
        liked = AppConfig.getDataManager().isFavorite(item.id);
        if (favourite) {
            btnFavourite.setImageResource(R.drawable.ico_favourite_orange);
        } else {
            btnFavourite.setImageResource(R.drawable.ico_favourite_gray);
        }

        if (liked) {
            btnLike.setImageResource(R.drawable.ico_like_blue);
        } else {
            btnLike.setImageResource(R.drawable.ico_like_gray);
        }
        textLikeCount.setText(String.valueOf(item.likeCount));
        if(item.isCached()){
            contentView.findViewById(R.id.image_offline_flag).setVisibility(VISIBLE);
        } else {
            contentView.findViewById(R.id.image_offline_flag).setVisibility(INVISIBLE);
        }
        
        if(AppConfig.Options.showHotComment && !TextUtils.isEmpty(item.replyAuthor)){
            contentView.findViewById(R.id.text_hot_comment).setVisibility(VISIBLE);
        } else {
            contentView.findViewById(R.id.text_hot_comment).setVisibility(GONE);
        }
    }

    void loadImage() {
        // The picture id is passed as the load index.
        flowView.load(item.id, item.thumbnailUrl);
    }

    /**
     * Fetches the last thumbnail URL again and updates the offline flag, since a download may have
     * finished meanwhile.
     */
    public void reloadImage() {
        flowView.reload();
        if(item.isCached()){
            contentView.findViewById(R.id.image_offline_flag).setVisibility(VISIBLE);
        } else {
            contentView.findViewById(R.id.image_offline_flag).setVisibility(INVISIBLE);
        }
    }

    public void recycle() {
        flowView.recycle();
    }

    public String getFileName() {
        return flowView.getFileName();
    }

    public FlowView getFlowView() {
        return flowView;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    @Override
    public void onCancel(Platform platform, int action) {

    }

    @Override
    public void onClick(View v) {
        // An id with no matching case does nothing.
        switch (v.getId()) {
            case R.id.btn_share:
                ImageTools.shareImage(getContext(), item, true);
                break;
            case R.id.btn_like:
                updateLike();
                break;
            case R.id.btn_favourite:
                updateFavourite();
                break;
            case R.id.btn_save:
                ImageTools.saveImage(getContext(), item);
                break;
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        t.printStackTrace();
    }

    /**
     * These set only the FlowView's indexes. This view's own rowIndex and indexID keep their
     * constructor values.
     */
    public void setColumnIndex(int columnIndex) {
        flowView.setColumnIndex(columnIndex);
    }

    public void setRowIndex(int rowIndex) {
        flowView.setRowIndex(rowIndex);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
