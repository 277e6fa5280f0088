/*
 * Callback contract for one file: when it starts, byte progress against a total, a reported
 * length, and its end state with error text.
 */
package com.belvaza.downloader;

import com.belvaza.downloader.state.State;

public interface DownloadListener {

    void taskStart(String txtFile);

    void taskEnd(String txtFile, State state, String errorMsg, String md5, String netFile, long txtLength);

    void progress(String txtFile, long progress, long max, String filePath);

    void infoReady(String filePath, long length);
}
