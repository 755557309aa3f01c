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

        loadTransactionFragment = new CouponRecordFragment();
        FragmentUtils.add(getSupportFragmentManager(), loadTransactionFragment, R.id.root);
    }
    /**
     * Only keeps a reference to the added fragment. Nothing else in this class reads it.
     */
    private CouponRecordFragment loadTransactionFragment;


}
