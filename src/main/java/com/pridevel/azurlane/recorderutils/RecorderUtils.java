/*
 * Records the screen with microphone audio to an MP4 through static shared state, driven from the
 * Unity side. The expected order is init, setupVideo, setFileName and setCallback, then
 * prepareRecorder, which prepares the MediaRecorder and asks for capture consent, whose answer is
 * passed to OnScreenCaptureActivityResult. From Android Q the projection is built inside
 * RecordService as a foreground service; below Q it is built here and recording starts at once.
 * stopRecording tears down display, projection and recorder, then on Q+ copies the file into the
 * video gallery and deletes it, else indexes it in place, and reports the location to the game.
 */
package com.pridevel.azurlane.recorderutils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

public class RecorderUtils {

    /**
     * Read only for the densityDpi of the virtual display.
     */
    private static DisplayMetrics mDisplayMetrics;
    private static Activity mActivity;

    /**
     * Public so RecordService builds the projection and display on the same shared state.
     */
    public static MediaProjectionManager mProjectionManager;
    public static MediaProjection mMediaProjection;
    public static VirtualDisplay mVirtualDisplay;

    private static MediaRecorder mRecorder;
    /**
     * On Q+ the app-specific external files directory, copied out to the gallery after stopping;
     * below Q the public Movies directory, where the file stays.
     */
    private static String mGalleryPath;
    /**
     * Built by setFileName from mGalleryPath, so init has to run before setFileName.
     */
    private static String mFilePath;

    private static int screenWidth;
    private static int screenHeight;
    private static int mBitRate;
    private static int mFps;
    private static String mFilename;
    /**
     * Unity object and method that receive the saved location when recording stops.
     */
    private static String mGameObject;
    private static String mMethodName;

