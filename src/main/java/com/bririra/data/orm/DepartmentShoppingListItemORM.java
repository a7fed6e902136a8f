/*
 * Maps rows of the DepartmentShoppingListItem table, each tying a department key to a shopping
 * list item key together with a department type. Rows are written from a model's fields and read
 * back from a cursor using the same column names; no JSON form is built.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.model.DepartmentShoppingListItemModel;

import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentShoppingListItemORM extends BaseORM<DepartmentShoppingListItemModel> {
    private static final String COLUMN_DEPARTMENT_IDENTIFIER = "departmentIdentifier";
    private static final String COLUMN_SHOPPING_LIST_IDENTIFIER = "shoppingListItemIdentifier";
    private static final String COLUMN_DEPARTMENT_TYPE = "departmentType";

    private static DepartmentShoppingListItemORM mInstance;
    /**
     * Replaces the shared instance on each call; instance() returns null until this has run.
     */
    public static DepartmentShoppingListItemORM initInstance(Context context, long msToExpire) {
        mInstance = new DepartmentShoppingListItemORM(context, msToExpire);
        return mInstance;
    }

    public static DepartmentShoppingListItemORM instance() {
        return mInstance;
    }

    private DepartmentShoppingListItemORM(Context context, long msToExpire) {
        super(context,
            "DepartmentShoppingListItem",
            "dslItemIdentifier",
            msToExpire);
    }

    //----------------------------------------------------------------
    // DB protocol
    //----------------------------------------------------------------
    @Override
    protected ContentValues getContentValues(DepartmentShoppingListItemModel model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        // The three link fields are stored as the model holds them, and build(Cursor) reads all
        // three back as longs.
        values.put(COLUMN_DEPARTMENT_IDENTIFIER, model.departmentIdentifier);
        values.put(COLUMN_SHOPPING_LIST_IDENTIFIER, model.shoppingListItemIdentifier);
        values.put(COLUMN_DEPARTMENT_TYPE, model.departmentType);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public DepartmentShoppingListItemModel build(Cursor cursor) {
        DepartmentShoppingListItemModel model =
                new DepartmentShoppingListItemModel( cursor.getLong( cursor.getColumnIndex(COLUMN_ID) ));
        model.departmentIdentifier = cursor.getLong( cursor.getColumnIndex(COLUMN_DEPARTMENT_IDENTIFIER) );
        model.shoppingListItemIdentifier = cursor.getLong( cursor.getColumnIndex(COLUMN_SHOPPING_LIST_IDENTIFIER) );
        // The department type is read as a long, like the two keys.
        model.departmentType = cursor.getLong( cursor.getColumnIndex(COLUMN_DEPARTMENT_TYPE) );
        model.es_expiresOn = cursor.getLong( cursor.getColumnIndex("es_expiresOn") );
        return model;
    }

    //----------------------------------------------------------------
    // API protocol
    //----------------------------------------------------------------
    @Override
    public DepartmentShoppingListItemModel build(JSONObject json) throws JSONException {
        // Always throws, so these rows come only from the database or from models built directly
        // in code.
        throw new JSONException("WHAT ARE YOU DOING?!");
    }
}
