/*
 * Converts recipe search entries between JSON objects, RecipeSearchModel objects and rows of the
 * "RecipeSearch" table, storing only the recipe id, name, thumbnail and image credit of each
 * entry; one shared instance is set by initInstance.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.model.RecipeSearchModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the saving of recipe search results to the local database. This class keeps a single shared instance created through initInstance
 */
public class RecipeSearchORM extends BaseORM<RecipeSearchModel> {

    private static final String TAG = "RecipeSearchORM";

    /**
     * Null until initInstance runs; each later call replaces it.
     */
    private static RecipeSearchORM mInstance;

    public static RecipeSearchORM initInstance(Context context, long msToExpire) {
        mInstance = new RecipeSearchORM(context, msToExpire);
        return mInstance;
    }

    public static RecipeSearchORM instance() {
        return mInstance;
    }

    /**
     * Holds the recipe's id; the row's own key is written separately under COLUMN_ID.
     */
    private static final String COLUMN_RECIPE_ID = "recipeIdentifier";
    /**
     * Spelled "thumbnailUrl", unlike the "thumbnailURL" column of the Recipe table, so the two
     * names cannot be swapped.
     */
    private static final String COLUMN_THUMB_URL = "thumbnailUrl";
    private static final String COLUMN_RECIPE_NAME = "recipeName";
    private static final String COLUMN_IMG_CREDIT = "imageCredit";

    private RecipeSearchORM(Context context, long msToExpire) {
        super(context, "RecipeSearch", "recipeSearchIdentifier", msToExpire);
    }

    @Override
    protected ContentValues getContentValues(RecipeSearchModel model) {
        ContentValues dbValues = new ContentValues();
        dbValues.put(COLUMN_ID, model.getPrimaryKey());
        dbValues.put(COLUMN_RECIPE_ID, model.recipeIdentifier);
        dbValues.put(COLUMN_THUMB_URL, model.thumbnailUrl);
        dbValues.put(COLUMN_RECIPE_NAME, model.recipeName);
        dbValues.put(COLUMN_IMG_CREDIT, model.imageCredit);
        dbValues.put("es_expiresOn", model.es_expiresOn);
        return dbValues;
    }

    @Override
    public RecipeSearchModel build(Cursor cursorResult) {
        RecipeSearchModel model = new RecipeSearchModel(cursorResult.getLong(cursorResult.getColumnIndex(COLUMN_ID)));
        // Both the row's own key and the recipe id are read back, so a search entry keeps both
        // after a round trip.
        model.recipeIdentifier = cursorResult.getLong(cursorResult.getColumnIndex(COLUMN_RECIPE_ID));
        model.thumbnailUrl = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_THUMB_URL));
        model.recipeName = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_RECIPE_NAME));
        model.imageCredit = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_IMG_CREDIT));
        model.es_expiresOn = cursorResult.getLong(cursorResult.getColumnIndex("es_expiresOn"));
        return model;
    }

    @Override
    public RecipeSearchModel build(JSONObject json) throws JSONException {
        // The model is made without an id, so its own key is not taken from JSON. The recipe's id
        // goes into recipeIdentifier instead and becomes 0 when "recipe_id" is missing, while the
        // other missing keys become null.
        RecipeSearchModel model = new RecipeSearchModel();
        model.recipeIdentifier = json.has("recipe_id") ? json.getLong("recipe_id") : 0L;
        model.recipeName = json.has("recipe_name") ? json.getString("recipe_name") : null;
        model.thumbnailUrl = json.has("image_thumbnail") ? json.getString("image_thumbnail") : null;
        model.imageCredit = json.has("image_credit") ? json.getString("image_credit") : null;
        // es_expiresOn is the build time in milliseconds.
        model.es_expiresOn = System.currentTimeMillis();
        return model;
    }
}
