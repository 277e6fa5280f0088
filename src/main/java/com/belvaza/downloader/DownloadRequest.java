/*
 * Runs one line of a batch as a resumable HTTP download on whichever thread executes it. run()
 * parses the line into a URL, a destination under rootPath and a temp file name, and checks that
 * both paths stay inside rootPath. start() then asks for bytes from the temp file's current length
 * onward and either finishes at once, appends to the temp file through readInputStream(), or
 * refetches straight to the destination through startForEmpty(). Results go out through
 * YsDownload's callback dispatcher as taskStart, progress and taskEnd, while the read loops poll
 * the download dispatcher's cancel and pause flags. Instances come from a small shared pool via
 * obtain() and go back via recycle().
 */
package com.belvaza.downloader;

import android.text.TextUtils;

import androidx.core.util.Pools;

import com.belvaza.downloader.connect.Connection;
import com.belvaza.downloader.core.CallbackDispatcher;
import com.belvaza.downloader.core.DownloadDispatcher;
import com.belvaza.downloader.state.State;
import com.belvaza.downloader.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads one line of the form "txtFile,txtLength,path[,retryCount]". Bytes go to
 * "<filePath>__<md5>.temp" first ("/" in md5 as "_"), and that file is renamed to filePath once
 * the expected length is reached. A later run resumes from the temp file's length.
 */
public class DownloadRequest implements Runnable {
    private String LOG_TAG = "DownloadRequest";

    /**
     * Pool of up to six released requests shared by all threads; SynchronizedPool locks each
     * acquire and release.
     */
    private static final Pools.SynchronizedPool<DownloadRequest> pools = new Pools.SynchronizedPool<>(6);

    private String url;
    public String redirectLocation;
    private String filePath;
    private long txtLength;
    public String txtFile;
    private String md5;
    private boolean acceptRange;
    private long instanceLength;
    public String content;
    public int retryCount;
    private BufferedOutputStream out;
    private FileOutputStream fos;
    private boolean isHalfFile;
    /**
     * Reused by parse() for both the URL and the path, and cleared before each build, so one
     * request must not be parsed on two threads at once.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Last exception caught by run() or the read loops; null otherwise, and cleared by recycle().
     */
    public Exception e;

    /**
     * content must be set on the returned request before it runs, because run() starts by parsing
     * it.
     */
    public static DownloadRequest obtain() {
        DownloadRequest instance = pools.acquire();
        return (instance != null) ? instance : new DownloadRequest();
    }

    /**
     * Resets the parsed fields and the raw line, then hands this object back to the pool;
     * androidx's pool throws IllegalStateException if it is already there and drops it when full.
     * The caller must drop its reference, since obtain() may give it out again.
     */
    public void recycle() {
        url = null;
        redirectLocation = null;
        filePath = null;
        txtLength = 0;
        txtFile = null;
        md5 = null;
        acceptRange = false;
        content = null;
        retryCount = 0;
        stringBuilder.delete(0, stringBuilder.length());
        this.e = null;
        pools.release(this);
    }

    /**
     * Example with baseUrl "B" and rootPath "/r": content "a.txt,1024,dir/x.bin,2" gives url
     * "B/dir/x.bin", filePath "/r/a.txt", md5 "dir/x.bin" and retryCount 2. Fewer than three
     * fields throws ArrayIndexOutOfBoundsException, and a non-numeric length or retry count throws
     * NumberFormatException, both out of run().
     */
    private void parse() {
        //txtFile,txtLength,path[,retryCount]
        String[] fields = content.split(",");
        txtFile = fields[0];
        txtLength = Long.parseLong(fields[1]);
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(YsDownload.with().downloadDispatcher().baseUrl);
        // A separator is added only when baseUrl lacks one, so "B/" and "B" both yield
        // "B/dir/x.bin".
        if (!YsDownload.with().downloadDispatcher().baseUrl.endsWith("/")) {
            stringBuilder.append("/");
        }
        stringBuilder.append(fields[2]);
        url = stringBuilder.toString();

        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(YsDownload.with().downloadDispatcher().rootPath);
        stringBuilder.append("/");
        stringBuilder.append(fields[0]);
        filePath = stringBuilder.toString();
        // md5 is the same third field used for the URL path; it only serves to name the temp file,
        // with each "/" as "_" so that the temp file stays beside filePath.
        md5 = fields[2];
        if (fields.length > 3) {
            // Without a fourth field retryCount keeps its reset value of 0, which later lets
            // start() mark a resumed temp file for byte accounting.
            retryCount = Integer.parseInt(fields[3]);
        }
    }

