/*
 * Loads SVG assets with red swapped for a requested color. A lazily created singleton keeps the
 * results in an LRU cache keyed by name plus color.
 */
package com.bririra.ui;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;
import android.util.LruCache;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.io.IOException;

public class SVGManager {

    /**
     * LruCache counts entries by default, so this keeps up to 20 recolored SVGs.
     */
    private static final int SVG_CACHE_SIZE = 20;
    private static final String TAG = "SVGManager";
    private final LruCache<String, SVG> mCache;

    private static SVGManager mInstance = null;

    public static SVGManager instance() {
        if (mInstance == null) {
            mInstance = new SVGManager();
        }
        return mInstance;
    }

    private SVGManager() {
        mCache = new LruCache<String, SVG>(SVG_CACHE_SIZE);
    }

    public SVG getSvg(AssetManager assetMan, String strName, String strColor) {

        SVG svgRet;

        try {
            // The key is name and color joined, e.g. "star" and "#7544e2" give "star#7544e2". A
            // null name or a failed read skips parsing and returns whatever the cache holds for
            // that key.
            if (mCache.get(strName + strColor) == null && strName != null) {
                //Red in the asset is replaced by the requested color
                svgRet = SVGParser.getSVGFromAsset(assetMan, strName + ".svg", Color.RED, Color.parseColor(strColor));
                mCache.put(strName + strColor, svgRet);
            }
        } catch (IOException err) {
            Log.e(TAG, "Could not get SVG", err);
        }

        return mCache.get(strName + strColor);
    }
}
