/*
 * Lets the user re-check a pre-authorization order whose outcome is not yet known, and routes to a
 * success or failure screen once the outcome is definite. onCreate parses the inherited paydata
 * into freezeResult and shows it. The check button calls checkOrder, which queries the order and,
 * on a NOTSURE reply, posts a delayed message that mHandler turns back into another checkOrder
 * call. mCount is shared across these calls to show the progress dialog once per round and to cap
 * it. onDestroy clears any pending poll.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.coupon.activity.MainActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.entity.auth.FreezeResult;
import com.gardazo.ksherpospay.utils.NetUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.gardazo.ksherpospay.view.ViewPreAuthInfo;
import com.solviro.ksherboss.R;

public class PreAuthTimeoutActivity extends PayResultBaseActivity{

    private static final int MSG_CHECK_ORDER = 100;
    /**
     * Counts checkOrder calls in the current polling round; zero means no progress dialog is
     * showing yet, and every ending path resets it to zero.
     */
    int mCount = 0;

    private FreezeResult freezeResult = new FreezeResult();

    /**
     * Turns the delayed MSG_CHECK_ORDER message back into a checkOrder call, which is how NOTSURE
     * replies are polled again.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_CHECK_ORDER){
                checkOrder();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_auth_timeout);

        freezeResult.parse(paydata);
        ViewPreAuthInfo viewPreAuthInfo = (ViewPreAuthInfo) findViewById(R.id.viewInfo);
        showViewPreAuthInfo(viewPreAuthInfo, freezeResult);
    }

    public void onViewClick(View v) {
        // The check button starts a new query round; the cancel button asks before leaving, the
        // same as back.
        switch (v.getId()) {
            case R.id.btn_check:
                checkOrder();
                break;
            case R.id.btn_cancel:
                exitDialog();
                break;
        }
    }

    /**
     * The dialog opens only when mCount is 0, so repeated polls reuse it. The count rises before
     * the cap is tested: the first tap makes it 1 and queries, nine NOTSURE replies take it to 10,
     * and the eleventh call closes the dialog and resets it without querying. Each round therefore
     * sends at most ten queries, 2 seconds apart.
     */
    private void checkOrder() {
        if(mCount == 0){
            ProgressDialog.getInstance().show(this, getString(R.string.checking), false);
        }
        mCount++;

        if(mCount > 10){
            ProgressDialog.getInstance().dismiss();
            mCount = 0;
            return;
        }

        NetworkAPI.getInstance().authQuery(orderNo, freezeResult, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int errcode, final String errmsg) {
                // When the device is still online, the request itself failed, so the server
                // message is shown, or a generic one if it is empty; offline, a network error is
                // shown instead.
                if (NetUtil.isConnected(PreAuthTimeoutActivity.this)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCount = 0;
                            ProgressDialog.getInstance().dismiss();
                            Toast.makeText(Application.getInstance(), TextUtils.isEmpty(errmsg)?getString(R.string.request_failed):errmsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    mCount = 0;
                    ProgressDialog.getInstance().dismiss(PreAuthTimeoutActivity.this);
                    Util.showNetworkError(PreAuthTimeoutActivity.this, errmsg);
                }
            }

            @Override
            public void onSuccess(int resultCode, final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is parsed into a new local object, not the field filled in
                        // onCreate.
                        FreezeResult freezeResult = new FreezeResult();
                        if(freezeResult.parse(result)){
                            // Stored before branching so that payResult passes the platform order
                            // number on to the result screen.
                            solviroOrderNo = freezeResult.solviro_order_no;
                            if("NOTSURE".equalsIgnoreCase(freezeResult.result)){
                                Toast.makeText(Application.getInstance(), Application.getInstance().getString(R.string.user_is_paying), Toast.LENGTH_SHORT).show();

                                // keep the progress dialog and retry count while polling again
                                Message message = Message.obtain();
                                message.what = MSG_CHECK_ORDER;
                                // Retries after 2000 ms through mHandler, so the next checkOrder
                                // call runs without another tap.
                                mHandler.sendMessageDelayed(message,2000);
                                return;
                            } else {
                                if ("SUCCESS".equalsIgnoreCase(freezeResult.result)) {
                                    paySuccess(freezeResult.time_end, freezeResult.err_msg, result);
                                } else {
                                    // Any result other than SUCCESS or NOTSURE counts as a
                                    // failure, and an empty string is passed in place of the reply
                                    // JSON.
                                    payResult(false, freezeResult.time_end, freezeResult.err_msg, "");
                                }
                            }
                        } else {
                            // An unparseable reply is shown as raw text, or as the generic failure
                            // message if it is empty.
                            Toast.makeText(Application.getInstance(), TextUtils.isEmpty(result)?getString(R.string.request_failed):result, Toast.LENGTH_SHORT).show();
                        }

                        // Reached after every non-NOTSURE reply, so the round ends and the next
                        // tap starts at zero.
                        mCount = 0;
                        ProgressDialog.getInstance().dismiss();
                    }
                });
            }
        });
    }

    private void paySuccess(String timeEnd, String errMsg, String resultJson) {
        payResult(true, timeEnd, errMsg, resultJson);
    }

    private void payResult(boolean isSuccess, String timeEnd, String errMsg, String resultJson) {
        // The flag picks the target screen; every other extra is written the same way for both
        // outcomes.
        Intent intent = new Intent(this, isSuccess ? PreAuthSuccessActivity.class : PreAuthFailActivity.class);
        writeExtra(intent, payChannel, orderNo, solviroOrderNo, channelOrderNo, amount, timeEnd, errMsg, resultJson);
        startActivity(intent);
        // Finishing removes this screen, so back from the result screen does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; it goes through the same confirmation as the
        // cancel button.
        exitDialog();
    }

    /**
     * 退出dialog
     */
    private void exitDialog() {
        // Only the positive button opens MainActivity; any other button just closes the dialog.
        Dialogs.showCloseScanPayDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(new Intent(PreAuthTimeoutActivity.this, MainActivity.class));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops a pending delayed poll so checkOrder cannot run after the activity is destroyed.
        mHandler.removeMessages(MSG_CHECK_ORDER);
        super.onDestroy();
    }
}
