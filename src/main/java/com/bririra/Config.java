/*
 * Holds four string settings read from resources when initInstance runs. instance() returns the
 * most recent one, so every caller shares it.
 */
package com.bririra;

import android.content.Context;

/**
 * Class to hold application wide configuration settings.
 */
public class Config {

    public final String BASE_URL;
    public final String CALLER_ID;
    public final String SECRET_KEY;
    public final String GA_ID; // Google analytics id

    private static Config mInstance;

    /**
     * Each call builds a new instance and replaces the previous one; App calls this first during
     * startup.
     */
    public static Config initInstance(Context context){
        mInstance = new Config(context);
        return mInstance;
    }

    /**
     * Returns null until initInstance has been called.
     */
    public static Config instance(){
        return mInstance;
    }

    private Config(Context context) {
        BASE_URL = context.getResources().getString(R.string.config_base_url);
        CALLER_ID = context.getResources().getString(R.string.config_caller_id);
        SECRET_KEY = context.getResources().getString(R.string.config_secret_key);
        GA_ID = context.getResources().getString(R.string.config_ga_id);
    }
}
