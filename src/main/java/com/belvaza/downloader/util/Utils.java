/*
 * Formats a bytes-per-second rate as text with a unit, or as the bare number while speed_long is
 * set.
 */
package com.belvaza.downloader.util;

public class Utils {
    public volatile static boolean speed_long = false;

    public static String calculateSpeed(long Bps) {
        if (speed_long) {
            return Bps + "";
        }
        if (Bps < 1024) {
            return Bps + "B/S";
        }
        if (Bps < 1024 * 1024) {
            // Integer division drops the fraction, e.g. 1536 gives 15360/1024 = 15, then 15/10 =
            // 1KB/S.
            return (Bps * 10 / 1024) / 10 + "KB/S";
        }
        return String.format("%.2f", (Bps / 1024.0) / 1024.0)  + "MB/S";
    }
}
