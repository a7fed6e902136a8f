/*
 * Keeps the logged-in user's recipe box in the local UserRecipeBox table and mirrors changes to
 * the server. save and delete first change the local row through the base class and, on success,
 * send a POST or DELETE to /user/{id}/recipe/{recipeId} without waiting for its result. dispatch
 * downloads the whole box and rewrites the local rows through saveLocal, which skips the server
 * call. Each server path reads user_id from the "user" preferences written at login and skips the
 * request when it is absent or not positive; getAll returns null in that case.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.UserRecipeBoxModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRecipeBoxORM extends BaseORM<UserRecipeBoxModel> {

    private static final String TAG = "UserRecipeBoxORM";

    /**
     * Column names of the local table; getContentValues and build(Cursor) must use this same set.
     */
    private static final String COLUMN_USER_ID =        "userIdentifier";
    private static final String COLUMN_RECIPE_ID =      "recipeIdentifier";
    private static final String COLUMN_DATE_MODIFIED =  "dateModified";
    private static final String COLUMN_RECIPE_NAME =    "recipeName";
    private static final String COLUMN_IMAGE_THUMBNAIL = "imageThumbnail";

    /**
     * Process-wide instance: instance() returns null until initInstance runs, and each
     * initInstance call replaces the previous instance.
     */
    private static UserRecipeBoxORM mInstance;
    public static UserRecipeBoxORM initInstance(Context context, long expires) {
        mInstance = new UserRecipeBoxORM(context, expires);
        return mInstance;
    }

    public static UserRecipeBoxORM instance() {
        return mInstance;
    }

    private UserRecipeBoxORM(Context context, long expires) {

        super(context, "UserRecipeBox", "userRecipeBoxIdentifier", expires);
    }

    /**
     * Saves only the local row through the base one-argument save, so rows copied from the server
     * are not posted back to it.
     */
    public boolean saveLocal(UserRecipeBoxModel recipe) {
        return super.save(recipe);
    }

    @Override
    public boolean save(UserRecipeBoxModel recipe, DataListener listener) {

        if (super.save(recipe, listener)) {

            SharedPreferences prefs = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);

            if (prefs.contains("user_id")) {

                long user_id = prefs.getLong("user_id", 0);

                if (user_id > 0) {

                    String reqEndPoint = String.format("/user/%s/recipe/%s", user_id, recipe.recipeIdentifier);
                    APIRequest recipeMutation = new APIRequest(Request.Method.POST, reqEndPoint, null, null, null);
                    VolleyManager.instance().dispatch(recipeMutation);
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean delete(UserRecipeBoxModel recipe, DataListener listener) {

        if (super.delete(recipe, listener)) {

            SharedPreferences prefs = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);

            if (prefs.contains("user_id")) {

                long user_id = prefs.getLong("user_id", 0);

                if (user_id > 0) {

                    String reqEndPoint = String.format("/user/%s/recipe/%s", user_id, recipe.recipeIdentifier);
                    APIRequest recipeMutation = new APIRequest(Request.Method.DELETE, reqEndPoint, null, null, null);
                    VolleyManager.instance().dispatch(recipeMutation);
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Does nothing, not even a listener callback, when no positive user_id is stored.
     */
    public void dispatch(final DataListener listener){

        SharedPreferences prefs = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);

        if (prefs.contains("user_id")) {

            long user_id = prefs.getLong("user_id", 0);

            if (user_id > 0) {

                String reqEndPoint = String.format("/user/%s/recipe", user_id);
                // The listener is also passed as Volley's error listener, so a failed request
                // reaches its onErrorResponse directly.
                APIRequest recipeRequest = new APIRequest(Request.Method.GET, reqEndPoint, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // Each reply replaces the local rows, so overlapping fetches store
                                // the box once. After a failed request the local box stays as it was.
                                ORM.UserRecipeBox.deleteAll(null);

                                // A malformed entry stops the loop but keeps the recipes saved
                                // before it, and the listener still gets onResponse afterwards. A
                                // reply without "recipes" leaves the box empty.
                                try {
                                    if (response != null && response.has("recipes")) {

                                        JSONArray raRecipes = response.getJSONArray("recipes");

                                        for(int i = 0; i < raRecipes.length(); i++) {

                                            // build and save
                                            ORM.UserRecipeBox.saveLocal(ORM.UserRecipeBox.build(raRecipes.getJSONObject(i)));
                                        }
                                    }

                                }catch(JSONException err) {
                                    Log.e(TAG, (err != null ? err.getMessage() : "Unknown error"));
                                }

                                if (listener != null) {
                                    listener.onResponse(response);
                                }
                            }
                        },
                        listener);

                VolleyManager.instance().dispatch(recipeRequest);
            }
        }
    }

    @Override
    public List<UserRecipeBoxModel> getAll(DataListener listener) {

        SharedPreferences prefs = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);

        if (prefs.contains("user_id")) {

            long userId = prefs.getLong("user_id", 0);

            if (userId > 0) {
                String whereCond = String.format("%s = %s", ORM.User.COLUMN_ID, userId);
                return super.getAll(whereCond, getUserRecipeBoxListener(listener));
            }
        }
        return null;
    }

    /**
     * Wraps the caller's listener so the base class can call it even when the caller passed null.
     */
    private DataListener getUserRecipeBoxListener(final DataListener listener) {

        return new DataListener() {

            @Override
            public void onResponse(JSONObject response) {

                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                if (listener != null) {
                    listener.onErrorResponse(error);
                }
            }
        };
    }

    @Override
    protected ContentValues getContentValues(UserRecipeBoxModel recipeBox) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, recipeBox.getPrimaryKey());
        values.put(COLUMN_RECIPE_ID, recipeBox.recipeIdentifier);
        values.put(COLUMN_USER_ID, recipeBox.userIdentifier);
        values.put(COLUMN_DATE_MODIFIED, recipeBox.dateModified);
        values.put(COLUMN_RECIPE_NAME, recipeBox.recipeName);
        values.put(COLUMN_IMAGE_THUMBNAIL, recipeBox.thumbnailUrl);
        values.put("es_expiresOn", recipeBox.es_expiresOn);

        return values;
    }

    @Override
    public UserRecipeBoxModel build(Cursor cursor) {

        UserRecipeBoxModel userBox = new UserRecipeBoxModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        userBox.recipeIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_RECIPE_ID));
        userBox.userIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_USER_ID));
        userBox.dateModified = cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_MODIFIED));
        userBox.recipeName = cursor.getString(cursor.getColumnIndex(COLUMN_RECIPE_NAME));
        userBox.thumbnailUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_THUMBNAIL));
        userBox.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));

        return userBox;
    }

    @Override
    public UserRecipeBoxModel build(JSONObject serverObj) throws JSONException {

        UserRecipeBoxModel userBox = new UserRecipeBoxModel();
        userBox.dateModified = serverObj.getLong("added_date");
        userBox.recipeIdentifier = serverObj.getLong("recipe_id");
        userBox.recipeName = serverObj.getString("recipe_name");
        userBox.thumbnailUrl = serverObj.getString("image_thumbnail");

        return userBox;
    }
}
