/*
 * Gives each activity that extends it a broadcast receiver, registered in onCreate and
 * unregistered in onDestroy. Any instance can then close every live instance at once by
 * broadcasting a shared action with a closeAll flag.
 */
package com.pridevel.azurlane.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class BaseActivity extends Activity
{
    private BaseActivityBroad baseActivityBroad;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate so that the unregister call in onDestroy has a matching
        // receiver.
        addActivityBroad();
    }

    private void addActivityBroad()
    {
        baseActivityBroad = new BaseActivityBroad();
        // BaseUnityActivity listens for the same action string, so one broadcast from either class
        // finishes instances of both.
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
        // Receivers finish only when this extra equals 1. A broadcast without the extra reads as 0
        // and is ignored.
        intent.putExtra("closeAll", 1);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(baseActivityBroad);
    }

    public class BaseActivityBroad extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getIntExtra("closeAll",0) == 1){
                Log.v("unity", "Remove All BaseActivity");
                finish();
            }
        }
    }
}
