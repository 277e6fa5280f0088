/*
 * Forwards a string to Unity through UnityPlayer.UnitySendMessage, always addressed to the
 * GameObject "YSTool_GameObject" and the method named by the caller.
 */
package com.ys.util.impl;

import com.unity3d.player.UnityPlayer;

public class SDKCallbackToUnity {
    public static final String BrightnessMode = "getBrightnessMode";
    public static void unity3dSendMessage(String methodName, String changedValue) {
        // YSTool_GameObject: 接收消息的GameObject名称
        // methodName: 接收消息的方法
        // changedValue: 发送的字符串数据
        UnityPlayer.UnitySendMessage("YSTool_GameObject", methodName, changedValue);
    }
}
