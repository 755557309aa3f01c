/*
 * Lets the operator key in a pre-authorization amount on a number pad and then moves on to the
 * scan screen with that amount. The pad's string is mirrored into the amount label, and confirm is
 * only enabled for a positive value.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.utils.StringUtil;
import com.gardazo.ksherpospay.view.NumberPad;
import com.solviro.ksherboss.R;

public class PreAuthActivity extends ViewHeaderActivity {

    private NumberPad numberPad;
    private Button btnConfirm;
    private String number;
    private TextView tvNumber;
    private TextView tvFeeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_auth);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(getString(R.string.pre_auth_amount) + ":");
        numberPad = (NumberPad) findViewById(R.id.number_pad);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvFeeName = (TextView) findViewById(R.id.tv_fee_name);
        tvFeeName.setText(Language.getString(Language.StringID.FEE_NAME));
    }

    /**
     * click number pad
     */
    public void onNumberPadClick(View v) {
        // keyClick returns the pad's accumulated input for the pressed key. An empty string, for
        // example after clearing, is shown as 0 but kept empty in number.
        number = numberPad.keyClick(v.getId());
        if (number.length() <= 0)
            tvNumber.setText("0");
        else
            tvNumber.setText(number);
        // For input "0.00", getDouble gives 0, so the button stays disabled and onConfirm cannot
        // send a zero amount.
        btnConfirm.setEnabled(StringUtil.getDouble(number) > 0);
    }

    /**
     * confirm
     */
    public void onConfirm(View v) {
        PreAuthScanActivity.show(this, StringUtil.getDouble(number));
    }
}
