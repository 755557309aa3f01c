/*
 * Remote collection screen: the user enters an amount in local currency, sees its RMB value update
 * while typing, and sends a payment link through wxApi. Send first checks that the WXApi app is
 * installed, then sharePay asks NetworkAPI.invitePay for a link on the WECHAT channel with the
 * amount and remark. A parsed, successful JsapiPayResult has its pay_url shared as a link; a reply
 * that doesn't parse and an unsuccessful result both end in a toast. mAmount is the state shared
 * between the amount watcher, which sets it, and sharePay, which sends it.
 */
package com.gardazo.ksherpospay.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.network.NetworkAPI;
import com.gardazo.ksherpospay.network.PayChannel;
import com.gardazo.ksherpospay.network.entity.JsapiPayResult;
import com.gardazo.ksherpospay.utils.FormatUtils;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.utils.Util;
import com.gardazo.ksherpospay.view.ClearableEditText;
import com.gardazo.ksherpospay.view.ProgressDialog;
import com.solviro.ksherboss.R;
import com.solviro.ksherboss.wxapi.WXApi;

public class WechatSessionPayActivity extends ViewHeaderActivity {

    private EditText etAmount;
    private ClearableEditText etRemark;
    private TextView tvCNY;
    private Button btnSend;

    /**
     * Amount last parsed by the text watcher; sharePay sends this value instead of reading the
     * field again.
     */
    private double mAmount;

    private WXApi wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_session_pay);
        setCenterTitle(getString(R.string.remote_collection));
        enableBackButton();

        etAmount = (EditText) findViewById(R.id.et_amount);
        etRemark = (ClearableEditText) findViewById(R.id.et_remark);
        tvCNY = (TextView) findViewById(R.id.tv_cny);
        btnSend = (Button) findViewById(R.id.btn_send);
        wxApi = new WXApi(this);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        btnSend.setOnClickListener(onSendClickListener);

        String feeName = Language.getString(Language.StringID.FEE_NAME);

        ((TextView) findViewById(R.id.tv_fee_char)).setText(Language.getString(Language.StringID.FEE_CHAR));
        ((TextView) findViewById(R.id.tv_fee_name)).setText(feeName);

        // Reads the stored rate; the inversion below shows how much local currency equals 1 RMB,
        // so a rate of 0.2 shows 5.00.
        double rate = Pref.getDouble(this,"rate", 0.00);
        double cnyRate = 1 / rate;
        String exchange = getString(R.string.remote_collection_exchange) + "：" + "1RMB=" + FormatUtils.get2DecimalString(cnyRate) + feeName;
        ((TextView) findViewById(R.id.tv_exchange)).setText(exchange);

        // The remark defaults to the current time as yyyyMMddHHmmss, so each request has a
        // timestamp remark unless the user edits it.
        etRemark.setText(StringUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));

        // Runs before the watcher is added, so the RMB line starts at zero and the send button
        // starts disabled.
        showCNY(0.00);
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reparses the whole field on every change, not just the changed range, and
                // refreshes the RMB line from it.
                mAmount = StringUtil.getDouble(etAmount.getText().toString());
                showCNY(mAmount);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // In the Japan setup only whole numbers can be typed and the RMB line is hidden; elsewhere
        // decimal input is allowed.
        if (Constants.isJapan()) {
            etAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
            findViewById(R.id.view_cny).setVisibility(View.GONE);
        } else {
            etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    private View.OnClickListener onSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!wxApi.isInstalled()) {
                Toast.makeText(WechatSessionPayActivity.this, getString(R.string.remote_collection_no_wechat), Toast.LENGTH_SHORT).show();
            } else {
                sharePay();
            }
        }
    };

    /**
     * Converts with Util.localmoney2rmb and renders through HTML so "RMB" gets its own colour;
     * send is enabled only for a positive amount, so zero or empty input cannot be sent.
     */
    private void showCNY(double amt) {
        double cny = Util.localmoney2rmb(amt);
        String html = "¥" + StringUtil.double2Str2(cny) + " <font color='#3C3C3C'>RMB</font>";
        Spanned spanned = Html.fromHtml(html);
        tvCNY.setText(spanned);
        btnSend.setEnabled(amt > 0.00);
    }

    private void sharePay() {
        final String remark = etRemark.getText().toString().trim();
        ProgressDialog.getInstance().show(WechatSessionPayActivity.this, getString(R.string.loading), false);

        // An empty remark is sent as "Remote Collection"; both callbacks dismiss the loading
        // dialog before anything else.
        NetworkAPI.getInstance().invitePay(PayChannel.WECHAT, mAmount, TextUtils.isEmpty(remark) ? "Remote Collection" : remark, new NetworkAPI.NetworkCallback() {
            @Override
            public void onError(int code, String msg) {
                Util.dismissLoading(WechatSessionPayActivity.this);
                Util.showNetworkError(WechatSessionPayActivity.this, msg);
            }

            @Override
            public void onSuccess(int code, String msg) {
                Util.dismissLoading(WechatSessionPayActivity.this);
                final JsapiPayResult jsapiPayResult = new JsapiPayResult();
                // A reply that doesn't parse as a JsapiPayResult is shown as raw text in a toast.
                if (!jsapiPayResult.parse(msg)) {
                    Util.toast(WechatSessionPayActivity.this, msg);
                } else {
                    if (jsapiPayResult.isSuccess()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wxApi.shareLink(jsapiPayResult.pay_url, "商户远程收款", "请确认商户及收款信息的真实准确，再进行付款。"
                                        , BitmapFactory.decodeResource(getResources(), R.drawable.ic_remote_collection));
                            }
                        });
                    } else {
                        // The server's err_msg is preferred, with the raw reply as fallback when
                        // it is empty.
                        String err = msg;
                        if (!TextUtils.isEmpty(jsapiPayResult.err_msg)) {
                            err = jsapiPayResult.err_msg;
                        }
                        Util.toast(WechatSessionPayActivity.this, err);
                    }
                }
            }
        });
    }

}
