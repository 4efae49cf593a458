/*
 * Full-screen viewer for one image, in one of three modes chosen in onCreate from intent extras: a
 * drawable resource, an animated file in a WebView, or a bitmap file in an ImageView that can be
 * dragged and pinched. In bitmap mode each touch event rebuilds matrix from savedMatrix, the
 * snapshot taken at the start of the gesture. checkMatrixBounds then limits the zoom and recenters
 * before the matrix is applied. In bitmap and WebView modes a short tap toggles the title bar,
 * which hides itself again two seconds later through handler message 1001. onDestroy recycles the
 * bitmap and blanks the WebView.
 */
package com.veldelin.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.veldelin.image.util.ImageTools;

import java.io.File;

public class ViewSingleImageActivity extends TrackingActivity implements View.OnClickListener, View.OnTouchListener {

    private ImageView imageView;
    private Bitmap bitmap;
    private DisplayMetrics metrics;
    /**
     * The transform currently applied to the ImageView.
     */
    private Matrix matrix = new Matrix();
    /**
     * Copy of matrix taken at ACTION_DOWN and at two-finger start. Every move rebuilds from it, so
     * offsets and scale ratios do not pile up from event to event.
     */
    private Matrix savedMatrix = new Matrix();

    private int touchMode = MODE_NONE; // Flag for tracking user interaction
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;

    /**
     * Where the current touch began; used for drag offsets and for the tap-distance test.
     */
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Fit-to-screen factor set by fitToScreen; also the smallest zoom checkMatrixBounds allows.
     */
    float scale;
    /**
     * Finger distance when the pinch started, the base of the zoom ratio.
     */
    float oldDist = 1f;
    private View titleLayout;
    /**
     * A value above 0 selects resource mode in onCreate.
     */
    private int imageResId = 0;
    /**
     * Also forced to true in resource mode, so onTouch ignores events and onDestroy blanks the
     * WebView there too.
     */
    private boolean isGif;
    private String filePath;
    private WebView webView;

    /**
     * Created with the activity on the main thread; message 1001 hides the title bar.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    titleLayout.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Time of the last ACTION_DOWN, shared by both touch listeners for tap detection.
     */
    long lastTouchTime;

