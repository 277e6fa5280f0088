/*
 * Builds one BaseUnityActivity and two BaseActivity instances for each test and checks how they
 * close. removeAllActivity from either kind finishes all three once the main looper has run. A
 * broadcast with closeAll 2 or with no extra leaves them open. BaseApplication's list ignores
 * duplicates and finishes the activities it removes.
 */
package com.pridevel.azurlane.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** removeAllActivity closes every live BaseActivity and BaseUnityActivity; BaseApplication's list. */
@RunWith(RobolectricTestRunner.class)
public class CloseAllTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets three fresh activities.
     */
    private final BaseUnityActivity unity = Robolectric.buildActivity(BaseUnityActivity.class).setup().get();
    private final BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
    private final BaseActivity b = Robolectric.buildActivity(BaseActivity.class).setup().get();

    private void idle() {
        // Broadcasts are delivered on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeAllActivityClosesEveryLiveActivity() {
        a.removeAllActivity();
        idle();
        assertTrue(unity.isFinishing() && a.isFinishing() && b.isFinishing());
    }

    @Test
    public void fromTheUnityActivityToo() {
        unity.removeAllActivity();
        idle();
        assertTrue(unity.isFinishing() && a.isFinishing() && b.isFinishing());
    }

    @Test
    public void broadcastWithoutCloseAllLeavesThemOpen() {
        // Neither a closeAll of 2 nor a missing extra closes anything.
        a.sendBroadcast(new Intent("com.pridevel.azurlane.base.BaseActivity").putExtra("closeAll", 2));
        a.sendBroadcast(new Intent("com.pridevel.azurlane.base.BaseActivity"));
        idle();
        assertFalse(unity.isFinishing() || a.isFinishing() || b.isFinishing());
    }

    @Test
    public void applicationTracksAndClosesActivities() {
        BaseApplication app = (BaseApplication) a.getApplication();
        app.addActivity(a);
        app.addActivity(a);
        app.addActivity(b);
        // Adding a twice keeps one entry, so the list holds 2.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(app, "acList")).size());
        app.removeActivity(unity);
        // Removing an activity that isn't tracked doesn't finish it.
        assertFalse(unity.isFinishing());
        app.removeActivity(a);
        // removeActivity finishes the activity it removes.
        assertTrue(a.isFinishing());
        assertFalse(b.isFinishing());
        // Finishes whatever is still tracked, here b.
        app.removeAllActivity();
        assertTrue(b.isFinishing());
    }
}
