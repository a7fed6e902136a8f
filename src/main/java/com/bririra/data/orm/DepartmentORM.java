/*
 * Keeps the Department table in step with the /listdepartments/ endpoint. getAll first reads local
 * rows and, when none match, fetches the list from the API. Both paths hand the caller's listener
 * to apiGETListener, which saves each department in a reply before forwarding it. The local result
 * is returned at once, so data fetched from the network reaches the caller only through its
 * listener.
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
import com.bririra.data.model.DepartmentModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentORM extends BaseORM<DepartmentModel> {
    private static final String TAG = "DepartmentORM";
    public static final String COLUMN_DEPARTMENT_NAME = "departmentName";

    private static DepartmentORM mInstance;
    public static DepartmentORM initInstance(Context context, long msToExpire) {
        mInstance = new DepartmentORM(context, msToExpire);
        return mInstance;
    }

    public static DepartmentORM instance() {
        return mInstance;
    }

    private DepartmentORM(Context context, long msToExpire) {
        super(context, "Department", "departmentIdentifier", msToExpire);
    }

    @Override
    public List<DepartmentModel> getAll(String whereClause,  DataListener listener) {
        // The base query gets its own wrapper, so any reply it delivers is also saved before the
        // caller sees it.
        List<DepartmentModel> data = super.getAll(whereClause, apiGETListener(listener));
        // A null or empty local result starts a network fetch, but this method still returns that
        // null or empty list without waiting for the fetch.
        if (data == null || data.size() <= 0) {
            // A second wrapper serves both the success and error sides of the request, so failures
            // are passed through unchanged.
            final DataListener finallistener = apiGETListener(listener);
            APIRequest request = new APIRequest(
                    Request.Method.GET, "/listdepartments/", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            finallistener.onResponse(response);
                        }
                    },
                    finallistener);
            VolleyManager.instance().dispatch(request);
        }
        return data;
    }

    private DataListener apiGETListener(final DataListener listener) {
        return new DataListener() {
            @Override
            public void onResponse(JSONObject data) {
                // A null reply, or one without a departments array, saves nothing and is still
                // forwarded.
                if (data != null && data.has("departments")) {
                    try {
                        JSONArray raDepts = data.getJSONArray("departments");
                        for (int i=0;i<raDepts.length();i++) {
                            // Departments are saved in order; a JSONException on one stops the
                            // loop, leaving those before it saved, and is only logged, so the
                            // caller still gets onResponse.
                            DepartmentModel model = ORM.Department.build(raDepts.getJSONObject(i));
                            ORM.Department.save(model);
                        }
                    }
                    catch (JSONException err) {
                        Log.e(TAG, (err != null ? err.getMessage() : "Unknown exception"));
                    }
                }
                if (listener != null) {
                    listener.onResponse(data);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // pass-through
                if (listener != null) {
                    listener.onErrorResponse(error);
                }
            }
        };
    }

    //----------------------------------------------------------------
    // DB protocol
    //----------------------------------------------------------------
    @Override
    protected ContentValues getContentValues(DepartmentModel model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_DEPARTMENT_NAME, model.departmentName);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public DepartmentModel build(Cursor cursor) {
        DepartmentModel model =
                new DepartmentModel( cursor.getLong( cursor.getColumnIndex(COLUMN_ID) ));
        model.departmentName = cursor.getString( cursor.getColumnIndex(COLUMN_DEPARTMENT_NAME) );
        model.es_expiresOn = cursor.getLong( cursor.getColumnIndex("es_expiresOn") );
        return model;
    }


    //----------------------------------------------------------------
    // API protocol
    //----------------------------------------------------------------
    @Override
    public DepartmentModel build(JSONObject json) throws JSONException {
        // Both department_id and department_name are required, and either one missing throws
        // JSONException; {"department_id":4,"department_name":"Dairy"} gives a model with key 4
        // and that name.
        DepartmentModel model = new DepartmentModel(json.getLong("department_id"));
        model.departmentName = json.getString("department_name");
        return model;
    }
}
