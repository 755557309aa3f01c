/*
 * Supplies, through BaseLoadFragment's onCreateFragment hook, a WebViewFragment that shows the
 * order summary page for the logged-in merchant, with the scan menu turned off. Drawer requests
 * from the web fragment are passed on to the Runnable set by setOnOpenDrawer.
 */
package com.gardazo.ksherpospay.coupon.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.fragment.WebViewFragment;
import com.gardazo.ksherpospay.fragment.base.BaseLoadFragment;
import com.gardazo.ksherpospay.utils.LoginManager;

public class LoadOrderFragment extends BaseLoadFragment {
    private Runnable mOnOpenDrawer;

    @Override
    protected Fragment onCreateFragment() {
        // The merchant id is the only query parameter.
        String url = Constants.getShopFullUrl("/dishes/order/summary" + "?"
                + "mch_id=" + LoginManager.getInstance().getMerchId());
        Fragment fragment = new WebViewFragment().setOnOpenDrawer(new Runnable() {
            @Override
            public void run() {
                // The field is read when the drawer is requested, so setOnOpenDrawer may be called
                // after this method but must come before the first request, or this throws a
                // NullPointerException.
                mOnOpenDrawer.run();
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("base_url", url);
        bundle.putBoolean("show_scan_menu", false);
        bundle.putInt("load_type", 11);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns this so the setter can be chained onto construction.
     */
    public LoadOrderFragment setOnOpenDrawer(Runnable onOpenDrawer) {
        mOnOpenDrawer = onOpenDrawer;
        return this;
    }
}
