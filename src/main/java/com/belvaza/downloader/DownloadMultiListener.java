/*
 * Adds batch-wide callbacks to the single-file ones: overall bytes, finished and total tasks,
 * percent, speed and the final batch outcome.
 */
package com.belvaza.downloader;

import com.belvaza.downloader.state.State;

public interface DownloadMultiListener extends DownloadListener {
    void multiProgress(long downloadProgress, int finishTask, int totalTask, int percent, String speed);
    void allTaskEnd(State state, String errorMsg);
}
