/*
 * Shows coupon usage records in an embedded WebViewFragment. onCreateFragment builds it for the
 * language-tagged records URL with the scan menu off and a visible back icon in the header. load()
 * is triggered once the activity has been created.
 */
package com.gardazo.ksherpospay.coupon.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.fragment.WebViewFragment;
import com.gardazo.ksherpospay.fragment.base.BaseLoadFragment;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.solviro.ksherboss.R;

public class CouponRecordFragment extends BaseLoadFragment {
    private WebViewFragment mFragment;

    @Override
    protected Fragment onCreateFragment() {
        String url = Constants.urlWithLang(Constants.getFullUrl("/coupon/use_records_v2?saas_app_id=2092"));
        // The drawer callback steps back in web history, and the back callback closes the whole
        // activity.
        mFragment = new WebViewFragment().setOnOpenDrawer(new Runnable() {
            @Override
            public void run() {
                mFragment.goBack();
            }
        }).setOnBack(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
        mFragment.setCallBack(new WebViewFragment.CallBack() {
            @Override
            public void getHeadLeftIcon(ViewHeader header) {
                header.getLeftIcon().setVisibility(View.VISIBLE);
                header.getLeftIcon().setImageResource(R.drawable.nav_back);
            }
        });

        // Arguments are attached before the fragment is returned, so the URL and flags are in
        // place before it is used.
        Bundle args = new Bundle();
        args.putString("base_url", url);
        args.putBoolean("show_scan_menu", false);
        args.putInt("load_type", 13);
        mFragment.setArguments(args);
        return mFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        load();
    }
}
