/*
 * Title bar built from view_header, whose icons and titles callers reach through getters. From XML
 * it reads only a center title and a back flag; when the flag is true, the back icon finishes the
 * host Activity. Other children keep the layout's defaults until callers change them.
 */
package com.gardazo.ksherpospay.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solviro.ksherboss.R;

public class ViewHeader extends FrameLayout {
    private RelativeLayout mViewHeader;
    private ImageView mLeftIcon, mRightIcon, mLeftIcon2;
    private TextView mLeftTitle, mCenterTitle, mRightTitle;

    public ViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewHeader = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_header, this, false);
        mLeftIcon = mViewHeader.findViewById(R.id.headerLeftIcon);
        mLeftIcon2 = mViewHeader.findViewById(R.id.headerLeftIcon2);
        mLeftTitle = mViewHeader.findViewById(R.id.headerLeftTitle);
        mCenterTitle = mViewHeader.findViewById(R.id.headerCenterTitle);
        mRightIcon = mViewHeader.findViewById(R.id.headerRightIcon);
        mRightTitle = mViewHeader.findViewById(R.id.headerRightTitle);
        addView(mViewHeader);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewHeader);
        // The center title is made visible only when header_center_title is set; otherwise its
        // visibility stays as the layout sets it.
        if (typedArray.hasValue(R.styleable.ViewHeader_header_center_title)) {
            mCenterTitle.setVisibility(VISIBLE);
            mCenterTitle.setText(typedArray.getString(R.styleable.ViewHeader_header_center_title));
        }
        if (typedArray.hasValue(R.styleable.ViewHeader_header_show_back)) {
            // A missing attribute and a false value both leave the back icon as the layout has it,
            // with no listener.
            if (typedArray.getBoolean(R.styleable.ViewHeader_header_show_back, false)) {
                mLeftIcon.setVisibility(VISIBLE);
                mLeftIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Activity) getContext()).finish();
                    }
                });
            }
        }
        typedArray.recycle();
    }

    public TextView getRightTitle() {
        return mRightTitle;
    }

    public ImageView getRightIcon() {
        return mRightIcon;
    }

    public TextView getCenterTitle() {
        return mCenterTitle;
    }

    public TextView getLeftTitle() {
        return mLeftTitle;
    }

    public ImageView getLeftIcon() {
        return mLeftIcon;
    }

    public ImageView getLeftIcon2() {
        return mLeftIcon2;
    }

    public RelativeLayout getViewHeader() {
        return mViewHeader;
    }

    /**
     * Colors the inflated inner RelativeLayout that getViewHeader returns, not this FrameLayout.
     */
    @Override
    public void setBackgroundColor(int color) {
        mViewHeader.setBackgroundColor(color);
    }
}
