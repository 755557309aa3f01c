/*
 * Hosts the pre-authorization record list by adding a PreAuthRecordFragment into the R.id.root
 * container of a plain fragment layout.
 */
package com.gardazo.ksherpospay.preauth.activity;

import android.os.Bundle;

import com.blankj.utilcode.util.FragmentUtils;
import com.gardazo.ksherpospay.activity.base.BaseActivity;
import com.gardazo.ksherpospay.preauth.fragment.PreAuthRecordFragment;
import com.solviro.ksherboss.R;

public class PreAuthRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // A new fragment is added on every onCreate call.
        FragmentUtils.add(getSupportFragmentManager(), new PreAuthRecordFragment(), R.id.root);
    }
}
