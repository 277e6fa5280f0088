/*
 * A single shared instance that swaps the screen shown in the content area of
 * NorraViaContentActivity.
 */
package com.taltator.norravia.core.fragment;

import android.app.Fragment;

import com.norravia.sdkcall.NorraViaContentActivity;

/** Shows the SDK's screens in its content activity. */
public class FragmentOperateManager {
    private static final FragmentOperateManager instance = new FragmentOperateManager();

    public static FragmentOperateManager getInstance() {
        return instance;
    }

    public void replaceFragment(Fragment fragment) {
        // Needs a live content activity. addToBackStack lets back and popBackStack return to the
        // previous screen.
        NorraViaContentActivity.instance.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }
}
