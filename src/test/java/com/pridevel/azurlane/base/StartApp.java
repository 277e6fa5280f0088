package com.pridevel.azurlane.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the host. It creates BaseApplication, launches the launcher activity
 * as the launcher would and prints the command line that the engine stand-in was started with.
 * A saved graphics choice can be given as -Dforce.graphics.api=1 or 2 (the Force_Graphics_API
 * player pref). Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        String saved = System.getProperty("force.graphics.api");
        if (saved != null && !saved.isEmpty()) {
            app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                    .edit().putInt("Force_Graphics_API", Integer.parseInt(saved)).commit();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        BaseUnityActivity activity = Robolectric.buildActivity(BaseUnityActivity.class, launch).setup().get();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher entry: " + launch.getComponent().getClassName());
        System.out.println("launcher activity: " + activity.getClass().getName() + " resumed");
        String cmdLine = activity.getCommandLine();
        System.out.println("engine command line: " + (cmdLine == null ? "(empty)" : cmdLine));
    }
}
