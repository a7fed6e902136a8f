/*
 * Converts retail locations between JSON objects, RetailLocationModel objects and rows of the
 * "RetailLocation" table, with one shared instance set by initInstance. Opening hours make a round
 * trip as JSON array text. build(JSONObject) hands setHours the text of the "hours" array, and
 * getContentValues turns getHours() back into JSON text for the locationHours column.
 * build(Cursor) then passes that stored text to setHours again.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.model.RetailLocationModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the saving of retail location information to the local database. This class keeps a single shared instance created through initInstance
 */
public class RetailLocationORM extends BaseORM<RetailLocationModel> {

    /**
     * Null until initInstance runs; each later call replaces it.
     */
    private static RetailLocationORM mInstance;

    public static RetailLocationORM initInstance(Context context, long msToExpire) {
        mInstance = new RetailLocationORM(context, msToExpire);
        return mInstance;
    }

    public static RetailLocationORM instance() {
        return mInstance;
    }

    /**
     * Column names used both by getContentValues to write and by build(Cursor) to read, so
     * renaming a constant changes both sides at once.
     */
    private static final String COLUMN_RETAILER_NUMBER = "retailerNumber";
    private static final String COLUMN_NAME = "locationName";
    private static final String COLUMN_ADDRESS = "locationAddress";
    private static final String COLUMN_CITY = "locationCity";
    private static final String COLUMN_STATE = "locationState";
    private static final String COLUMN_ZIP = "locationZip";
    private static final String COLUMN_PHONE = "locationPhone";
    private static final String COLUMN_EMAIL = "locationEmail";
    private static final String COLUMN_FLOOR_PLAN_URL = "locationFloorPlanURL";
    private static final String COLUMN_HOURS = "locationHours";

    private RetailLocationORM(Context context, long msToExpire) {
        super(context, "RetailLocation", "locationIdentifier", msToExpire);
    }

    @Override
    protected ContentValues getContentValues(RetailLocationModel model) {

        // The hours are wrapped in a JSONArray so they fit in one text column; build(Cursor) hands
        // that text back to setHours.
        JSONArray jsonHours = new JSONArray(model.getHours());

        ContentValues dbValues = new ContentValues();
        dbValues.put(COLUMN_ID, model.getPrimaryKey());
        // retailerNumber is stored as a number and read back with getLong.
        dbValues.put(COLUMN_RETAILER_NUMBER, model.retailerNumber);
        dbValues.put(COLUMN_NAME, model.locationName);
        dbValues.put(COLUMN_ADDRESS, model.locationAddress);
        dbValues.put(COLUMN_CITY, model.locationCity);
        dbValues.put(COLUMN_STATE, model.locationState);
        dbValues.put(COLUMN_ZIP, model.locationZip);
        dbValues.put(COLUMN_PHONE, model.locationPhone);
        dbValues.put(COLUMN_EMAIL, model.locationEmail);
        dbValues.put(COLUMN_FLOOR_PLAN_URL, model.locationFloorPlanURL);
        dbValues.put(COLUMN_HOURS, jsonHours.toString());
        dbValues.put("es_expiresOn", model.es_expiresOn);

        return dbValues;
    }

    @Override
    public RetailLocationModel build(Cursor cursorResult) {
        RetailLocationModel model = new RetailLocationModel(cursorResult.getLong(cursorResult.getColumnIndex(COLUMN_ID)));
        model.retailerNumber = cursorResult.getLong(cursorResult.getColumnIndex(COLUMN_RETAILER_NUMBER));
        model.locationName = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_NAME));
        model.locationAddress = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_ADDRESS));
        model.locationCity = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_CITY));
        model.locationState = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_STATE));
        model.locationZip = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_ZIP));
        model.locationPhone = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_PHONE));
        model.locationEmail = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_EMAIL));
        model.locationFloorPlanURL = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_FLOOR_PLAN_URL));

        // The stored hours text goes straight to setHours, so both build paths give setHours the
        // same kind of input: JSON array text.
        String strHours = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_HOURS));
        model.setHours(strHours);

        model.es_expiresOn = cursorResult.getLong(cursorResult.getColumnIndex("es_expiresOn"));

        return model;
    }

    @Override
    public RetailLocationModel build(JSONObject json) throws JSONException {
        // retailer_location_id is required and becomes the model's key; a missing retailer_number
        // becomes 0, and other missing text fields become null.
        RetailLocationModel model = new RetailLocationModel(json.getLong("retailer_location_id"));
        model.retailerNumber = json.has("retailer_number") ? json.getLong("retailer_number") : 0L;
        model.locationName = json.has("display_name") ? json.getString("display_name") : null;
        model.locationAddress = json.has("retailer_address") ? json.getString("retailer_address") : null;
        model.locationCity = json.has("retailer_city") ? json.getString("retailer_city") : null;
        model.locationState = json.has("retailer_state") ? json.getString("retailer_state") : null;
        model.locationZip = json.has("retailer_zip") ? json.getString("retailer_zip") : null;
        model.locationPhone = json.has("retailer_phone") ? json.getString("retailer_phone") : null;
        model.locationEmail = json.has("email") ? json.getString("email") : null;
        model.locationFloorPlanURL = json.has("floor_plan") ? json.getString("floor_plan") : null;
        // Unlike the other fields, "hours" is required and must be a JSON array, or JSONException
        // is thrown.
        model.setHours(json.getJSONArray("hours").toString());

        // es_expiresOn is not set here, so a model built from JSON keeps whatever value its
        // constructor leaves.
        return model;
    }
}
