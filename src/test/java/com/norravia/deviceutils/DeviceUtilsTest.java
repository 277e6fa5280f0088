/*
 * Runs CommandUtil, DiskspaceUtil and CommonUtil under Robolectric. The tests cover shell commands
 * and their output, system property lookups, free disk space in MiB for internal and external
 * installs, and hex printing.
 */
package com.norravia.deviceutils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.pridevel.azurlane.utils.CommonUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import prinelor.com.ys_utils.DiskspaceUtil;

/** CommandUtil, DiskspaceUtil and CommonUtil. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @Rule
    public TemporaryFolder sd = new TemporaryFolder();

    @Test
    public void execReturnsTheCommandsOutput() {
        // Only standard output comes back; the "world" sent to stderr is dropped.
        assertEquals("hello\nworld\n", CommandUtil.getSingleInstance().exec("echo hello; echo world >&2; echo world"));
    }

    /**
     * Both streams outgrow a pipe buffer, so the call must drain stderr as well as stdout or the
     * child blocks. The timeout turns such a hang into a failure.
     */
    @Test(timeout = 30000)
    public void execReadsOutputsLargerThanAPipe() {
        String out = CommandUtil.getSingleInstance().exec("seq 30000 >&2; seq 30000");
        // seq 1 to 30000 has 138894 digits (9, 180, 2700, 36000 and 100005 across the five widths)
        // plus 30000 newlines, which makes 168894.
        assertEquals(168894, out.length());
        assertTrue(out.endsWith("\n29999\n30000\n"));
    }

    @Test
    public void getPropertyReadsSystemProperties() {
        CommandUtil util = CommandUtil.getSingleInstance();
        // Robolectric reports SDK 35 here.
        assertEquals("35", util.getProperty("ro.build.version.sdk"));
        // An unknown key gives an empty string and a null key gives null.
        assertEquals("", util.getProperty("no.such.property"));
        assertNull(util.getProperty(null));
    }

    @Test
    public void freeDiskspaceInMiBWhereTheAppIsInstalled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertFalse(DiskspaceUtil.isInstalledOnSdCard(activity));
        // Shifting right by 20 turns bytes into MiB.
        assertEquals(Environment.getDataDirectory().getFreeSpace() >> 20, DiskspaceUtil.getFreeDiskspace(activity));
        // Marks the app as installed on external storage.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        ShadowEnvironment.setExternalStorageDirectory(sd.getRoot().toPath());
        assertTrue(DiskspaceUtil.isInstalledOnSdCard(activity));
        // A delta of 64 MiB allows for free space changing between the two reads.
        assertEquals(sd.getRoot().getFreeSpace() >> 20, DiskspaceUtil.getFreeDiskspace(activity), 64);
    }

    @Test
    public void printX16GivesTwosComplementHex() {
        assertEquals("ff", CommonUtil.printX16(255));
        // -1 prints as its 32-bit two's complement.
        assertEquals("ffffffff", CommonUtil.printX16(-1));
    }
}
