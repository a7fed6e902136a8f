package com.bririra.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.bririra.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

/**
 * Owns the single request queue and acts as ImageLoader's cache. It looks in memory (LRU) first,
 * then in a DiskBasedCache.
 */
public class VolleyManager implements ImageLoader.ImageCache {

    private static String TAG = "VolleyManager";
    private final LruCache<String, Bitmap> mCache;
    private final DiskBasedCache mDiskCache;
    private static final int IMG_CACHE_SIZE = 100;
    private ImageLoader mImageLoader;
    private static VolleyManager mInstance = null;

    //Request queue without a response cache; images are cached separately
    //in memory and on disk
    private RequestQueue mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));

    /**
     * Each call replaces the instance with a new queue and new caches. instance() returns null
     * until this has run.
     */
    public static void initInstance(Context context) {
        mInstance = new VolleyManager(context);
    }

    public static VolleyManager instance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void dispatch(APIRequest apiRequest) {
        mRequestQueue.add(apiRequest);
    }

    public void dispatch(JsonObjectRequest apiRequest) {
        mRequestQueue.add(apiRequest);
    }

    //Do not call this directly.  Use initInstance()
    @SuppressWarnings("deprecation")
	private VolleyManager(Context context) {

        mRequestQueue.start();

        File cacheFile;

        //Create our cache directory if it does not exist
        if (context.getResources().getBoolean(R.bool.config_imgcache_sdcard)) {
            //set cacheFile here to sd card
            cacheFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "bririRa_imgCache");
        } else {
            //set cacheFile here to private storage
            cacheFile = new File(context.getFilesDir(), "imgcache");
        }

        cacheFile.mkdirs();
        mDiskCache = new DiskBasedCache(cacheFile);
        // Reads existing entries on the calling thread, so images saved in earlier runs can be
        // found by getBitmap.
        mDiskCache.initialize();

        //Create a lru cache in memory so we have some memory to work with
        mCache = new LruCache<String, Bitmap>(IMG_CACHE_SIZE);
        mImageLoader = new ImageLoader(mRequestQueue, VolleyManager.this);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {

        byte[] byteArray;
        ByteArrayOutputStream stream;
        Cache.Entry entry;
        long lNow;

        //We do not want to re-write something that's already been cached
        if (mDiskCache.get(url) == null) {
            lNow = System.currentTimeMillis();
            stream = new ByteArrayOutputStream();

            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
            entry = new Cache.Entry();
            entry.data = byteArray;
            entry.etag = null;
            // A ttl of 0 marks the entry as already expired for Volley's own freshness checks.
            // getBitmap reads the data without checking expiry.
            entry.softTtl = 0;
            entry.ttl = 0;
            entry.serverDate = lNow;
            entry.responseHeaders = new HashMap<String, String>();
            Log.d(TAG, "Saving to: " + url);
            mDiskCache.put(url, entry);
        }

        //Just in case we don't already have a memory cached copy.
        //This should really avoid doing more disk lookups.
        mCache.put(url, bitmap);
    }

    /**
     * On a disk hit the decoded bitmap is put back into memory, so the next lookup skips the disk.
     */
    @Override
    public Bitmap getBitmap(String url) {

        Bitmap bmpReturn = mCache.get(url);

        if (bmpReturn == null) {

            Cache.Entry diskEntry = mDiskCache.get(url);

            if (diskEntry != null ) {
                bmpReturn = BitmapFactory.decodeByteArray(diskEntry.data, 0, diskEntry.data.length);
                if (bmpReturn != null) {
                    Log.d(TAG, "Image retrieved from disk: " + url);
                    mCache.put(url, bmpReturn); //Re-Cache in memory so we don't have to do disk lookups so much
                } else {
                    mCache.remove(url); //Disk data could not be decoded
                }
            }
        } else {
            Log.d(TAG, "Image retrieved from memory");
        }

        return bmpReturn;
    }
}
