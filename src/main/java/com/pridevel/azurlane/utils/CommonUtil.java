/*
 * Formats an int as lowercase hex, with negatives shown as two's complement.
 */
package com.pridevel.azurlane.utils;

public class CommonUtil
{
    public static String printX16(int num)
    {
        return Integer.toHexString(num);
    }
}
