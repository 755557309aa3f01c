/*
 * Shows three refund switches stored in Pref as the strings 1 and 0, fetched from and saved to the
 * server through SettingUtils under objectId 0. onCreate shows the merchant's refund mode and
 * locks the boxes that mode forbids. It then fills the boxes from Pref and requests the current
 * values. The overrides onGetSuccessUI and onPutFailUI then refresh the boxes or flip a rejected
 * one back.
 */
package com.gardazo.ksherpospay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.BaseSettingActivity;
import com.gardazo.ksherpospay.network.entity.RefundMode;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

public class RefundSettingActivity extends BaseSettingActivity implements CompoundButton.OnCheckedChangeListener{
    private CheckBox cbRefundToday;
    private CheckBox cbRefundNextDay;
    private CheckBox cbRefundOther;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_refund);

        cbRefundToday = (CheckBox) findViewById(R.id.cb_refund_today);
        cbRefundNextDay = (CheckBox) findViewById(R.id.cb_refund_next_day);
        cbRefundOther = (CheckBox) findViewById(R.id.cb_refund_other);

        // The mode label is built from the current-mode string, a colon and the mode's display
        // name; it is hidden for Japan.
        RefundMode refundMode = LoginManager.getInstance().getRefundMode();
        TextView tvRefundMode = (TextView) findViewById(R.id.tv_refund_mode);
        tvRefundMode.setText(getString(R.string.current_refund_mode) + ": " + refundMode.toDisplayString());
         if(Constants.isJapan()){
             tvRefundMode.setVisibility(View.GONE);
         }else{
             tvRefundMode.setVisibility(View.VISIBLE);
         }
        // Returning early skips refreshView and the server fetch, so the disabled boxes keep the
        // layout's default checked state.
        if(refundMode == RefundMode.NOT){ // 如果是不允许退款 则三项都禁止勾选
            cbRefundToday.setEnabled(false);
            cbRefundNextDay.setEnabled(false);
            cbRefundOther.setEnabled(false);
            return;
        }else if(refundMode != RefundMode.BALANCE){ // 如果退款模式不是余额退款, 则隔天退款不能选择
            cbRefundNextDay.setEnabled(false);
        }
        refreshView();
        // One request names all three keys, joined by commas, under objectId 0.
        SettingUtils.getInstance().get(this, "0", "refund_today_enable"
                +","+ "solviroBoss_RefundSetting"
                +","+"refund_other_cashier_enable");
    }

    private void refreshView() {
        // A key absent from Pref reads as 0 and shows unchecked; only the value 1 checks a box.
        setChecked(cbRefundToday, Pref.getString(RefundSettingActivity.this, "refund_today_enable", "0").equalsIgnoreCase("1"));
        setChecked(cbRefundNextDay, Pref.getString(RefundSettingActivity.this, "solviroBoss_RefundSetting", "0").equalsIgnoreCase("1"));
        setChecked(cbRefundOther, Pref.getString(RefundSettingActivity.this, "refund_other_cashier_enable", "0").equalsIgnoreCase("1"));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        // Pref is written before the put so the box and Pref agree immediately. The three keys
        // here must match those in onPutFailUI and in the get request.
        switch (id){
            case R.id.cb_refund_today:
                Pref.putString(RefundSettingActivity.this, "refund_today_enable", isChecked?"1":"0");
                SettingUtils.getInstance().put(this, "0", "refund_today_enable", isChecked?"1":"0");
                break;
            case R.id.cb_refund_next_day:
                Pref.putString(RefundSettingActivity.this, "solviroBoss_RefundSetting", isChecked?"1":"0");
                SettingUtils.getInstance().put(this, "0", "solviroBoss_RefundSetting", isChecked?"1":"0");
                break;
            case R.id.cb_refund_other:
                Pref.putString(RefundSettingActivity.this, "refund_other_cashier_enable", isChecked?"1":"0");
                SettingUtils.getInstance().put(this, "0", "refund_other_cashier_enable", isChecked?"1":"0");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPutFailUI(String key, String value) {
        // Flips back the box for the key whose put failed; an unknown key changes nothing.
        switch (key){
            case "refund_today_enable":
                toggle(cbRefundToday);
                break;
            case "solviroBoss_RefundSetting":
                toggle(this.cbRefundNextDay);
                break;
            case "refund_other_cashier_enable":
                toggle(this.cbRefundOther);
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
