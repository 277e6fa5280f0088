/*
 * Exposes device utilities through one lazily created shared instance: screen brightness and its
 * mode, local notifications, runtime permissions, screen recording, web pages, saving media to the
 * album, launcher icon aliases and opening other apps by URL. setActivity must be called before
 * most methods, because they use the stored activity for the content resolver, package manager and
 * intents; it also re-reads the maximum brightness and creates the notification channel.
 * Brightness crosses this API as a fraction of maxBrightness: getBrightnessMode reports the
 * current ratio and realSetBrightness scales a fraction back into a raw level. Notification and
 * recording calls pass the activity on to YSToolsNotificationUtils and ScreenRecordUtil.
 */
package com.ys.util.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.ys.util.impl.screenrecord.ScreenRecordUtil;
import com.ys.webview.WebViewActivity;
import com.ys.webview.WebViewListenerUtils;
import com.ys.webview.WebViewMsgCallback;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class UtilApi {
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static UtilApi api;

    /**
     * Set only by setActivity; linkThirdApp and openWebView check it for null, while the other
     * methods use it directly.
     */
    private Activity mActivity;
    private ToolsCallback toolsCallback;
    /**
     * Highest raw SCREEN_BRIGHTNESS level, used to convert between raw levels and fractions;
     * getMaxBrightness sets it to the platform config value or to 255.
     */
    private int maxBrightness = 0;

    public static UtilApi getInstance() {
        if (api == null) {
            api = new UtilApi();
        }
        return api;
    }

    /**
     * The constructor runs before setActivity, so any exception here falls back to 255 until
     * setActivity reads the maximum again. A zero resource id leaves the value as it was.
     */
    private UtilApi() {
        getMaxBrightness();
    }

    /**
     * Looks the maximum up by name among the platform's own resources rather than the app's, and
     * logs whatever value results.
     */
    private void getMaxBrightness() {
        try {
          Resources resources = mActivity.getResources();
          Resources systemResources = Resources.getSystem();
          int resourceId = systemResources.getIdentifier(
                  "config_screenBrightnessSettingMaximum", "integer", "android");

          if (resourceId != 0) {
            maxBrightness = systemResources.getInteger(resourceId);
          }
        } catch (Exception ignored) {
            maxBrightness = 255;
        } finally {
            Log.d("UtilApi", "maxBrightness=" + maxBrightness);
        }
    }

    /**
     * Takes the text after the last separator, lowercases it and maps the part after the last dot
     * to a MIME type; "/sdcard/a/Pic.JPG" gives "jpg", then "image/jpeg", so true. A name without
     * a dot is looked up whole.
     */
    private  boolean isImage(String url) {
        String fileName = url.substring(url.lastIndexOf(File.separator) + 1).toLowerCase();
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null && mime.startsWith("image");
    }

    /**
     * Forwards the message to the listener registered with WebViewListenerUtils; with no listener
     * it is only logged and dropped.
     */
    public void callWebView(String msgType, String content, String param) {
        if (WebViewListenerUtils.getInstance().getCallWebViewListener() != null) {
            WebViewListenerUtils.getInstance().getCallWebViewListener().callWebView(msgType, content, param);
        } else {
            Log.e("UtilApi", "CallWebViewListener is null");
        }
    }

    public void cancelAllNotification() {
        log("cancelAllNotification");
        YSToolsNotificationUtils.cancelAllNotification(mActivity);
    }

    public void cancelNotification(int requestCode) {
        log("cancelNotification: " + requestCode);
        YSToolsNotificationUtils.cancelNotification(mActivity, requestCode);
    }

    /**
     * mkdirs also creates missing parent folders; an existing path is left alone, and a failed
     * creation is not reported.
     */
    public void createFolder(String folder) {
        File file = new File(folder);
        if (!file.exists()) {
            log("create folders " + folder);
            file.mkdirs();
        }
    }

    /**
     * A missing path is ignored, and the result of delete is not checked.
     */
    public void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            log("delete file: " + filePath);
            file.delete();
        }
    }

    /**
     * @return brightnessMode,gLevel
     * gLevel 为当前亮度与最大亮度之比, 保留两位小数; 读取失败时返回 "2,1.0"
     */
    public String getBrightnessMode() {
        // Returns "mode,ratio", for example "1,0.5" when the mode is 1 and the level is 128 of
        // 255.
        try {
            int screenBrightness = Settings.System.getInt(
                     mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            Log.d("UtilApi", "current screenBrightness=" + screenBrightness);
            // With 128 and 255 this gives 0.50196…, which the formatting below rounds to two
            // places.
            float gLevel = screenBrightness / (float) maxBrightness;
            NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            // Formatting to exactly two fraction digits and parsing back rounds the ratio: "0.50"
            // parses to 0.5.
            gLevel = Float.parseFloat(format.format(gLevel).replace(",", "."));

            int brightnessMode = Settings.System.getInt(
                     mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            return brightnessMode + "," + gLevel;//brightnessMode,gLevel
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            // Reached only when one of the two settings does not exist.
            return "2,1.0";
        }

    }

    public int getPermissionState(String permission) {
        return PermissionActivity.getPermissionState(mActivity, permission);
    }

    public ToolsCallback getToolsCallback() {
        return toolsCallback;
    }

    public boolean hasWriteSettingPermission() {
        return Settings.System.canWrite(mActivity);
    }

    public boolean isRecording() {
        return ScreenRecordUtil.getInstance().isRecording();
    }

    /**
     * Opens this app's system details page, where the user can change its permissions.
     */
    public void jumpSystemSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    /**
     * True means only that startActivity did not throw; any exception, for example when no app
     * handles the URL, gives false with a logged message.
     */
    public boolean linkThirdApp(String url) {
        Log.d("UtilApi", "linkThirdApp:" + url);
        String msg = null;
        if (mActivity != null && !TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
                return true;
            } catch (Exception e) {
                msg = "link error: " + e.getMessage();
            }
        } else {
            msg = "activity or url is null ";
        }
        Log.e("UtilApi", msg);
        return false;
    }

    public void log(String msg) {
        Log.d("UtilApi", msg);
    }

    public void openWebView(String url, boolean showTitle, int bgColorIndex) {
        if (mActivity == null) {
            Log.e("UtilApi", "activity is null");
            return;
        }
        WebViewActivity.startWebViewActivity(mActivity, url, showTitle, bgColorIndex);
    }

    /**
     * Writing system settings needs the write-settings grant; setBrightness checks it before
     * calling here. The argument is a fraction of maxBrightness.
     */
    public void realSetBrightness(float brightness) {
        final ContentResolver resolver =  mActivity.getContentResolver();
        try {
            int mode = Settings.System.getInt(
                     mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            // Automatic mode is switched off first, since a fixed level only holds in manual mode;
            // if the mode setting is missing, the level is still written.
            if (mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                Settings.System.putInt(resolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // The cast truncates: 0.5 with a maximum of 255 gives 127.5, written as 127.
        int level = (int)(maxBrightness * brightness);
        final Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, level);
        // Tells observers of the brightness setting that its value changed.
        resolver.notifyChange(uri, null);
    }

    /**
     * PermissionActivity receives the requested permissions as a string array under the
     * "permissions" key.
     */
    public void requestPermissions(String[] permission) {
        Intent intent = new Intent(mActivity, PermissionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray("permissions", permission);
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
    }

    /**
     * The result goes by file type: images report to Unity as "true," or "false,message" under
     * savePhotoCallback, and any other file is treated as video and reported to toolsCallback, or
     * dropped if none is set.
     */
    public void savePhotoToAlbum(final String photoPath) {
        PhotoUtils.savePhotoToAlbum(mActivity, photoPath, new PhotoUtils.SavePhotoCallback() {
            @Override
            public void onFailure(String msg) {
                if (isImage(photoPath)) {//图片
                    SDKCallbackToUnity.unity3dSendMessage("savePhotoCallback", "false," + msg);
                } else {
                    if (toolsCallback != null) {
                        toolsCallback.saveVideoResult(false, msg);
                    }
                }
            }

            @Override
            public void onSuccess() {
                if (isImage(photoPath)) {//图片
                    SDKCallbackToUnity.unity3dSendMessage("savePhotoCallback", "true," + "");
                } else {//归类为video
                    if (toolsCallback != null) {
                        toolsCallback.saveVideoResult(true, "");
                    }
                }
            }
        });
    }

    /**
     * requestCode 为notification Id, 唯一ID 的话,会覆盖推送
     */
    public void scheduleNotification(int requestCode, String title,String content, long date, String iconName) {
        log("scheduleNotification: " + requestCode + "   " + content + "    " + date);
        // The value passed as date becomes the delay in milliseconds: zero or less shows the
        // notification at once.
        YSToolsNotificationUtils.scheduleNotification(mActivity,requestCode, title, content, date, iconName);
    }

    /**
     * The activity is stored before getMaxBrightness runs, so the read can now succeed instead of
     * falling back to 255.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
        getMaxBrightness();
        YSToolsNotificationUtils.initChannel(activity);
    }

    /**
     * allAliasName is a JSON string array of alias class names, for example
     * ["com.app.IconA","com.app.IconB"].
     */
    public void setAppIcon(String targetAliasName, String allAliasName) {
        log("setIcon, targetAliasName:" + targetAliasName + "\narr:" + allAliasName);
        Gson gson = new Gson();
        String[] allAliasArr = gson.fromJson(allAliasName, String[].class);
        PackageManager pm = mActivity.getPackageManager();
        // Every listed alias is disabled first and the target enabled last, so the target ends
        // enabled even when it appears in the list; DONT_KILL_APP keeps the process running.
        for (String aliasName : allAliasArr) {
            pm.setComponentEnabledSetting(new ComponentName(mActivity, aliasName),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);//禁用
        }
        //启用
        pm.setComponentEnabledSetting(new ComponentName(mActivity, targetAliasName),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Without the write-settings grant, this opens the system screen to grant it under request
     * code 1201 and returns without changing brightness, so the caller has to call again
     * afterwards.
     */
    public void setBrightness(float brightness) {
        boolean settingsCanWrite = Settings.System.canWrite(mActivity);
        if (!settingsCanWrite) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
            mActivity.startActivityForResult(intent, 1201);
            return;
        }
        realSetBrightness(brightness);
    }

    /**
     * Same grant check and request code 1201 as setBrightness; nothing is changed until a later
     * call.
     */
    public void setBrightnessMode(int mode) {
        boolean settingsCanWrite = Settings.System.canWrite(mActivity);
        if (!settingsCanWrite) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
            mActivity.startActivityForResult(intent, 1201);
            return;
        }
        setMode(mode);
    }

    /**
     * 0 is SCREEN_BRIGHTNESS_MODE_MANUAL and 1 is SCREEN_BRIGHTNESS_MODE_AUTOMATIC; any other
     * value is only logged.
     */
    public void setMode(int mode) {
        ContentResolver cr = mActivity.getContentResolver();

        if (mode == 0 || mode == 1) {
            log("亮度模式: " + mode);
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        } else {
            Log.e("UtilApi", "模式错误: " + mode);
        }
    }

    public void setToolsCallback(ToolsCallback toolsCallback) {
        this.toolsCallback = toolsCallback;
    }

    public void setWebViewMsgCallback(WebViewMsgCallback webViewMsgCallback) {
        WebViewListenerUtils.getInstance().setMsgCallback(webViewMsgCallback);
    }

    /**
     * True when the user has denied the permission before without choosing not to be asked again.
     */
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
    }

    /**
     * 录制
     */
    public void startRecording(String path, int width, int height, int bitrate, int fps) {
        log("startRecording: " + path + " width:" + width + "  height:" + height + "   bitRate:" + bitrate + "   fps:" + fps);
        // The shared recorder gets its output path and video settings before record is called with
        // the activity.
        ScreenRecordUtil.getInstance().setVideoFilePath(path);
        ScreenRecordUtil.getInstance().setVideoConfig(width, height, bitrate, fps);
        ScreenRecordUtil.getInstance().record(mActivity);
    }

    public void stopRecording() {
        log("stopRecording");
        // Stops the recording held by the shared ScreenRecordUtil instance.
        ScreenRecordUtil.getInstance().stopScreenRecording(mActivity);
    }
}
