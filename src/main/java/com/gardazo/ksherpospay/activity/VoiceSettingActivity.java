/*
 * Shows one checkbox bound to the "open_voice_prompt" preference: its state is read from Pref when
 * the screen is created and written back each time CheckBoxActivity reports a change to it.
 */
package com.gardazo.ksherpospay.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardazo.ksherpospay.activity.base.CheckBoxActivity;
import com.gardazo.ksherpospay.utils.Pref;
import com.solviro.ksherboss.R;

public class VoiceSettingActivity extends CheckBoxActivity implements CompoundButton.OnCheckedChangeListener {

    private CheckBox cbOpenVoicePrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_setting);
        setCenterTitle(getString(R.string.voice_prompt_title));
        enableBackButton();

        cbOpenVoicePrompt = (CheckBox) findViewById(R.id.cb_open_voice_prompt);
        refreshView();
    }

    private void refreshView() {
        // The key must match the one written in onCheckBoxChanged; a preference never set reads as
        // enabled.
        boolean openVoicePrompt = Pref.getBoolean(this, "open_voice_prompt", true);
        setChecked(cbOpenVoicePrompt, openVoicePrompt);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCheckBoxChanged(CompoundButton buttonView, boolean isChecked) {
        // Only this checkbox's id is handled; changes reported for any other view are ignored.
        switch (buttonView.getId()) {
            case R.id.cb_open_voice_prompt:
                Pref.putBoolean(this, "open_voice_prompt", isChecked);
                break;
        }
    }
}
