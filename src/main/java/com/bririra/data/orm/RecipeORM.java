/*
 * Converts recipes between JSON objects, RecipeModel objects and rows of the "Recipe" table, and
 * adds two network paths. findById wraps the caller's listener so that a null-error callback from
 * the base class fetches that one recipe, saves it and forwards the response. getRecipeByKey
 * filters the stored recipes by name for an immediate answer and also sends a keyword search.
 * getRecipeByKeyListener saves the results of that search both as recipes and as TrendingRecipe
 * rows, then calls the caller's listener. List fields such as ingredients are kept as JSON array
 * text, and one shared instance is set by initInstance.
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
import com.bririra.data.model.RecipeModel;
import com.bririra.data.model.TrendingRecipeModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the saving of recipe information to the local database, and can reload data from a remote source on demand. This class keeps a single shared instance created through initInstance
 */

public class RecipeORM extends BaseORM<RecipeModel> {

    private static final String TAG = "RecipeORM";

    /**
     * Null until initInstance runs; each later call replaces it.
     */
    private static RecipeORM mInstance;

    public static RecipeORM initInstance(Context context, long msToExpire) {
        mInstance = new RecipeORM(context, msToExpire);
        return mInstance;
    }

    public static RecipeORM instance() {
        return mInstance;
    }

    private static final String COLUMN_RECIPE_NAME = "recipeName";
    private static final String COLUMN_IMG_URL = "imageURL";
    private static final String COLUMN_THUMB_URL = "thumbnailURL";
    private static final String COLUMN_IMG_CREDIT = "imageCredit";
    private static final String COLUMN_HEADER = "header";
    private static final String COLUMN_INGREDIENTS = "ingredients";
    private static final String COLUMN_INSTRUCTIONS = "instructions";
    private static final String COLUMN_NUTRITION = "nutrition";
    private static final String COLUMN_WINE_PAIRINGS = "winePairings";
    private RecipeORM(Context context, long msToExpire) {
        super(context, "Recipe", "recipeIdentifier", msToExpire);
    }

    @Override
    public RecipeModel findById(long modelId, DataListener listener) {
        // The caller's listener is wrapped together with the requested id, so that a null-error
        // callback can refetch exactly that recipe.
        return super.findById(modelId, getRecipeDataListener(modelId, listener));
    }

