/*
 * Extends the Unity player activity in two ways. It picks the graphics API from a stored player
 * preference by appending a command-line flag. It also joins the closeAll broadcast used by
 * BaseActivity, so one broadcast finishes both kinds of activity. Activity results reach the
 * superclass first and are then passed to RecorderUtils.
 */
package com.pridevel.azurlane.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.pridevel.azurlane.recorderutils.RecorderUtils;
import com.unity3d.player.UnityPlayerActivity;

public class BaseUnityActivity extends UnityPlayerActivity {

    private BaseActivityBroad baseActivityBroad;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addActivityBroad();
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        // Checked in order: a stored value of 1 adds -force-vulkan and 2 adds -force-gles. Any
        // other value, including the default 0 when the key is unset, leaves the line unchanged so
        // the player settings decide.
        if (getIsForceVulkan()) {
            Log.i("unity", "Graphics API -force-vulkan");
            cmdLine = appendCommandLineArgument(cmdLine, "-force-vulkan");
        }
        else if(getIsForceOpenGL()){
            Log.i("unity", "Graphics API -force-gles");
            cmdLine = appendCommandLineArgument(cmdLine, "-force-gles");
        }
        else{
            Log.i("unity", "Graphics API pick the Graphics API based on PlayerSettings");
        }

        return cmdLine;
    }

    /**
     * Joins with a single space, so "a" and "-force-gles" give "a -force-gles". A null or empty
     * line gives just the flag, and a null or empty flag returns the line as it was.
     */
    private String appendCommandLineArgument(String cmdLine, String arg) {
        String newCmdLine = cmdLine;

        if (arg != null && !arg.isEmpty())
            newCmdLine = (cmdLine == null || cmdLine.isEmpty()) ? arg : cmdLine + " " + arg;

        return newCmdLine;
    }

    public boolean getIsForceVulkan() {
        final String PREF_GRAPHICS_API = "Force_Graphics_API";

        // Both getters read the same preference file, named from the package name plus
        // ".v2.playerprefs", under the key Force_Graphics_API.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        int graphicsapi = prefs.getInt(PREF_GRAPHICS_API, 0);

        return (graphicsapi == 1);
    }

    public boolean getIsForceOpenGL() {
        final String PREF_GRAPHICS_API = "Force_Graphics_API";

        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        int graphicsapi = prefs.getInt(PREF_GRAPHICS_API, 0);

        return (graphicsapi == 2);
    }

    private void addActivityBroad()
    {
        baseActivityBroad = new BaseActivityBroad();
        IntentFilter intentFilter = new IntentFilter("com.pridevel.azurlane.base.BaseActivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            registerReceiver(baseActivityBroad,intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(baseActivityBroad,intentFilter);
        }
    }

    public void removeAllActivity()
    {
        Intent intent = new Intent("com.pridevel.azurlane.base.BaseActivity");
        intent.putExtra("closeAll", 1);
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the superclass so the Unity player sees the result first. RecorderUtils
        // receives every result, whatever its request code.
        RecorderUtils.OnScreenCaptureActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate so that it does not outlive the
        // activity.
        unregisterReceiver(baseActivityBroad);
    }

    public class BaseActivityBroad extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getIntExtra("closeAll",0) == 1){
                Log.v("unity", "Remove All BaseUnityActivity");
                finish();
            }
        }
    }
}
