/*
 * Foreground service that turns the capture consent from RecordActivity into a MediaProjection and
 * starts recording through the ScreenRecordUtil singleton. Each onStartCommand either stops the
 * service (stop action or null intent) or runs the whole start path. That path posts the
 * notification, builds the projection from the "resultCode" and "data" extras, registers a
 * callback, hands the projection over, and starts the recorder.
 * ScreenRecordUtil.stopScreenRecording sends the stop action back through startService to end it.
 */
package com.ys.util.impl.screenrecord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class RecordService extends Service {
    /**
     * Set by ScreenRecordUtil.stopScreenRecording on its intent and compared in onStartCommand.
     */
    public static String ACTION_STOP_FOREGROUND = "StopForeground";
    /**
     * Shared by the channel and the notification builder. The two must match, or the notification
     * has no channel on Android 8+.
     */
    private final String CHANNEL_ID = "ScreenRecording";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }


    /**
     * 创建通知通道
     */
    private void createNotificationChannel() {
        //安卓版本大于等于O则创建通知通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建通知通道
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID,
                    "Screen Recording Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Runs on every start. Creating a channel whose id already exists does not add a
            // second one.
            if (manager != null) {
                //创建通知通道
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    /**
     * Puts the service in the foreground. It is called before getMediaProjection because recent
     * Android versions hand out a projection only to an app running a media-projection foreground
     * service.
     */
    private void startForegroundService() {
        createNotificationChannel();
        //外部程序调用该程序时，因为没有找到对应的Activity实例，所以需要重启一个新的Activity，并在这个Activity里面做一些动作
        Intent notificationIntent = new Intent(this, ScreenRecordUtil.getInstance().getUnityPlayer(this));
        //在新任务中打开并清除其上方的页面
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A tap on the notification opens the activity found by getUnityPlayer. FLAG_IMMUTABLE is
        // needed when targeting Android 12+.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // 构建通知
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Screen Recording")
                .setContentText("Recording")
                .setSmallIcon(getApplicationInfo().icon) // 设置通知图标
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .build();
        // 启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Notification id 1. From Android 10 the media-projection type is declared so the
            // service may hold the projection.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
    }


    public void log(String m) {
        Log.d("RecordService", m);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        //判断是否关闭前台服务
        // A sticky restart after the process was killed brings a null intent and no capture result.
        if (intent == null || ACTION_STOP_FOREGROUND.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            // NOT_STICKY keeps the system from restarting the service after this stop.
            return START_NOT_STICKY;
        }
        startForegroundService();
        // The default of -1 equals Activity.RESULT_OK, so a missing extra is not read as a
        // refusal.
        int resultCode = intent.getIntExtra("resultCode", -1);
        Intent data = intent.getParcelableExtra("data");
        // RecordActivity starts this service only after RESULT_OK, so the extras hold an approved
        // consent.
        MediaProjection mediaProjection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);

        // Every override here only calls the base class, so stop, resize and visibility events
        // change no recording state.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
            }

            @Override
            public void onCapturedContentResize(int width, int height) {
                super.onCapturedContentResize(width, height);

            }

            @Override
            public void onCapturedContentVisibilityChanged(boolean isVisible) {
                super.onCapturedContentVisibilityChanged(isVisible);

            }
        }, null);

        // Must come before startScreenRecording, which builds its virtual display from this
        // projection.
        ScreenRecordUtil.getInstance().setMediaProjection(mediaProjection);
        ScreenRecordUtil.getInstance().startScreenRecording();
        // The base Service returns a sticky mode, which is how the null intent handled above can
        // arrive after the process is killed.
        return super.onStartCommand(intent, flags, startId);
    }
}
