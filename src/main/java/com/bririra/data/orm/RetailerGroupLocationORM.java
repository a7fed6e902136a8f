/*
 * Maps rows of a junction table that links retailer groups to retail locations, one row per group
 * and location pair, into and out of the database. A single shared instance is created by
 * initInstance and then fetched with instance(). join deletes any stored row for the pair and
 * returns a new, unsaved link model. getContentValues and build(Cursor) convert between the model
 * and a row using the same four columns.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupLocationModel;
import com.bririra.data.model.RetailerGroupModel;

import org.json.JSONException;
import org.json.JSONObject;

public class RetailerGroupLocationORM extends BaseORM<RetailerGroupLocationModel> {
    //Singleton pattern.
    private static RetailerGroupLocationORM mInstance;

    /**
     * Each call builds a new instance and replaces the shared one, so instance() returns null
     * until this has run once.
     */
    public static RetailerGroupLocationORM initInstance(final Context context, long msToExpire) {
        mInstance = new RetailerGroupLocationORM(context, msToExpire);
        return mInstance;
    }

    public static RetailerGroupLocationORM instance() {
        return mInstance;
    }

    private static final String COLUMN_RETAILERGROUP_ID = ORM.RetailerGroup.COLUMN_ID;
    private static final String COLUMN_RETAILLOCATION_ID = ORM.RetailLocation.COLUMN_ID;

    /**
     * Passes the table name, the name of its key column and the expiry span up to BaseORM.
     */
    private RetailerGroupLocationORM(final Context context, long msToExpire) {
        super(context, "RetailerGroupLocation", "rglIdentifier", msToExpire);
    }

    public RetailerGroupLocationModel join(RetailerGroupModel rgModel, RetailLocationModel rlModel) {
        // Both keys go into the clause as bare values, so with group key 7 and location key 42 the
        // delete matches rows where the group id column is 7 and the location id column is 42.
        String whereClause = String.format("%s = %s", ORM.RetailerGroup.COLUMN_ID, rgModel.getPrimaryKey());
        whereClause += String.format(" AND %s = %s", ORM.RetailLocation.COLUMN_ID, rlModel.getPrimaryKey());
        //Remove any existing row for this pair so the join stays unique.
        ORM.RetailerGroupLocation.deleteAll(whereClause);

        // Nothing is saved here; the caller has to save the returned model after this delete, as
        // RetailerGroupORM does.
        RetailerGroupLocationModel joinModel = new RetailerGroupLocationModel();
        joinModel.retailerGroupIdentifier = rgModel.getPrimaryKey();
        joinModel.retailLocationIdentifier = rlModel.getPrimaryKey();
        return joinModel;
    }

    @Override
    protected ContentValues getContentValues(RetailerGroupLocationModel model) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, model.getPrimaryKey());
        cv.put(COLUMN_RETAILERGROUP_ID, model.retailerGroupIdentifier);
        cv.put(COLUMN_RETAILLOCATION_ID, model.retailLocationIdentifier);
        // The expiry column is named by a literal here and in build(Cursor), so a rename has to
        // change both.
        cv.put("es_expiresOn", model.es_expiresOn);
        return cv;
    }

    @Override
    public RetailerGroupLocationModel build(Cursor cursor) {
        RetailerGroupLocationModel model = new RetailerGroupLocationModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));

        model.retailerGroupIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_RETAILERGROUP_ID));
        model.retailLocationIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_RETAILLOCATION_ID));
        model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
        return model;
    }

    @Override
    public RetailerGroupLocationModel build(JSONObject json) throws JSONException {
        // Junction rows are never built from JSON; every call throws, so rows come only from join.
        throw new JSONException("WHAT ARE YOU DOING?!");
    }
}
