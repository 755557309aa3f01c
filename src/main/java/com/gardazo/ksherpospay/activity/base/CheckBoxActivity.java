package com.gardazo.ksherpospay.activity.base;

import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Base for screens of local switches. A box gets its listener through setChecked, so only user
 * taps reach onCheckBoxChanged.
 */
public abstract class CheckBoxActivity extends ViewHeaderActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * The listener is removed during the programmatic change and put back afterwards.
     */
    protected void setChecked(CheckBox cb, boolean checked) {
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(checked);
        cb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onCheckBoxChanged(buttonView, isChecked);
    }

    protected abstract void onCheckBoxChanged(CompoundButton buttonView, boolean isChecked);
}
