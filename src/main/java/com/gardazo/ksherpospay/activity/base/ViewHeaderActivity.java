/*
 * Base activity that gives subclasses cached access to the header view in their layout. Two
 * helpers use it: one shows the header's left icon and makes a tap on it finish the activity, and
 * the other shows the centered title and sets its text.
 */
package com.gardazo.ksherpospay.activity.base;

import android.view.View;

import com.gardazo.ksherpospay.view.ViewHeader;
import com.solviro.ksherboss.R;

public class ViewHeaderActivity extends BaseActivity {

    private ViewHeader mViewHeader;

    /**
     * The lookup only finds the header after the subclass has called setContentView with a layout
     * that holds R.id.viewHeader.
     */
    protected ViewHeader getViewHeader() {
        if (mViewHeader == null) {
            mViewHeader = findViewById(R.id.viewHeader);
        }
        return mViewHeader;
    }

    protected void enableBackButton() {
        getViewHeader().getLeftIcon().setVisibility(View.VISIBLE);
        getViewHeader().getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void setCenterTitle(String title) {
        getViewHeader().getCenterTitle().setVisibility(View.VISIBLE);
        getViewHeader().getCenterTitle().setText(title);
    }
}