    /**
     * CENTER_INSIDE lets the view scale the image itself, so the matrix is not used in this mode.
     * The title is shown with no auto-hide timer.
     */
    private void showResImage() {
        if (imageResId > 0) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(imageResId);
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            Log.w("ViewOneImageActivity", "initImageViewWithRes(), resId invalid");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                finish();
            }
                break;
        }

    }

    /**
     * Files larger than 4 MiB (4,194,304 bytes), for example a 5 MB file, are passed to
     * ImageTools.decodeSampledBitmap with sample size 2 instead of 1. If the size check throws,
     * the size stays 1.
     */
    private void loadImageFile() {
        int sampleSize = 1;
        try {
            File file = new File(filePath);
            if (file.exists() && file.length() > 4 * 1024 * 1024) {
                sampleSize = 2;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        bitmap = ImageTools.decodeSampledBitmap(filePath, sampleSize, true);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setOnTouchListener(this);
            // metrics has to be filled before fitToScreen and centerImage, because both read its
            // pixel sizes.
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            fitToScreen();
            // matrix starts as the identity here, so this sets it to exactly the fit scale before
            // centering.
            matrix.postScale(scale, scale);// force to scale image.
            centerImage();
            imageView.setImageMatrix(matrix);
        } else {
            // A failed decode shows a toast and closes the activity.
            Log.e("ViewOneImageActivity", "Decode image error!");
            Toast.makeText(this, R.string.decode_image_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shows the file through an img tag at 80% width, centered in a full-size table on a black
     * page.
     */
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView_image);
        webView.setInitialScale(70);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setDrawingCacheBackgroundColor(0x00000000);
        webView.setBackgroundColor(Color.BLACK);
        // Encode quotes so the path cannot break out of the src attribute
        String url = Uri.fromFile(new File(filePath)).toString().replace("'", "%27");
        String html = new StringBuilder()
                .append("<body bgcolor = '#000000'>")
                .append(
                        "<table cellpadding='0' cellspacing='0' border='0' width='100%' height = '100%'> <tr>  <td align='center'> <img width='80%' src='")
                .append(url).append("' /> </td> </tr> </table>").append("</body>").toString();
        // An empty base URL is passed; the image is reached through the file URI placed in the
        // markup.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

        // Returns true for every event, which consumes it, so this listener only does tap
        // detection.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					    startPoint.set(event.getX(), event.getY());
					    lastTouchTime = System.currentTimeMillis();
					    break;
					// Handle click action
					case MotionEvent.ACTION_UP:
					    // A tap must end within 300 ms and within 50 px of its start. For example,
					    // dx=30 and dy=40 give 50, which does not toggle, while dx=30 and dy=30
					    // give 42, which does.
					    if (System.currentTimeMillis() - lastTouchTime < 300) {
					        int dx = (int) (event.getX() - startPoint.x);
					        int dy = (int) (event.getY() - startPoint.y);
					        int distance = (int) Math.sqrt(dx * dx + dy * dy);
					        if (distance < 50) {
					            toggleTitle();
					        }
					    }
					    break;
                }
                return true;
            }
        });
    }

    /**
     * Resource mode takes priority over the file modes, and the WebView mode runs only when isGif
     * is set and there is no resource id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_one_image);
        findViewById(R.id.btn_back).setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.image);
        webView = (WebView) findViewById(R.id.webView_image);
        titleLayout = findViewById(R.id.layout_title);
        // The title bar starts hidden and appears only on a tap, or at once in resource mode.
        titleLayout.setVisibility(View.INVISIBLE);
        imageResId = getIntent().getIntExtra("image_res_id", 0);
        filePath = getIntent().getStringExtra("image_file_path");
        isGif = getIntent().getBooleanExtra("image_file_isgif", false);
        if (imageResId > 0) {
            showResImage();
            isGif = true;
        } else if (isGif) {
            imageView.setVisibility(View.GONE);
            initWebView();
        } else {
            webView.setVisibility(View.GONE);
            loadImageFile();
        }
    }

    /**
     * The bitmap is recycled only if it is still live; the WebView is blanked only in the modes
     * that use it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null && (!bitmap.isRecycled())) {
            bitmap.recycle();// release bitmap
        }
        if (isGif) {
            try {
                webView.loadDataWithBaseURL("", "", "text/html", "UTF-8", "");
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        bitmap = null;
    }

    /**
     * Returns false in resource and WebView modes, so those events go unhandled here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isGif) {
            return false;
        }
        // ACTION_MASK removes the pointer index, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            /**
             * finger down, activate draging(if >1 finger then zooming)
             */
	        case MotionEvent.ACTION_DOWN:
	            savedMatrix.set(matrix);
	            startPoint.set(event.getX(), event.getY());
	            touchMode = MODE_DRAG;
	            lastTouchTime = System.currentTimeMillis();
	            break;
	        /** mouse up, remove zoom,draging state */
	        case MotionEvent.ACTION_UP:
	            // Same tap test as in the WebView listener: under 300 ms and under 50 px.
	            if (System.currentTimeMillis() - lastTouchTime < 300) {
	                int dx = (int) (event.getX() - startPoint.x);
	                int dy = (int) (event.getY() - startPoint.y);
	                int distance = (int) Math.sqrt(dx * dx + dy * dy);
	                if (distance < 50) {
	                    toggleTitle();
	                }
	            }
	        // ACTION_UP has no break and falls through to here, so both cases end the gesture.
	        // Lifting one finger of a pinch stops all movement until the next ACTION_DOWN.
	        case MotionEvent.ACTION_POINTER_UP:
	            touchMode = MODE_NONE;
	            break;
	        /** mouse drag, execute draging/zooming operation */
	        case MotionEvent.ACTION_MOVE:
	            // A drag applies the total offset since the finger went down to the snapshot.
	            if (touchMode == MODE_DRAG) {
	                matrix.set(savedMatrix);
	                matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
	            } else if (touchMode == MODE_ZOOM) {
	                float newDist = spacing(event);
	                // Finger distances of 10 px or less leave the matrix unchanged.
	                if (newDist > 10f) {
	                    matrix.set(savedMatrix);
	                    // Ratio against the starting distance; for example, 200 px growing to 300
	                    // px scales the snapshot by 1.5 around the fingers' midpoint.
	                    float tScale = (newDist / oldDist);
	                    matrix.postScale(tScale, tScale, midPoint.x, midPoint.y);
	                }
	            }
	            break;
	        /** Touch 2 Fingers, record zooming start point, set zooming flag */
	        case MotionEvent.ACTION_POINTER_DOWN:
	            // oldDist is always recorded, but zoom mode starts only when the fingers are more
	            // than 10 px apart.
	            oldDist = spacing(event);
	            if (spacing(event) > 10f) {
	                savedMatrix.set(matrix);
	                midPoint(midPoint, event);
	                touchMode = MODE_ZOOM;
	            }
	            break;
        }
        // Runs after every event, including ACTION_DOWN, so the image is recentered on every
        // touch.
        checkMatrixBounds();// limit dragging or zoom boundary
        imageView.setImageMatrix(matrix);
        return true;
    }

    /**
     * Calculate the 2 fingers distance
     */
    private float spacing(MotionEvent event) {
        // Reads only pointers 0 and 1, so the event must have at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the 2 fingers' mid point
     */
    private void midPoint(PointF point, MotionEvent event) {
        // Average of pointers 0 and 1; this becomes the pivot for postScale.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void toggleTitle() {
        if (titleLayout.getVisibility() == View.VISIBLE) {
            titleLayout.setVisibility(View.INVISIBLE);
        } else {
            // Removing the pending hide first makes the two-second timer count from the latest
            // show.
            handler.removeMessages(1001);
            titleLayout.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(1001, 2000);
        }
    }

    /**
     * Limit image zoom level. If image is zoomed too big or too small, bounce
     * it back at zoom limit level.
     */
    private void checkMatrixBounds() {
        // Limits apply only while zooming, from the fit scale up to 4x; only MSCALE_X is checked,
        // because every scale here is uniform.
        final float minScale = scale;
        final float maxScale = 4f;

        float[] f = new float[9];
        matrix.getValues(f);

        // Bounce check to push image back to normal size while user is
        // scaling.
        if (touchMode == MODE_ZOOM) {
            if (f[Matrix.MSCALE_X] < minScale) {
                // setScale resets the whole matrix, translation included, to the minimum scale;
                // centerImage then puts it back in position.
                matrix.setScale(minScale, minScale);
            }
            if (f[Matrix.MSCALE_X] > maxScale) {
                // Going past 4x falls back to the snapshot taken at the start of the pinch.
                matrix.set(savedMatrix);
            }

        }
        centerImage();
    }

    /**
     * Fit image to screen when first displayed.
     */
    private void fitToScreen() {
        if (bitmap != null) {
            // This is the ratio of screen to bitmap on each axis, and the smaller one fits both.
            // For example, a 1440x1280 bitmap on a 720x1280 screen gives min(0.5, 1.0) = 0.5.
            // The caller applies it to the matrix.
            scale = Math.min((float) metrics.widthPixels / bitmap.getWidth(),
                    (float) metrics.heightPixels / bitmap.getHeight());
        }
    }

    /**
     * Center the image on both axes.
     */
    private void centerImage() {
        translateToCenter(true, true);
    }

    /**
     * Center image in display view.
     * 
     * @param horizontal
     *            Center image horizontally
     * @param vertical
     *            Center image vertically
     */
    protected void translateToCenter(boolean horizontal, boolean vertical) {
        // Maps the bitmap's bounds through the matrix to get its on-screen rectangle. On each axis
        // a smaller image is centered, and a larger one is shifted so that no gap shows at an
        // edge.
        float deltaX = 0f;
        float deltaY = 0f;
        if (bitmap != null) {
            Matrix matrixCopy = new Matrix();
            matrixCopy.set(matrix);
            RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrixCopy.mapRect(rect);
            float height = rect.height();
            float width = rect.width();
            if (vertical) {
                int screenHeight = metrics.heightPixels;
                if (height < screenHeight) {
                    // For example, a mapped height of 1000 with top 0 on a 1280 px screen gives
                    // deltaY = 140.
                    deltaY = (screenHeight - height) / 2 - rect.top;
                } else if (rect.top > 0) {
                    // An image taller than the screen whose top edge has moved down is pulled back
                    // up to 0.
                    deltaY = -rect.top;
                } else if (rect.bottom < screenHeight) {
                    deltaY = imageView.getHeight() - rect.bottom;
                }

            }
            if (horizontal) {
                int screenWidth = metrics.widthPixels;
                if (width < screenWidth) {
                    // For example, a mapped width of 600 with left 0 on a 720 px screen gives
                    // deltaX = 60.
                    deltaX = (screenWidth - width) / 2 - rect.left;
                } else if (rect.left > 0) {
                    deltaX = -rect.left;
                } else if (rect.right < screenWidth) {
                    // An image wider than the screen whose right edge leaves a gap is shifted
                    // right to close it.
                    deltaX = screenWidth - rect.right;
                }
            }
            matrix.postTranslate(deltaX, deltaY);
        }
    }
}
