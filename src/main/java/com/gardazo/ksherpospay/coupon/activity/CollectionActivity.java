/*
 * Host screen that reads two values from its intent: where it was opened from (the FROM extra,
 * compared with HOME or COUPON) and an optional CouponCheckOUT under COUPONDATA. It then adds a
 * CollectionFragment2Btn into R.id.root. The fragment can read both values back through the
 * getters, and clicks passed to onKeyBoardClick are forwarded to it.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.blankj.utilcode.util.FragmentUtils;
import com.gardazo.ksherpospay.activity.base.BaseActivity;
import com.gardazo.ksherpospay.coupon.data.CouponCheckOUT;
import com.gardazo.ksherpospay.coupon.fragment.CollectionFragment2Btn;
import com.solviro.ksherboss.R;

public class CollectionActivity extends BaseActivity {

    public static String FROM = "FROM";
    public static String HOME = "1";
    public static String COUPON = "2";
    public static String COUPONDATA = "COUPONDATA";

    private String currentFrom;

    public String getCurrentFrom() {
        return currentFrom;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        Intent intent = getIntent();
        currentFrom = intent.getStringExtra(FROM);
        // Stays null when the intent has no COUPONDATA extra, so readers of getCouponCheckOut must
        // allow for null.
        mCouponCheckOut = (CouponCheckOUT) intent.getSerializableExtra(COUPONDATA);

        mCollectionFragment = new CollectionFragment2Btn();
        FragmentUtils.add(getSupportFragmentManager(), mCollectionFragment, R.id.root);
    }

    private CouponCheckOUT mCouponCheckOut;

    public CouponCheckOUT getCouponCheckOut() {
        return mCouponCheckOut;
    }


    private CollectionFragment2Btn mCollectionFragment;

    /**
     * The null check covers any click that arrives before onCreate has made the fragment.
     */
    public void onKeyBoardClick(View view) {
        if (mCollectionFragment != null) {
            mCollectionFragment.onKeyBoardClick(view);
        }
    }


}
