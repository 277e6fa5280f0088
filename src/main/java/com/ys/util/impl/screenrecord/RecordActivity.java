/*
 * Gets runtime permissions and then the user's screen-capture consent, and passes that consent to
 * RecordService. onCreate calls requestPermission, which either asks for missing permissions with
 * code 99 or goes straight to the consent dialog with code 1000. onRequestPermissionsResult
 * continues to the consent dialog only when every grant came back. onActivityResult starts the
 * service with the consent extras. Any denial is reported as a failure through the UtilApi tools
 * callback, and the activity then finishes.
 */
package com.ys.util.impl.screenrecord;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ys.util.impl.UtilApi;

/**
 * 视频录制
 */
public class RecordActivity extends Activity {

    /**
     * Filled just before each consent request and used only to build the capture intent.
     */
    private MediaProjectionManager mediaProjectionManager;


    /**
     * 判断是否拥有权限
     *
     * @param permissions 权限可变数组参数
     * @return true=拥有
     */
    private boolean hasPermissions(String... permissions) {
        //遍历权限集合
        for (String permission : permissions) {
            //判断没有授权的权限
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                //不拥有执行权限，跳出循环
                return false;
            }
        }
        // Reached only when every listed permission is granted, so an empty list also counts as
        // granted.
        return true;
    }

    /**
     * If anything is missing it asks for the whole set and returns, leaving the consent step to
     * onRequestPermissionsResult. Otherwise it asks for consent at once.
     */
    private void requestPermission() {
        String[] permissions;
        //安卓版本大于等于13
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 on, and
            // RecordService posts a notification. Older versions check the microphone alone.
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
            //判断权限
            if (!hasPermissions(permissions)) {
                //请求权限，请求码为:99
                ActivityCompat.requestPermissions(RecordActivity.this, permissions, 99);
                // Returning here holds back the consent dialog until the user has answered the
                // permission dialog.
                return;
            }
        } else {
            //判断权限
            if (!hasPermissions(permissions = new String[]{Manifest.permission.RECORD_AUDIO})) {
                //请求权限，请求码为:99
                ActivityCompat.requestPermissions(RecordActivity.this, permissions, 99);
                return;
            }
        }

        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        // The answer arrives in onActivityResult under code 1000. onRequestPermissionsResult
        // repeats these same three steps after a grant.
        startActivityForResult(captureIntent, 1000);
    }


    public void log(String m) {
        Log.e("RecordActivity", m);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            log("onActivityResult:" + resultCode);
            if (resultCode == RESULT_OK) {
                Intent serviceIntent = new Intent(this, RecordService.class);
                // RecordService reads these two keys and passes them to getMediaProjection, so the
                // names must match on both sides.
                serviceIntent.putExtra("data", data);
                serviceIntent.putExtra("resultCode", resultCode);
                //启动前台服务
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8 a service started this way must call startForeground soon
                    // after. RecordService does so before it requests the projection.
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            } else {
                // A cancelled or refused consent dialog ends the flow here without starting the
                // service.
                if (UtilApi.getInstance().getToolsCallback() != null) {
                    UtilApi.getInstance().getToolsCallback().startScreenRecordResult(false, "permission denied");
                }
            }
            // The activity finishes in both branches once code 1000 returns. Other request codes
            // are ignored and leave it open.
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set, so the activity exists only to host the permission and consent
        // dialogs.
        requestPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //判断请求码:99
        if (99 == requestCode) {
            // A single denial aborts the whole flow, and so does an empty grantResults, which
            // Android delivers when the request is interrupted.
            boolean isForword = grantResults.length > 0;
            //遍历授权结果集
            for (int grant : grantResults) {
                //判断拒绝的权限
                if (PackageManager.PERMISSION_DENIED == grant) {
                    // There is no break, but a single denial is enough to keep the flag false.
                    isForword = false;
                }
            }
            //判断是否拥有权限
            if (isForword) {
                mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                // Same consent request as in requestPermission. The activity stays open and
                // finishes later in onActivityResult.
                startActivityForResult(captureIntent, 1000);
            } else {
                if (UtilApi.getInstance().getToolsCallback() != null) {
                    UtilApi.getInstance().getToolsCallback().startScreenRecordResult(false, "permission denied");
                }
                // The activity closes only on denial. On a grant it must stay alive to receive the
                // consent result.
                finish();
            }
        }
    }


}
