/*
 * Base for settings screens kept in step with SettingUtils: each instance registers itself as the
 * callback in onCreate and unregisters in onDestroy, stores fetched configs in Pref, and hands
 * results to the subclass's UI hooks on the main thread. Subclasses handle check-box changes and
 * use setChecked or toggle to change a box without setting off their own handler.
 */
package com.gardazo.ksherpospay.activity.base;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardazo.ksherpospay.log.Logger;
import com.gardazo.ksherpospay.tools.SettingUtils;
import com.gardazo.ksherpospay.utils.Pref;

import java.util.List;

public abstract class BaseSettingActivity extends ViewHeaderActivity implements CompoundButton.OnCheckedChangeListener, SettingUtils.SettingCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingUtils.getInstance().registerSettingCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SettingUtils.getInstance().unregisterSettingCallback(this);
    }

    protected void setChecked(CheckBox view, boolean checked) {
        // The listener is removed for the change and then restored, so a state set from code never
        // reaches onCheckedChanged; toggle uses the same pattern.
        view.setOnCheckedChangeListener(null);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
    }

    protected void toggle(CheckBox view) {
        view.setOnCheckedChangeListener(null);
        view.toggle();
        view.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPutSuccess(String key) {
        Logger.d("BaseSettingActivity", "onPutSuccess " + key);
    }

    @Override
    public void onGetSuccess(String key, List<SettingUtils.Config> configs) {
        // Each config is written to Pref under its own key before the UI hook runs, so
        // onGetSuccessUI can read the new values from Pref.
        for (SettingUtils.Config config : configs) {
            Pref.putString(this, config.key, config.value);
        }
        // runOnUiThread lets subclasses touch views whatever thread SettingUtils calls back on;
        // onPutFail does the same for onPutFailUI.
        BaseSettingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onGetSuccessUI();
            }
        });
    }

    @Override
    public void onGetFail(String key, String message) {
        Logger.d("BaseSettingActivity", "onGetFail " + message);
    }

    @Override
    public void onPutFail(String key, String message) {
        Logger.d("BaseSettingActivity", "onPutFail " + message);
        BaseSettingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPutFailUI(key, message);
            }
        });
    }

    @Override
    public abstract void onCheckedChanged(CompoundButton buttonView, boolean isChecked);

    public abstract void onGetSuccessUI();

    public abstract void onPutFailUI(String key, String message);
}
