/*
 * Holds the SDK's settings in one static Config that Gson parses, from the asset file in init or
 * from a string in load. The accessors read that object, so one of the two must run first.
 */
package com.taltator.norravia.core.config;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The account SDK's settings (assets/sdk_config.json): the channel and the store config. */
public class SdkConfig {
    public static final String FILE = "sdk_config.json";

    private static Config config;

    /**
     * Gson fills these by field name; a key absent from the JSON leaves its field null.
     */
    private static class Config {
        String channel;
        StoreConfig storeConfig;
    }

    public static class StoreConfig {
        /**
         * Upper-case names are the JSON keys as Gson matches them.
         */
        public Login LOGIN;

        public static class Login {
            public String DEFAULT;
            public ArrayList<String> SORT;
            /** "big" or "small" */
            public String ICON_SIZE;
        }
    }

    public static void init(Context context) throws IOException {
        // try-with-resources closes the asset stream even when parsing throws.
        try (Reader reader = new InputStreamReader(context.getAssets().open(FILE), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, Config.class);
        }
    }

    public static void load(String json) {
        config = new Gson().fromJson(json, Config.class);
    }

    public static boolean isTwChannel() {
        // Comparing from the literal side gives false rather than throwing when channel is null.
        return "tw".equals(config.channel);
    }

    public static boolean isMnChannel() {
        return "mn".equals(config.channel);
    }

    public static StoreConfig getStoreConfig() {
        return config.storeConfig;
    }
}
