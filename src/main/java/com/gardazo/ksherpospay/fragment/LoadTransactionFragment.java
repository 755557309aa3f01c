/*
 * Supplies the day's transaction summary page as an embedded WebViewFragment, built from the
 * logged-in operator, rule and merchant ids. Its drawer callback picks the new-UI or classic main
 * activity when it runs, and the created fragment is also kept in mFragment.
 */
package com.gardazo.ksherpospay.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.MainActivity;
import com.gardazo.ksherpospay.fragment.base.BaseLoadFragment;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.utils.LoginManager;

public class LoadTransactionFragment extends BaseLoadFragment {

    /**
     * Holds the fragment built by the latest onCreateFragment call; each call replaces it, and it
     * is null before the first.
     */
    private WebViewFragment mFragment;

    @Override
    protected Fragment onCreateFragment() {
        String url = Constants.getWebFullUrl("SolviroBoss/summary_of_day?operator_id=" + LoginManager.getInstance().getOperatorId() + "&rule_id=" + LoginManager.getInstance().getRuleId() + "&mch_id=" + LoginManager.getInstance().getMerchId());
        mFragment = new WebViewFragment().setOnOpenDrawer(new Runnable() {
            @Override
            public void run() {
                if (DeviceInitResult.isNewUI()) {
                    com.gardazo.ksherpospay.coupon.activity.MainActivity.getInstance().openDrawer();
                } else {
                    MainActivity.getInstance().openDrawer();
                }
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("base_url", url);
        bundle.putBoolean("show_scan_menu", false);
        // The arguments set the base URL, hide the scan menu and select the transaction load type.
        bundle.putInt("load_type", WebViewFragment.TYPE_TRANSACTION);
        mFragment.setArguments(bundle);
        return mFragment;
    }
}
