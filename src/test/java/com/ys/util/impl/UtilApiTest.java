/*
 * Calls UtilApi as the game does after setActivity on a BaseUnityActivity: notifications now and
 * later, screen brightness, permission checks and requests, saving files to the album, folders,
 * the launcher icon and links. Callback results are appended to results as strings, while picture
 * saves report through UnityPlayer's message list instead, so saved() waits for whichever fills
 * first. WorkManager is set up in test mode before anything is scheduled, so delayed work can be
 * released with the test driver; sdk() runs a block at another SDK level and restores the previous
 * level even if the block throws.
 */
package com.ys.util.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.jalvetix.androidlib.R;
import com.pridevel.azurlane.base.BaseUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tools API as the game calls it, after setActivity. */
@RunWith(RobolectricTestRunner.class)
public class UtilApiTest {
    /**
     * Callback output in call order: the permission names then their codes, or "video " + result +
     * message.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;
    private UtilApi api;
    private NotificationManager nm;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseUnityActivity.class).setup().get();
        // The test WorkManager must exist before UtilApi schedules work, or
        // WorkManager.getInstance has nothing to return.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity.getApplicationContext());
        // getInstance gives a shared instance, so activity and callback are bound again for every
        // test.
        api = UtilApi.getInstance();
        api.setActivity(activity);
        api.setToolsCallback(new ToolsCallback() {
            public void requestPermissionResult(String[] msg, int[] grantResult) {
                results.add(Arrays.toString(msg) + Arrays.toString(grantResult));
            }
            public void startScreenRecordResult(boolean result, String msg) {}
            public void stopScreenRecordResult(boolean result, String msg) {}
            public void saveVideoResult(boolean result, String msg) {
                results.add("video " + result + msg);
            }
        });
        nm = activity.getSystemService(NotificationManager.class);
    }

    private Notification shown(int id) {
        return shadowOf(nm).getNotification(id);
    }

    private void sdk(int level, Runnable r) {
        int old = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        try {
            r.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", old);
        }
    }

    @Test
    public void notificationNowOpensLauncherAndCancels() {
        // The channel id com.ys.tools.info is already registered with the name "Notifications"
        // when the test starts.
        assertEquals("Notifications", nm.getNotificationChannel("com.ys.tools.info").getName());
        // Delay 0 posts notification 7 at once; the icon name is matched to a drawable of the same
        // name.
        api.scheduleNotification(7, "T", "C", 0, "ys_icon_notification");
        Notification n = shown(7);
        assertEquals(R.drawable.ys_icon_notification, n.getSmallIcon().getResId());
        assertEquals("C", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the launcher activity, BaseUnityActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BaseUnityActivity.class.getName(), open.getComponent().getClassName());

        // An empty title, a negative delay and an unknown icon name still post at once, with the
        // app's own icon and no title.
        api.scheduleNotification(8, "", "C", -1, "no_such_icon");
        assertEquals(activity.getApplicationInfo().icon, shown(8).getSmallIcon().getResId());
        assertNull("no title carried over from 7", shown(8).extras.getCharSequence(Notification.EXTRA_TITLE));
        // cancelAllNotification removes both posted notifications.
        api.cancelAllNotification();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void laterNotificationGoesThroughWorkManager() throws Exception {
        // A 60000 ms delay posts nothing yet; the work is tagged with the id as a string, here
        // "9".
        api.scheduleNotification(9, "T", "later", 60000, "ys_icon_notification");
        assertNull(shown(9));
        WorkManager wm = WorkManager.getInstance(activity);
        // Marking the initial delay met runs the work, which posts the notification with its text.
        WorkManagerTestInitHelper.getTestDriver(activity).setInitialDelayMet(wm.getWorkInfosByTag("9").get().get(0).getId());
        assertEquals("later", shown(9).extras.getString(Notification.EXTRA_TEXT));

        api.scheduleNotification(10, "T", "C", 60000, "x");
        api.scheduleNotification(13, "T", "C", 60000, "x");
        // Cancelling id 10 cancels only work tagged "10"; cancelAllNotification then cancels the
        // still-pending "13".
        api.cancelNotification(10);
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosByTag("10").get().get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosByTag("13").get().get(0).getState());
        api.cancelAllNotification();
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosByTag("13").get().get(0).getState());
    }

    @Test
    public void laterNotificationBelow31GoesThroughAlarm() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Below SDK 31 delayed notifications use alarms: the second schedule for id 11 replaces
        // the first, and 12 is cancelled, so exactly one alarm is left and it carries "alarm".
        sdk(30, () -> {
            api.scheduleNotification(11, "T", "first", 60000, "x");
            api.scheduleNotification(11, "T", "alarm", 60000, "ys_icon_notification");
            api.scheduleNotification(12, "T", "C", 60000, "x");
            api.cancelNotification(12);
        });
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        // Exactly one receiver in the manifest must match the alarm's intent.
        assertEquals(1, activity.getPackageManager().queryBroadcastReceivers(fired, 0).size());
        // Calling the receiver by hand stands for the alarm firing; it posts notification 11.
        new YSToolsAlarmReceiver().onReceive(activity.getApplication(), fired);
        assertEquals("alarm", shown(11).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void brightness() throws Exception {
        // The string is mode and brightness joined by a comma; "2,1.0" is what it returns before
        // anything is written.
        assertEquals("2,1.0", api.getBrightnessMode());
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // With write-settings denied, both setters must open the manage-write-settings screen for
        // this package with request 1201 and change nothing.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(api.hasWriteSettingPermission());
        api.setBrightness(0.5f);
        api.setBrightnessMode(1);
        for (int i = 0; i < 2; i++) {
            ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, r.intent.getAction());
            assertEquals("package:com.pridevel.azurlane", r.intent.getDataString());
            assertEquals(1201, r.requestCode);
        }
        assertEquals("2,1.0", api.getBrightnessMode());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once allowed, setBrightness(0.5f) stores 127 (0.5 × 255 = 127.5, truncated), and the
        // mode then reads 0 even though 1 was stored before.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        api.setBrightness(0.5f);
        assertEquals(127, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals("0,0.5", api.getBrightnessMode());
        // After setBrightnessMode(1) and setMode(2), the stored mode is 1 and the brightness stays
        // 0.5.
        api.setBrightnessMode(1);
        api.setMode(2);
        assertEquals("1,0.5", api.getBrightnessMode());
    }

    @Test
    public void permissions() {
        // "camera" maps to CAMERA and "photo" to READ_MEDIA_IMAGES at this SDK level.
        assertEquals(PackageManager.PERMISSION_DENIED, api.getPermissionState("camera"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, api.getPermissionState("camera"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(PackageManager.PERMISSION_GRANTED, api.getPermissionState("photo"));

        // Unknown names such as "bogus" are dropped; the rest are asked for by PermissionActivity
        // with request 99 and reported back under the game's names.
        api.requestPermissions(new String[]{"camera", "bogus", "notification", "photo"});
        Intent started = shadowOf(activity).getNextStartedActivity();
        PermissionActivity pa = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(pa).getLastRequestedPermission();
        assertEquals(99, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_IMAGES}, req.requestedPermissions);
        // Grant results come back unchanged with the game's names, then the activity finishes.
        pa.onRequestPermissionsResult(99, req.requestedPermissions, new int[]{0, -1, 0});
        assertEquals("[camera, notification, photo][0, -1, 0]", results.get(0));
        assertTrue(pa.isFinishing());

        // At SDK 32 the notification permission counts as granted (POST_NOTIFICATIONS exists from
        // 33), so a -1 for it is reported as 0.
        sdk(32, () -> {
            assertEquals(0, api.getPermissionState("notification"));
            pa.onRequestPermissionsResult(99, req.requestedPermissions, new int[]{-1, -1, -1});
        });
        assertEquals("[camera, notification, photo][-1, 0, -1]", results.get(1));

        assertFalse(api.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertTrue(api.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));

        // jumpSystemSetting opens this app's details page in the system settings.
        api.jumpSystemSetting();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.pridevel.azurlane", started.getDataString());
    }

    /**
     * Writes size zero bytes to a cache file (size 0 leaves the file missing), clears both result
     * channels, saves, and polls up to 500 times 10 ms apart; returns the callback string, or
     * "object.method:message" from the first message.
     */
    private String saved(String name, int size) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        if (size > 0) try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        UnityPlayer.sentMessages.clear();
        results.clear();
        api.savePhotoToAlbum(f.getPath());
        for (int i = 0; i < 500 && UnityPlayer.sentMessages.isEmpty() && results.isEmpty(); i++) Thread.sleep(10);
        if (!results.isEmpty()) return results.get(0);
        String[] m = UnityPlayer.sentMessages.get(0);
        return m[0] + "." + m[1] + ":" + m[2];
    }

    @Test
    public void saveToAlbum() throws Exception {
        ShadowContentResolver cr = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream img = new ByteArrayOutputStream(), vid = new ByteArrayOutputStream();
        // Images are inserted first, then video, so their entries get ids 1 and 2 on the
        // external_primary volume.
        cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external_primary"), 1), img);
        cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri("external_primary"), 2), vid);
        // An upper-case .JPG still counts as a picture and reports through a message; .mp4 goes to
        // the video table and reports through saveVideoResult.
        assertEquals("YSTool_GameObject.savePhotoCallback:true,", saved("cat.JPG", 100));
        assertEquals(100, img.size());
        assertEquals("video true", saved("clip.mp4", 50));
        assertEquals(50, vid.size());
        // A missing file reports false; only the prefix is checked because the message after it
        // varies.
        assertTrue(saved("missing.png", 0).startsWith("YSTool_GameObject.savePhotoCallback:false,"));
        // "video false" is exactly 11 characters, so substring(0, 11) drops the varying message.
        assertEquals("video false", saved("missing.mp4", 0).substring(0, 11));
    }

    @Test
    public void foldersFilesIconAndLinks() throws Exception {
        File folder = new File(activity.getCacheDir(), "a/b");
        // Both missing levels a and b are created by one call.
        api.createFolder(folder.getPath());
        assertTrue(folder.isDirectory());
        File f = new File(folder, "f.txt");
        assertTrue(f.createNewFile());
        api.deleteFile(f.getPath());
        assertFalse(f.exists());

        // setAppIcon gets the alias to enable and a JSON array of all aliases; the launch intent
        // must then resolve to the chosen alias and its icon.
        String a1 = "com.pridevel.azurlane.IconDefault", a2 = "com.pridevel.azurlane.IconAlt", all = "[\"" + a1 + "\",\"" + a2 + "\"]";
        PackageManager pm = activity.getPackageManager();
        api.setAppIcon(a2, all);
        Intent launch = pm.getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(a2, launch.getComponent().getClassName());
        assertEquals(com.pridevel.azurlane.R.drawable.app_icon_alt, pm.resolveActivity(launch, 0).activityInfo.getIconResource());
        api.setAppIcon(a1, all);
        assertEquals(a1, pm.getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());

        // A URL starts ACTION_VIEW and returns true; an empty string returns false and starts
        // nothing.
        assertTrue(api.linkThirdApp("https://example.com/x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/x", view.getDataString());
        assertFalse(api.linkThirdApp(""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
