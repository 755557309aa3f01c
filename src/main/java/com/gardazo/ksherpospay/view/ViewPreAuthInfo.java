/*
 * Detail panel for a pre-authorization record. It inflates view_pre_auth_info and, for each of
 * nine fields, looks up a value text, a title text and a row view, then exposes all of them
 * through getters. It sets no text or visibility itself; after construction, callers fill in
 * values, rename titles and show or hide rows through the getters.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solviro.ksherboss.R;

public class ViewPreAuthInfo extends FrameLayout {
    /**
     * Row views, one per field, found by the view_ ids.
     */
    private View mViewSolviroSerialNo;
    private View mViewAlipaySerialNo;
    private View mViewAuthAmount;
    private View mViewOperator;
    private View mViewExpiredTime;
    private View mViewHoldAmount;
    private View mViewStartTime;
    private View mViewType;
    private View mViewAlipayPreauthNo;
    /**
     * Value texts, found by the tv_ ids.
     */
    private TextView mSolviroSerialNo;
    private TextView mAlipaySerialNo;
    private TextView mAuthAmount;
    private TextView mType;
    private TextView mStartTime;
    private TextView mOperator;
    private TextView mExpiredTime;
    private TextView mHoldAmount;
    private TextView mAlipayPreauthNo;

    /**
     * Title texts, found by the title_ ids.
     */
    private TextView mTitleSolviroSerialNo;
    private TextView mTitleAlipaySerialNo;
    private TextView mTitleAlipayPreauthNo;
    private TextView mTitleAuthAmount;
    private TextView mTitleType;
    private TextView mTitleStartTime;
    private TextView mTitleOperator;
    private TextView mTitleExpiredTime;
    private TextView mTitleHoldAmount;

    public ViewPreAuthInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        final View container = LayoutInflater.from(getContext()).inflate(R.layout.view_pre_auth_info, this, false);
        // Solviro serial number fields map to the "solviro_order_no" ids.
        mSolviroSerialNo = container.findViewById(R.id.tv_solviro_order_no);
        mAlipayPreauthNo = container.findViewById(R.id.tv_alipay_preauth_no);
        // The fields named AlipaySerialNo take the channel_order_no ids in all three groups, so
        // these getters return the layout's channel order number views.
        mAlipaySerialNo = container.findViewById(R.id.tv_channel_order_no);
        mAuthAmount = container.findViewById(R.id.tv_auth_amount);
        mType = container.findViewById(R.id.tv_type);
        mStartTime = container.findViewById(R.id.tv_start_time);
        mOperator = container.findViewById(R.id.tv_operator);
        mExpiredTime = container.findViewById(R.id.tv_expired_time);
        mHoldAmount = container.findViewById(R.id.tv_hold_amount);

        // Titles use the same field names as the values, so each title and its value share an id
        // suffix.
        mTitleSolviroSerialNo = container.findViewById(R.id.title_solviro_order_no);
        mTitleAlipayPreauthNo = container.findViewById(R.id.title_alipay_preauth_no);
        mTitleAlipaySerialNo = container.findViewById(R.id.title_channel_order_no);
        mTitleAuthAmount = container.findViewById(R.id.title_auth_amount);
        mTitleType = container.findViewById(R.id.title_type);
        mTitleStartTime = container.findViewById(R.id.title_start_time);
        mTitleOperator = container.findViewById(R.id.title_operator);
        mTitleExpiredTime = container.findViewById(R.id.title_expired_time);
        mTitleHoldAmount = container.findViewById(R.id.title_hold_amount);

        // mViewAlipaySerialNo is found by view_channel_order_no, matching the value and title for
        // that field.
        mViewSolviroSerialNo = container.findViewById(R.id.view_solviro_order_no);
        mViewAlipaySerialNo = container.findViewById(R.id.view_channel_order_no);
        mViewAuthAmount = container.findViewById(R.id.view_auth_amount);
        mViewOperator = container.findViewById(R.id.view_operator);
        mViewExpiredTime = container.findViewById(R.id.view_expired_time);
        mViewHoldAmount = container.findViewById(R.id.view_hold_amount);
        mViewStartTime = container.findViewById(R.id.view_start_time);
        mViewType = container.findViewById(R.id.view_type);
        mViewAlipayPreauthNo = container.findViewById(R.id.view_alipay_preauth_no);
        // The container joins this FrameLayout only after all 27 lookups, which search the
        // container itself rather than this view.
        addView(container);
    }

    /**
     * Value getters return the TextViews that the caller fills; the row and title getters below
     * cover the same nine fields.
     */
    public TextView getSolviroSerialNo() {
        return mSolviroSerialNo;
    }

    public TextView getAlipaySerialNo() {
        return mAlipaySerialNo;
    }

    public TextView getAuthAmount() {
        return mAuthAmount;
    }

    public TextView getType() {
        return mType;
    }

    public TextView getOperator() {
        return mOperator;
    }

    public TextView getExpiredTime() {
        return mExpiredTime;
    }

    public TextView getHoldAmount() {
        return mHoldAmount;
    }

    /**
     * Returns the row view for the Solviro serial number; nothing here changes its visibility, so
     * it starts as the layout sets it.
     */
    public View getViewSolviroSerialNo() {
        return mViewSolviroSerialNo;
    }

    public View getViewAlipaySerialNo() {
        return mViewAlipaySerialNo;
    }

    public View getViewAuthAmount() {
        return mViewAuthAmount;
    }

    public View getViewOperator() {
        return mViewOperator;
    }

    public View getViewExpiredTime() {
        return mViewExpiredTime;
    }

    public View getViewHoldAmount() {
        return mViewHoldAmount;
    }

    public View getViewStartTime() {
        return mViewStartTime;
    }

    /**
     * The start-time value getter sits among the row getters but returns the tv_start_time text.
     */
    public TextView getStartTime() {
        return mStartTime;
    }

    public View getViewType() {
        return mViewType;
    }

    /**
     * Pre-auth number value; its row and title come from getViewAlipayPreauthNo and
     * getTitleAlipayPreauthNo.
     */
    public TextView getAlipayPreauthNo() {
        return mAlipayPreauthNo;
    }

    public View getViewAlipayPreauthNo() {
        return mViewAlipayPreauthNo;
    }

    /**
     * Title getters return the label TextViews, so callers can relabel a field without touching
     * its value.
     */
    public TextView getTitleSolviroSerialNo() {
        return mTitleSolviroSerialNo;
    }

    public TextView getTitleAlipaySerialNo() {
        return mTitleAlipaySerialNo;
    }

    public TextView getTitleAlipayPreauthNo() {
        return mTitleAlipayPreauthNo;
    }

    public TextView getTitleAuthAmount() {
        return mTitleAuthAmount;
    }

    public TextView getTitleType() {
        return mTitleType;
    }

    public TextView getTitleStartTime() {
        return mTitleStartTime;
    }

    public TextView getTitleOperator() {
        return mTitleOperator;
    }

    public TextView getTitleExpiredTime() {
        return mTitleExpiredTime;
    }

    /**
     * Last of the nine title getters; every field has a value getter, a title getter and a row
     * getter.
     */
    public TextView getTitleHoldAmount() {
        return mTitleHoldAmount;
    }
}
