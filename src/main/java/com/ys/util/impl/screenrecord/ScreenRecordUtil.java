/*
 * Process-wide singleton holding the recording settings and the live recorder, display and
 * projection. A caller sets setVideoConfig and setVideoFilePath, then calls record, which stores
 * the activity and its screen density and launches RecordActivity. RecordService later calls
 * setMediaProjection and startScreenRecording, which wires MediaRecorder's input surface to a
 * virtual display mirroring the screen. stopScreenRecording tears these down and sends the stop
 * action to the service. Start and stop outcomes go to the UtilApi tools callback when one is set.
 */
package com.ys.util.impl.screenrecord;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.ys.util.impl.UtilApi;

import java.io.File;

public class ScreenRecordUtil {
    private static ScreenRecordUtil recordUtil;
    /**
     * Stored by record and reused by recordByService, which gets no activity of its own.
     */
    private Activity mActivity;
    /**
     * Taken from record's activity and used as the virtual display's dpi. It stays 0 if record
     * never ran.
     */
    private int densityDpi;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    private int screenWidth, screenHeight;
    /**
     * All four values are 0 until setVideoConfig runs and are passed to MediaRecorder unchanged.
     */
    private int bitRate, fps;
    private String filePath;

    private ScreenRecordUtil() {
    }

    /**
     * Created on first use. The activity, the service and callers all share this one instance,
     * which is how the service sees the caller's settings.
     */
    public static ScreenRecordUtil getInstance() {
        if (recordUtil == null) {
            recordUtil = new ScreenRecordUtil();
        }
        return recordUtil;
    }

    /**
     * 删除视频文件
     */
    public void deleteVideo() {
        // setVideoFilePath must have run first, since the File constructor throws on a null path.
        // The result of delete is ignored.
        File videoFile = new File(filePath);
        if (videoFile.exists()) {
            videoFile.delete();
        }
    }


    /**
     * 获取UnityPlayerActivity类文件
     */
    public Class<?> getUnityPlayer(Context context) {
        try {
            // Reads the app's declared activities, then fetches each one's meta-data. It returns
            // the first class whose "unityplayer.UnityActivity" flag is true, or null if none
            // matches or a lookup fails.
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = pkg.activities;

            if (activities != null) {
                for (ActivityInfo activity : activities) {
                    String cls = activity.name;
                    ComponentName cn = new ComponentName(context.getPackageName(), cls);
                    ActivityInfo info = context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
                    if (info.metaData != null) {
                        // getBoolean yields false when the key is absent, so unflagged activities
                        // are skipped.
                        boolean usePlayer = info.metaData.getBoolean("unityplayer.UnityActivity");
                        if (usePlayer) {
                            try {
                                return Class.forName(info.name);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Activities with no meta-data at all are only logged.
                        log(info.name + "3333");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // RecordService passes this result straight into a new Intent as the target class.
        return null;
    }


    /**
     * True only after mediaRecorder.start succeeds, and false again on failure or stop. record and
     * recordByService check it so a second consent flow is not launched during a recording.
     */
    private boolean isRecording;

    /**
     * 是否正在录制屏幕操作
     *
     * @return true=正在录制
     */
    public boolean isRecording() {
        return isRecording;
    }


    public void log(String m) {
        Log.e("ScreenRecordUtil", m);
    }

    /**
     * Must run once before recordByService, which depends on the activity stored here.
     */
    public void record(Activity ac) {
        //获取屏幕密度
        this.mActivity = ac;
        DisplayMetrics metrics = new DisplayMetrics();
        ac.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;
        //开始录制屏幕
        if (!isRecording) {
            Intent intent = new Intent(ac, RecordActivity.class);
            // Recording begins later and asynchronously, after the user approves. Its outcome
            // comes through the tools callback, not this method.
            ac.startActivity(intent);
        }

    }

    /**
     * 使用上次记录的Activity开始录制屏幕
     */
    public void recordByService() {
        if (!isRecording) {
            Intent intent = new Intent(mActivity, RecordActivity.class);
            mActivity.startActivity(intent);
        }
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    /**
     * 开始配置
     *
     * @param width
     * @param height
     * @param _bitRate 码率
     * @param _fps     帧率
     */
    public void setVideoConfig(int width, int height, int _bitRate, int _fps) {
        screenWidth = width;
        screenHeight = height;
        bitRate = _bitRate;
        fps = _fps;
    }

    public void setVideoFilePath(String path) {
        filePath = path;
    }

    /**
     * 开始屏幕录制
     *
     */
    public void startScreenRecording() {
        log("screenWidth=" + screenWidth + "    screenHeight=" + screenHeight);
        // 配置MediaRecorder
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then file, size and
        // encoders, all before prepare.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // With a SURFACE source, frames come from getSurface, which the virtual display draws
        // into.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(filePath);
        // The size comes from setVideoConfig, not from the display. With 1280 by 720 set, the
        // mirrored screen is scaled into 1280 by 720.
        mediaRecorder.setVideoSize(screenWidth, screenHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncodingBitRate(bitRate);
        mediaRecorder.setVideoFrameRate(fps);
        // 创建VirtualDisplay
        try {
            // prepare must come first, because getSurface has a surface only after it.
            mediaRecorder.prepare();
            Surface recordingSurface = mediaRecorder.getSurface();
            // AUTO_MIRROR makes the display mirror the default screen. Its width, height and dpi
            // match the recorder's settings.
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", screenWidth, screenHeight, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recordingSurface, null, null);
            // 开始录制屏幕操作
            mediaRecorder.start();
            isRecording = true;
            if (UtilApi.getInstance().getToolsCallback() != null) {
                UtilApi.getInstance().getToolsCallback().startScreenRecordResult(true, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The half-built recording is released, so a later stop has nothing to tear down, and
            // the caller is told the start failed.
            isRecording = false;
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            // The projection is stopped as well, so a new attempt needs fresh consent through
            // RecordActivity.
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
            mediaRecorder.release();
            // Nulling the recorder makes a later stopScreenRecording skip the teardown block.
            mediaRecorder = null;
            if (UtilApi.getInstance().getToolsCallback() != null) {
                UtilApi.getInstance().getToolsCallback().startScreenRecordResult(false, e.getMessage());
            }
        }
    }

    /**
     * 停止屏幕录制
     */
    public void stopScreenRecording(Context context) {
        // Cleared before teardown so record can launch a new flow afterwards.
        isRecording = false;
        // Null when no recording started or the start failed. In that case only the service stop
        // and the callback run.
        if (mediaRecorder != null) {
            // stop finalises the MP4 at filePath. The display is released after the recorder and
            // the projection is stopped last.
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            virtualDisplay.release();
            mediaProjection.stop();
            mediaRecorder = null;
        }
        //停止前台服务
        Intent oIntent = new Intent(context, RecordService.class);
        // Sent through startService so RecordService's onStartCommand sees the action and stops
        // itself.
        oIntent.setAction(RecordService.ACTION_STOP_FOREGROUND);// 自定义一个action用于在onStartCommand中去启动的时候去停止服务
        context.startService(oIntent);
        if (UtilApi.getInstance().getToolsCallback() != null) {
            // Stop is reported as success whenever this point is reached.
            UtilApi.getInstance().getToolsCallback().stopScreenRecordResult(true, "");
        }
    }


}
