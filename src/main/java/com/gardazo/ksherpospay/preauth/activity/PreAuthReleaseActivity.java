/*
 * Releases part of a frozen pre-authorization hold by reusing the capture screen's input, polling
 * and result handling. It only changes the title, the button text, the confirmation dialog and the
 * request. trade() here calls unFreeze instead of tradePay, and an uncertain reply runs the
 * parent's handler loop with the same counter and order numbers. mAuthType is set to RELEASE, so
 * the result screen is told this was a release.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.network.AuthType;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.auth.FreezeResult;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

/**
 * @function 释放授权
 */
public class PreAuthReleaseActivity extends PreAuthCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCenterTitle(getString(R.string.pre_auth_release));
        btnConfirm.setText(R.string.pre_auth_release_confirm);
        // Set after super.onCreate; it only matters later, when paySuccess passes it on.
        mAuthType = AuthType.RELEASE;
    }

    @Override
    public void onConfirm(View v) {
        // The override matters because the parent's trade() is private: this listener can only
        // reach the release version declared below.
        Dialogs.showReleaseFundsDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) // 确定
                    trade();
            }
        });
    }

    /**
     * 向Ksher下单
     */
    private void trade() {
        mTimeStamp = System.currentTimeMillis();
        ProgressDialog.getInstance().show(this, getString(R.string.loading), false);
        // unFreeze returns the merchant order number, which the inherited query loop uses together
        // with mSolviroOrderNo.
        mOrderNo = NetworkAPI.getInstance().unFreeze(getAmount(), authData, new NetworkAPI.NetworkCallback() {

            @Override
            public void onError(int code, String message) {
                ProgressDialog.getInstance().dismiss(PreAuthReleaseActivity.this);
                if (NetUtil.isConnected(PreAuthReleaseActivity.this))
                    Util.toast(PreAuthReleaseActivity.this, message);
                else
                    Util.showNetworkError(PreAuthReleaseActivity.this, message);
            }

            @Override
            public void onSuccess(int code, String response) {
                ProgressDialog.getInstance().dismiss(PreAuthReleaseActivity.this);
                FreezeResult result = new FreezeResult();
                if (result.parse(response)) {
                    // The request number is preferred when present. For example, a reply with an
                    // empty solviro_request_no falls back to solviro_order_no for the queries that
                    // follow.
                    mSolviroOrderNo = TextUtils.isEmpty(result.solviro_request_no) ? result.solviro_order_no : result.solviro_request_no;
                    if (result.isSuccess())
                        // 支付成功
                        paySuccess(result.trans_time, result.err_msg, response, mAuthType);
                    else if ("NOTSURE".equalsIgnoreCase(result.result)) {
                        // 不确定,去查询
                        queryCount = 0;
                        // Uses the inherited counter and handler, so a release gets the same
                        // five-query limit as a capture.
                        sendMessageWithText(MSG_ORDER_QUERY, EXTRA_CONTENT, "");
                    } else
                        Util.toast(PreAuthReleaseActivity.this, TextUtils.isEmpty(result.err_code) ? result.err_msg : result.err_code);
                } else {
                    Util.toast(PreAuthReleaseActivity.this, TextUtils.isEmpty(response) ? getString(R.string.request_failed) : response);
                }
            }
        });
    }
}
