/*
 * Settings screen for the one_qrcode switch. On create it shows the locally stored value, lets
 * only managers change it, and asks SettingUtils for the server's value, redrawing through
 * onGetSuccessUI when that arrives. A tap to switch on must be confirmed in a dialog first;
 * switching off is saved at once. save writes the local preference and then sends the same value
 * to the server, and onPutFailUI flips the box back if that server write fails.
 */
package com.gardazo.ksherpospay.japan.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardazo.ksherpospay.activity.base.BaseSettingActivity;
import com.gardazo.ksherpospay.dialog.Dialogs;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

/**
 * 一码通 设置
 */
public class QrcodeSettingActivity extends BaseSettingActivity {

    /**
     * Switch for the one_qrcode setting. It is stored locally as "1" or "0" and also written to
     * the server.
     */
    CheckBox cbOneQrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_setting);
        cbOneQrcode = findViewById(R.id.cb_one_qrcode);
        // Non-managers still see the stored state but cannot tap the switch.
        cbOneQrcode.setEnabled(LoginManager.getInstance().isManager());
        // Shows the local value at once, before any server reply; a missing key reads as "0", so
        // the box starts unchecked.
        refreshView();
        // 获取设置，成功后刷新界面
        SettingUtils.getInstance().get(this, "0", Pref.KEY_ONE_QRCODE);
    }

    private void refreshView() {
        String oneQrcode = Pref.getString(this, Pref.KEY_ONE_QRCODE, "0");
        // Goes through setChecked so this programmatic change does not reach onCheckedChanged and
        // open the confirmation again.
        setChecked(cbOneQrcode, oneQrcode.equalsIgnoreCase("1"));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_one_qrcode:
                if (isChecked) {
                    // Switching on is saved only after the tip is confirmed. Cancel, or closing
                    // the tip, puts the box back.
                    Dialogs.showOneQrcodeDialog(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                save(true);
                            } else {
                                toggle(cbOneQrcode);
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setChecked(cbOneQrcode, false);
                        }
                    });
                } else {
                    // Switching off needs no confirmation.
                    save(false);
                }
                break;
        }
    }

    private void save(boolean oneQrcode) {
        String value = oneQrcode ? Pref.STATE_ENABLE : Pref.STATE_DISABLE;
        // The local value is written first, so refreshView shows the new state even while the
        // server request is still pending.
        Pref.putString(this, Pref.KEY_ONE_QRCODE, value);
        SettingUtils.getInstance().put(this, "0", Pref.KEY_ONE_QRCODE, value);
    }

    @Override
    public void onPutFailUI(String key, String message) {
        // Only one_qrcode failures are handled; other keys leave the screen unchanged.
        switch (key) {
            case Pref.KEY_ONE_QRCODE:  // 修改数据失败
                toggle(cbOneQrcode);
                break;
        }
    }

    @Override
    public void onGetSuccessUI() {
        // Redraws from the locally stored value once the fetch started in onCreate succeeds.
        refreshView();
    }
}
