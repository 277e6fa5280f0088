/*
 * Forwards each request's start, progress and end to the listener that reset installs, and counts
 * one batch: open lines, finished and total counts, byte counters and the first failing end state.
 * A failed line that carries an exception, has retries left and sees an available network goes
 * into retries instead of being ended. endLine removes a line at most once and reports
 * multiProgress. runStarted and runEnded count live runs, and the last run to end with no open
 * lines clears the downloading flag and calls allTaskEnd. reset sets the listener and counters, so
 * it comes before the other calls of a batch.
 */
package com.belvaza.downloader.core;

import com.belvaza.downloader.DownloadMultiListener;
import com.belvaza.downloader.YsDownload;
import com.belvaza.downloader.state.State;
import com.belvaza.downloader.util.NetWorkUtils;
import com.belvaza.downloader.util.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands DownloadRequest's calls on to the game's DownloadMultiListener and keeps the batch's
 * counters: multiProgress with each let-through progress and each ended line, one allTaskEnd once
 * the last line has ended and every run has returned (temp files closed, kept or removed).
 */
public class CallbackDispatcher {
    /**
     * A failure with retryCount 0, 1 or 2 is queued again with the count plus one; at 3 the line
     * ends.
     */
    private static final int MAX_RETRY = 3;
    /**
     * Milliseconds between progress reports, and also the window over which speed is averaged.
     */
    private static final long PROGRESS_INTERVAL = 200;

    private DownloadMultiListener listener;
    /**
     * Names of lines not yet ended, guarded by this object's lock.
     */
    private final Set<String> open = new HashSet<>();
    /** Lines to run again once their failed request has finished, by txtFile. */
    final Map<String, String> retries = new ConcurrentHashMap<>();
    /**
     * Bytes since the last speed sample; zeroed each time the speed is worked out.
     */
    private final AtomicLong bytes = new AtomicLong();
    /**
     * Batch total behind the byte count and percent in multiProgress.
     */
    private final AtomicLong downloadedBytes = new AtomicLong();
    private int running;
    private int finishTask;
    private int totalTask;
    private long totalLength;
    /**
     * Keeps the first non-COMPLETED state of an ended line; later failures don't replace it.
     */
    private State endState;
    private String endMsg;
    private long lastTime;
    private String speed;

    synchronized void reset(List<String> lines, DownloadMultiListener listener) {
        this.listener = listener;
        open.clear();
        retries.clear();
        totalLength = 0;
        for (String line : lines) {
            // Each line is "name,length,..."; the first field keys open and the second adds to
            // totalLength, so a line without a number there throws.
            String[] fields = line.split(",");
            open.add(fields[0]);
            totalLength += Long.parseLong(fields[1]);
        }
        totalTask = lines.size();
        finishTask = 0;
        bytes.set(0);
        downloadedBytes.set(0);
        endState = State.COMPLETED;
        endMsg = "";
        // Setting lastTime one interval back lets the first isNeedCallbackProgress call report at
        // once.
        lastTime = System.currentTimeMillis() - PROGRESS_INTERVAL;
        speed = Utils.calculateSpeed(0);
    }

    public CallbackDispatcher dispatch() {
        return this;
    }

    public void taskStart(String txtFile) {
        listener.taskStart(txtFile);
    }

    public void progress(String name, long progress, long max) {
        listener.progress(name, progress, max, name);
    }

    public void taskEnd(String filePath, State state, String msg, String md5, String txtFile, long txtLength, Exception e, int retryCount) {
        if (e != null && retryCount < MAX_RETRY && new NetWorkUtils().isNetworkAvailable()) {
            // DownloadDispatcher.finish runs it again once this request has closed its temp file.
            retries.put(txtFile, txtFile + "," + txtLength + "," + md5 + "," + (retryCount + 1));
            // Example: an exception with retryCount 2 and a network stores "name,len,md5,3" and
            // returns without telling the listener.
            return;
        }
        listener.taskEnd(filePath, state, msg, md5, txtFile, txtLength);
        endLine(txtFile, state, msg);
    }

    synchronized void endLine(String txtFile, State state, String msg) {
        // False when the line has already ended, so a second end for the same name counts nothing.
        if (!open.remove(txtFile)) {
            return;
        }
        finishTask++;
        if (state != State.COMPLETED && endState == State.COMPLETED) {
            endState = state;
            endMsg = msg;
        }
        multiProgress();
    }

    synchronized void runStarted() {
        running++;
    }

    synchronized void runEnded() {
        // All three must hold: no run left, no open line, and the batch still marked downloading.
        // Clearing the flag here keeps allTaskEnd to one call per batch.
        if (--running == 0 && open.isEmpty() && YsDownload.with().downloadDispatcher().downloading) {
            YsDownload.with().downloadDispatcher().downloading = false;
            listener.allTaskEnd(endState, endMsg);
        }
    }

    private void multiProgress() {
        long downloaded = downloadedBytes.get();
        // Integer percent, with Math.max keeping the divisor above zero: 99005 of 99005 bytes
        // gives 100, and 0 bytes of a 0 total gives 0.
        listener.multiProgress(downloaded, finishTask, totalTask, (int) (downloaded * 100 / Math.max(1, totalLength)), speed);
    }

    public void increaseBytes(long len) {
        bytes.addAndGet(len);
    }

    public void increaseDownloadedBytes(long len) {
        downloadedBytes.addAndGet(len);
    }

    /** True at most once every PROGRESS_INTERVAL ms; then the speed is worked out anew and sent. */
    public synchronized boolean isNeedCallbackProgress() {
        long now = System.currentTimeMillis();
        if (now - lastTime < PROGRESS_INTERVAL) {
            return false;
        }
        // Bytes per second over the elapsed window: 50000 bytes in 250 ms gives 200000. The gap is
        // at least 200 ms here, so it is never zero.
        speed = Utils.calculateSpeed(bytes.getAndSet(0) * 1000 / (now - lastTime));
        lastTime = now;
        multiProgress();
        return true;
    }
}
