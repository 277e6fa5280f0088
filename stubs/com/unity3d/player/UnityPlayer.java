/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here). It holds only what
 * the plug-in calls: UnitySendMessage logs each message and keeps it, so that a caller can see what
 * the game would have received.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent, oldest first, each as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, method, message});
        }
    }
}