    public static void init(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mDisplayMetrics = new DisplayMetrics();

            mActivity = activity;
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
            mProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q the recording goes to app-specific storage first and is copied to the
                // gallery later.
                mGalleryPath = mActivity.getExternalFilesDir("").getAbsolutePath();
            } else {
                File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (!file.exists()) {
                    // Only the Movies folder itself is created; its parent has to exist.
                    file.mkdir();
                }
                mGalleryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
            }
        }
    }


    /**
     * Meant to be fed from the activity's onActivityResult; 200 matches the request code used in
     * shareScreen.
     */
    public static void OnScreenCaptureActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 申请录屏权限
        if (requestCode != 200) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(activity, "Can't init recorder", Toast.LENGTH_SHORT).show();
            return;
        }

        // From Q the consent is handed to RecordService, since the projection has to be obtained
        // while a foreground service runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(mActivity, RecordService.class);
            // The extra named code carries resultCode, which is RESULT_OK after the check above.
            intent.putExtra("code", resultCode);
            intent.putExtra("data", data);
            mActivity.startForegroundService(intent);
        } else {
            // Below Q the projection is built directly, the display is aimed at the prepared
            // recorder's surface and recording begins.
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            mVirtualDisplay  = createVirtualDisplay();
            mRecorder.start();
        }
    }

    /**
     * Called by RecordService once its virtual display exists.
     */
    public static void startRecording2() {
        mRecorder.start();
    }


    /**
     * Tears down display, then projection, then recorder, so nothing still feeds the encoder when
     * the recorder finishes the MP4.
     */
    public static void stopRecording(Activity activity){
        // Without a display nothing was recorded (capture refused or never granted, or already
        // stopped): what was prepared is only released.
        if (mVirtualDisplay == null) {
            cleanUpRecorder();
            return;
        }
        mVirtualDisplay.release();
        mVirtualDisplay = null;
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;

        // On Q+ the service is stopped and the copy runs on a background thread; below Q the file
        // already sits in Movies and only needs indexing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(mActivity, RecordService.class);
            mActivity.stopService(intent);
            copy();
        } else {
            // 为了刷新相册
            MediaScannerConnection.scanFile(activity, new String[]{mFilePath}, null, null);
            // Here the game receives a file path, while the Q+ branch sends a content URI.
            UnityPlayer.UnitySendMessage(mGameObject, mMethodName, mFilePath);
        }
    }

    /**
     * Only stored; they take effect in the next initRecorder. Example: 1280, 720, 6000000, 30
     * gives a 1280x720 H.264 stream at 6 Mbit/s and 30 fps.
     */
    public static void setupVideo(int width, int height, int bitRate, int fps) {
        screenWidth = width;
        screenHeight = height;
        mBitRate = bitRate;
        mFps = fps;
    }

    /**
     * Example: name clip1 gives <gallery>/clip1.mp4; the recorder reads this path when it is
     * prepared.
     */
    public static void setFileName(String fileName) {
        mFilename = fileName;
        mFilePath = mGalleryPath + "/" + fileName + ".mp4";
    }

    public static void setCallback(String gameObject, String methodName) {
        mGameObject = gameObject;
        mMethodName = methodName;
    }

    public static void startRecording() {

    }

    /**
     * The recorder is prepared before consent is asked, because building the display, here or
     * after consent, needs its surface.
     */
    public static void prepareRecorder(Activity activity) {
        try {
            initRecorder();
            shareScreen(activity);
        } catch (IOException e) {
            e.printStackTrace();
            // The half-built recorder is released, so no consent is asked for it.
            cleanUpRecorder();
        }
    }

    /**
     * Releases each piece that exists without stopping the recorder, so it also serves after a
     * failed prepare or a refused consent; a second call finds everything null and only stops the
     * service again.
     */
    public static void cleanUpRecorder() {

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }

        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(mActivity, RecordService.class);
            mActivity.stopService(intent);
        }
    }

    /**
     * With no projection yet, consent is requested with code 200 and the display is built later on
     * the result path; an existing projection builds the display at once.
     */
    private static void shareScreen(Activity activity) {
        // 检查权限，如果没有则请求权限
        if (mMediaProjection == null) {
            activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 200);
            return;
        }

        mVirtualDisplay  = createVirtualDisplay();
    }

    /**
     * Mirrors the screen into the recorder's input surface at the configured size and the screen's
     * density; both mMediaProjection and a prepared mRecorder must exist.
     */
    public static VirtualDisplay createVirtualDisplay() {
        return mMediaProjection.createVirtualDisplay(
                "AndroidUtils",
                screenWidth,
                screenHeight,
                mDisplayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mRecorder.getSurface(), null, null);
    }

    /**
     * MediaRecorder needs sources before output format, format before file and encoders, and
     * prepare last; prepare throws IOException, for example when the output path cannot be opened.
     */
    private static void initRecorder() throws IOException {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFilePath);
        mRecorder.setVideoSize(screenWidth, screenHeight);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setVideoEncodingBitRate(mBitRate);
        mRecorder.setVideoFrameRate(mFps);
        mRecorder.prepare();
    }


    /**
     * Writes the JPEG bytes to the app's files directory on a new thread, then hands that file to
     * the path-based overload.
     */
    public static void copyPictureToAlbum(String fileName, final byte[] data) {

        new Thread() {
            @Override
            public void run() {

                // 在app内部生成图片
                String filePath = mActivity.getExternalFilesDir("") + "/" + fileName + ".jpg";

                File f = new File(filePath);

                try(FileOutputStream fOut = new FileOutputStream(f)){
                    fOut.write(data, 0, data.length);
                    fOut.flush();
                    fOut.close();
                    // The second argument is a String, so this calls the two-String overload
                    // rather than this method.
                    copyPictureToAlbum(f.getAbsolutePath(), fileName);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static void copyPictureToAlbum(String picPath, String fileName) {
        File f = new File(picPath);
        try {
            // Inserts the picture into the image gallery with fileName as its title.
            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), picPath, fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The source is deleted whether or not the insert succeeded.
            f = new File(picPath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Waits half a second on a new thread before copying; an interrupt skips the copy and keeps
     * the file.
     */
    private static void copy() {
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(500);
                    copyToAlbum();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void copyToAlbum() {
        // 复制到相册
        File file = new File(mFilePath);
        // Without the file there is no gallery entry and no callback to the game.
        if (!file.exists()) {
            return;
        }

        String fileMimeType = getMimeType(file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, fileMimeType);
        // RELATIVE_PATH exists only from Q, the only branch that reaches here; the video lands
        // under DCIM.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = mActivity.getContentResolver();
        // May be null; then nothing is copied and the game gets no callback, yet the source is
        // still deleted below.
        Uri insertUri = resolver.insert(contentUri, values);
        OutputStream os = null;

        BufferedInputStream bs = null;
        try {
            bs = new BufferedInputStream(new FileInputStream(file));
            if (insertUri != null) {
                os = resolver.openOutputStream(insertUri);
            }
            if (os != null) {
                // Copies in 4 KB chunks; a 10000-byte file goes out as 4096, 4096 and 1808 bytes.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = bs.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.flush();
                // The recording is deleted below: the game is told the gallery entry written here.
                UnityPlayer.UnitySendMessage(mGameObject, mMethodName, insertUri.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (bs != null) {
                    bs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 保存完毕删除临时存放文件
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static String getMimeType(File file){
        String fileName = file.getName();
        // Resolved from the file extension through the JDK file-name map; an unknown extension
        // gives null.
        return URLConnection.getFileNameMap().getContentTypeFor(fileName);
    }
    private static void discardVideo() {
        File file = new File(mFilePath);
        file.delete();
    }
}
