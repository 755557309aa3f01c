/*
 * Shows the cashier pre-auth switch from the locally stored value, then asks the server for its
 * current value and redraws when that answer arrives. Each toggle is written locally first and
 * then sent to the server, and a failed send flips the box back.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardazo.ksherpospay.activity.base.BaseSettingActivity;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

/**
 * Lets cashiers use pre-auth: a manager switch stored as "pre_auth_cashier_enable" under objectId
 * "0". Managers always have pre-auth; this switch decides it for the other operators.
 */
public class PreAuthSettingActivity extends BaseSettingActivity {
    CheckBox cbPreAuthCashier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_auth_setting);
        cbPreAuthCashier = (CheckBox) findViewById(R.id.cb_pre_auth_cashier);
        // Only a manager can change the switch; other operators see its state but cannot tick it.
        cbPreAuthCashier.setEnabled(LoginManager.getInstance().isManager());
        refreshView();
        // The stored value is shown at once, and onGetSuccessUI redraws once the server's value
        // arrives.
        SettingUtils.getInstance().get(this, "0", Pref.KEY_PRE_AUTH_CASHIER_ENABLE);
    }

    private void refreshView() {
        // A missing preference reads as "0", the same default LoginManager uses.
        setChecked(cbPreAuthCashier, Pref.getString(this, Pref.KEY_PRE_AUTH_CASHIER_ENABLE, "0").equalsIgnoreCase("1"));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.cb_pre_auth_cashier) {
            // Stored locally before the server call, so a redraw before the put finishes keeps the
            // new state.
            Pref.putString(PreAuthSettingActivity.this, Pref.KEY_PRE_AUTH_CASHIER_ENABLE, isChecked ? "1" : "0");
            SettingUtils.getInstance().put(this, "0", Pref.KEY_PRE_AUTH_CASHIER_ENABLE, isChecked ? "1" : "0");
        }
    }

    @Override
    public void onPutFailUI(String key, String message) {
        switch (key) {
            case Pref.KEY_PRE_AUTH_CASHIER_ENABLE:
                // A failed server write flips the box back.
                toggle(cbPreAuthCashier);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetSuccessUI() {
        refreshView();
    }
}
