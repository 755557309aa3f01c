/*
 * Holder fragment that inflates a loader layout and, only when load() is called, adds one child
 * fragment from onCreateFragment into its container. After that it passes activity results, resume
 * calls and visibility hints on to the child, so callers can treat the holder as the child and
 * reach it through getFragment.
 */
package com.gardazo.ksherpospay.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solviro.ksherboss.R;

public abstract class BaseLoadFragment extends BaseFragment {
    /**
     * Null until load() succeeds, so getFragment returns null before the first successful load.
     */
    protected Fragment mFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must hold a view with id container, because load() adds the child there.
        return inflater.inflate(R.layout.fragment_loader, container, false);
    }

    /**
     * Called once per load that finds no child; a failed commit means it is called again on the
     * next load().
     */
    protected abstract Fragment onCreateFragment();

    /**
     * Once mFragment is set, further calls do nothing. The child is tagged with its simple class
     * name, and executePendingTransactions runs the add before load returns. Anything thrown by
     * commit is discarded and clears mFragment, so a later load() adds the child.
     */
    public void load() {
        if (mFragment == null) {
            mFragment = onCreateFragment();

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, mFragment, mFragment.getClass().getSimpleName());
            try {
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            } catch (Throwable t) {
                mFragment = null;
            }
        }
    }

    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before load() there is no child, and results are dropped here.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFragment != null) {
            mFragment.onResume();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mFragment != null) {
            mFragment.setUserVisibleHint(isVisibleToUser);
        }
    }
}
