/*
 * Shows three notification checkboxes for alert sound, vibration and voice and keeps each in step
 * with a boolean preference. refreshView loads the stored values when the screen is created, and
 * onCheckBoxChanged writes each toggle back under the same key.
 */
package com.gardazo.ksherpospay.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardazo.ksherpospay.activity.base.CheckBoxActivity;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

public class MessageSettingActivity extends CheckBoxActivity {

    private CheckBox cbAlertSound;
    private CheckBox cbVibrate;
    private CheckBox cbVoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_setting);
        setCenterTitle(getString(R.string.message));
        enableBackButton();

        cbAlertSound = (CheckBox) findViewById(R.id.cb_alert_sound);
        cbVibrate = (CheckBox) findViewById(R.id.cb_vibrate);
        cbVoice = (CheckBox) findViewById(R.id.cb_voice);
        refreshView();
    }

    private void refreshView() {
        setChecked(cbAlertSound, Pref.getBoolean(this, "message_alert_sound", true));
        // With nothing stored, vibration starts off while sound and voice start on.
        setChecked(cbVibrate, Pref.getBoolean(this, "message_vibrate", false));
        setChecked(cbVoice, Pref.getBoolean(this, "message_voice", true));
    }

    @Override
    protected void onCheckBoxChanged(CompoundButton buttonView, boolean isChecked) {
        // Each key written here must match the one refreshView reads; a change from any other view
        // id is ignored.
        switch (buttonView.getId()) {
            case R.id.cb_alert_sound:
                Pref.putBoolean(this, "message_alert_sound", isChecked);
                break;
            case R.id.cb_vibrate:
                Pref.putBoolean(this, "message_vibrate", isChecked);
                break;
            case R.id.cb_voice:
                Pref.putBoolean(this, "message_voice", isChecked);
                break;
        }
    }
}
