/*
 * Keeps an application-wide list of activities, each added at most once, so they can be finished
 * one by one or all together. The list is created in onCreate, and the other methods rely on that
 * having run.
 */
package com.pridevel.azurlane.base;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application
{
    private List<Activity> acList;

    @Override
    public void onCreate()
    {
        super.onCreate();
        acList = new ArrayList<>();
        Log.v("unity", "create BaseApplication instance");
    }

    public void addActivity(Activity activity)
    {
        if (!acList.contains(activity)){
            Log.v("unity", "BaseApplication func : addActivity");
            acList.add(activity);
        }
    }

    public void removeActivity(Activity activity)
    {
        if (acList.contains(activity)){
            acList.remove(activity);
            activity.finish();
        }
    }

    public void removeAllActivity()
    {
        Log.v("unity", "BaseApplication func : removeAllActivity ----> acList.length " + acList.size());

        // Finishes the entries in the order they were added; the list itself is left unchanged.
        for (Activity activity : acList)
        {
            activity.finish();
        }
    }
}
