/*
 * Caches ad pages for the selected location and refills them from the API when nothing is stored.
 * getAll with a where condition wraps the caller's listener. Local responses pass straight
 * through, and a null error starts a GET whose pages are saved in place of the stored ones before
 * the caller is notified. build(JSONObject) parses each page, and getContentValues and
 * build(Cursor) move it to and from the table. instance() returns the shared object only after
 * initInstance has run.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.AdPageModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPageORM  extends BaseORM<AdPageModel> {

    private static final String TAG = "AdPageORM";
    private static final String COLUMN_PAGE_NAME = "pageName";
    private static final String COLUMN_THUMBNAIL = "thumbnail";

    /*
     * SINGLETON Handlers
     */
    private static AdPageORM mInstance = null;

    /**
     * Replaces any previously stored instance on each call.
     */
    public static AdPageORM initInstance(Context context, long msToExpire) {
        //Create a new instance of AdPageORM
        mInstance = new AdPageORM( context, msToExpire);
        return mInstance;
    }

    public static AdPageORM instance() {
        return mInstance;
    }

    // Private constructor
    private AdPageORM(Context context, long msToExpire) {
        super(context, "AdPage", "adPageIdentifier", msToExpire);

    }

    /***************************************************************************
     *********************  GENERATE new dataListener*********************
     ***************************************************************************/

    @Override
    public List<AdPageModel> getAll(String whereCond, final BaseORM.DataListener listener) {
        // The where condition applies only to the local lookup; the API fallback below always
        // fetches every page for the location.
        return super.getAll(whereCond, getAdPageDataListener( listener ) );
    }

    /**
     * The caller's listener may be null, and each forward checks for that.
     */
    private BaseORM.DataListener getAdPageDataListener(final BaseORM.DataListener listener) {
        return new BaseORM.DataListener() {
            @Override
            public void onResponse(JSONObject response) {
                if( listener != null ) listener.onResponse(response);
            }

            // Only a null error starts the fetch; a non-null error is not passed on to the
            // caller's listener.
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error means nothing was cached locally, so fetch from the API
                if( error == null ) {
                    // For example, a selected location identifier of 7 gives /location/7/adpage.
                    String endPoint = String.format("/location/%s/adpage", ORM.UserRetailerGroup.getPrimaryGroup().selectedLocationIdentifier);
                    // The caller's listener is also handed to the request, so request failures
                    // reach it directly.
                    APIRequest request = new APIRequest(Request.Method.GET, endPoint, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        if (response.has("pages")) {
                                            // Runs only when pages is present and before anything
                                            // is parsed. If getJSONArray then throws, the deleted
                                            // rows are not restored. A response without pages
                                            // leaves stored rows untouched.
                                            AdPageORM.this.deleteAll(null);

                                            JSONArray jsonPages = response.getJSONArray("pages");
                                            for (int i = 0; i < jsonPages.length(); i++) {
                                                // A malformed page is logged and skipped while the
                                                // remaining pages are still saved.
                                                try {
                                                    AdPageModel model = ORM.AdPage.build(jsonPages.getJSONObject(i));
                                                    ORM.AdPage.save(model);
                                                } catch (JSONException e) {
                                                    Log.e(TAG, e.getMessage());
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, e != null ? e.getMessage() : "Unknown error");
                                    }
                                    // Forwards the raw response whether or not parsing succeeded.
                                    if (listener != null) listener.onResponse(response);
                                }
                            },
                            listener);
                    VolleyManager.instance().dispatch(request);
                }
            }
        };
    }


    /***************************************************************************
     ********************* AdPageModel BASE CODE *********************
     ***************************************************************************/

    @Override
    protected ContentValues getContentValues(AdPageModel model) {
        ContentValues values = new ContentValues();
        // Must stay in step with build(Cursor) over the same column names.
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_PAGE_NAME, model.pageName);
        values.put(COLUMN_THUMBNAIL, model.thumbnail);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public AdPageModel build(Cursor cursor) {
       AdPageModel model = new AdPageModel( cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
       model.pageName = cursor.getString(cursor.getColumnIndex(COLUMN_PAGE_NAME));
       model.thumbnail = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL));
       model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
       return model;
    }

    @Override
    public AdPageModel build(JSONObject json) throws JSONException {
        // page_id, page_name and page_thumbnail_image are all required; a missing key throws
        // JSONException, which the fetch loop logs before skipping that page. es_expiresOn is not
        // set here.
        AdPageModel model = new AdPageModel( json.getLong("page_id") );
        model.pageName = json.getString("page_name");
        model.thumbnail = json.getString("page_thumbnail_image");
        return model;
    }



}