    private DataListener getRecipeDataListener(final Long modelId, final DataListener listener) {

        return new DataListener() {

            @Override
            public void onResponse(JSONObject data) {
                if (listener != null) {
                    listener.onResponse(data);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a null error triggers the fetch; any other error is dropped, and the
                // caller's listener is not told.
                if (error == null) {
                    // For id 17 the path is "/recipe/17"; the request sends no query arguments.
                    String endPoint = String.format("/recipe/%s", modelId);
                    // The caller's listener is also the error listener, so network failures reach
                    // it directly rather than passing through this wrapper.
                    APIRequest request = new APIRequest(Request.Method.GET, endPoint, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject data) {

                            if (data != null) {
                                try {
                                    Log.d(TAG, "SAVING RECIPE");
                                    // Here "recipes" holds a single object, not the array the
                                    // keyword search returns; getJSONObject throws if the key is
                                    // missing or holds an array.
                                    JSONObject objRecipe = data.getJSONObject("recipes");
                                    RecipeModel recipeModel = ORM.Recipe.build(objRecipe);
                                    ORM.Recipe.save(recipeModel);
                                } catch (JSONException err) {
                                    // A parse failure is only logged; nothing new is saved, but
                                    // the listener below still receives the raw response.
                                    Log.e(TAG, err.getMessage());
                                }
                            }
                            if (listener != null) {
                                listener.onResponse(data);
                            }

                        }

                    }, listener);
                    VolleyManager.instance().dispatch(request);
                }
            }

        };

    }

    /**
     * Runs the same search with no listener, so the network results are still saved but no one is
     * told when they arrive.
     */
    public List<RecipeModel> getRecipeByKey(String key, int start_index, int end_index) {
        return getRecipeByKey(key, start_index, end_index, null);
    }
    
    /**
     * Returns the locally cached recipes whose name holds the key, ignoring case. The cache holds
     * only the recipes loaded so far, so the keyword search always runs, and its results are saved
     * and delivered later through listener. The return value here may then be empty.
     */
    public List<RecipeModel> getRecipeByKey(String key, int start_index, int end_index, final DataListener listener) {

        // The stored recipes are pruned in place to those whose name contains key, ignoring case:
        // key "PIE" keeps "Apple pie" and drops any recipe with a null name.
        List<RecipeModel> dsReturn = this.getAll();
        for (Iterator<RecipeModel> iter = dsReturn.iterator(); iter.hasNext(); ) {
            String name = iter.next().recipeName;
            // Locale.US makes the lowercasing independent of the device locale, so the same
            // letters compare equal on every device.
            if (name == null || !name.toLowerCase(Locale.US).contains(key.toLowerCase(Locale.US))) {
                iter.remove();
            }
        }

        final DataListener recipeByKeyListener = getRecipeByKeyListener(listener);

        Map<String, String> args = new HashMap<String, String>();
        args.put("keyword", key);
        // Both indices travel as decimal strings; for example, 0 and 20 become "0" and "20".
        args.put("start_index", Integer.toString(start_index));
        args.put("end_index", Integer.toString(end_index));

        // The wrapping listener serves as both the success and the error listener, so errors reach
        // the caller through its onErrorResponse.
        APIRequest request = new APIRequest(Request.Method.GET, "/recipe/", args, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                recipeByKeyListener.onResponse(response);
            }

        }, recipeByKeyListener);
        VolleyManager.instance().dispatch(request);

        // This list is built before the request is sent, so recipes found by this search are
        // stored only afterwards and appear in later calls, not in this return value.
        return dsReturn;
    }

    /**
     * Saves the recipes of a keyword search and marks each of them as a trending recipe
     *
     * @return A DataListener listener for the request object
     */

    private DataListener getRecipeByKeyListener(final DataListener listener)
    {
        return new DataListener() {

            @Override
            public void onResponse(JSONObject data) {

                try {

                    if (data != null) {

                        if (data.has("recipes")) {

                            // getJSONArray throws if "recipes" is not an array, and the loop is
                            // then skipped.
                            JSONArray raRecipes = data.getJSONArray("recipes");
                            for (int i = 0; i < raRecipes.length(); i++) {

                                JSONObject objRecipe = raRecipes.getJSONObject(i);
                                RecipeModel recipeModel = ORM.Recipe.build(objRecipe);
                                ORM.Recipe.save(recipeModel);

                                TrendingRecipeModel joinModel = new TrendingRecipeModel();
                                // The join row carries the recipe's key, so the recipe must
                                // already be saved under that key, and the name, thumbnail and
                                // credit that its table requires.
                                joinModel.recipeIdentifier = recipeModel.getPrimaryKey();
                                joinModel.recipeName = recipeModel.recipeName;
                                joinModel.thumbnailUrl = recipeModel.thumbnailURL;
                                joinModel.imageCredit = recipeModel.imageCredit;
                                ORM.TrendingRecipe.save(joinModel);

                            }

                        }

                    }

                } catch (JSONException err) {
                    // A JSONException ends the loop early; recipes and join rows saved so far
                    // stay, and the caller still receives the whole response.
                    Log.e(TAG, err != null ? err.getMessage() : "Unknown error");
                }

                if (listener != null) {
                    listener.onResponse(data);
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are passed on unchanged.
                if (listener != null) {
                    listener.onErrorResponse(error);
                }
            }

        };

    }

    @Override
    protected ContentValues getContentValues(RecipeModel model) {
        ContentValues dbValues = new ContentValues();
        // The list fields are stored as the JSON text that build(JSONObject) produced.
        dbValues.put(COLUMN_ID, model.getPrimaryKey());
        dbValues.put(COLUMN_RECIPE_NAME, model.recipeName);
        dbValues.put(COLUMN_IMG_URL, model.imageURL);
        dbValues.put(COLUMN_THUMB_URL, model.thumbnailURL);
        dbValues.put(COLUMN_IMG_CREDIT, model.imageCredit);
        dbValues.put(COLUMN_HEADER, model.header);
        dbValues.put(COLUMN_INGREDIENTS, model.ingredients);
        dbValues.put(COLUMN_INSTRUCTIONS, model.instructions);
        dbValues.put(COLUMN_NUTRITION, model.nutrition);
        dbValues.put(COLUMN_WINE_PAIRINGS, model.winePairings);
        dbValues.put("es_expiresOn", model.es_expiresOn);
        return dbValues;
    }

    @Override
    public RecipeModel build(Cursor cursorResult) {
        RecipeModel model = new RecipeModel(cursorResult.getLong(cursorResult.getColumnIndex(COLUMN_ID)));
        model.recipeName = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_RECIPE_NAME));
        model.imageURL = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_IMG_URL));
        model.thumbnailURL = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_THUMB_URL));
        model.imageCredit = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_IMG_CREDIT));
        model.header = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_HEADER));
        model.ingredients = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_INGREDIENTS));
        model.instructions = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_INSTRUCTIONS));
        model.nutrition = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_NUTRITION));
        model.winePairings = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_WINE_PAIRINGS));
        model.es_expiresOn = cursorResult.getLong(cursorResult.getColumnIndex("es_expiresOn"));
        return model;
    }

    @Override
    public RecipeModel build(JSONObject json) throws JSONException {
        // recipe_id is the only required key; every other missing key becomes null. The five list
        // fields must be JSON arrays when present and are kept as JSON text; for example, an
        // ingredients array holding "1 egg" is stored as the string ["1 egg"].
        RecipeModel model = new RecipeModel(json.getLong("recipe_id"));
        model.recipeName = json.has("recipe_name") ? json.getString("recipe_name") : null;
        model.imageURL = json.has("image") ? json.getString("image") : null;
        model.thumbnailURL = json.has("image_thumbnail") ? json.getString("image_thumbnail") : null;
        model.imageCredit = json.has("image_credit") ? json.getString("image_credit") : null;
        model.header = json.has("header") ? json.getJSONArray("header").toString() : null;
        model.ingredients = json.has("ingredients") ? json.getJSONArray("ingredients").toString() : null;
        model.instructions = json.has("instructions") ? json.getJSONArray("instructions").toString() : null;
        model.nutrition = json.has("nutrition") ? json.getJSONArray("nutrition").toString() : null;
        // This key contains a space, unlike every other key read here.
        model.winePairings = json.has("wine pairings") ? json.getJSONArray("wine pairings").toString() : null;
        // es_expiresOn is the build time in milliseconds.
        model.es_expiresOn = System.currentTimeMillis();
        return model;
    }
}