    @Override
    public void run() {
        parse();
        //正式开始后回调
        YsDownload.with().callbackDispatcher().dispatch().taskStart(txtFile);
        // A path field such as "../x" can resolve outside rootPath; both the final file and the
        // temp file are rejected before any network call.
        if (!isInRootPath(filePath) || !isInRootPath(tempPath())) {
            //失败回调
            YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.ERROR, "path is error", md5, txtFile, txtLength, null, retryCount);
        } else if (!TextUtils.isEmpty(url) && url.length() >= 0) {//判断是否合法
            try {
                start();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(LOG_TAG, "异常1：" + txtFile + "        " + e.getMessage());
                this.e = e;
                YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.ERROR, e.getMessage(), md5, txtFile, txtLength, e, retryCount);
            } finally {
                // Runs whether start() succeeded or threw, so the dispatcher hears back from every
                // request that got this far.
                YsDownload.with().downloadDispatcher().finish(this);
            }
        } else {
            //失败回调
            YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.ERROR, "url is error", md5, txtFile, txtLength, null, retryCount);
        }
    }

    private boolean isInRootPath(String path) {
        try {
            // Adding the separator makes rootPath "/r" match "/r/a.txt" but not "/rx/a.txt"; a
            // path equal to rootPath itself also fails. Canonical paths resolve ".." and symlinks,
            // and any IOException counts as outside.
            String base = new File(YsDownload.with().downloadDispatcher().rootPath + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /** The temp file beside filePath; a "/" in md5 becomes "_" so that no folder is needed. */
    private String tempPath() {
        // With filePath "/r/a.txt" and md5 "dir/x.bin" the result is "/r/a.txt__dir_x.bin.temp".
        return filePath + "__" + md5.replace('/', '_') + ".temp";
    }

    private void start() throws IOException {
        File file = new File(tempPath());
        long fileLength;
        long rangeStart = 0;
        // With no temp file the request starts at byte 0.
        if (file.exists()) {
            fileLength = file.length();
            rangeStart = fileLength;//文件存在的了话，更新最小start
        }
        Connection connection = YsDownload.with().getConnectFactory().createConnection(url);
        // Open-ended range from the current temp length, e.g. "bytes=400-" when 400 bytes are
        // already on disk.
        connection.addHeader("Range", "bytes=" + rangeStart + "-");
        connection.execute();

        instanceLength = getInstanceLength(connection);
        // -1 means no usable length was found, for example a 200 reply without Content-Length;
        // unless the status is 416 the line fails with the status code and no local file is
        // touched.
        if (instanceLength == -1 && connection.getResponseCode() != 416) {
            Logger.d(LOG_TAG, "请求失败，响应码：" + connection.getResponseCode());
            YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.ERROR, "responseCode=" + connection.getResponseCode(), md5, txtFile, txtLength, null, retryCount);
            connection.recycle();
            return;
        }

        // Entered with a known nonzero length and a status other than 416. Example: 400 bytes on
        // disk and a 206 reply with "bytes 400-999/1000" give instanceLength 1000, so the temp
        // file is appended to until 400 + 600 reaches 1000.
        if (instanceLength != 0 && connection.getResponseCode() != 416) {//普通下载
            // A temp file already at full length is completed without reading the body: any old
            // destination is deleted and the temp file is renamed over it.
            if (rangeStart == instanceLength) {
                //本地存在正常文件，作为下载成功处理
                File targetFile = new File(filePath);
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                file.renameTo(targetFile);
                YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.COMPLETED, "", md5, txtFile, txtLength, null, retryCount);
                connection.recycle();
                return;
            } else if (rangeStart > instanceLength) {
                //本地存在异常临时文件，删除，重新开始
                file.delete();
                // A temp file longer than the reported total cannot be a prefix of it, so it is
                // discarded and writing restarts at 0.
                Logger.d(LOG_TAG, "本地临时文件比正常文件还大，异常删除：" + txtFile);
                rangeStart = 0;
            }
            // A 206 status or Accept-Ranges of bytes lets the existing temp bytes stay; isHalfFile
            // is raised only on the first attempt (retryCount 0), so readInputStream credits those
            // bytes to the batch total once.
            if (isAcceptRange(connection)) {
                //服务器接受断点的话，我们就从断开的地方继续写，否则无法继续，只能删除，重新开始
                if (retryCount == 0) {
                    isHalfFile = true;
                }
            } else {
                //服务器不支持断点请求，删除文件，重新下载
                file.delete();
                // Without range support the body starts at byte 0, and appending it to old bytes
                // would corrupt the file, so the temp file is dropped first.
                rangeStart = 0;
            }
            readInputStream(connection, rangeStart, file);
        } else {//HTTP错误处理
            // Reached for a zero length or a 416 status, whatever instanceLength holds; the temp
            // file is discarded and the file is fetched whole without a Range header.
            if (file.exists()) {
                file.delete();
            }
            // The ranged connection is released before startForEmpty opens a second one.
            connection.recycle();
            startForEmpty();
        }
        //获取文件大小算法
        //1、先判断responseHeaderField("Content-Range")是否有。如果有，通过"/"截取字符串，得到float[1] 总文件大小
        //2、如果1没有，判断responseHeaderField("Content-Length")是否有。如果有，那么当前长度也是总大小
    }

    /**
     * Unranged GET that writes straight to filePath with no temp file. Progress is reported
     * against instanceLength, which can be 0 or -1 on this path. A cancel, pause or error removes
     * the partial file, which cannot be resumed.
     */
    private void startForEmpty() throws IOException {
        Connection connection = YsDownload.with().getConnectFactory().createConnection(url);
        connection.execute();
        // Any old destination is removed, so the append-mode stream below starts on an empty file.
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        InputStream inputStream = connection.getInputStream();
        fos = new FileOutputStream(file, true);
        out = new BufferedOutputStream(fos, 16 * 1024);
        try {
            byte[] buffer = new byte[4096];
            int len;
            int downloadSize = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                //干扰终止异常1，进度条停止
                if (YsDownload.with().downloadDispatcher().isCancelAll) {
                    YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.CANCELED, DownloadDispatcher.ERROR_CANCEL, md5, txtFile, txtLength, null, retryCount);
                    file.delete();
                    return;
                }
                //干扰终止异常2，进度条停止
                if (YsDownload.with().downloadDispatcher().isPause) {
                    YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.PAUSE, DownloadDispatcher.ERROR_PAUSE, md5, txtFile, txtLength, null, retryCount);
                    file.delete();
                    return;
                }
                downloadSize += len;
                out.write(buffer, 0, len);
                YsDownload.with().callbackDispatcher().increaseBytes(len);//总字节数，增加
                YsDownload.with().callbackDispatcher().increaseDownloadedBytes(len);

                if (YsDownload.with().callbackDispatcher().isNeedCallbackProgress()) {//必须放在increaseDownloadedBytes后面，不然callbackDownloadedBytes有可能时是从上一次覆盖
                    YsDownload.with().callbackDispatcher().dispatch().progress(txtFile, downloadSize, instanceLength);
                }
            }
            // Flushing before COMPLETED means the file holds every byte when listeners hear of it;
            // this final progress call passes filePath, while the loop passes txtFile.
            out.flush();
            YsDownload.with().callbackDispatcher().dispatch().progress(filePath, instanceLength, instanceLength);
            YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.COMPLETED, "", md5, txtFile, txtLength, null, retryCount);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(LOG_TAG, "异常7：" + txtFile + "        " + e.getMessage());
            this.e = e;
            file.delete();
            YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.ERROR, e.getMessage(), md5, txtFile, txtLength, e, retryCount);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            // out and fos are fields, so they are closed and nulled here to leave no open stream
            // on a pooled instance.
            if (out != null) {
                out.close();
                out = null;
            }
            if (fos != null) {
                fos.close();
                fos = null;
            }
            connection.recycle();
        }
    }

    /**
     * Appends to the temp file. Completion is detected only when rangeStart + bytes read equals
     * instanceLength. If the stream ends short, the line ends with an error and the temp file
     * stays for a later resume.
     */
    private void readInputStream(Connection connection, long rangeStart, File file) throws IOException {
        InputStream inputStream = connection.getInputStream();
        try {
            // Append mode puts new bytes after the rangeStart bytes that start() kept.
            fos = new FileOutputStream(file, true);
            out = new BufferedOutputStream(fos, 16 * 1024);
            byte[] buffer = new byte[4096];
            int len;
            int downloadSize = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                //干扰终止异常1，进度条停止
                if (YsDownload.with().downloadDispatcher().isCancelAll) {
                    YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.CANCELED, DownloadDispatcher.ERROR_CANCEL, md5, txtFile, txtLength, null, retryCount);
                    if (file.exists()) {
                        file.delete();
                    }
                    break;
                }
                //干扰终止异常2，进度条停止
                if (YsDownload.with().downloadDispatcher().isPause) {
                    YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.PAUSE, DownloadDispatcher.ERROR_PAUSE, md5, txtFile, txtLength, null, retryCount);
                    break;
                }
                if (isHalfFile) {//低位补齐之前下载的字节数,只有刚开始重试的时候isHalfFile才为true
                    isHalfFile = false;
                    // Example: resuming with 400 bytes on disk adds 400 before the first chunk is
                    // counted, so the batch total covers the whole file.
                    YsDownload.with().callbackDispatcher().increaseDownloadedBytes(rangeStart);
                }
                downloadSize += len;

                out.write(buffer, 0, len);
                YsDownload.with().callbackDispatcher().increaseBytes(len);
                // Absolute position in the file, e.g. rangeStart 400 plus 600 read gives 1000; it
                // is cast to int for the progress call.
                long progress = rangeStart + downloadSize;
                YsDownload.with().callbackDispatcher().increaseDownloadedBytes(len);
                if (YsDownload.with().callbackDispatcher().isNeedCallbackProgress()) {//必须放在increaseDownloadedBytes后面，不然callbackDownloadedBytes有可能时是从上一次覆盖
                    YsDownload.with().callbackDispatcher().dispatch().progress(txtFile, (int) progress, instanceLength);
                }
                //当前进度等于总进度时，表示下载完成了，我们就改一下缓存文件名
                if (progress == instanceLength) {
                    // Flushing before the rename leaves every byte in the temp file; the stream
                    // stays open on the renamed file until finally, and the loop goes on until the
                    // stream ends.
                    out.flush();
                    File realFile = new File(filePath);
                    file.renameTo(realFile);
                    YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.COMPLETED, "", md5, txtFile, txtLength, null, retryCount);
                    YsDownload.with().callbackDispatcher().dispatch().progress(filePath, (int) progress, instanceLength);
                }
            }
            // Only an end of stream short of the total counts as incomplete; after cancel or pause
            // len still holds the last chunk size, so no second taskEnd is sent. The temp file
            // stays for a resume.
            if (len == -1 && rangeStart + downloadSize < instanceLength) {
                YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.ERROR, "download is incomplete", md5, txtFile, txtLength, null, retryCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(LOG_TAG, "异常2：" + txtFile + "        " + e.getMessage());
            this.e = e;
            YsDownload.with().callbackDispatcher().dispatch().taskEnd(filePath, State.ERROR, e.getMessage(), md5, txtFile, txtLength, e, retryCount);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (out != null) {
                out.close();
                out = null;
            }
            if (fos != null) {
                fos.close();
                fos = null;
            }
            connection.recycle();
        }
    }


    /**
     * Content-Range wins, and Content-Length is read only for a 200 reply. Example: a 200 reply
     * with Content-Length 1000 gives 1000, the same reply without it gives -1, and a 206 reply
     * without Content-Range gives -1.
     */
    private long getInstanceLength(Connection connection) throws IOException {
        long instancelength;
        String contentRange = connection.getResponseHeaderField("Content-Range");
        instancelength = parseContentRangeFoInstanceLength(contentRange);

        if (instancelength == -1 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String contentLength = connection.getResponseHeaderField("Content-Length");
            if (contentLength != null && contentLength.length() > 0) {
                instancelength = Long.parseLong(contentLength);
            }
            return instancelength;
        } else if (instancelength != -1) {
            return instancelength;
        }

        return -1;
    }

    private long parseContentRangeFoInstanceLength(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        //Content-Range: bytes 0-1024/7521186
        String lengthString = contentRange;
        String[] temps = contentRange.split("/");
        if (temps.length >= 2) {
            lengthString = temps[1];
        } else {
            return -1;
        }
        try {
            return Long.parseLong(lengthString);
        } catch (NumberFormatException e) {
            Logger.d(LOG_TAG, "解析长度失败：" + contentRange);
            return -1;
        }
    }

    /**
     * Check whether the response result supports breakpoint.
     *
     * @param connection the response
     * @return true: support, otherwise false
     */
    private boolean isAcceptRange(Connection connection) throws IOException {
        // A 206 status shows the Range header was honoured; otherwise only an exact,
        // case-sensitive "bytes" in Accept-Ranges counts.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
            return true;
        }

        String acceptRanges = connection.getResponseHeaderField("Accept-Ranges");
        return "bytes".equals(acceptRanges);
    }

    public Exception getException() {
        return e;
    }
}
