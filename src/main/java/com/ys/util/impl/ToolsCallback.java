package com.ys.util.impl;

/**
 * requestPermissionResult gets short names such as "camera", index-aligned with grantResult.
 * PermissionActivity skips the call when no callback is set.
 */
public interface ToolsCallback {


    /**
     * 申请权限回调
     * @param msg  type
     * @param grantResult  0表示已授权，其他表示未授权
     */
    void requestPermissionResult(String[] msg, int[] grantResult);

    /**
     * 录屏状态回调
     * @param result false表示失败 true表示成功
     * @param msg  附带消息
     */
    void startScreenRecordResult(boolean result, String msg);

    /** 停止录屏状态回调
     * @param result false表示失败 true表示成功
     * @param msg  附带消息
     */
    void stopScreenRecordResult(boolean result, String msg);

    /**
     * 保存视频结果
     * @param result false表示失败 true表示成功
     * @param msg  附带消息
     */
    void saveVideoResult(boolean result, String msg);

}
