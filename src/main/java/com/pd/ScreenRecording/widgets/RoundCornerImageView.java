/*
 * Clips an image view's drawing to a rounded rectangle with a 12dp corner radius, converted to
 * pixels. onLayout records the view's size, and onDraw builds the clip path from it before the
 * image is drawn. A view whose width or height is at most RADIUS is drawn unclipped.
 */
package com.pd.ScreenRecording.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.blankj.utilcode.util.SizeUtils;

public class RoundCornerImageView extends AppCompatImageView {
    private static final int RADIUS = SizeUtils.dp2px(12f);
    private float width, height;
    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // These are cached for onDraw. Before the first layout they are 0, which skips the
        // clipping.
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (width > RADIUS && height > RADIUS) {
            Path p = new Path();
            p.moveTo(12, 0);
            p.lineTo(width - RADIUS, 0);
            // Each corner is a quadratic curve with its control point at the square corner. For
            // example, the top-right corner runs from (width - RADIUS, 0), bends toward (width, 0)
            // and ends at (width, RADIUS).
            p.quadTo(width, 0, width, RADIUS);
            p.lineTo(width, height - RADIUS);
            p.quadTo(width, height, width - RADIUS, height);
            p.lineTo(RADIUS, height);
            p.quadTo(0, height, 0, height - RADIUS);
            p.lineTo(0, RADIUS);
            p.quadTo(0, 0, RADIUS, 0);
            // The clip must be set before super.onDraw so the image is painted only inside the
            // path.
            canvas.clipPath(p);
        }
        super.onDraw(canvas);
    }
}
