/*
 * Shows, schedules and cancels local notifications on one channel, keyed by an integer request
 * code that also serves as notification id, PendingIntent request code and WorkManager tag.
 * scheduleNotification shows at once for a delay of zero or less; otherwise Android 12 and later
 * enqueue a delayed NotificationWork, and older versions set an exact alarm that
 * YSToolsAlarmReceiver turns into a creteNotification call. State lives in static fields: the
 * notification manager, the alarm manager and one builder reused for every notification. On
 * Android 8 and later initChannel has to run first, because it creates the channel that every
 * builder names.
 */
package com.ys.util.impl;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class YSToolsNotificationUtils {

    /**
     * Extra keys shared with YSToolsAlarmReceiver, which reads them back from the alarm intent.
     */
    public static final String TITLE = "ysmix_title";
    public static final String CONTENT = "ysmix_content";
    public static final String CONTENT_ID = "ysmix_content_id";
    public static final String ICON_NAME = "ysmix_icon_name";
    private static  AlarmManager alarmManager;
    private static NotificationCompat.Builder builder;
    /**
     * Used both when creating the channel and by the builder.
     */
    private static String channelId = "com.ys.tools.info";
    private static PendingIntent openIntent;
    private static NotificationManager manager;
    private static int smallIcon;


    /**
     * cancelAll removes shown notifications, and cancelAllWork drops every pending WorkManager
     * request of the app, including ones not made here.
     */
    public static void cancelAllNotification(Context context) {
        if (getManager(context) != null) {
            getManager(context).cancelAll();
        }
        WorkManager.getInstance(context).cancelAllWork();
    }

    public static void cancelNotification(Context context, int requestCode) {
        // Rebuilt with the same request code and receiver class; extras take no part in
        // PendingIntent matching, so this matches the alarm set in scheduleNotification and cancel
        // removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, YSToolsAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Scheduled work is tagged with the request code as text, so "7" cancels the work
        // scheduled with code 7.
        WorkManager.getInstance(context).cancelAllWorkByTag(requestCode + "");
    }

    public static void creteNotification(Context context, String title, String content, int requestCode, String iconName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The notification opens the package's launcher activity found by getLauncher.
        intent.setClass(context, getLauncher(context));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Using the request code keeps a separate tap intent for each notification id.
        openIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = YSToolsNotificationUtils.getBuilder(context, iconName);
        builder.setContentIntent(openIntent);
        builder.setContentText(content);
        if(!TextUtils.isEmpty(title)){
            builder.setContentTitle(title);
        } else {
            // The builder is shared: an earlier notification's title must not carry over.
            builder.setContentTitle(null);
        }
        // Below Android 8 this plays the default sound; on later versions the channel's sound
        // applies.
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        // Posting again with the same request code replaces the notification already shown under
        // that id.
        getManager(context).notify(requestCode, builder.build());
    }

    /**
     * The builder is shared and kept across calls. The small icon and the time are reset on every
     * call.
     */
    private static NotificationCompat.Builder getBuilder(Context context, String iconName) {
        // An icon name such as "ic_push" is looked up among this package's drawables; when it is
        // not found the id is 0 and the app icon is used.
        smallIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (smallIcon == 0) {//获取当前的Icon
            smallIcon = context.getApplicationInfo().icon;
        }
        if (builder == null) {
            builder = new NotificationCompat.Builder(context, channelId).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true).setSmallIcon(smallIcon);
        }
        builder.setSmallIcon(smallIcon);
        builder.setWhen(System.currentTimeMillis());
        return builder;
    }

    /**
     * Uses the first launcher activity found in this package (for an alias, its target). Returns
     * null if its class cannot be loaded.
     */
    private static Class<?> getLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        Iterator<ResolveInfo> iterator = resolveInfoList.iterator();
        // Only the first resolved launcher entry is used.
        ResolveInfo info = iterator.next();
        if (info != null) {
            // A launcher activity-alias names no class: its target activity is opened instead.
            String className = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e("YSToolsNotificationUtil", "查找启动页异常：" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Created on first use and cached; initChannel replaces it.
     */
    private static NotificationManager getManager(Context mContext) {
        if (manager == null) {
            manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    public static void initChannel(Context mContext) {
        manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

            // The channel name comes from the app's "notification_channel_name" string resource.
            int resId = mContext.getResources().getIdentifier("notification_channel_name", "string", mContext.getPackageName());
            String channelName = mContext.getString(resId);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(soundUri, audioAttributes);
            manager.createNotificationChannel(mChannel);
        }
    }

    public static void scheduleNotification(Context context, int requestCode, String title, String content, long delay, String iconName) {
        // Zero or a negative delay shows the notification immediately, with no scheduling.
        if (delay <= 0) {
            creteNotification(context, title, content, requestCode, iconName);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The notification fields are handed to NotificationWork as input data under these
            // keys.
            Data data = new Data.Builder().putString("title", title).
                    putString("content", content).putString("iconName", iconName).
                    putInt("id", requestCode).build();
            OneTimeWorkRequest updateDataWorkRequest =
                    new OneTimeWorkRequest.Builder(NotificationWork.class)
                            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                            .setInputData(data).addTag(requestCode + "").build();
            WorkManager.getInstance(context).enqueue(updateDataWorkRequest);
        } else {
            if (alarmManager == null) {
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            Intent intent = new Intent(context, YSToolsAlarmReceiver.class);
            intent.putExtra(TITLE, title);
            intent.putExtra(CONTENT, content);
            intent.putExtra(ICON_NAME, iconName);
            intent.putExtra(CONTENT_ID, requestCode);
            // 使用PendingIntent.getBroadcast(...)启动BroadcastReceiver，并且该BroadcastReceiver会跳出提醒通知
            // UPDATE_CURRENT puts a rescheduled notification's new title, content and icon into the
            // PendingIntent that an earlier call made with the same request code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Wall-clock trigger time: a delay of 60000 fires one minute from now; RTC_WAKEUP
            // wakes the device, and the idle variant lets the alarm fire in idle mode.
            long triggerAtMillis = System.currentTimeMillis() + delay;
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }
}
