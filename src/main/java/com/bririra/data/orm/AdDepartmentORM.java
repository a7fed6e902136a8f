/*
 * Caches ad departments for the selected location and fills that cache from the API when nothing
 * is stored. getAll wraps the caller's listener. Local responses pass straight through, and a null
 * error starts a GET whose department list is parsed with build(JSONObject) and saved one entry at
 * a time before the caller is notified. getContentValues and build(Cursor) mirror each other over
 * the same columns. instance() returns the shared object only after initInstance has run.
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
import com.bririra.data.model.AdDepartmentModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDepartmentORM extends BaseORM<AdDepartmentModel> {

    private static final String TAG = "AdDepartmentORM";
    private static final String COLUMN_ITEM_COUNT = "itemCount";
    private static final String COLUMN_DEPARTMENT_NAME = "departmentName";


    /*
     * SINGLETON Handlers
     */
    private static AdDepartmentORM mInstance = null;

    /**
     * Replaces any previously stored instance on each call; instance() returns null before the
     * first call.
     */
    public static AdDepartmentORM initInstance(Context context, long msToExpire) {
        //Create a new instance of AdDepartmentORM
        mInstance = new AdDepartmentORM(context, msToExpire);
        return mInstance;
    }

    public static AdDepartmentORM instance() {
        return mInstance;
    }


    // Private constructor
    private AdDepartmentORM(Context context, long msToExpire) {
        super(context, "AdDepartment", "adDepartmentIdentifier", msToExpire);

    }

    /***************************************************************************
     *********************  GENERATE new dataListener*********************
     ***************************************************************************/
    @Override
    public List<AdDepartmentModel> getAll(final BaseORM.DataListener listener) {
        // Only the listener is swapped; the returned list comes straight from the base getAll.
        return super.getAll( getAdDepartmentDataListener( listener) );
    }

    /**
     * Wraps the caller's listener to add the network fallback; the caller's listener may be null,
     * and each forward below checks for that.
     */
    private BaseORM.DataListener getAdDepartmentDataListener(final BaseORM.DataListener listener) {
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
                if( error == null) {
                    // The path comes from the primary group's selected location; for example, an
                    // identifier of 42 gives /location/42/addepartment.
                    String endPoint = String.format("/location/%s/addepartment", ORM.UserRetailerGroup.getPrimaryGroup().selectedLocationIdentifier);
                    // The caller's listener is also handed to the request, so request failures
                    // reach it directly rather than through this wrapper.
                    APIRequest request = new APIRequest(Request.Method.GET, endPoint, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // A response without a departments key stores nothing but
                                        // is still forwarded to the caller below.
                                        if( response.has("departments") ) {
                                            JSONArray jsonDepartments = response.getJSONArray("departments");
                                            for (int i=0; i < jsonDepartments.length(); i++) {
                                                // The try sits inside the loop, so a malformed
                                                // department is logged and skipped while the rest
                                                // are still saved.
                                                try {
                                                    AdDepartmentModel model = ORM.AdDepartment.build( jsonDepartments.getJSONObject(i) );
                                                    // Departments are saved without clearing the table
                                                    // first, so rows absent from this response stay
                                                    // stored.
                                                    ORM.AdDepartment.save(model);
                                                } catch (JSONException e) {
                                                    Log.e(TAG, e.getMessage());
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, e != null ? e.getMessage() : "Unknown error");
                                    }
                                    // Runs whether or not parsing succeeded, and passes on the raw
                                    // response rather than the saved models.
                                    if( listener != null ) listener.onResponse( response );
                                }
                            },
                            listener);
                    VolleyManager.instance().dispatch(request);
                }
            }
        };
    }

    /***************************************************************************
     ********************* AdDepartmentModel BASE CODE *********************
     ***************************************************************************/

    @Override
    protected ContentValues getContentValues(AdDepartmentModel model) {
        ContentValues values = new ContentValues();
        // Must match the column names that build(Cursor) reads back.
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_ITEM_COUNT, model.itemCount);
        values.put(COLUMN_DEPARTMENT_NAME, model.departmentName);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public AdDepartmentModel build(Cursor cursor) {
       AdDepartmentModel model = new AdDepartmentModel( cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
       model.itemCount = cursor.getLong(cursor.getColumnIndex(COLUMN_ITEM_COUNT));
       model.departmentName = cursor.getString(cursor.getColumnIndex(COLUMN_DEPARTMENT_NAME));
       model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
       return model;
    }

    @Override
    public AdDepartmentModel build(JSONObject json) throws JSONException {
        // department_id, item_count and department_name are all required; a missing key throws
        // JSONException, which the fetch loop logs before moving to the next entry. The org.json
        // getLong also accepts numeric strings, so "item_count":"12" gives 12. es_expiresOn is not
        // set here.
        AdDepartmentModel model = new AdDepartmentModel( json.getLong("department_id") );
        model.itemCount = json.getLong("item_count") ;
        model.departmentName = json.getString("department_name");
        return model;
    }



}
