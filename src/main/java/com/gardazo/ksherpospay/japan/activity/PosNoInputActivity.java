/*
 * Screen where the user types a POS number of at least six characters on an on-screen pad for a
 * given order and sends it to the server with updateMchOrderNo. Callers start it through
 * showForResult, which packs the order number and pay channel into the intent, and onCreate reads
 * them back. A successful reply returns RESULT_OK with the number and closes the screen, while
 * errors keep it open. The hardware back key is swallowed.
 */
package com.gardazo.ksherpospay.japan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.japan.view.NumberTextView;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.ApiResult2;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.NumberPad;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;

/**
 * 请输入pos号
 */
public class PosNoInputActivity extends ViewHeaderActivity {
    /**
     * Collects a POS number for a Solviro order and sends it to the server. On success the number is
     * returned to the caller under this key.
     */
    public static final String DATA_POS_NO = "pos_no";
    private static final String EXTRA_SOLVIRO_ORDER_NO = "solviroOrderNo";
    private static final String EXTRA_PAYCHANNEL = "paychannel";
    /**
     * 选择的支付方式
     */
    private PayChannel payChannel;
    /**
     * ksher订单号
     */
    private String solviroOrderNo = "";
    /**
     * 自定义键盘
     */
    private NumberPad numberPad;
    /**
     * pos号显示控件
     */
    private NumberTextView numberTextView;
    /**
     * 确认按钮
     */
    private Button btnConfirm;
    /**
     * 键入的数字
     */
    private String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_no_input);
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, solviroOrderNo becomes null, replacing its empty default.
            solviroOrderNo = intent.getStringExtra(EXTRA_SOLVIRO_ORDER_NO);
            payChannel = PayChannel.from(intent.getStringExtra(EXTRA_PAYCHANNEL));
        }
        // ALIPAY and ALIPAYPLUS orders get their own success icon; other channels keep the
        // layout's icon.
        if (payChannel == PayChannel.ALIPAY || payChannel == PayChannel.ALIPAYPLUS) {
            ((ImageView) findViewById(R.id.iv_success)).setImageResource(R.drawable.ic_success_alipay);
        }

        numberPad = findViewById(R.id.number_pad);
        numberTextView = findViewById(R.id.tv_number);
        btnConfirm = findViewById(R.id.btn_confirm);
    }

    public void onNumberPadClick(View v) {
        // The pad's result is what is displayed and length-checked, so number mirrors the whole
        // entry, not the single key pressed.
        number = numberPad.keyClick(v.getId());
        numberTextView.setText(number);
        // Confirm turns on from six characters: 12345 leaves it disabled, 123456 enables it.
        btnConfirm.setEnabled(number.length() >= 6);
    }

    public void onConfirm(View v) {
        // The dialog cannot be cancelled, so the user waits for the server reply; both callbacks
        // dismiss it.
        ProgressDialog.getInstance().show(this, getString(R.string.loading), false);
        NetworkAPI.getInstance().updateMchOrderNo(solviroOrderNo, number, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int code, String result) {
                Util.dismissLoading(PosNoInputActivity.this);
                Util.showNetworkError(PosNoInputActivity.this, result);
            }

            @Override
            public void onSuccess(int code, String result) {
                Util.dismissLoading(PosNoInputActivity.this);
                // A reply that arrives but is not a success keeps the screen open and shows the
                // server's msg, or the raw reply when msg is empty.
                ApiResult2 apiResult2 = new ApiResult2(result);
                if (apiResult2.isSuccess()) {
                    Intent data = new Intent();
                    data.putExtra(DATA_POS_NO, number);
                    setResult(Activity.RESULT_OK, data);
                    PosNoInputActivity.this.finish();
                } else {
                    Util.toast(PosNoInputActivity.this, TextUtils.isEmpty(apiResult2.msg) ? result : apiResult2.msg);
                }
            }
        });
    }

    /**
     * @param act          :当前Activity
     * @param solviroOrderNo : ksher订单号
     * @param payChannel   : 支付方式
     * @param requestCode  : 请求码
     */
    public static void showForResult(Activity act, String solviroOrderNo, PayChannel payChannel, int requestCode) {
        Intent tmpIntent = new Intent(act, PosNoInputActivity.class);
        tmpIntent.putExtra(EXTRA_SOLVIRO_ORDER_NO, solviroOrderNo);
        // The channel travels as its string form and is turned back into a PayChannel with
        // PayChannel.from in onCreate.
        tmpIntent.putExtra(EXTRA_PAYCHANNEL, payChannel.toString());
        act.startActivityForResult(tmpIntent, requestCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so it neither closes the screen nor sets a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
