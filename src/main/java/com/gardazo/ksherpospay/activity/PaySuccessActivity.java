/*
 * Shows a finished payment built from the reply in paydata, prints a signed receipt as the screen
 * opens and offers a way back to the main screen. onCreate parses paydata into mPayResult, fills
 * the transaction view from it and stores the reply's rate in preferences. printOrder and the
 * MSG_PRINT_NEXT handler both print from mPayResult and the inherited order numbers and time.
 */
package com.gardazo.ksherpospay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.PayResultBaseActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.DeviceInitResult;
import com.gardazo.ksherpospay.network.entity.PayResult;
import com.gardazo.ksherpospay.tools.printer.GpPrinter;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.view.ViewTransactionInfo;
import com.solviro.ksherboss.R;

/**
 * 收款成功界面
 *
 */
public class PaySuccessActivity extends PayResultBaseActivity {

    private final static int MSG_PRINT_NEXT = 1000;

    private PayResult mPayResult;

    private ViewTransactionInfo viewTransactionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_success);

        setCenterTitle(getString(R.string.collection));

        viewTransactionInfo = findViewById(R.id.viewInfo);

        mPayResult = new PayResult();
        mPayResult.parse(paydata);

        showViewTransactionInfo(viewTransactionInfo, mPayResult);

        // Fees are in hundredths. When total exceeds raw, the difference is shown as MDR: raw
        // 10000 and total 10300 show 100.00 as the transaction amount, 3.00 as MDR and 103.00 as
        // the total. Otherwise both rows are hidden and only the total shows.
        if (mPayResult.raw_total_fee > 0 && mPayResult.total_fee > mPayResult.raw_total_fee) {
            viewTransactionInfo.getTransAmount().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(mPayResult.raw_total_fee / 100D));
            viewTransactionInfo.getMdr().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2((mPayResult.total_fee - mPayResult.raw_total_fee) / 100D));
        } else {
            viewTransactionInfo.getViewMdr().setVisibility(View.GONE);
            viewTransactionInfo.getViewTransAmount().setVisibility(View.GONE);
        }

        viewTransactionInfo.getTotalAmount().setText(Language.getString(Language.StringID.FEE_CHAR) + " " + StringUtil.double2Str2(mPayResult.total_fee / 100D));

        // Each success screen overwrites the stored "rate" with this reply's rate.
        Pref.putDouble(this, "rate", mPayResult.rate);

        // Both Alipay channels use the Alipay success icon; other channels keep the icon from the
        // layout.
        if (payChannel == PayChannel.ALIPAY || payChannel == PayChannel.ALIPAYPLUS) {
            ((ImageView) findViewById(R.id.iv_success)).setImageResource(R.drawable.ic_success_alipay);
        }

        findViewById(R.id.btn_print).setVisibility(View.GONE);
        // The receipt prints as the screen opens, so the button is not needed.
        printOrder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onViewClick(View view) {
        switch (view.getId()) {

            case R.id.btn_print:
                printOrder();
                break;
            case R.id.btn_home:

                // DeviceInitResult.isNewUI() chooses which of the two main screens opens; this
                // screen then closes.
                if (DeviceInitResult.isNewUI()) {
                    startActivity(new Intent(this, com.gardazo.ksherpospay.coupon.activity.MainActivity.class));
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }

                finish();
                break;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRINT_NEXT:
                    // Asks whether to print another copy. A positive answer prints a NO_SIGN copy,
                    // while printOrder prints WITH_SIGN.
                    Dialogs.showPrintNextDialog(PaySuccessActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                GpPrinter.getInstance().printPaySuccess(PaySuccessActivity.this, payChannel, solviroOrderNo, channelOrderNo, time, mPayResult, GpPrinter.CopyType.NO_SIGN);
                            }
                        }
                    });
                    break;
            }
        }
    };

    private void printOrder() {
        GpPrinter.getInstance().printPaySuccess(this, payChannel, solviroOrderNo, channelOrderNo, time, mPayResult, GpPrinter.CopyType.WITH_SIGN);
    }
}
