/*
 * Maps rows that link an ad page to an ad item between model objects and local table rows.
 * getContentValues and build(Cursor) use the same column names, so a saved model reads back with
 * the same identifiers. build(JSONObject) never yields a model. instance() returns the shared
 * object only after initInstance has created it.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.model.AdPageItemModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AdPageItemORM extends BaseORM<AdPageItemModel> {

    private static final String COLUMN_PAGE_IDENTIFIER = "adPageIdentifier";
    private static final String COLUMN_AD_ITEM_IDENTIFIER = "adItemIdentifier";

    /*
     * SINGLETON Handlers
     */
    private static AdPageItemORM mInstance = null;

    /**
     * Each call replaces the stored instance, so references taken earlier keep the old object.
     */
    public static AdPageItemORM initInstance(Context context, long msToExpire) {
        //Create a new instance of AdPageItemORM
        mInstance = new AdPageItemORM( context, msToExpire);
        return mInstance;
    }

    /**
     * Returns null until initInstance has been called.
     */
    public static AdPageItemORM instance() {
        return mInstance;
    }


    // Private constructor
    private AdPageItemORM(Context context, long msToExpire) {
        super(context, "AdPageItem", "adPageItemIdentifier", msToExpire);

    }

    /***************************************************************************
     ********************* AdPageItemModel BASE CODE *********************
     ***************************************************************************/

    @Override
    protected ContentValues getContentValues(AdPageItemModel model) {
        // Must match the names that build(Cursor) reads back.
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_PAGE_IDENTIFIER, model.adPageIdentifier);
        values.put(COLUMN_AD_ITEM_IDENTIFIER, model.adItemIdentifier);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public AdPageItemModel build(Cursor cursor) {
       // Each column must be in the cursor's projection, or getColumnIndex gives -1 and the read
       // fails.
       AdPageItemModel model = new AdPageItemModel( cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
       model.adPageIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_PAGE_IDENTIFIER));
       model.adItemIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_AD_ITEM_IDENTIFIER));
       model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
       return model;
    }

    @Override
    /** We should never actually be building AdPageItemModels from API requests */
    public AdPageItemModel build(JSONObject json) throws JSONException {
        // Returns null for every input, so any caller must check the result before using it.
        return null;
    }
}
