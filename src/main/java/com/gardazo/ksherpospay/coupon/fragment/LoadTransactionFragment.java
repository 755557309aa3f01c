/*
 * Shows the day's summary web page for the current operator inside a WebViewFragment created
 * through BaseLoadFragment's onCreateFragment hook, and starts the load once the host activity
 * exists. The header's left icon becomes a back arrow: the drawer action navigates back inside the
 * web view, while the fragment's back action finishes the host activity. The web fragment is kept
 * in a field so the drawer Runnable can reach it.
 */
package com.gardazo.ksherpospay.coupon.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.fragment.WebViewFragment;
import com.gardazo.ksherpospay.fragment.base.BaseLoadFragment;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.solviro.ksherboss.R;

public class LoadTransactionFragment extends BaseLoadFragment {
    private WebViewFragment mFragment;

    @Override
    protected Fragment onCreateFragment() {
        // Operator, rule and merchant ids all come from LoginManager when the fragment is created,
        // so a later login change does not alter this URL.
        String url = Constants.getWebFullUrl("SolviroBoss/summary_of_day?"
                + "operator_id=" + LoginManager.getInstance().getOperatorId()
                + "&rule_id=" + LoginManager.getInstance().getRuleId()
                + "&mch_id=" + LoginManager.getInstance().getMerchId());
        mFragment = new WebViewFragment().setOnOpenDrawer(new Runnable() {
            @Override
            public void run() {
                // Reads the field, which is assigned when this chained expression completes,
                // before any drawer request can arrive.
                mFragment.goBack();
            }
        }).setOnBack(new Runnable() {
            @Override
            public void run() {
                // Closing the activity is the exit path once the web fragment reports back.
                mActivity.finish();
            }
        });
        mFragment.setCallBack(new WebViewFragment.CallBack() {
            @Override
            public void getHeadLeftIcon(ViewHeader mViewHeader) {
                // Replaces the left icon with the back drawable, matching the go-back behaviour
                // wired to the drawer action above.
                mViewHeader.getLeftIcon().setVisibility(View.VISIBLE);
                mViewHeader.getLeftIcon().setImageDrawable(mActivity.getDrawable(R.drawable.nav_back));
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("base_url", url);
        // Unlike the order page, this one keeps the scan menu and uses load type 10.
        bundle.putBoolean("show_scan_menu", true);
        bundle.putInt("load_type", 10);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only after the host activity exists, because the callbacks above use
        // mActivity.
        load();
    }
}
