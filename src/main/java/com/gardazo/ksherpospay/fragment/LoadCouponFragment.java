/*
 * Supplies the coupon list page as an embedded WebViewFragment whose URL carries the logged-in
 * operator and merchant ids. Its arguments set the base URL, hide the scan menu and select the
 * coupon load type.
 */
package com.gardazo.ksherpospay.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.MainActivity;
import com.gardazo.ksherpospay.fragment.base.BaseLoadFragment;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.utils.LoginManager;

public class LoadCouponFragment extends BaseLoadFragment {

    @Override
    protected Fragment onCreateFragment() {
        String url = Constants.getWebFullUrl("Coupon/list?operator_id=" + LoginManager.getInstance().getOperatorId() + "&mch_id=" + LoginManager.getInstance().getMerchId());
        WebViewFragment webViewFragment = new WebViewFragment().setOnOpenDrawer(new Runnable() {
            @Override
            public void run() {
                // Checked when the callback runs rather than when the fragment is built, so the
                // drawer opened is that of the main activity matching the stored UI setting at
                // that moment.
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
        bundle.putInt("load_type", WebViewFragment.TYPE_COUPON);
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }
}
