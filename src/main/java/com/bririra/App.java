/*
 * Application class that sets up the Config, ORM and Volley singletons at startup and seeds the
 * database and image cache from bundled assets until the "dbloaded" flag is set. It configures
 * push notifications once UAirship reports ready, writes a default slide-menu preference, and
 * requests the states, prefixes and suffixes lists whenever their stored expiry time has passed.
 * App is its own Volley response listener: onResponse recognises each reply by its top-level key
 * and stores the array with a new expiry in the globals preferences. Analytics trackers are
 * created lazily and cached per TrackerName.
 */
package com.bririra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.support.multidex.MultiDexApplication;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.bririra.data.DBWrapper;
import com.bririra.data.ORM;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.urbanairship.RichPushNotificationFactory;
import com.urbanairship.UAirship;
import com.urbanairship.actions.ActionRunRequest;
import com.urbanairship.actions.Situation;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.widget.RichPushWidgetProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends MultiDexApplication
        implements Response.Listener<JSONObject> {
    /**
     * The globals file holds "slidemenu", "dbloaded", the cached lists and their "*_expire"
     * timestamps; the user file is only cleared in this class.
     */
    public static final String PREF_GLOBAL = "globals";
    public static final String PREF_USER = "user";
    private static String TAG = "Application";

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    /**
     * One tracker per TrackerName, filled lazily by getTracker and only touched inside that
     * synchronized method.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run first: the later steps call Config.instance(), ORM and
        // VolleyManager.instance(), which need the instances built here.
        initSingletons();

        // Built before takeOff so that the ready callback can capture it as a final local.
        final RichPushNotificationFactory factory = new RichPushNotificationFactory(this);
        factory.setColor(Color.parseColor(ThemeHelper.getColor()));
        factory.setSmallIconId(R.drawable.ic_notification);

        // Notification setup and tag registration wait for this callback because registerTags
        // reads UAirship.shared().
        UAirship.takeOff(this, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                airship.getPushManager()
                        .setNotificationFactory(factory);

                airship.getRichPushManager().getRichPushInbox()
                        .addListener(new RichPushInbox.Listener() {

                            @Override
                            public void onUpdateInbox() {
                                // Home-screen widgets are refreshed on every inbox update.
                                RichPushWidgetProvider.refreshAppWidgets(App.this);
                            }
                        });

                UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                registerTags();

            }
        });

        /*
        * When R.bool.config_clear_db is set, the shared preferences
        * and the cached database are cleared on start.
        * */
        SharedPreferences preferences = getSharedPreferences(PREF_GLOBAL, Context.MODE_PRIVATE);
        SharedPreferences user_prefs = getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);
        // This runs after initSingletons, so with the flag set the database file is deleted on
        // every start, even if it was copied from assets moments earlier.
        if(getResources().getBoolean(R.bool.config_clear_db)) {
            SharedPreferences.Editor editor = user_prefs.edit();
            editor.clear();
            editor.commit();

            editor = preferences.edit();
            editor.clear();
            editor.commit();

            deleteDatabase("cache.bririra.db");
        }

        //Setup the default slide menu
        if(!preferences.contains("slidemenu")) {
            try {
                JSONArray slide_menu_json = new JSONArray();

                for(int i = 0; i < 6; i++) {
                    slide_menu_json.put(new JSONObject()
                            .put("position", i)
                            .put("id", i)
                            .put("enabled", true));
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("slidemenu", slide_menu_json.toString());
                editor.commit();
            } catch(JSONException err) {
                Log.d(TAG, err.getMessage());
            }
        }

        ORM.Department.getAll();
        long curTime = System.currentTimeMillis();

        // A missing expiry reads as 0, so on first launch all three lists are fetched. Each list
        // is then fetched again only once its stored time is earlier than now.
        if (preferences.getLong("states_expire", 0) < curTime){
            Log.w(TAG, "getting STATES from api");
            // App itself is the listener, so the reply arrives in onResponse.
            APIRequest req = new APIRequest(Request.Method.GET, "/states/", null, this,
                    null);
            VolleyManager.instance().dispatch(req);
        }

        if (preferences.getLong("prefixes_expire", 0) < curTime){
            Log.i(TAG, "getting PREFIXES from api");
            APIRequest req = new APIRequest(Request.Method.GET, "/prefix/", null, this,
                    null);
            VolleyManager.instance().dispatch(req);
        }

        if (preferences.getLong("suffixes_expire", 0) < curTime){
            Log.i(TAG, "getting SUFFIXES from api");
            APIRequest req = new APIRequest(Request.Method.GET, "/suffix/", null, this,
                    null);
            VolleyManager.instance().dispatch(req);
        }
    }

    /**
     * The order is Config, then ORM, then the asset copy, then Volley. An IOException from the
     * copy is only logged and startup goes on.
     */
    private void initSingletons() {
        Config.initInstance(this);
        ORM.initInstances(this);

        SharedPreferences preferences = getSharedPreferences(PREF_GLOBAL, Context.MODE_PRIVATE);

        if(!preferences.getBoolean("dbloaded", false)) {
            try {
                // copyImageCache catches its own per-file errors, so the catch below only sees
                // failures from copyDatabase.
                copyImageCache();
                copyDatabase();
            } catch (IOException e) {
                Log.e(TAG, "Error creating ImageCache or copying starter database: "
                    + e.getMessage());
            }
        }

        VolleyManager.initInstance(this);
    }

    /**
     * The branches are checked in the order states, prefixes, suffixes, so a reply holding more
     * than one key stores only the first. A reply with none of them is ignored. On a JSONException
     * nothing is committed and the old expiry stays, so the next launch requests the list again.
     */
    @Override
    public void onResponse(JSONObject response) {
        SharedPreferences preferences = getSharedPreferences(PREF_GLOBAL, Context.MODE_PRIVATE);
        JSONArray json;

        try {
            if(response.has("states")) {
                Log.i(TAG, "states response received");
                json = response.getJSONArray("states");
                // 28 days = 2,419,200,000 ms, which is above the int maximum of
                // 2,147,483,647. DAY_IN_MILLIS is a long, which keeps the product from overflowing.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("states", json.toString());
                // Set expire time to 28 days after current time
                editor.putLong("states_expire", System.currentTimeMillis() + (28 * DateUtils.DAY_IN_MILLIS));
                editor.commit();
            } else if(response.has("prefixes")) {
                Log.i(TAG, "prefixes response received");
                json = response.getJSONArray("prefixes");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("prefixes", json.toString());
                // Set expire time to 28 days after current time
                editor.putLong("prefixes_expire", System.currentTimeMillis() + (28 * DateUtils.DAY_IN_MILLIS));
                editor.commit();
            } else if(response.has("suffixes")) {
                Log.i(TAG, "Suffixes response received");
                json = response.getJSONArray("suffixes");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("suffixes", json.toString());
                // Set expire time to 28 days after current time
                editor.putLong("suffixes_expire", System.currentTimeMillis() + (28 * DateUtils.DAY_IN_MILLIS));
                editor.commit();
            }
        } catch(JSONException err) {
            Log.e(TAG, err != null ? err.getMessage() : "Unknown error");
        }
    }

    private void copyDatabase()
            throws IOException {
        // Create the database file so its path exists, then overwrite it
        // with the starter database bundled in the assets
        DBWrapper wrapper = new DBWrapper(this);
        wrapper.getWritableDatabase().close();

        Log.d(TAG, "opening asset");
        InputStream inputstream  = getAssets().open("cache.bririra.db");

        Log.d(TAG, "opening db");
        OutputStream outputstream = new FileOutputStream(getDatabasePath("cache.bririra.db"));

        // The file is copied in 1024-byte chunks; for example, a 2500-byte asset is written as
        // 1024, 1024 and then 452 bytes.
        byte[] buf = new byte[1024];
        int read;

        // copy the asset into the database file
        while((read = inputstream.read(buf)) > 0)
            outputstream.write(buf, 0, read);

        outputstream.flush();
        outputstream.close();
        inputstream.close();
    }

    /**
     * Copies every file under assets/imgcache to imgcache in the app's files directory under the
     * same name, overwriting any existing copy. A file that fails is logged and skipped.
     */
    private void copyImageCache(){
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("imgcache");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for(String filename : files) {
            try {
                InputStream in = assetManager.open(String.format(
                    "imgcache/%s", filename));

                File outFileDir = new File(getFilesDir(), "imgcache");
                // mkdirs does nothing when the directory already exists, so repeating it each pass
                // is harmless.
                outFileDir.mkdirs();

                File outFile = new File(outFileDir, filename);
                OutputStream out = new FileOutputStream(outFile);
                copyFile(in, out);

                in.close();
                out.flush();
                out.close();
                Log.d(TAG, "File copied to cache: " + filename);
            } catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }

        }
    }

    /**
     * Copies until read returns -1 at end of stream. It leaves both streams open, so the caller
     * closes them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Synchronized so that two threads cannot both miss the cache and create separate trackers for
     * the same name. APP_TRACKER takes its id from Config, so Config must already be set up.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(Config.instance().GA_ID);
            }
            else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    /**
     * Removes old tags that start with app_version_, sdk_ or release_, then adds tags describing
     * the current device, OS, locale and app version.
     */
    private void registerTags() {

        Set<String> airshipTags = UAirship.shared().getPushManager().getTags();

        // A single request object is reused: each setValue replaces the tag before the next run.
        ActionRunRequest remove_tags_action =
                ActionRunRequest.createRequest("remove_tags_action")
                        .setSituation(Situation.MANUAL_INVOCATION);

        for (String tag: airshipTags) {
            // For example, after an OS update "sdk_23" is removed here and "sdk_24" is added
            // below.
            if (tag.startsWith("app_version_") ||
                    tag.startsWith("sdk_") ||
                    tag.startsWith("release_"))
                remove_tags_action.setValue(tag).run();
        }

        ActionRunRequest add_tags_action =
                ActionRunRequest.createRequest("add_tags_action")
                        .setSituation(Situation.MANUAL_INVOCATION);

        add_tags_action.setValue("installed").run();
        add_tags_action.setValue("Android").run();
        add_tags_action.setValue(String.format("sdk_%s", android.os.Build.VERSION.SDK_INT)).run();
        add_tags_action.setValue(String.format("release_%s", android.os.Build.VERSION.RELEASE)).run();
        // Spaces become underscores, e.g. a model "Model X 1" is tagged "model_Model_X_1".
        add_tags_action.setValue(String.format("model_%s", android.os.Build.MODEL.replace(" ", "_"))).run();
        add_tags_action.setValue(String.format("manufacturer_%s",
                android.os.Build.MANUFACTURER.replace(" ", "_"))).run();

        // getISO3Language gives a three-letter code such as "eng", and getISO3Country one such as
        // "USA".
        add_tags_action.setValue(String.format("language_%s",
                getResources().getConfiguration().locale.getISO3Language())).run();

        add_tags_action.setValue(String.format("country_%s",
                getResources().getConfiguration().locale.getISO3Country())).run();

        try {
            // If the lookup fails, no app_version_ tag is added, although the old ones were
            // already removed above.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            add_tags_action.setValue(String.format("app_version_%s", pInfo.versionName)).run();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not detect application version");
        }

    }
}
