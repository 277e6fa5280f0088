/*
 * Maps short permission keys such as "camera" to Android manifest permissions and back, and
 * requests them at runtime. The activity is started with a "permissions" string-array extra.
 * onCreate turns each key into a manifest name and requests them all under request code 99.
 * onRequestPermissionsResult turns the returned names back into keys, reports notifications as
 * granted below Android 13, passes keys and results to the ToolsCallback held by UtilApi if one is
 * set, and finishes. getPermissionState is a static check for one key that needs no activity.
 */
package com.ys.util.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {

    /**
     * These keys are what callers put in the "permissions" extra and what comes back in the msg
     * array of ToolsCallback.requestPermissionResult.
     */
    public static String Notification = "notification";//通知(Android 13以上需要动态申请)
    public static String Camera = "camera";//拍照
    public static String MIC = "microphone";//麦克风
    public static String Location = "location";//地址
    public static String Photo = "photo"; //相册
    public static String Calendar = "calendar"; //日历/提醒事项
    public static String Contact = "contact"; //通讯录
    public static String Sensors = "sensors"; //传感器
    public static String SMS = "sms"; //SMS
    public static String Phone = "phone"; //phone

    /**
     * Filled by onCreate with one manifest name per recognised key, in input order; an
     * unrecognised key adds nothing, so the list can be shorter than the extra.
     */
    public List<String> realPermissions;

    /**
     * Returns the PackageManager grant state for one key. permissionName must not be null, since
     * every branch calls equals on it.
     */
    public static int getPermissionState(Context mActivity, String permissionName) {
        String InPermissionName = "";
        if  (permissionName.equals(Notification)) {
            // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices
            // count as granted without a check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                InPermissionName = Manifest.permission.POST_NOTIFICATIONS;
            } else {
                return PackageManager.PERMISSION_GRANTED;
            }
        }else if (permissionName.equals(Camera)) {
            InPermissionName = Manifest.permission.CAMERA;
        } else if (permissionName.equals(MIC)) {
            InPermissionName = Manifest.permission.RECORD_AUDIO;
        } else if (permissionName.equals(Location)) {
            InPermissionName = Manifest.permission.ACCESS_FINE_LOCATION;
        } else if (permissionName.equals(Photo)) {
            // From Android 13 WRITE_EXTERNAL_STORAGE is never granted; photos take READ_MEDIA_IMAGES.
            InPermissionName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (permissionName.equals(Calendar)) {
            InPermissionName = Manifest.permission.READ_CALENDAR;
        } else if (permissionName.equals(Contact)) {
            InPermissionName = Manifest.permission.READ_CONTACTS;
        } else if (permissionName.equals(Sensors)) {
            InPermissionName = Manifest.permission.BODY_SENSORS;
        } else if (permissionName.equals(SMS)) {
            InPermissionName = Manifest.permission.SEND_SMS;
        } else if (permissionName.equals(Phone)) {
            InPermissionName = Manifest.permission.READ_PHONE_STATE;
        }

        return ContextCompat.checkSelfPermission(mActivity, InPermissionName);
    }

    /**
     * The reverse of the key mapping, used to label request results. Both storage permissions map
     * to Photo, so callers see "photo" on every API level. An unmatched name returns an empty
     * string.
     */
    public String getPermissionDescription(String InPermissionName) {
        String resultName = "";
        if (InPermissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
            resultName = Phone;
        }else if (InPermissionName.equals(Manifest.permission.SEND_SMS)) {
            resultName = SMS;
        } else if (InPermissionName.equals(Manifest.permission.BODY_SENSORS)) {
            resultName = Sensors;
        } else if (InPermissionName.equals(Manifest.permission.READ_CONTACTS)) {
            resultName = Contact;
        } else if (InPermissionName.equals(Manifest.permission.READ_CALENDAR)) {
            resultName = Calendar;
        } else if (InPermissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || InPermissionName.equals(Manifest.permission.READ_MEDIA_IMAGES)) {
            resultName = Photo;
        } else if (InPermissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            resultName = Location;
        } else if (InPermissionName.equals(Manifest.permission.RECORD_AUDIO)) {
            resultName = MIC;
        } else if (InPermissionName.equals(Manifest.permission.CAMERA)) {
            resultName = Camera;
        } else if (InPermissionName.equals(Manifest.permission.POST_NOTIFICATIONS)) {
            resultName = Notification;
        }

        return resultName;
    }

    public void log(String content) {
        Log.d("PermissionActivity", content);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getStringArray gives null when the extra is missing, and the for-each loop then throws,
        // so callers must always supply the array.
        String[] permissions = intent.getExtras().getStringArray("permissions");
        realPermissions = new ArrayList<>();
        for (String item : permissions) {
            log(item);
            // Unlike getPermissionState, this adds POST_NOTIFICATIONS on every API level; the
            // result handler corrects its outcome below Android 13.
            if (item.equals(Notification)) {
                realPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            } else if (item.equals(Camera)) {
                realPermissions.add(Manifest.permission.CAMERA);
            } else if (item.equals(MIC)) {
                realPermissions.add(Manifest.permission.RECORD_AUDIO);
            } else if (item.equals(Location)) {
                realPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            } else if (item.equals(Photo)) {
                realPermissions.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else if (item.equals(Calendar)) {
                realPermissions.add(Manifest.permission.READ_CALENDAR);
            } else if (item.equals(Contact)) {
                realPermissions.add(Manifest.permission.READ_CONTACTS);
            } else if (item.equals(Sensors)) {
                realPermissions.add(Manifest.permission.BODY_SENSORS);
            } else if (item.equals(SMS)) {
                realPermissions.add(Manifest.permission.SEND_SMS);
            } else if (item.equals(Phone)) {
                realPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
        }
        log("permissions size: " + realPermissions.size());
        // Request code 99 must match the check in onRequestPermissionsResult, or the result is
        // ignored and the activity stays open.
        ActivityCompat.requestPermissions(this, realPermissions.toArray(new String[]{}), 99);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 99) {
            // permissionNames runs parallel to permissions and grantResults by index. Example:
            // keys {"camera","photo"} on Android 14 give permissions {CAMERA, READ_MEDIA_IMAGES},
            // which come back as {"camera","photo"}.
            String[] permissionNames = new String[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                permissionNames[i] = getPermissionDescription(permissions[i]);
                if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    // Below API 33, whatever the system reports for POST_NOTIFICATIONS is replaced
                    // by granted, matching what getPermissionState returns for the same key.
                    if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        grantResults[i] = PackageManager.PERMISSION_GRANTED;
                    }
                }
            }
            // Results go only to a registered callback; finish still runs without one, so the
            // activity never outlives the request.
            if (UtilApi.getInstance().getToolsCallback() != null) {
                UtilApi.getInstance().getToolsCallback().requestPermissionResult(permissionNames, grantResults);
            }
            finish();
        }
    }

}
