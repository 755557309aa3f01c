/*
 * Shows the merchant's pre-authorization records in a WebViewFragment. The page URL carries the
 * logged-in merchant id and has a language added. The header's left icon shows a back arrow, the
 * drawer hook steps back in the web view, and the back hook closes the host activity.
 */
package com.gardazo.ksherpospay.preauth.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.fragment.WebViewFragment;
import com.gardazo.ksherpospay.fragment.base.BaseLoadFragment;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.solviro.ksherboss.R;

public class PreAuthRecordFragment extends BaseLoadFragment{

    private WebViewFragment mFragment;

    @Override
    protected Fragment onCreateFragment() {
        // The merchant id goes into the query string before urlWithLang runs, so the language is
        // added to a URL that already has parameters.
        String baseUrl = Constants.getFullUrl("/SolviroBoss/pre_authorization_info?mch_id=" + LoginManager.getInstance().getMerchId());
        String url = Constants.urlWithLang(baseUrl);
        // The drawer hook is used for in-page back navigation; mFragment is read when the runnable
        // runs, after it has been assigned.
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
            public void getHeadLeftIcon(ViewHeader viewHeader) {
                viewHeader.getLeftIcon().setVisibility(View.VISIBLE);
                viewHeader.getLeftIcon().setImageResource(R.drawable.nav_back);
            }
        });
        // These keys and the TYPE_PRE_AUTH load type are passed to the web fragment as its
        // arguments.
        Bundle bundle = new Bundle();
        bundle.putString("base_url", url);
        bundle.putBoolean("show_scan_menu", true);
        bundle.putInt("load_type", WebViewFragment.TYPE_PRE_AUTH);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until the host activity exists, because the callbacks above use mActivity.
        load();
    }
}
