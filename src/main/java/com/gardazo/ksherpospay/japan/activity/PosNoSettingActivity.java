/*
 * Settings screen for the single pos_no switch, stored locally as "1" or "0". The box shows the
 * local value at start, only managers can change it, and it is refreshed when SettingUtils reports
 * that the server value was fetched. A change is saved locally and sent to the server; if sending
 * fails, the failure handler toggles the box.
 */
package com.gardazo.ksherpospay.japan.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardazo.ksherpospay.activity.base.BaseSettingActivity;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

/**
 * pos号 设置
 */
public class PosNoSettingActivity extends BaseSettingActivity {

    CheckBox cbPosNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_no_setting);
        cbPosNo = findViewById(R.id.cb_pos_no);
        // Non-managers see the setting but cannot change it.
        cbPosNo.setEnabled(LoginManager.getInstance().isManager());
        refreshView();
        // 获取设置，成功后刷新界面
        SettingUtils.getInstance().get(this, "0", "pos_no");
    }

    private void refreshView() {
        // Any value other than "1", including the default "0" when nothing is stored, shows the
        // box unchecked.
        String posNumber = Pref.getString(this, "pos_no", "0");
        setChecked(cbPosNo, posNumber.equalsIgnoreCase("1"));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_pos_no:
                String value = isChecked ? "1" : "0";
                // The local value is written before the server call, so it already holds the new
                // state while the request is pending.
                Pref.putString(this, "pos_no", value);
                SettingUtils.getInstance().put(this, "0", "pos_no", isChecked ? "1" : "0");
                break;
        }
    }

    @Override
    public void onPutFailUI(String key, String message) {
        // Only pos_no failures are handled; other keys leave the screen unchanged.
        switch (key) {
            case "pos_no":  // 修改数据失败
                toggle(cbPosNo);
                break;
        }
    }

    @Override
    public void onGetSuccessUI() {
        refreshView();
    }
}
