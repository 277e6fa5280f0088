package com.belvaza.downloader.state;

/**
 * Ways a download can stop; no value marks an active download.
 */
public enum State {
    // 完成
    COMPLETED,
    // 错误
    ERROR,
    // 取消
    CANCELED,
    // 暂停
    PAUSE,;
}
