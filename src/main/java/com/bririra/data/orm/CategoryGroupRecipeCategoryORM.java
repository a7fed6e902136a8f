/*
 * Maps rows of the CategoryGroupRecipeCategory table, each linking one category group key to one
 * recipe category key. join replaces any stored link for a pair with a fresh unsaved model, which
 * CategoryGroupORM saves during its refill. Rows are read back through build(Cursor) and are never
 * built from JSON.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.CategoryGroupModel;
import com.bririra.data.model.CategoryGroupRecipeCategoryModel;
import com.bririra.data.model.RecipeCategoryModel;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryGroupRecipeCategoryORM extends BaseORM<CategoryGroupRecipeCategoryModel> {
    private static final String TAG = "CategoryGroupRecipeCategoryORM";

    private static CategoryGroupRecipeCategoryORM mInstance;
    /**
     * Replaces the shared instance on every call; instance() returns null until this has run.
     */
    public static CategoryGroupRecipeCategoryORM initInstance(Context context, long msToExpire) {
        mInstance = new CategoryGroupRecipeCategoryORM(context, msToExpire);
        return mInstance;
    }

    public static CategoryGroupRecipeCategoryORM instance() {
        return mInstance;
    }

    private CategoryGroupRecipeCategoryORM(Context context, long msToExpire) {
        super(context,
            "CategoryGroupRecipeCategory",
            "cgrcIdentifier",
            msToExpire);
    }

    //----------------------------------------------------------------
    // Model utils
    //----------------------------------------------------------------
    public static final String COLUMN_CATEGORY_GROUP_ID  = "categoryGroupIdentifier";
    public static final String COLUMN_RECIPE_CATEGORY_ID = "recipeCategoryIdentifier";

    /**
     * Builds the where clause by formatting both primary keys straight into the SQL text, using
     * each owning ORM's COLUMN_ID as the column name, and deletes matching rows before the new
     * link exists. The returned model is not saved here, so calling join twice for a pair without
     * saving leaves no row for that pair.
     */
    public CategoryGroupRecipeCategoryModel join(CategoryGroupModel cgModel, RecipeCategoryModel rcModel) {
        // destroy any prior existing join between this category group and recipe category
        String whereClause = String.format("%s = %s", ORM.CategoryGroup.COLUMN_ID, cgModel.getPrimaryKey());
        whereClause += String.format(" AND %s = %s", ORM.RecipeCategory.COLUMN_ID, rcModel.getPrimaryKey());
        ORM.CategoryGroupRecipeCategory.deleteAll(whereClause);

        CategoryGroupRecipeCategoryModel joinModel = new CategoryGroupRecipeCategoryModel();
        // Only the two foreign keys are set; the link's own key and its expiry are left as the
        // no-argument constructor sets them.
        joinModel.categoryGroupIdentifier = cgModel.getPrimaryKey();
        joinModel.recipeCategoryIdentifier = rcModel.getPrimaryKey();

        return joinModel;
    }

    //----------------------------------------------------------------
    // DB protocol
    //----------------------------------------------------------------
    @Override
    protected ContentValues getContentValues(CategoryGroupRecipeCategoryModel model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_CATEGORY_GROUP_ID, model.categoryGroupIdentifier);
        values.put(COLUMN_RECIPE_CATEGORY_ID, model.recipeCategoryIdentifier);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public CategoryGroupRecipeCategoryModel build(Cursor cursor) {
        CategoryGroupRecipeCategoryModel model =
            new CategoryGroupRecipeCategoryModel( cursor.getLong( cursor.getColumnIndex(COLUMN_ID) ));
        // Both foreign keys are read as longs from the columns named by the constants above.
        model.categoryGroupIdentifier = cursor.getLong( cursor.getColumnIndex(COLUMN_CATEGORY_GROUP_ID) );
        model.recipeCategoryIdentifier = cursor.getLong( cursor.getColumnIndex(COLUMN_RECIPE_CATEGORY_ID) );
        model.es_expiresOn = cursor.getLong( cursor.getColumnIndex("es_expiresOn") );
        return model;
    }

    //----------------------------------------------------------------
    // API protocol
    //----------------------------------------------------------------
    @Override
    public CategoryGroupRecipeCategoryModel build(JSONObject json) throws JSONException {
        // Always throws, so a link can only come from join or from a database row.
        throw new JSONException("WHAT ARE YOU DOING?!");
    }
}
