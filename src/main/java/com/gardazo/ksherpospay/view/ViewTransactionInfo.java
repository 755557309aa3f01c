/*
 * Builds one composite view of transaction details from a single layout and gives callers its
 * inner views. The constructor inflates the layout, looks up each text field and each related view
 * by id, and then adds the inflated tree as this frame's child. After that, the getters return
 * those same instances, so callers write values and change visibility or other properties
 * directly. The class holds no transaction data of its own and never sets any text or visibility
 * itself.
 */
package com.gardazo.ksherpospay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solviro.ksherboss.R;

/**
 * Only the (Context, AttributeSet) constructor exists, so an instance comes either from layout
 * inflation or from code that passes an attribute set explicitly.
 */
public class ViewTransactionInfo extends FrameLayout {

    /**
     * Text fields that callers fill with one transaction's values. Each is found by its tv_* or
     * title_* id in the inflated layout, so a field is null if that layout lacks the id.
     */
    private TextView mSolviroOrderNo;
    private TextView mChannelOrderNo;
    private TextView mTitleChannel;
    private TextView mTransAmount;
    private TextView mTransWay;
    private TextView mTransTime;

    private TextView mOperator;
    private TextView mTotalAmount;
    private TextView mMdr;
    private TextView mPayChannel;
    /**
     * Views found by the view_* ids rather than the text ids. The View-prefixed getters return
     * these, so a caller can act on a larger view as a whole instead of only on a text field.
     */
    private View mViewTransTime;
    private View mViewOperator;
    private View mViewSolviroOrderNo;
    private View mViewChannelOrderNo;
    private View mViewTotalAmount;
    private View mViewMdr;
    private View mViewTransAmount;
    private View mViewPosNo;
    private TextView mPosNo;
    private TextView mDeviceNo;
    private View mViewDeviceNo;
    private View mViewPayChannel;
    private View mViewRemark;
    private TextView mRemark;


    public ViewTransactionInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflated with attachToRoot false, so the lookups below search only the new tree and
        // nothing is attached yet. The root is attached afterwards by addView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_transaction_info,this,false);
        mSolviroOrderNo = view.findViewById(R.id.tv_solviro_order_no);
        mChannelOrderNo = view.findViewById(R.id.tv_channel_order_no);
        mTitleChannel = view.findViewById(R.id.title_channel);
        mTransAmount = view.findViewById(R.id.tv_trans_amount);
        mTransWay = view.findViewById(R.id.tv_trans_way);
        mTransTime = view.findViewById(R.id.tv_trans_time);

        mOperator = view.findViewById(R.id.tv_operator);
        mTotalAmount = view.findViewById(R.id.tv_total_amount);
        mMdr = view.findViewById(R.id.tv_mdr);
        mPayChannel = view.findViewById(R.id.tv_pay_channel);
        mViewTransTime = view.findViewById(R.id.view_trans_time);
        mViewOperator = view.findViewById(R.id.view_operator);
        mViewSolviroOrderNo = view.findViewById(R.id.view_solviro_order_no);
        mViewChannelOrderNo = view.findViewById(R.id.view_channel_order_no);
        mViewTotalAmount = view.findViewById(R.id.view_total_amount);
        mViewMdr = view.findViewById(R.id.view_mdr);
        mViewTransAmount = view.findViewById(R.id.view_trans_amount);
        mViewPosNo = view.findViewById(R.id.view_pos_no);
        mPosNo = view.findViewById(R.id.tv_pos_no);
        mDeviceNo = view.findViewById(R.id.tv_device_no);
        mViewDeviceNo = view.findViewById(R.id.view_device_no);
        mViewPayChannel = view.findViewById(R.id.view_pay_channel);
        mViewRemark = view.findViewById(R.id.view_remark);
        mRemark = view.findViewById(R.id.tv_remark);
        // Added last, after every lookup, so this frame ends up with exactly one child: the
        // inflated layout root.
        addView(view);
    }


    /**
     * Each getter returns the instance stored by the constructor, never a new lookup, so changes
     * made through it show on screen.
     */
    public TextView getDeviceNo() {
        return mDeviceNo;
    }

    public View getViewDeviceNo() {
        return mViewDeviceNo;
    }

    public TextView getPosNo() {
        return mPosNo;
    }

    public View getViewPosNo() {
        return mViewPosNo;
    }

    public TextView getSolviroOrderNo() {
        return mSolviroOrderNo;
    }

    public TextView getChannelOrderNo() {
        return mChannelOrderNo;
    }

    public TextView getTitleChannel() {
        return mTitleChannel;
    }

    public TextView getTransAmount() {
        return mTransAmount;
    }

    public TextView getTransWay() {
        return mTransWay;
    }

    public TextView getTransTime() {
        return mTransTime;
    }

    public TextView getOperator() {
        return mOperator;
    }

    public TextView getTotalAmount() {
        return mTotalAmount;
    }

    public TextView getMdr() {
        return mMdr;
    }

    public TextView getPayChannel() {
        return mPayChannel;
    }

    public TextView getRemark() {
        return mRemark;
    }

    public View getViewTransTime() {
        return mViewTransTime;
    }

    public View getViewOperator() {
        return mViewOperator;
    }

    public View getViewSolviroOrderNo() {
        return mViewSolviroOrderNo;
    }

    public View getViewChannelOrderNo() {
        return mViewChannelOrderNo;
    }

    public View getViewTotalAmount() {
        return mViewTotalAmount;
    }

    public View getViewMdr() {
        return mViewMdr;
    }

    public View getViewTransAmount() {
        return mViewTransAmount;
    }

    public View getViewPayChannel() {
        return mViewPayChannel;
    }

    public View getViewRemark() {
        return mViewRemark;
    }
}
