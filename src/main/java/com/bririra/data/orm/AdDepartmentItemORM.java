/*
 * Maps rows that link an ad department to an ad item between model objects and local table rows.
 * getContentValues turns a model into column values for storing, and build(Cursor) reads the same
 * columns back, so the two must use identical names. build(JSONObject) cannot produce a model. One
 * shared instance lives in a static field, and instance() returns it only after initInstance has
 * created it.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.model.AdDepartmentItemModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDepartmentItemORM extends BaseORM<AdDepartmentItemModel> {

    private static final String COLUMN_AD_DEPARTMENT_IDENTIFIER = "adDepartmentIdentifier";
    private static final String COLUMN_AD_ITEM_IDENTIFIER = "adItemIdentifier";

    /*
     * SINGLETON Handlers
     */
    private static AdDepartmentItemORM mInstance = null;

    /**
     * Each call builds a fresh instance and replaces the stored one, so references taken earlier
     * keep pointing at the old object.
     */
    public static AdDepartmentItemORM initInstance(Context context, long msToExpire) {
        //Create a new instance of AdDepartmentItemORM
        mInstance = new AdDepartmentItemORM( context, msToExpire);
        return mInstance;
    }

    /**
     * Returns null until initInstance has been called at least once.
     */
    public static AdDepartmentItemORM instance() {
        return mInstance;
    }


    // Private constructor
    private AdDepartmentItemORM(Context context, long msToExpire) {
        super(context, "AdDepartmentItem", "adDepartmentItemIdentifier", msToExpire);

    }

    /***************************************************************************
     ********************* AdDepartmentItemModel BASE CODE *********************
     ***************************************************************************/

    @Override
    protected ContentValues getContentValues(AdDepartmentItemModel model) {
        // Must stay in step with build(Cursor): every key written here is read back there under
        // the same name.
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_AD_DEPARTMENT_IDENTIFIER, model.adDepartmentIdentifier);
        values.put(COLUMN_AD_ITEM_IDENTIFIER, model.adItemIdentifier);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public AdDepartmentItemModel build(Cursor cursor) {
       // Every getColumnIndex lookup needs its column in the cursor's projection; a missing column
       // gives -1 and the read then fails.
       AdDepartmentItemModel model = new AdDepartmentItemModel( cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
       model.adDepartmentIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_AD_DEPARTMENT_IDENTIFIER));
       model.adItemIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_AD_ITEM_IDENTIFIER));
       model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
       return model;
    }

    @Override
    /** We should never actually be building AdDepartmentItemModels from API requests */
    public AdDepartmentItemModel build(JSONObject json) throws JSONException {
        // Always throws, so any caller that parses JSON through this class must be ready to handle
        // JSONException.
        throw new JSONException("WHAT ARE YOU DOING?!");
    }
}
