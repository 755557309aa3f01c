/*
 * Shows one switch for the consumer remark setting, editable only by a manager, and syncs it with
 * the server through SettingUtils under objectId 0 and key consumer_remark_enable.
 */
package com.gardazo.ksherpospay.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardazo.ksherpospay.activity.base.BaseSettingActivity;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

public class RemarkSettingActivity extends BaseSettingActivity{
    CheckBox cbRemark;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark_setting);
        cbRemark = (CheckBox) findViewById(R.id.cb_remark);
        cbRemark.setEnabled(LoginManager.getInstance().isManager());
        refreshView();
        // Requests the current server value; onGetSuccessUI then refreshes the box.
        SettingUtils.getInstance().get(this, "0", "consumer_remark_enable");
    }

    private void refreshView(){
        // The checked state comes from LoginManager.isConsumerRemark(), not directly from the Pref
        // key written in onCheckedChanged.
        setChecked(cbRemark, LoginManager.getInstance().isConsumerRemark());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if(id == R.id.cb_remark){
            // Pref stores 1 or 0 before the put; if the put is rejected, onPutFailUI flips the box
            // back.
            Pref.putString(RemarkSettingActivity.this, "consumer_remark_enable", isChecked?"1":"0");
            SettingUtils.getInstance().put(this, "0", "consumer_remark_enable", isChecked?"1":"0");
        }
    }

    @Override
    public void onPutFailUI(String key, String value) {
        switch (key){
            case "consumer_remark_enable":
                toggle(cbRemark);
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
