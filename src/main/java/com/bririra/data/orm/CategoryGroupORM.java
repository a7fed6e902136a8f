/*
 * Stores category groups in the CategoryGroup table and, when a read of that table reports a null
 * error, refills three tables from the /recipecategories/ endpoint. getAll wraps the caller's
 * listener, so successes pass straight through while a null error starts the fetch. The fetch
 * clears CategoryGroup, RecipeCategory and CategoryGroupRecipeCategory, then rebuilds them group
 * by group through the shared ORM singletons. Groups are not parsed from JSON; each one is created
 * locally and given its index in the reply as its position.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.CategoryGroupModel;
import com.bririra.data.model.CategoryGroupRecipeCategoryModel;
import com.bririra.data.model.RecipeCategoryModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryGroupORM extends BaseORM<CategoryGroupModel> {
    private static final String TAG = "CategoryGroupORM";
    private static final String COLUMN_POSITION = "categoryPosition";

    private static CategoryGroupORM mInstance;
    /**
     * Each call replaces the shared instance, so instance() returns whichever was built last, and
     * null before any call.
     */
    public static CategoryGroupORM initInstance(Context context, long msToExpire) {
        mInstance = new CategoryGroupORM(context, msToExpire);
        return mInstance;
    }

    public static CategoryGroupORM instance() {
        return mInstance;
    }

    private CategoryGroupORM(Context context, long msToExpire) {
        super(context, "CategoryGroup", "categoryGroupIdentifier", msToExpire);
    }

    @Override
    public List<CategoryGroupModel> getAll(DataListener listener) {
        // The base query gets the wrapper rather than the caller's listener, so a null error from
        // it starts the network refill below.
        return super.getAll(getCGRCDataListener(listener));
    }

    private DataListener getCGRCDataListener(final DataListener listener) {
        return new DataListener() {
            /* pass-through success response handler */
            @Override
            public void onResponse(JSONObject data) {
                if (listener != null) {
                    listener.onResponse(data);
                }
            }

            /* on a null error, attempt to retrieve category data from API */
            @Override
            public void onErrorResponse(VolleyError error) {
                // The caller's onErrorResponse is still called below with the same null error.
                // That happens right after dispatch, before this request completes, so the caller
                // also gets onResponse later, or onErrorResponse when the reply does not parse.
                if (error == null) {
                    // The caller's listener is passed as the request's error listener, so network
                    // failures skip the wrapper and reach the caller unchanged.
                    APIRequest request = new APIRequest(Request.Method.GET, "/recipecategories/", null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject data) {
                                try {
                                    if (data.has("categories")) {
                                        // The three tables are emptied only when the reply has a
                                        // categories array; a reply without one clears nothing and
                                        // is still passed to onResponse below.
                                        ORM.CategoryGroup.deleteAll(null);
                                        ORM.RecipeCategory.deleteAll(null);
                                        ORM.CategoryGroupRecipeCategory.deleteAll(null);

                                        JSONArray raCats = data.getJSONArray("categories");
                                        // Each element is one group, and its index becomes the
                                        // position: for [{"A":[x,y]},{"B":[z]}] this saves groups
                                        // at positions 0 and 1, recipe categories x, y and z, and
                                        // three join rows.
                                        for (int i=0;i<raCats.length();i++) {
                                            CategoryGroupModel cgModel = new CategoryGroupModel();
                                            cgModel.categoryPosition = i;

                                            Log.d("DB", "Saving CategoryGroup");
                                            // The group is saved before any join below reads its
                                            // primary key.
                                            ORM.CategoryGroup.save(cgModel);
                                            JSONObject jsonGroup = raCats.getJSONObject(i);
                                            // Each key of a group object must map to an array of
                                            // recipe categories; the key names are only iterated,
                                            // never stored.
                                            Iterator<String> iter = jsonGroup.keys();
                                            while (iter.hasNext()) {
                                                String key = iter.next();
                                                JSONArray raRecipeCats = jsonGroup.getJSONArray(key);
                                                List<RecipeCategoryModel> lstRecipeCats = new ArrayList<RecipeCategoryModel>();
                                                for (int k=0;k<raRecipeCats.length();k++) {
                                                    RecipeCategoryModel rcModel = ORM.RecipeCategory.build(raRecipeCats.getJSONObject(k));
                                                    ORM.RecipeCategory.save(rcModel);
                                                    lstRecipeCats.add(rcModel);

                                                    // join removes any earlier row for this pair and
                                                    // returns an unsaved row, which the next line
                                                    // stores.
                                                    CategoryGroupRecipeCategoryModel joinModel = ORM.CategoryGroupRecipeCategory.join(cgModel, rcModel);
                                                    ORM.CategoryGroupRecipeCategory.save(joinModel);
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (JSONException err) {
                                    // A parse failure stops the rebuild where it is, so rows
                                    // cleared or saved before it stay as they are; the caller then
                                    // gets a ParseError and no onResponse.
                                    Log.e(TAG, (err != null ? err.getMessage() : "Unknown error"));
                                    if (listener != null) {
                                        listener.onErrorResponse(new ParseError(err));
                                    }
                                    return;
                                }
                                if (listener != null) {
                                    listener.onResponse(data);
                                }
                            }
                        },
                        listener);
                    VolleyManager.instance().dispatch(request);
                }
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
    protected ContentValues getContentValues(CategoryGroupModel model) {
        ContentValues values = new ContentValues();
        // The columns written here must match the ones read back in build(Cursor).
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_POSITION, model.categoryPosition);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public CategoryGroupModel build(Cursor cursor) {
        CategoryGroupModel model =
                new CategoryGroupModel( cursor.getLong( cursor.getColumnIndex(COLUMN_ID) ));
        // The position is stored and read as a long, holding the index from the API reply.
        model.categoryPosition = cursor.getLong( cursor.getColumnIndex(COLUMN_POSITION) );
        model.es_expiresOn = cursor.getLong( cursor.getColumnIndex("es_expiresOn") );
        return model;
    }

    //----------------------------------------------------------------
    // API protocol
    //----------------------------------------------------------------
    @Override
    public CategoryGroupModel build(JSONObject json) throws JSONException {
        // Always throws: in this code groups are created locally during the refill, not built from
        // API JSON.
        throw new JSONException("WHAT ARE YOU DOING?!");
    }
}
