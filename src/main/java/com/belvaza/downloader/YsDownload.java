/*
 * Process-wide entry point that lazily builds one shared instance holding a download dispatcher, a
 * callback dispatcher and a connection factory. Batch control calls (config, enqueue, cancel,
 * pause, destroy, status) are forwarded to the download dispatcher. DownloadRequest reaches all
 * three components through with(), so every request in the process shares the same dispatchers and
 * factory.
 */
package com.belvaza.downloader;

import android.util.Log;

import com.belvaza.downloader.connect.Connection;
import com.belvaza.downloader.core.CallbackDispatcher;
import com.belvaza.downloader.core.DownloadDispatcher;
import com.belvaza.downloader.util.Utils;

import java.util.List;

public class YsDownload {
    private final DownloadDispatcher downloadDispatcher;
    private final CallbackDispatcher callbackDispatcher;
    private final Connection.Factory connectFactory;

    private static volatile YsDownload instance;

    private YsDownload(DownloadDispatcher downloadDispatcher, CallbackDispatcher callbackDispatcher, Connection.Factory connectFactory) {
        this.downloadDispatcher = downloadDispatcher;
        this.callbackDispatcher = callbackDispatcher;
        this.connectFactory = connectFactory;
    }

    /**
     * Double-checked locking: volatile makes the built instance visible to other threads only once
     * fully constructed, and the lock lets only the first caller build and log it.
     */
    public static YsDownload with() {
        if (instance == null) {
            synchronized (YsDownload.class) {
                if (instance == null) {
                    instance = new Builder().build();
                    Log.e("YsDownload", "实例化YsDownload");
                }
            }
        }
        return instance;
    }

    /**
     * Sets a static field in Utils, so the choice applies to the whole process, not to this
     * instance alone.
     */
    public void setSpeedDisplayLong(boolean speed_long) {
        Utils.speed_long = speed_long;
    }

    public void setDownloadConfig(String key, String value) {
        if (downloadDispatcher != null) {
            downloadDispatcher.setDownloadConfig(key, value);
        }
    }

    public void enqueue(List<String> url, DownloadMultiListener multiListener) {
        if (downloadDispatcher != null) {
            downloadDispatcher.enqueue(url, multiListener);
        }
    }

    public void cancel() {
        if (downloadDispatcher != null) {
            downloadDispatcher.cancel();
        }
    }

    public void pause() {
        if (downloadDispatcher != null) {
            downloadDispatcher.pause();
        }
    }

    public void onDestroy() {
        if (downloadDispatcher != null) {
            downloadDispatcher.onDestroy();
        }
    }

    /**
     * Reports false only when no dispatcher exists; otherwise the dispatcher decides.
     */
    public boolean isDownloading() {
        if (downloadDispatcher != null) {
            return downloadDispatcher.isDownloading();
        }
        return false;
    }

    public Connection.Factory getConnectFactory() {
        return connectFactory;
    }

    public CallbackDispatcher callbackDispatcher() {
        return callbackDispatcher;
    }

    public DownloadDispatcher downloadDispatcher() {
        return downloadDispatcher;
    }

    public static class Builder {
        private Connection.Factory connectFactory;
        private DownloadDispatcher downloadDispatcher;
        private CallbackDispatcher callbackDispatcher;

        /**
         * Private, so only with() creates an instance; each call builds fresh components.
         */
        private YsDownload build() {
            downloadDispatcher = new DownloadDispatcher();
            callbackDispatcher = new CallbackDispatcher();
            connectFactory = new Connection.Factory();
            return new YsDownload(downloadDispatcher, callbackDispatcher, connectFactory);
        }
    }
}
