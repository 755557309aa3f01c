/*
 * Base for the app's screens: attachBaseContext wraps the context with the locale chosen by
 * LocaleHelper before any resources load, onActivityResult passes every result on to the hosted
 * fragments, and showDebugUrl lets a subclass label a debug API host.
 */
package com.gardazo.ksherpospay.activity.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gardazo.ksherpospay.Constants;

public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * resId must name a TextView in the current layout, so call this after setContentView; the
     * label shows the host only when it contains the debug marker, otherwise the view is removed
     * from the layout.
     */
    protected void showDebugUrl(int resId) {
        TextView textView = (TextView)findViewById(resId);
        if (Constants.getApiHost().contains("api-debug.example")) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.format("[DEBUG]-%s", Constants.getApiHost()));
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so every resource this screen loads uses the stored language.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * A page's image picker is started from the activity that hosts the page; its result goes on to
     * the hosted fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragments added directly to this activity's support fragment manager are
        // walked; their child fragments are not visited here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
