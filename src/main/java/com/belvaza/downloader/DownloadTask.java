/*
 * Pooled, mutable holder for one download's settings and results: source URL, target file,
 * redirect, listener, resume info, two flags, extra text, length, exception and retry count.
 * obtain() reuses a released instance from a pool of up to ten or builds a new one. recycle()
 * clears every field before handing the object back, so a holder must not be used after recycle.
 * Fields are public and also have plain accessors; nothing here touches the network.
 */
package com.belvaza.downloader;

import androidx.core.util.Pools;

import com.belvaza.downloader.breakpoint.BreakPointInfo;

import java.io.File;

public class DownloadTask {

    private static final Pools.SynchronizedPool<DownloadTask> pools = new Pools.SynchronizedPool<>(10);

    public static DownloadTask obtain() {
        DownloadTask instance = pools.acquire();
        return (instance != null) ? instance : new DownloadTask();
    }

    /**
     * androidx's pool throws IllegalStateException if this instance is already pooled and drops it
     * when all ten slots are full.
     */
    public void recycle() {
        url = null;
        targetFile = null;
        redirectLocation = null;
        listener = null;
        breakPointInfo = null;

        isMultiTask = false;
        isAcceptRange = false;
        extraInfo = null;
        txtPath = null;
        fileLength = 0;
        e = null;

        retryCount = 0;
        pools.release(this);
    }

    public String url;
    public File targetFile;
    public String redirectLocation;
    public DownloadListener listener;
    public BreakPointInfo breakPointInfo;

    public boolean isMultiTask;
    public boolean isAcceptRange;

    public String extraInfo;

    public String txtPath;
    public long fileLength;
    public Exception e;

    public int retryCount;

    public DownloadTask() {
    }

    public DownloadTask(String url, File targetFile) {
        this.url = url;
        this.targetFile = targetFile;
    }

    /**
     * Needs a non-null targetFile, so it throws NullPointerException after recycle(); returns the
     * last path element, e.g. "/r/a.txt" gives "a.txt".
     */
    public String getFileName() {
        return targetFile.getName();
    }

    public boolean isMultiTask() {
        return isMultiTask;
    }

    public void setMultiTask(boolean multiTask) {
        isMultiTask = multiTask;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public String getUrl() {
        return url;
    }

    public String getRedirectLocation() {
        return redirectLocation;
    }

    public boolean isAcceptRange() {
        return isAcceptRange;
    }

    public void setAcceptRange(boolean acceptRange) {
        isAcceptRange = acceptRange;
    }

    public void setRedirectLocation(String redirectLocation) {
        this.redirectLocation = redirectLocation;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getTxtPath() {
        return txtPath;
    }

    public void setTxtPath(String txtPath) {
        this.txtPath = txtPath;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public BreakPointInfo getBreakPointInfo() {
        return breakPointInfo;
    }

    public void setBreakPointInfo(BreakPointInfo breakPointInfo) {
        this.breakPointInfo = breakPointInfo;
    }

    public Exception getException() {
        return e;
    }

    public void setException(Exception e) {
        this.e = e;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
