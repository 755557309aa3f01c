/*
 * Base fragment that keeps its host activity once attached and can fill a shared header. The
 * header gets a settings icon that calls openDrawer and, in region TH only until its first click,
 * an add-friend icon that opens ContactActivity.
 */
package com.gardazo.ksherpospay.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.gardazo.ksherpospay.Application;
import com.gardazo.ksherpospay.Language;
import com.gardazo.ksherpospay.activity.ContactActivity;
import com.gardazo.ksherpospay.utils.Pref;
import com.gardazo.ksherpospay.view.ViewHeader;
import com.solviro.ksherboss.R;

public class BaseFragment extends Fragment {
    /**
     * Set in onAttach from getActivity(), so it is null before the fragment is attached.
     */
    protected Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Does nothing here; overriding it is what gives the settings icon from showMenu an action.
     */
    protected void openDrawer() {
    }

    protected void showMenu(ViewHeader viewHeader) {
        viewHeader.getLeftIcon().setImageResource(R.drawable.ic_setting);
        viewHeader.getLeftIcon().setVisibility(View.VISIBLE);
        viewHeader.getLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });

        // The flag defaults to true, so the icon shows until its first click stores false; outside
        // Language.Region.TH it never shows.
        if (Pref.getBoolean(Application.getInstance(), "show_add_friend", true) && Language.getInstance().getRegion() == Language.Region.TH) {
            viewHeader.getLeftIcon2().setImageResource(R.drawable.img_add_friend);
            viewHeader.getLeftIcon2().setVisibility(View.VISIBLE);
            viewHeader.getLeftIcon2().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ContactActivity.class));
                    v.setVisibility(View.GONE);
                    Pref.putBoolean(Application.getInstance(), "show_add_friend", false);
                }
            });
        }
    }
}
