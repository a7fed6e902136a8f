/*
 * Converts recipe categories between JSON objects, RecipeCategoryModel objects and rows of the
 * "RecipeCategory" table, with one shared instance set by initInstance; unlike the program and
 * recipe classes, it adds no network refresh.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.model.RecipeCategoryModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the saving of recipe category information to the local database. This class keeps a single shared instance created through initInstance
 */
public class RecipeCategoryORM extends BaseORM<RecipeCategoryModel> {

    /**
     * Null until initInstance runs; each later call replaces it.
     */
    private static RecipeCategoryORM mInstance;

    public static RecipeCategoryORM initInstance(Context context, long msToExpire) {
        mInstance = new RecipeCategoryORM(context, msToExpire);
        return mInstance;
    }

    public static RecipeCategoryORM instance() {
        return mInstance;
    }

    private static final String COLUMN_RECIPE_COUNT = "recipeCount";
    private static final String COLUMN_CATEGORY_NAME = "categoryName";

    private RecipeCategoryORM(Context context, long msToExpire) {
        super(context, "RecipeCategory", "recipeCategoryIdentifier", msToExpire);
    }

    @Override
    protected ContentValues getContentValues(RecipeCategoryModel model) {
        ContentValues dbValues = new ContentValues();
        dbValues.put(COLUMN_ID, model.getPrimaryKey());
        dbValues.put(COLUMN_RECIPE_COUNT, model.recipeCount);
        dbValues.put(COLUMN_CATEGORY_NAME, model.categoryName);
        dbValues.put("es_expiresOn", model.es_expiresOn);
        return dbValues;
    }

    @Override
    public RecipeCategoryModel build(Cursor cursorResult) {
        RecipeCategoryModel model = new RecipeCategoryModel(cursorResult.getLong(cursorResult.getColumnIndex(COLUMN_ID)));
        // recipeCount is read as an int, matching how build(JSONObject) parses it.
        model.recipeCount = cursorResult.getInt(cursorResult.getColumnIndex(COLUMN_RECIPE_COUNT));
        model.categoryName = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_CATEGORY_NAME));
        model.es_expiresOn = cursorResult.getLong(cursorResult.getColumnIndex("es_expiresOn"));
        return model;
    }

    @Override
    public RecipeCategoryModel build(JSONObject json) throws JSONException {
        // category_id is required, and JSONException is thrown when it is absent; a missing
        // recipe_count becomes 0 and a missing category_name becomes null.
        RecipeCategoryModel model = new RecipeCategoryModel(json.getLong("category_id"));
        model.recipeCount = json.has("recipe_count") ? json.getInt("recipe_count") : 0;
        model.categoryName = json.has("category_name") ? json.getString("category_name") : null;
        // es_expiresOn is not set here, so a model built from JSON keeps whatever value its
        // constructor leaves.
        return model;
    }
}
