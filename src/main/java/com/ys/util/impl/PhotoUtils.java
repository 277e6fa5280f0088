/*
 * Saves an image or video, from a file path or a caller's stream, into the shared Pictures or
 * Movies collection through MediaStore. savePhotoToAlbum starts a thread that calls save. save
 * asks insertMediaImage for a MediaStore row, opens an output stream on it, copies the data with
 * doCopy, and completes the row in finishPending. Whether the item is a photo or a video follows
 * from the MIME type of the file name's extension. Below Android 10 the target is a real file in
 * the public directory, passed to finishPending through OutputFileTaker. From Android 10 the row
 * is inserted as pending and released at the end. Results reach SavePhotoCallback on the worker
 * thread.
 */
package com.ys.util.impl;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoUtils {

    /**
     * 保存图片的回调接口
     */
    public interface SavePhotoCallback {
        void onSuccess();
        void onFailure(String msg);
    }

    /**
     * Copies in 64-byte chunks until read returns -1, then flushes and closes both streams, so
     * neither stream can be used afterwards. Empty input ends the loop at once and leaves an empty
     * output.
     */
    public static void doCopy(InputStream input, OutputStream output) throws IOException {
        int bufferSize = 64;
        byte[] temp = new byte[bufferSize];
        while (true) {
            int i = input.read(temp);
            if (i == -1) {
                break;
            } else {
                output.write(temp, 0, i);
            }
        }
        output.flush();
        output.close();
        input.close();
    }

    /**
     * Below Android 10 it records the byte size of the written file and broadcasts a media-scan
     * request for the uri. From Android 10, setting is_pending to 0 makes the row visible to other
     * apps.
     */
    private static final void finishPending(Uri uri, Context context, ContentResolver contentResolver, File mOutputFile, boolean isPhoto) {
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (null != mOutputFile) {
                values.put("_size", mOutputFile.length());
            }
            contentResolver.update(uri, values, null, null);
           context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
        } else {
            values.put("is_pending", 0);
            contentResolver.update(uri, values, null, null);
        }
    }



    /**
     * Returns the text after the last dot, e.g. "a.b.jpg" gives "jpg". A name with no dot or a
     * trailing dot ("photo", "photo.") and null come back unchanged.
     */
    public static String getExtensionName(String filename) {
        if (filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            if (dot > -1 && dot < filename.length() - 1) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    /**
     * Lowercases the path before the lookup, so "IMG.PNG" gives "png", which gives "image/png".
     * With no dot, lastIndexOf returns -1 and the whole name is looked up. An unknown extension
     * yields null, which callers treat as a video.
     */
    private static final String getMimeType(String path) {
        String extension = path.toLowerCase();
        extension = extension.substring(extension.lastIndexOf(".") + 1);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * "a.b.jpg" gives "a.b" and "photo." gives "photo"; a name with no dot, and null, come back
     * unchanged.
     */
    private static String getNameWithoutExtension(String filename) {
        if (filename != null && filename.length() > 0) {
            int dot = filename.lastIndexOf('.');
            if (dot > -1 && dot < filename.length()) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Returns the new content Uri, or null on any failure; the dates are seconds since the epoch.
     * Anything that is not an image type, including an unknown type, goes to the video collection
     * and Movies.
     */
    private static final Uri insertMediaImage(Context context, ContentResolver contentResolver, String filename, OutputFileTaker outputFileTaker) {
        ContentValues contentValues = new ContentValues();
        String type = getMimeType(filename);
        if (null != type) {
            contentValues.put("mime_type", type);
        }
        boolean isPhoto = type != null && type.startsWith("image");
        long now = System.currentTimeMillis() / 1000L;

        contentValues.put("date_added", now);
        contentValues.put("date_modified", now);

        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            // Before scoped storage, writing into the public directory requires
            // WRITE_EXTERNAL_STORAGE; without it save reports "uri == null".
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                log("permission denied");
                return null;
            }
            String directory = Environment.DIRECTORY_PICTURES;
            if (!isPhoto) {
                directory = Environment.DIRECTORY_MOVIES;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.exists() && !dir.mkdirs()) {
                log("save: error: can't create Pictures directory");
                return null;
            }
            File file = new File(dir, filename);
            String name = filename;
            filename = getNameWithoutExtension(filename);
            String extensionName = getExtensionName(name);
            // n starts at 1, so the first renamed attempt is "(2)". Each candidate counts as taken
            // if queryMediaImage28 finds a readable file on disk or a MediaStore row with that
            // path.
            int n = 1;
            // 已存在同名文件时依次尝试 name(2).ext、name(3).ext ...
            uri = queryMediaImage28(contentResolver, file.getAbsolutePath(), isPhoto);
            while (null != uri) {
                n++;
                name = filename + "(" + n + ")." + extensionName;
                file = new File(dir, name);
                uri = queryMediaImage28(contentResolver, file.getAbsolutePath(), isPhoto);
            }
            contentValues.put("_display_name", file.getName());
            String absolutePath = file.getAbsolutePath();
            log("save file: " + absolutePath);
            // The absolute path goes into "_data", and the chosen File is handed to
            // OutputFileTaker so finishPending can read its size.
            contentValues.put("_data", absolutePath);
            if (null != outputFileTaker) {
                outputFileTaker.setFile(file);
            }
            // The loop only ends when uri is null, so the collection to insert into is set afresh
            // here.
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if (!isPhoto) {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
        } else {
            // No storage permission is checked on this path. relative_path places the item under
            // Pictures or Movies on the primary volume, and is_pending keeps it hidden until
            // finishPending clears it.
            String directory = Environment.DIRECTORY_PICTURES;
            uri = MediaStore.Images.Media.getContentUri("external_primary");
            if (!isPhoto) {
                directory = Environment.DIRECTORY_MOVIES;
                uri = MediaStore.Video.Media.getContentUri("external_primary");
            }
            contentValues.put("_display_name", filename);
            contentValues.put("relative_path", directory);
            contentValues.put("is_pending", 1);
        }
        uri = contentResolver.insert(uri, contentValues);
        return uri;
    }







    private static void log(String msg) {
        Log.e(TAG, msg);
    }

    private static String TAG = "PhotoUtils";


    /**
     * Returns null when the uri cannot be opened, after logging; save then reports "open stream
     * error".
     */
    private static final OutputStream outputStream(Uri uri, ContentResolver contentResolver) {
        OutputStream out = null;
        try {
            out = contentResolver.openOutputStream(uri);
        } catch (FileNotFoundException e) {
            log("save: open stream error: " + e);
        }
        return out;
    }


    /**
     * Returns null from Android 10 on, so the renaming loop in insertMediaImage never runs there.
     * Below that, a readable file at the path gives a file Uri. Otherwise it looks in the image or
     * video collection for a row whose "_data" equals the path and returns that row's content Uri,
     * or null. The cursor is closed on both outcomes.
     */
    private static Uri queryMediaImage28(ContentResolver contentResolver, String imagePath, boolean isPhoto) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        } else {
            File file = new File(imagePath);
            if (file.canRead() && file.exists()) {
                log("query: path: " + imagePath + " exists");
                return Uri.fromFile(file);
            } else {
                Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection = new String[]{"_id", "_data"};
                if (!isPhoto) {
                    queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{"_id", "_data"};
                }
                Cursor cursor = contentResolver.query(queryUri, projection, "_data == ?", new String[]{imagePath}, null);
                if (null != cursor && cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    Uri existsUri = ContentUris.withAppendedId(queryUri, id);
                    log("query: path: " + imagePath + " exists uri: " + existsUri);
                    cursor.close();
                    return existsUri;
                } else {
                    if (null != cursor) {
                        cursor.close();
                    }
                    return null;
                }
            }
        }
    }


    /**
     * On each handled path exactly one callback runs: onFailure when the insert or the open fails
     * or the copy throws IOException, otherwise onSuccess. The input stream is closed on every
     * handled path, so callback must not be null.
     */
    private static void save(Context context, InputStream input, String fileName, SavePhotoCallback callback) {
        ContentResolver contentResolver = context.getContentResolver();
        OutputFileTaker outputFileTaker = new OutputFileTaker();
        String type = getMimeType(fileName);
        boolean isPhoto = type != null && type.startsWith("image");
        Uri uri = insertMediaImage(context, contentResolver, fileName, outputFileTaker);
        if (null == uri) {
            log( "insert: error: uri == null");
            callback.onFailure("uri == null");
            closeInput(input);
        } else {
            OutputStream out = outputStream(uri, contentResolver);
            if (null == out) {
                callback.onFailure("open stream error");
                closeInput(input);
            } else {
                try {
                    doCopy(input, out);
                    // The row is completed only after the copy has finished without an exception.
                    finishPending(uri, context, contentResolver, outputFileTaker.getFile(), isPhoto);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailure(e.getLocalizedMessage());
                    return;
                } finally {
                    try {
                        out.close();
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                callback.onSuccess();
            }
        }
    }



    /**
     * Closes the caller's stream when save gives up before copying it.
     */
    private static void closeInput(InputStream input) {
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存图片到相册的方法
     *
     * @param context                上下文
     * @param photoPath              图片地址
     * @param savePhotoCallback 保存结果的回调
     */
    public static void savePhotoToAlbum(final Context context, final String photoPath, final SavePhotoCallback savePhotoCallback) {
        // The work runs on a new thread, so callbacks arrive off the caller's thread and UI
        // updates must be posted back by the caller.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Takes everything after the last separator, e.g. "/sdcard/DCIM/a.jpg" gives
                    // "a.jpg"; a missing file goes to onFailure with the exception message.
                    String fileName = photoPath.substring(photoPath.lastIndexOf(File.separator) + 1, photoPath.length());
                    FileInputStream fileInputStream = new FileInputStream(photoPath);
                    save(context, fileInputStream, fileName, savePhotoCallback);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    savePhotoCallback.onFailure(e.getMessage());
                }
            }
        }.start();
    }

    /**
     * 保存图片到相册的方法
     *
     * @param context                上下文
     * @param fileName               图片名字
     * @param inputStream        文件输入流
     * @param savePhotoCallback 保存结果回调
     */
    public static void savePhotoToAlbum(final Context context, final String fileName, final InputStream inputStream, final SavePhotoCallback savePhotoCallback) {
        // save consumes and closes inputStream on the new thread, so the caller must not read or
        // close it afterwards.
        new Thread() {
            @Override
            public void run() {
                save(context, inputStream, fileName, savePhotoCallback);
            }
        }.start();
    }

    /**
     * A mutable holder that lets insertMediaImage return the target File alongside the Uri. It
     * stays null from Android 10 on, where finishPending does not use it.
     */
    public static class OutputFileTaker {
        private File file;

        public OutputFileTaker() {
        }

        public final File getFile() {
            return file;
        }

        public final void setFile(File file) {
            this.file = file;
        }
    }

}
