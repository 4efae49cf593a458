/*
 * Each invalidate from setProgress redraws three things in order: a light grey full ring, then a
 * coloured arc over it sweeping 3.6 degrees per percent clockwise from the top, then the
 * percentage centred in the view. All sizes scale with half the view's smaller side.
 */
package com.veldelin.image.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress as a ring filling clockwise from the top, with the percentage in the middle.
 */
public class LoadingProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress;

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** 0..100 */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float size = Math.min(cx, cy);
        float stroke = size / 6;
        // The rect is inset by a full stroke width, which leaves half a stroke of margin: a 120x90
        // view gives size 45, stroke 7.5 and the rect (22.5, 7.5) to (97.5, 82.5).
        ring.set(cx - size + stroke, cy - size + stroke, cx + size - stroke, cy + size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(0xff3399dd);
        canvas.drawArc(ring, -90, progress * 3.6f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 2);
        paint.setColor(Color.GRAY);
        // ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically on cy.
        canvas.drawText(progress + "%", cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
