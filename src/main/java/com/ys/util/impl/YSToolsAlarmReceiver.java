/*
 * Receives the exact alarm that YSToolsNotificationUtils sets below Android 12 and shows the
 * notification built from the title, content, icon name and id stored in its extras.
 */
package com.ys.util.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class YSToolsAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(YSToolsNotificationUtils.TITLE);
        String content = intent.getStringExtra(YSToolsNotificationUtils.CONTENT);
        String iconName = intent.getStringExtra(YSToolsNotificationUtils.ICON_NAME);
        // An alarm without an id falls back to 1, so such alarms share notification id 1.
        int requestCode = intent.getIntExtra(YSToolsNotificationUtils.CONTENT_ID,1);
        Log.d("YSToolsAlarmReceiver", "onReceive: " + requestCode + "   " + content + " " + iconName);
        YSToolsNotificationUtils.creteNotification(context, title, content, requestCode, iconName);
    }
}
