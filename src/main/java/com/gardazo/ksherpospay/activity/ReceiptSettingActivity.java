/*
 * Shows four receipt switches for the signed-in operator and keeps them in line with the server
 * through the SettingUtils singleton. onCreate fills the boxes from Pref, registers
 * mSettingCallback, then asks SettingUtils for the receipt settings. When they arrive, the
 * callback writes them into Pref and refreshes the boxes on the UI thread. Every programmatic
 * change goes through setChecked or toggle, which detach the listener, so only a user's tap writes
 * Pref and sends a put; the callback is unregistered in onDestroy.
 */
package com.gardazo.ksherpospay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardazo.ksherpospay.Constants;
import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.LoginManager;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

import java.util.List;

/**
 * Receipt printing switches. Each change is written to Pref first, then sent to the server; if the
 * server rejects it, the box and Pref are flipped back.
 */
public class ReceiptSettingActivity extends ViewHeaderActivity implements CompoundButton.OnCheckedChangeListener{
    private CheckBox cbSignature;
    private CheckBox cbCopy;
    private CheckBox cbCopyOrder;
    private CheckBox cbCashierPrintAll;
    /**
     * Read once in onCreate from LoginManager. It decides which boxes are editable and whether
     * copy settings are saved under objectId 0 or under the operator's id.
     */
    private boolean isManager = false;
    /**
     * View work is posted with runOnUiThread. A failed get and a successful put need no action,
     * since the boxes already show either the cached values or the user's choice.
     */
    private SettingUtils.SettingCallback mSettingCallback = new SettingUtils.SettingCallback() {
        @Override
        public void onGetSuccess(String path, List<SettingUtils.Config> configList) {
            // Pref is updated first because refreshView reads only from Pref.
            SettingUtils.getInstance().updatePref(ReceiptSettingActivity.this, configList, isManager, path);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });
        }

        @Override
        public void onGetFail(String path, String message) {

        }

        @Override
        public void onPutSuccess(String path) {

        }

        @Override
        public void onPutFail(String path, String message) {
            // path is the setting key, so the case labels below must match the keys given to
            // putSetting. The toggle restores the box and its Pref value without firing
            // onCheckedChanged, so no new put is sent.
            Logger.d("ReceiptSettingActivity", "updateSettings onFail "+path+","+message);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (path){
                        case "receipt_signature":
                            toggle(cbSignature, path);
                            break;
                        case "receipt_copy":
                            toggle(cbCopy, path);
                            break;
                        case "receipt_copy_order":
                            toggle(cbCopyOrder, path);
                            break;
                        case "receipt_any_cashier_print_all":
                            toggle(cbCashierPrintAll, path);
                            break;
                        // A key not listed here reverts nothing.
                        default:
                            break;
                    }
                }
            });
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_setting);
        setCenterTitle(getString(R.string.edc_receipt_settings));
        enableBackButton();
        cbSignature = (CheckBox) findViewById(R.id.cb_signature);
        cbCopy = (CheckBox) findViewById(R.id.cb_copy);
        cbCopyOrder = (CheckBox) findViewById(R.id.cb_copy_order);
        cbCashierPrintAll = (CheckBox) findViewById(R.id.cb_cashier_print_all);
        isManager = LoginManager.getInstance().isManager();
        // A non-manager can never edit the signature and print-all switches, which
        // onCheckedChanged always saves under objectId 0.
        if(!isManager){
            cbSignature.setEnabled(false);
            cbCashierPrintAll.setEnabled(false);
        }
        if(Constants.isJapan()){
            findViewById(R.id.view_copy_order).setVisibility(View.GONE);
        }
        // Order matters: the boxes show cached Pref values first, and the callback is registered
        // before updateReceiptSetting so its reply is not missed.
        refreshView();
        SettingUtils.getInstance().registerSettingCallback(mSettingCallback);
        SettingUtils.getInstance().updateReceiptSetting(this);
    }

    /**
     * Missing keys read as false. For a non-manager the copy boxes are only ever disabled here,
     * once SettingUtils reports that a manager has set them; a manager always gets both enabled.
     */
    private void refreshView() {
        setChecked(cbSignature, Pref.getBoolean(this, "receipt_signature", false));
        setChecked(cbCopy, Pref.getBoolean(this, "receipt_copy", false));
        setChecked(cbCopyOrder, Pref.getBoolean(this, "receipt_copy_order", false));
        setChecked(cbCashierPrintAll, Pref.getBoolean(this, "receipt_any_cashier_print_all", false));
        if(!isManager){
            // 当前操作员是普通操作员 如果已经被管理员设定了, 则不可更改
            if(SettingUtils.getInstance().mReceiptCopyManagerHasSetEnable){
                cbCopy.setEnabled(false);
            }
            if(SettingUtils.getInstance().mReceiptCopyOrderManagerHasSetEnable){
                cbCopyOrder.setEnabled(false);
            }
        }else{
            cbCopy.setEnabled(true);
            cbCopyOrder.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the singleton would keep a reference to this activity and could call into
        // it after it is destroyed.
        SettingUtils.getInstance().unregisterSettingCallback(mSettingCallback);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        // For example, a cashier ticking cb_copy calls put with their operator id, key
        // receipt_copy and value 1, while a manager sends objectId 0 instead. Signature and
        // print-all always use 0.
        switch (id){
            case R.id.cb_signature:
                Pref.putBoolean(this, "receipt_signature", isChecked);
                putSetting("0", "receipt_signature", isChecked);
                break;
            case R.id.cb_copy:
                Pref.putBoolean(this, "receipt_copy", isChecked);
                putSetting(isManager?"0": LoginManager.getInstance().getOperatorId(), "receipt_copy", isChecked);
                break;
            case R.id.cb_copy_order:
                Pref.putBoolean(this, "receipt_copy_order", isChecked);
                putSetting(isManager?"0": LoginManager.getInstance().getOperatorId(), "receipt_copy_order", isChecked);
                break;
            case R.id.cb_cashier_print_all:
                Pref.putBoolean(this, "receipt_any_cashier_print_all", isChecked);
                putSetting("0", "receipt_any_cashier_print_all", isChecked);
                break;
            default:
                break;
        }

    }

    private void putSetting(String objectId, String key, boolean isChecked) {
        // Booleans go to the server as the strings 1 and 0.
        SettingUtils.getInstance().put(this, objectId, key, isChecked?"1":"0");
    }

    private void setChecked(CheckBox checkBox, boolean isChecked){
        // Detaching the listener stops a refresh from writing Pref or sending a put back to the
        // server.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Reverts a box and its stored value after a failed put without triggering another save.
     */
    private void toggle(CheckBox checkBox, String key){
        checkBox.setOnCheckedChangeListener(null);
        checkBox.toggle();
        // Saves the state after the flip, which is the value from before the rejected change.
        Pref.putBoolean(this, key, checkBox.isChecked());
        checkBox.setOnCheckedChangeListener(this);
    }
}
