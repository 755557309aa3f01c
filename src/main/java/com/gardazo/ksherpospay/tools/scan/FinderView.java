package com.gardazo.ksherpospay.tools.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import me.dm7.barcodescanner.core.ViewFinderView;

/**
 * The app's own look of the library's viewfinder, drawn over the camera preview. Everything
 * outside a centred square scan frame is dimmed, the frame's corners are marked, and a line sweeps
 * down through it. Only the part of the preview inside the frame is decoded.
 */
public class FinderView extends ViewFinderView {

    private static final int MASK_COLOR = 0x99000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    /**
     * The frame's side as a share of the view's shorter side.
     */
    private static final float FRAME_RATIO = 0.65f;
    private static final long ANIMATION_DELAY = 30L;
    /**
     * The sweep line moves this share of the frame's height per step, so a sweep takes 50 steps.
     */
    private static final float LINE_STEP_RATIO = 0.02f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mCornerLength;
    private final int mCornerWidth;
    private final int mLineHeight;

    private Rect mFramingRect;
    private int mLineTop;

    public FinderView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mCornerLength = (int) (20 * density);
        mCornerWidth = (int) (4 * density);
        mLineHeight = Math.max(1, (int) (2 * density));
    }

    @Override
    public Rect getFramingRect() {
        return mFramingRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int side = (int) (Math.min(w, h) * FRAME_RATIO);
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        mFramingRect = new Rect(left, top, left + side, top + side);
        mLineTop = top;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = mFramingRect;
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // Dim the four bands around the frame.
        mPaint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        // Two bars per corner, inside the frame.
        mPaint.setColor(FRAME_COLOR);
        canvas.drawRect(frame.left, frame.top, frame.left + mCornerLength, frame.top + mCornerWidth, mPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + mCornerWidth, frame.top + mCornerLength, mPaint);
        canvas.drawRect(frame.right - mCornerLength, frame.top, frame.right, frame.top + mCornerWidth, mPaint);
        canvas.drawRect(frame.right - mCornerWidth, frame.top, frame.right, frame.top + mCornerLength, mPaint);
        canvas.drawRect(frame.left, frame.bottom - mCornerWidth, frame.left + mCornerLength, frame.bottom, mPaint);
        canvas.drawRect(frame.left, frame.bottom - mCornerLength, frame.left + mCornerWidth, frame.bottom, mPaint);
        canvas.drawRect(frame.right - mCornerLength, frame.bottom - mCornerWidth, frame.right, frame.bottom, mPaint);
        canvas.drawRect(frame.right - mCornerWidth, frame.bottom - mCornerLength, frame.right, frame.bottom, mPaint);

        // The sweep line starts over at the top once it reaches the bottom.
        mLineTop += Math.max(1, (int) (frame.height() * LINE_STEP_RATIO));
        if (mLineTop + mLineHeight > frame.bottom - mCornerWidth) {
            mLineTop = frame.top + mCornerWidth;
        }
        canvas.drawRect(frame.left + mCornerWidth, mLineTop, frame.right - mCornerWidth, mLineTop + mLineHeight, mPaint);

        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
