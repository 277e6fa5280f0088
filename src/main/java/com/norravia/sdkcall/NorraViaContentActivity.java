/*
 * Records itself in the static instance that FragmentOperateManager uses, loads SdkConfig from
 * assets, and adds LoginGuestFragment as the first screen.
 */
package com.norravia.sdkcall;

import android.app.Activity;
import android.os.Bundle;

import com.taltator.norravia.core.config.SdkConfig;
import com.taltator.norravia.core.fragment.LoginGuestFragment;

import java.io.IOException;

/** The SDK's content screen: reads the settings, then shows the guest login screen. */
public class NorraViaContentActivity extends Activity {
    public static NorraViaContentActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        try {
            SdkConfig.init(this);
        } catch (IOException e) {
            // A missing or unreadable settings asset stops the activity at creation.
            throw new IllegalStateException(e);
        }
        // On recreation the fragment manager restores the screens itself, so adding one here would
        // stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new LoginGuestFragment()).commit();
        }
    }
}
