/*
 * Spinner view that centres one image, and optionally a second, inside a RelativeLayout and
 * rotates each with a loaded animation resource. The second image gets the opposite animation
 * resource, so the two turn in opposite directions, with the same duration. Animations begin in
 * the constructor, so the spinner runs as soon as it is inflated. start and stop let a holder such
 * as a dialog restart or halt the spin.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solviro.ksherboss.R;

public class Loading extends RelativeLayout {
    private ImageView mImageView;
    private Animation mImageViewAnimation;

    private ImageView mImageView1;
    private Animation mImageView1Animation;

    public Loading(Context context, AttributeSet as) {
        super(context, as);
        // Clockwise by default, the duration in ms defaults to 1000, and the second drawable is
        // optional.
        TypedArray ta = context.obtainStyledAttributes(as, R.styleable.Loading);
        Drawable d = ta.getDrawable(R.styleable.Loading_loading_src);
        Drawable d1 = ta.getDrawable(R.styleable.Loading_loading_src2);
        Integer animationDuration = ta.getInteger(R.styleable.Loading_loading_duration, 1000);
        boolean clockwise = ta.getBoolean(R.styleable.Loading_loading_clockwise, true);
        // The TypedArray is recycled as soon as all values are read, and it is not used after
        // this.
        ta.recycle();

        setGravity(Gravity.CENTER);
        // Both images share this one LayoutParams, so they sit on top of each other at the centre.
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);

        mImageView = new ImageView(context);
        mImageView.setLayoutParams(param);
        mImageView.setImageDrawable(d);
        mImageViewAnimation = clockwise ? AnimationUtils.loadAnimation(context, R.anim.rorate_right) : AnimationUtils.loadAnimation(context, R.anim.rorate_left);
        mImageViewAnimation.setDuration(animationDuration);
        // The spin starts at construction, so calling start is not needed for the first run.
        mImageView.startAnimation(mImageViewAnimation);
        this.addView(mImageView);

        // The second image exists only if loading_src2 is set, so start and stop check it for null.
        if (d1 != null) {
            mImageView1 = new ImageView(context);
            mImageView1.setLayoutParams(param);
            mImageView1.setImageDrawable(d1);
            mImageView1Animation = clockwise ? AnimationUtils.loadAnimation(context, R.anim.rorate_left) : AnimationUtils.loadAnimation(context, R.anim.rorate_right);
            mImageView1Animation.setDuration(animationDuration);
            mImageView1.startAnimation(mImageView1Animation);
            this.addView(mImageView1);

        }

    }

    public void start() {
        // reset rewinds the animation, so start after stop begins from the first frame.
        mImageViewAnimation.reset();
        mImageView.startAnimation(mImageViewAnimation);

        if (mImageView1 != null) {
            mImageView1Animation.reset();
            mImageView1.startAnimation(mImageView1Animation);
        }

    }

    public void stop() {
        mImageViewAnimation.cancel();
        // clearAnimation detaches the animation from the view, so the image is drawn without
        // rotation afterwards.
        mImageView.clearAnimation();

        if (mImageView1 != null) {
            mImageView1Animation.cancel();
            mImageView1.clearAnimation();
        }
    }

}
