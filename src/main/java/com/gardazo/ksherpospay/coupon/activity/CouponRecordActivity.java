/*
 * Container screen that sets the record layout and adds a CouponRecordFragment into R.id.root,
 * which shows the coupon execution records.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.os.Bundle;

import com.blankj.utilcode.util.FragmentUtils;
import com.gardazo.ksherpospay.activity.base.BaseActivity;
import com.gardazo.ksherpospay.coupon.fragment.CouponRecordFragment;
import com.solviro.ksherboss.R;

/**
 * 优惠券执行记录
 */
public class CouponRecordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_record);

        couponRecordFragment = new CouponRecordFragment();
        FragmentUtils.add(getSupportFragmentManager(), couponRecordFragment, R.id.root);
    }
    private CouponRecordFragment couponRecordFragment;


}
