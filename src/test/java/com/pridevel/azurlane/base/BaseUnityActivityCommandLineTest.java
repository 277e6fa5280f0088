/*
 * Launches BaseUnityActivity with the "unity" extra and, optionally, a saved Force_Graphics_API
 * value. It then checks the command line built from them: 1 appends -force-vulkan, 2 appends
 * -force-gles, and no value leaves the extra as it was.
 */
package com.pridevel.azurlane.base;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved Force_Graphics_API choice reaches the engine's command line. */
@RunWith(RobolectricTestRunner.class)
public class BaseUnityActivityCommandLineTest {

    private String start(Integer graphicsApi) {
        Application app = RuntimeEnvironment.getApplication();
        if (graphicsApi != null) {
            // Written to the package's .v2.playerprefs file and committed synchronously, so the
            // value is there before the activity starts.
            app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                    .edit().putInt("Force_Graphics_API", graphicsApi).commit();
        }
        Intent launch = new Intent(app, BaseUnityActivity.class).putExtra("unity", "-logfile x");
        // setup runs the activity through its start before the command line is read.
        return Robolectric.buildActivity(BaseUnityActivity.class, launch).setup().get().getCommandLine();
    }

    @Test
    public void savedChoicePicksTheGraphicsApi() {
        assertEquals("-logfile x -force-vulkan", start(1));
    }

    @Test
    public void twoForcesGles() {
        assertEquals("-logfile x -force-gles", start(2));
    }

    @Test
    public void noSavedChoiceLeavesTheCommandLine() {
        assertEquals("-logfile x", start(null));
    }
}
