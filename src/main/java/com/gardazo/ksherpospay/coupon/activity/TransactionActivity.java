/*
 * Hosts LoadTransactionFragment in R.id.root. Whenever MessageManager delivers a push message, it
 * refreshes the WebViewFragment that the loader returns from getFragment. This keeps the
 * transaction page current while the screen is open.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.os.Bundle;

import com.blankj.utilcode.util.FragmentUtils;
import com.gardazo.ksherpospay.activity.base.BaseActivity;
import com.gardazo.ksherpospay.coupon.fragment.LoadTransactionFragment;
import com.gardazo.ksherpospay.fragment.WebViewFragment;
import com.gardazo.ksherpospay.utils.MessageManager;
import com.solviro.ksherboss.R;

public class TransactionActivity extends BaseActivity {

    /**
     * Kept as a field so the push callback can reach the fragment inside it.
     */
    private LoadTransactionFragment loadTransactionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        loadTransactionFragment = new LoadTransactionFragment();
        FragmentUtils.add(getSupportFragmentManager(),loadTransactionFragment,R.id.root);
        MessageManager.getInstance().registerMessageCallback(messageCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageManager.getInstance().unregisterMessageCallback(messageCallback);
    }

    private MessageManager.MessageCallback messageCallback = new MessageManager.MessageCallback() {
        @Override
        public void onNewMessage(String message) {
            // Every message triggers a refresh, whatever its text. Nothing happens until the
            // loader exposes its inner fragment, and the cast expects that fragment to be a
            // WebViewFragment.
            if(loadTransactionFragment != null && loadTransactionFragment.getFragment()!=null){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((WebViewFragment)loadTransactionFragment.getFragment()).refresh();
                    }
                });
            }
        }
    };
}
