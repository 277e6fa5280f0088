/*
 * Stand-in for the account SDK's sign-in service (not rebuilt here). login logs each channel that
 * the login screens hand it ("guest" or a login platform) and keeps it in SignInService.requests.
 */
package com.norravia.sdkcall;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SignInService {
    /** Every channel asked for, oldest first. */
    public static final List<String> requests = new ArrayList<>();

    public static void login(String channel) {
        Log.i("SignInService", "login " + channel);
        synchronized (requests) {
            requests.add(channel);
        }
    }
}
