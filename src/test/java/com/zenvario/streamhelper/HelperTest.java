/*
 * Checks that Helper.LoadBytes reads byte ranges by name, from the app's assets or, failing that,
 * from entries under "assets/" in the main expansion file. Setup reads the real asset from the
 * source tree to build the expected bytes. It then makes the test activity the top running task
 * and writes main.<versionCode>.<package>.obb into the OBB directory before Helper.init runs.
 * Helper keeps one open stream per loaded name in its static streamMap. Asking for an earlier
 * offset, or closing streams, has to give correct bytes again.
 */
package com.zenvario.streamhelper;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Byte ranges from the assets or, for names no asset has, from the main expansion file. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    /**
     * LUA exists only inside the expansion file, and CFG only in the assets.
     */
    private static final String CFG = "sdk_config.json", LUA = "lua/a.lua";
    private byte[] cfg;

    @Before
    public void init() throws Exception {
        // The path is relative to the module directory, so the tests must run from there.
        try (InputStream in = new FileInputStream("src/main/assets/" + CFG)) {
            cfg = in.readAllBytes();
        }
        // Gives the shadow environment external storage, where getObbDir places the expansion
        // file.
        ShadowEnvironment.addExternalDir("sdcard");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        String pkg = activity.getPackageName();
        int vc = activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        File obb = new File(activity.getObbDir(), "main." + vc + "." + pkg + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // The entry name carries the "assets/" prefix, which Helper adds when it looks up a
            // name in the expansion file.
            zip.putNextEntry(new ZipEntry("assets/" + LUA));
            zip.write("0123456789".getBytes());
        }
        Helper.init(activity);
    }

    @Test
    public void assetBytesAtOffsetThenAgainFromTheStart() {
        // Offset 3 and length 5 give bytes 3 to 7. The second read goes back to offset 0, behind
        // the stream's position, so Helper must reopen the asset.
        assertArrayEquals(Arrays.copyOfRange(cfg, 3, 8), Helper.LoadBytes(CFG, 3, 5));
        assertArrayEquals(Arrays.copyOfRange(cfg, 0, 2), Helper.LoadBytes(CFG, 0, 2));
    }

    @Test
    public void expansionFileBytesAtOffsetThenAgainFromTheStart() {
        // "0123456789" read from offset 2 for 3 bytes gives "234", and reading again from 0 gives
        // "01".
        assertArrayEquals("234".getBytes(), Helper.LoadBytes(LUA, 2, 3));
        assertArrayEquals("01".getBytes(), Helper.LoadBytes(LUA, 0, 2));
    }

    @Test
    public void isInPackageOnlyForAssets() {
        assertTrue(Helper.IsInPackage(CFG));
        assertFalse(Helper.IsInPackage(LUA));
    }

    @Test
    public void isInPackageClosesItsProbe() throws IOException {
        // A mock AssetManager is swapped into Helper's static field, so the test can check that
        // IsInPackage closes the stream it opened just to test the name.
        AssetManager assets = mock(AssetManager.class);
        InputStream probe = mock(InputStream.class);
        when(assets.open(CFG)).thenReturn(probe);
        ReflectionHelpers.setStaticField(Helper.class, "assetManager", assets);
        assertTrue(Helper.IsInPackage(CFG));
        verify(probe).close();
    }

    @Test
    public void absentNameGivesNull() {
        // A name found in neither the assets nor the expansion file gives null.
        assertNull(Helper.LoadBytes("none.lua", 0, 1));
    }

    @Test
    public void closeStreamAndCloseStreamAll() throws IOException {
        Helper.LoadBytes(CFG, 0, 1);
        Helper.LoadBytes(LUA, 0, 1);
        // The map holds one entry per loaded name, and CloseStream removes only the name it is
        // given.
        Map<String, InputStream> open = ReflectionHelpers.getStaticField(Helper.class, "streamMap");
        assertEquals(Set.of(CFG, LUA), open.keySet());
        InputStream asset = open.get(CFG);
        Helper.CloseStream(LUA);
        assertEquals(Set.of(CFG), open.keySet());
        Helper.CloseStreamAll();
        // After CloseStreamAll the old asset stream throws on read, yet LoadBytes still works
        // because it opens a fresh stream.
        assertThrows(IllegalStateException.class, asset::read);
        assertArrayEquals(Arrays.copyOfRange(cfg, 0, 1), Helper.LoadBytes(CFG, 0, 1));
    }
}
