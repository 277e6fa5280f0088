/*
 * Runs as a foreground service that, when started with the screen-capture consent result, builds
 * the media projection and virtual display and starts the recorder held in RecorderUtils. onCreate
 * registers the channel and builds the notification before any start command arrives, since
 * onStartCommand needs that builder for startForeground. The recorder must already be prepared,
 * because createVirtualDisplay reads its surface from RecorderUtils. Stopping is driven from
 * RecorderUtils through stopService.
 */
package com.pridevel.azurlane.recorderutils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class RecordService extends Service {

    /**
     * Used both to register the channel and to build the notification, so the notification posts
     * to the channel created here.
     */
    private final String channelId = "screenRecord";// 通知频道id
    private NotificationManager manager;
    private NotificationCompat.Builder builder;

    @Override
    public void onCreate() {
        super.onCreate();
        initChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent, so no permission result.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // 通知前台服务
        startForeground(101, builder.build());

        // The consent result code passed on by the activity; 0 when the extra is missing.
        int code =  intent.getIntExtra("code", 0);
        Intent data = intent.getParcelableExtra("data");
        RecorderUtils.mMediaProjection = RecorderUtils.mProjectionManager.getMediaProjection(code, data);
        // Android 14+ requires a registered callback before createVirtualDisplay.
        RecorderUtils.mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        RecorderUtils.mVirtualDisplay = RecorderUtils.createVirtualDisplay();
        // Recording starts only after the virtual display feeds the recorder's surface.
        RecorderUtils.startRecording2();

        return super.onStartCommand(intent, flags, startId);
    }

    public void initChannel() {
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 向通知管理器注册频道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "录屏", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        // The builder is made once; a second initChannel call registers the channel again but
        // keeps the existing builder.
        if (builder == null) {
            builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("录屏中")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setSmallIcon(getApplicationInfo().icon);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound, so no binder is offered.
        return null;
    }
}
