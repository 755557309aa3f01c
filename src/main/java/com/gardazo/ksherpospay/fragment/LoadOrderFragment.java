/*
 * Supplies the shop's order summary page for the logged-in merchant as an embedded WebViewFragment
 * with the scan menu hidden and load type 11.
 */
package com.gardazo.ksherpospay.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.MainActivity;
import com.gardazo.ksherpospay.fragment.base.BaseLoadFragment;
import com.gardazo.ksherpospay.utils.LoginManager;

public class LoadOrderFragment extends BaseLoadFragment {
    private Runnable mOnOpenDrawer;

    @Override
    protected Fragment onCreateFragment() {
        // Uses the shop URL builder, unlike the coupon and transaction loaders, and passes only
        // the merchant id.
        String url = Constants.getShopFullUrl("/dishes/order/summary?mch_id=" + LoginManager.getInstance().getMerchId());

        // The web view's drawer callback is the one set through setOnOpenDrawer, or else opens
        // MainActivity's drawer.
        WebViewFragment webViewFragment = new WebViewFragment().setOnOpenDrawer(mOnOpenDrawer != null ? mOnOpenDrawer : new Runnable() {
            @Override
            public void run() {
                MainActivity.getInstance().openDrawer();
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("base_url", url);
        bundle.putBoolean("show_scan_menu", false);
        bundle.putInt("load_type", 11);
        webViewFragment.setArguments(bundle);

        return webViewFragment;
    }

    /**
     * Must be called before onCreateFragment runs, since the Runnable is read only there; it
     * returns this so it can be chained onto the constructor, and null restores the default
     * MainActivity drawer callback.
     */
    public LoadOrderFragment setOnOpenDrawer(Runnable onOpenDrawer) {
        mOnOpenDrawer = onOpenDrawer;
        return this;
    }
}
