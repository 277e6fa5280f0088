/*
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine is not rebuilt here): a plain
 * Activity. onCreate hands the launch intent's command line (its "unity" string extra) through
 * updateUnityCommandLineArguments, as the engine does before it starts, and keeps the result.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {
    /** The command line the engine was started with. */
    protected String mCommandLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        Log.i("UnityPlayer", "engine command line: " + mCommandLine);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    public String getCommandLine() {
        return mCommandLine;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
