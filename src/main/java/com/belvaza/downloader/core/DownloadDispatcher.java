package com.belvaza.downloader.core;

import com.belvaza.downloader.DownloadMultiListener;
import com.belvaza.downloader.DownloadRequest;
import com.belvaza.downloader.YsDownload;
import com.belvaza.downloader.state.State;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one DownloadRequest a line on a worker pool; running requests read isCancelAll and isPause.
 */
public class DownloadDispatcher {
    public static final String ERROR_CANCEL = "cancel";
    public static final String ERROR_PAUSE = "pause";

    public String baseUrl;
    public String rootPath;
    public volatile boolean isCancelAll;
    public volatile boolean isPause;
    /** True from enqueue until the batch has ended (CallbackDispatcher clears it). */
    volatile boolean downloading;
    private volatile ExecutorService executor;

    public void setDownloadConfig(String key, String value) {
        if ("baseUrl".equals(key)) {
            baseUrl = value;
        } else if ("rootPath".equals(key)) {
            rootPath = value;
        }
    }

    public void enqueue(List<String> lines, DownloadMultiListener listener) {
        isCancelAll = false;
        isPause = false;
        YsDownload.with().callbackDispatcher().reset(lines, listener);
        downloading = !lines.isEmpty();
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(3);
        }
        for (String line : lines) {
            execute(line);
        }
    }

    private void execute(String line) {
        DownloadRequest request = DownloadRequest.obtain();
        request.content = line;
        CallbackDispatcher callback = YsDownload.with().callbackDispatcher();
        callback.runStarted();
        executor.execute(() -> {
            try {
                request.run();
            } finally {
                callback.runEnded();
            }
        });
    }

    /**
     * Called when a request's run ends: runs its line again if CallbackDispatcher asked for a retry,
     * else ends the line (a no-op when its final taskEnd came already), then returns it to its pool.
     */
    public void finish(DownloadRequest request) {
        CallbackDispatcher callback = YsDownload.with().callbackDispatcher();
        String retry = callback.retries.remove(request.txtFile);
        if (retry != null) {
            execute(retry);
        } else {
            callback.endLine(request.txtFile, State.ERROR, "download is incomplete");
        }
        request.recycle();
    }

    public void pause() {
        isPause = true;
    }

    public void cancel() {
        isCancelAll = true;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void onDestroy() {
        cancel();
        if (executor != null) {
            executor.shutdown();
        }
    }
}
