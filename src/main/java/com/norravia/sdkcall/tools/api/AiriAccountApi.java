/*
 * Singleton that sets up the SDK's networking: it makes sure the channel URL ends in a slash,
 * gives SdkClient a VolleyHttpLoader, and then passes the URL, game key and log flag to
 * HttpClient.
 */
package com.norravia.sdkcall.tools.api;

import android.app.Activity;

import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.tools.net.HttpClient;
import com.norravia.sdkcall.volley.SdkClient;
import com.norravia.sdkcall.volley.VolleyHttpLoader;

public class AiriAccountApi {
    private static final AiriAccountApi ourInstance = new AiriAccountApi();

    public static AiriAccountApi getInstance() {
        return ourInstance;
    }

    private AiriAccountApi() {
    }

    public void initSDK(final Activity mActivity, String norravia_channel_url, String game_key, boolean islog) {


        // Adds a slash only when one is missing, so "…/api" becomes "…/api/" and "…/api/" is left
        // as it is.
        if (!norravia_channel_url.endsWith("/")) {
            norravia_channel_url = norravia_channel_url + "/";
        }
        SdkClient.init(new VolleyHttpLoader(NorraVia.instance));
        HttpClient.getInstance().initSDK(norravia_channel_url);
        HttpClient.getInstance().service_init_norravia(mActivity, norravia_channel_url, game_key, islog);


    }
}
