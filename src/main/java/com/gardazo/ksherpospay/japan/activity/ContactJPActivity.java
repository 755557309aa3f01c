/*
 * Contact screen that shows its layout and opens a fixed web page through Util.open when the view
 * with id btn_facebook is clicked.
 */
package com.gardazo.ksherpospay.japan.activity;

import android.os.Bundle;
import android.view.View;

import com.gardazo.ksherpospay.activity.base.ViewHeaderActivity;
import com.gardazo.ksherpospay.utils.Util;
import com.solviro.ksherboss.R;

/**
 * 联系我们界面
 */
public class ContactJPActivity extends ViewHeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_jp);
    }

    /**
     * The public View signature fits a layout onClick attribute; clicks on any other id do
     * nothing.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btn_facebook) {
            Util.open(this, "https://www.facebook.com/examplepage");
        }
    }
}
