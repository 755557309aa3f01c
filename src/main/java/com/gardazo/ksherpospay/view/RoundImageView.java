/*
 * Clips the image to a rounded rectangle the size of the view, with 6 dp corners converted to
 * pixels once, at construction.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gardazo.ksherpospay.utils.Util;

/**
 * ImageView drawn with rounded corners: the image is clipped to a rounded rectangle of the view's
 * size.
 */
public class RoundImageView extends ImageView {

    private static final float RADIUS_DP = 6;

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final float mRadius;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = Util.dp2px(context, RADIUS_DP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw so the clip follows the current width and height after
        // a resize; save and restore keep the clip to what super.onDraw paints.
        mPath.reset();
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
