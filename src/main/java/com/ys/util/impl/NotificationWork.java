/*
 * Runs as a WorkManager worker: it reads title, content, iconName and id from its input data, logs
 * them, and passes them with the application context to
 * YSToolsNotificationUtils.creteNotification, then reports success.
 */
package com.ys.util.impl;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationWork extends Worker {
    public NotificationWork(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        String title = getInputData().getString("title");
        String content = getInputData().getString("content");
        String iconName = getInputData().getString("iconName");
        // A missing "id" entry falls back to 0; the three string values come back null when
        // absent.
        int id = getInputData().getInt("id", 0);
        log("title: " + title + "  content: " + content +"   id: " +id);
        YSToolsNotificationUtils.creteNotification(getApplicationContext(), title, content, id, iconName);
        return Result.success();
    }

    public void log(String msg){
        Log.e("NotificationWork", msg);
    }
}
