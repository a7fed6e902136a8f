/*
 * Stores and reads the link between a user and a retailer group, along with a default-group flag
 * and a selected location, through BaseORM on the "UserRetailerGroup" table. initInstance creates
 * the single shared instance, and instance() returns it, or null until initInstance has run.
 * getPrimaryGroup returns the first row flagged as default. When no such row exists, it builds an
 * unsaved model from the "globals" preferences or, if those are unset, from the caller with id 1
 * and that group's first location. save removes rows for the same user and group pair and calls
 * deleteAll(null) on each ad-related ORM before handing the model to the base save.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.data.model.UserRetailerGroupModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRetailerGroupORM extends BaseORM<UserRetailerGroupModel> {
    private static UserRetailerGroupORM mInstance;
    private static final String COLUMN_USER_ID = ORM.User.COLUMN_ID;
    private static final String COLUMN_RETAILER_GROUP = ORM.RetailerGroup.COLUMN_ID;
    private static final String COLUMN_DEFAULT_GROUP = "defaultGroup";
    private static final String COLUMN_SELECTED_LOCATION_ID = "selectedLocationIdentifier";

    /**
     * Each call replaces any earlier instance, so callers holding the old one keep using a
     * separate object; expireTimeInMS is passed to BaseORM unchanged.
     */
    public static UserRetailerGroupORM initInstance(Context appContext, long expireTimeInMS) {
        mInstance = new UserRetailerGroupORM(appContext, expireTimeInMS);
        return mInstance;
    }

    public static UserRetailerGroupORM instance() {
        return mInstance;
    }

    private UserRetailerGroupORM(Context appContext, long expireTimeInMS) {
        super(appContext, "UserRetailerGroup", "userRetailerGroupIdentifier", expireTimeInMS);
    }

    public UserRetailerGroupModel getPrimaryGroup() {
        // The condition is "defaultGroup = 1", so only rows whose flag is exactly 1 count as
        // primary, and when several match the first one returned by getAll wins.
        String whereCond = String.format("%s = %s", COLUMN_DEFAULT_GROUP, 1);
        List<UserRetailerGroupModel> lstModels = getAll(whereCond);
        UserRetailerGroupModel ret;
        if (lstModels == null || lstModels.size() < 1) {
            ret = new UserRetailerGroupModel();
            // This fallback model is only returned and never saved here, and it carries
            // userIdentifier 0 rather than a real user id.
            ret.userIdentifier = 0;
            long userPrefGroup = APP_CONTEXT.getSharedPreferences("globals", Context.MODE_PRIVATE)
                    .getLong(ORM.RetailerGroup.TABLE_NAME, 0);
            long userPrefLocation = APP_CONTEXT.getSharedPreferences("globals", Context.MODE_PRIVATE)
                    .getLong(ORM.RetailLocation.TABLE_NAME, 0);
            // Both preference ids must be non-zero to be used; 0 is the default when a key is
            // unset, so with group 5 and location 0 both values are ignored and the caller record
            // decides instead.
            if (userPrefGroup == 0 || userPrefLocation == 0) {
                CallerModel caller = ORM.Caller.findById(1);
                // The retailer group id takes priority over the marketing group id. If the caller
                // is null or both ids are not positive, retailerGroupIdentifier keeps the model's
                // default and findById below looks up that value.
                if (caller != null && caller.retailerGroupIdentifier > 0) {
                    ret.retailerGroupIdentifier = caller.retailerGroupIdentifier;
                } else if (caller != null && caller.marketingGroupIdentifier > 0) {
                    ret.retailerGroupIdentifier = caller.marketingGroupIdentifier;
                }
                // fall back to the first location of the chosen retailer group
                RetailerGroupModel rgModel = ORM.RetailerGroup.findById(ret.retailerGroupIdentifier);
                // When the group is not found or has no locations, selectedLocationIdentifier
                // stays unset; otherwise the first location in the list is chosen.
                List<RetailLocationModel> lstLocations = rgModel != null ? rgModel.getRetailLocations() : null;
                if (lstLocations != null && lstLocations.size() > 0) {
                    ret.selectedLocationIdentifier = lstLocations.get(0).getPrimaryKey();
                }
            } else {
                ret.retailerGroupIdentifier = userPrefGroup;
                ret.selectedLocationIdentifier = userPrefLocation;
            }
        } else {
            ret = lstModels.get(0);
        }
        return ret;
    }

    @Override
    protected ContentValues getContentValues(UserRetailerGroupModel model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_USER_ID, model.userIdentifier);
        values.put(COLUMN_DEFAULT_GROUP, model.defaultGroup);
        values.put(COLUMN_SELECTED_LOCATION_ID, model.selectedLocationIdentifier);
        values.put(COLUMN_RETAILER_GROUP, model.retailerGroupIdentifier);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public UserRetailerGroupModel build(Cursor cursor) {
        // Every column is looked up by name, so the cursor must include all six columns read here.
        UserRetailerGroupModel model = new UserRetailerGroupModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        model.userIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_USER_ID));
        model.defaultGroup = cursor.getLong(cursor.getColumnIndex(COLUMN_DEFAULT_GROUP));
        model.selectedLocationIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_SELECTED_LOCATION_ID));
        model.retailerGroupIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_RETAILER_GROUP));
        model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
        return model;
    }

    @Override
    public UserRetailerGroupModel build(JSONObject json) throws JSONException {
        // Building from JSON is not supported for this table, and every call throws.
        throw new JSONException("WHAT ARE YOU DOING?!");
    }

    @Override
    public boolean save(UserRetailerGroupModel model) {
        // The ids are inserted straight into the SQL text, so this matches rows where both the
        // user id and the retailer group id are equal to the model's.
        String whereClause = String.format("%s = %s", ORM.User.COLUMN_ID, model.userIdentifier);
        whereClause += String.format(" AND %s = %s", ORM.RetailerGroup.COLUMN_ID, model.retailerGroupIdentifier);
        // Existing rows for this user and group pair are removed before the base save writes the
        // model.
        deleteAll(whereClause);

        // clear all cached ad data
        ORM.AdPageItem.deleteAll(null);
        ORM.AdPage.deleteAll(null);
        ORM.AdItem.deleteAll(null);
        ORM.AdDepartment.deleteAll(null);
        ORM.AdDepartmentItem.deleteAll(null);
        Log.d("TEST", "CLEARED RELATED URGORM DATA");
        // The ad tables have already been cleared by this point, whatever the base save returns.
        return super.save(model);
    }
}
