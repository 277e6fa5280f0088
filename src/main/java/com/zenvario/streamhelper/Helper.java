package com.zenvario.streamhelper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Static reader for byte ranges of files held in the APK assets or, failing that, in the main
 * expansion file. init must run before any other call.
 */
public class Helper {

    private static Activity mainActivity;

    private static AssetManager assetManager;
    private static ZipResourceFile obbFile;
    // setup the stream map
    private static HashMap<String, InputStream> streamMap;

    private static String obbPath = "";
    private static int versionCode;

    public static void init(Activity activity) {
        mainActivity = activity;
        assetManager = activity.getAssets();
        streamMap = new HashMap<String, InputStream>();
        versionCode = getVersionCode(activity);
        // The expansion path is "<obb dir>/main.<versionCode>.<package>.obb". For version 12 the
        // file name starts with "main.12.".
        obbPath = activity.getObbDir().getPath() + "/main."+getVersionCode(activity)+"."+getAppPackageName(activity)+".obb";
    }

    // load files from the asset package, or from the obb when they are not packaged
    public static byte[] LoadBytes(String fileLocation, int offset, int count) {
        // A file found in the assets always takes priority over an entry with the same name in the
        // expansion file.
        if (IsInPackage(fileLocation))
            return LoadBytesFromAsset(fileLocation, offset, count);
        else
            return LoadBytesFromObb(fileLocation, offset, count);
    }

    // load normal files from asset
    public static byte[] LoadBytesFromAsset(String fileLocation, int offset, int count) {
        try {
            // setup a stream variable
            InputStream luaStream;

            // check if the string is already saved in the hash map
            if (streamMap.containsKey(fileLocation))
                // if have saved then grab it from this hash map
                luaStream = streamMap.get(fileLocation);
            else {
                // open the lua file and setup the stream
                luaStream = assetManager.open(fileLocation);
                // save the stream to the hash map
                streamMap.put(fileLocation, luaStream);
            }

            // read the stream into bytes
            byte[] luaBuffer = new byte[count];
            // Streams are cached per path and reused, so every call rewinds before skipping. The
            // offset is therefore always measured from the start of the file, not from the
            // previous read.
            luaStream.reset();
            luaStream.skip(offset);
            // A single read may return fewer than count bytes. Any unfilled tail of the buffer
            // stays zero.
            luaStream.read(luaBuffer, 0, count);
            //return that buffer
            return luaBuffer;
        } catch (IOException ex) {
            //if there is a error display the error in the console
            Log.v("LuaConfigRead", ex.getMessage());
            Log.v("LuaConfigRead", ex.toString());
            // On an I/O error the caller gets null instead of an exception.
            return null;
        }
    }

    public static byte[] LoadBytesFromObb(String fileLocation, int offset, int count) {
        try {
            // The expansion zip is opened on the first read from it and then kept for the rest of
            // the process.
            if(obbFile == null)
                obbFile = new ZipResourceFile(obbPath);

            // setup a stream variable
            InputStream luaStream;

            // check if the string is already saved in the hash map
            if (streamMap.containsKey(fileLocation))
                // if have saved then grab it from this hash map
                luaStream = streamMap.get(fileLocation);
            else {
                // open the lua file and setup the stream
                String objPath = "assets/" + fileLocation;
                // Entries in the expansion zip sit under an "assets/" prefix, so "a/b.lua" is
                // looked up as "assets/a/b.lua".
                luaStream = obbFile.getInputStream(objPath);
                // save the stream to the hash map
                streamMap.put(fileLocation, luaStream);
            }

            // read the stream into bytes
            byte[] luaBuffer = new byte[count];
            luaStream.reset();
            luaStream.skip(offset);
            luaStream.read(luaBuffer, 0, count);
            //return that buffer
            return luaBuffer;
        } catch (IOException ex) {
            //if there is a error display the error in the console
            Log.v("LuaConfigRead Obb", ex.getMessage());
            Log.v("LuaConfigRead Obb", ex.toString());
            return null;
        }
    }

    /**
     * Closes and forgets the cached stream for this key. A key with no cached stream is ignored.
     */
    public static void CloseStream(String fileLocation) throws IOException
    {
        if(streamMap.containsKey(fileLocation)){
            // if have saved then grab it from this hash map
            InputStream luaStream = streamMap.get(fileLocation);
            luaStream.close();
            streamMap.remove(fileLocation);
        }
    }

    public static void CloseStreamAll() throws IOException
    {
        for (InputStream inputStream : streamMap.values()) {
            inputStream.close();
        }
        // A new map replaces the old one, so later loads open fresh streams.
        streamMap = new HashMap<String, InputStream>();
    }

    /**
     * Returns true only when the asset can be opened. The probe stream is closed again.
     */
    public static boolean IsInPackage(String fileLocation){
        InputStream stream = null;
        try {
            stream = assetManager.open(fileLocation);
            stream.close();
        } catch (IOException e) {}
        return stream != null;
    }

    private static String getAppPackageName(Activity activity) {
        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo ar = am.getRunningTasks(1).get(0);
        ComponentName cn = ar.topActivity;
        return cn.getPackageName();
    }

    // returns current version code
    private static int getVersionCode(Activity activity) {
        // 0 is returned when the package info cannot be read.
        int vc = 0;
        try {
            vc = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vc;
    }
}
