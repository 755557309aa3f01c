/*
 * Shows a completed coupon payment from the paydata string parsed into a PayResult, and prints its
 * receipt. When the charged fee exceeds the raw fee, the screen splits the amount into a
 * transaction amount and an MDR; otherwise it shows only the total. The rate is saved to
 * preferences, and Alipay channels get their own success icon. The receipt with a signature line
 * prints at once, or only after PosNoInputActivity returns a POS number that is prefixed to the
 * order number. A MSG_PRINT_NEXT message on mHandler offers a copy without a signature line.
 */
package com.gardazo.ksherpospay.coupon.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.japan.activity.PosNoInputActivity;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.PayResult;
import com.gardazo.ksherpospay.tools.printer.GpPrinter;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.view.ViewTransactionInfo;
import com.solviro.ksherboss.R;

/**
 * Description: pay success
 */

public class PaySuccessActivity extends PayResultBaseActivity {

    /**
     * Handler code that asks whether to print an unsigned copy.
     */
    private static final int MSG_PRINT_NEXT = 1000;
    /**
     * Request code for the POS number screen; onActivityResult matches it.
     */
    private static final int REQ_INPUT_ORDER_ID = 2000;
    private PayResult mPayResult;
    private ViewTransactionInfo viewTransactionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_coupon_success);
        setLeftIconBack();
        setCenterTitle(getString(R.string.collection));
        viewTransactionInfo = (ViewTransactionInfo) findViewById(R.id.viewInfo);
        mPayResult = new PayResult();
        // The fields paydata, payChannel, orderNo, solviroOrderNo, channelOrderNo and time are
        // supplied by PayResultBaseActivity.
        mPayResult.parse(paydata);

        showViewTransactionInfo(viewTransactionInfo, mPayResult);
        // Example: raw_total_fee 10000 and total_fee 10300 show a transaction amount of 100 and an
        // MDR of 3. A raw fee of 0 hides both rows.
        if (mPayResult.raw_total_fee > 0 && mPayResult.total_fee > mPayResult.raw_total_fee) {
            viewTransactionInfo.getTransAmount().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(mPayResult.raw_total_fee / 100));
            viewTransactionInfo.getMdr().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2((mPayResult.total_fee - mPayResult.raw_total_fee) / 100));
        } else {
            viewTransactionInfo.getViewMdr().setVisibility(View.GONE);
            viewTransactionInfo.getViewTransAmount().setVisibility(View.GONE);
        }
        viewTransactionInfo.getTotalAmount().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(mPayResult.total_fee / 100));

        // Stored under the key "rate" on each opening of this screen.
        Pref.putDouble(this, "rate", mPayResult.rate);

        if (payChannel == PayChannel.ALIPAY || payChannel == PayChannel.ALIPAYPLUS) {
            ((ImageView) findViewById(R.id.iv_success)).setImageResource(R.drawable.ic_success_alipay);
        }

        // The print button is always hidden: the receipt prints as the screen opens, or once the
        // POS number has been entered.
        findViewById(R.id.btn_print).setVisibility(View.GONE);

        // When a POS number is needed, printing waits for onActivityResult.
        if (LoginManager.getInstance().isNeedPosNo()) {
            PosNoInputActivity.showForResult(this, solviroOrderNo, payChannel, REQ_INPUT_ORDER_ID);
        } else {
            printOrder();
        }
    }

    private void setPosNo(String posNo) {
        // Example: POS number "P01" and order "A123" give "P01|A123"; the view is then redrawn
        // with it.
        orderNo = posNo + "|" + orderNo;
        mPayResult.mch_order_no = orderNo;
        showViewTransactionInfo(viewTransactionInfo, mPayResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_INPUT_ORDER_ID) {
            if (resultCode == RESULT_OK) {
                String posNo = data.getStringExtra("pos_no");
                // An empty POS number or a cancelled input closes the screen without printing.
                if (!TextUtils.isEmpty(posNo)) {
                    setPosNo(posNo);
                    printOrder();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_home:
                // Starts MainActivity without finishing this screen.
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.btn_print:
                //print
                printOrder();
                break;
        }
    }

    private void printOrder() {
        // The signed copy; the unsigned one prints only from the MSG_PRINT_NEXT dialog.
        GpPrinter.getInstance().printPaySuccess(this, payChannel, solviroOrderNo, channelOrderNo, time, mPayResult, GpPrinter.CopyType.WITH_SIGN);

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_PRINT_NEXT:

                    Dialogs.showPrintNextDialog(PaySuccessActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Only the positive button prints; any other choice just closes the
                            // dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                GpPrinter.getInstance().printPaySuccess(PaySuccessActivity.this, payChannel, solviroOrderNo, channelOrderNo, time, mPayResult, GpPrinter.CopyType.NO_SIGN);
                            }
                        }
                    });
                    break;
            }
        }
    };
}
