/*
 * An ImageView that fetches its picture from a URL through ImageLoader and keeps the grid position
 * the waterfall assigns to it: column, row, index id, item width and file name. load() records the
 * index and URL so that reload() can fetch the same picture again later. recycle() clears the
 * shown image and frees the held bitmap. The static indexOfMin helper finds the position of the
 * smallest entry in an int array.
 */
package com.veldelin.waterfall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.veldelin.image.util.Logger;
import com.veldelin.web.ImageLoader;

public class FlowView extends ImageView implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private int columnIndex;
    private int rowIndex;
    private int itemWidth;
    private String imageUrl;
    private String fileName;
    private int loadIndex;
    /**
     * Public; the only code here that writes it is recycle(), which clears it after freeing it.
     */
    public Bitmap bitmap;
    private int indexId;

    public FlowView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FlowView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.context = context;
        init();
    }

    private void init() {
    }

    public void recycle() {
        Logger.info("FlowView", "recycle:" + this.columnIndex + ":" + this.rowIndex);
        // The drawable is detached before the bitmap is recycled, so the view is never left
        // drawing a recycled bitmap.
        setImageBitmap(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }
    
    /**
     * A null or empty URL is ignored and the previous state is kept. The index is stored in
     * loadIndex and passed back unchanged by reload().
     */
    public void load(int index, String imageUrl) {
        if (imageUrl == null || imageUrl.length()==0)
            return;

        this.loadIndex = index;
        this.imageUrl = imageUrl;
        
        // Whatever loadDrawable returns is shown at once. When loading finishes later, the
        // callback puts the drawable on the view it was given and asks for a new layout, because
        // the new image can change the view's height.
        setImageDrawable(ImageLoader.loadDrawable(imageUrl, this, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Drawable d, ImageView imageView, String url) {
                imageView.setImageDrawable(d);
                requestLayout();
            }

            @Override
            public void onLoadError(int key, ImageView imageView, String url, int index) {
            }

        }));
        requestLayout();
    }

    public void reload() {
        Logger.info("FlowView", "Reload:" + this.columnIndex + ":" + this.rowIndex);
        // Does nothing until a load() with a non-empty URL has run.
        if (this.imageUrl != null) {
            load(this.loadIndex, this.imageUrl);
        }
    }

    public int getColumnIndex() {
        return columnIndex;
    }


    public String getFileName() {
        return fileName;
    }

    public int getIndexID() {
        return indexId;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public void onClick(View v) {
        Logger.info("FlowView", "Click");
    }

    @Override
    public boolean onLongClick(View v) {
        Logger.info("FlowView", "LongClick");
        // Returning true consumes the long click, so no normal click follows it.
        return true;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setIndexID(int indexId) {
        this.indexId = indexId;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Returns the first position of the smallest value, because the strict comparison keeps the
     * earlier index on ties; for {5, 2, 2} it returns 1. An empty array also gives 0.
     */
    public static int indexOfMin(int[] arry) {
        int len = arry.length;
        int keyIndex = 0;
        for (int i = 0; i < len; i++) {
            if (arry[i] < arry[keyIndex])
                keyIndex = i;
        }
        return keyIndex;
    }

}
