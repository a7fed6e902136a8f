/*
 * Maps retailer groups between database rows and JSON, with the feature flags held as an EnumSet
 * on the model and stored in a single column. build(JSONObject) reads the group's fields and
 * flags. It also has side effects: it saves every nested retail location through the
 * RetailLocation ORM and links each saved one to the group through the junction ORM. The group
 * itself is not saved there; the caller gets it back unsaved. Like the junction ORM, it is a
 * singleton set up by initInstance.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.EnumCruncher;
import com.bririra.data.ORM;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupLocationModel;
import com.bririra.data.model.RetailerGroupModel;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerGroupORM extends BaseORM<RetailerGroupModel> {
    //Singleton pattern.
    private static RetailerGroupORM mInstance;

    /**
     * Replaces any earlier shared instance; instance() returns null until this has been called.
     */
    public static RetailerGroupORM initInstance(final Context context, long msToExpire) {
        mInstance = new RetailerGroupORM(context, msToExpire);
        return mInstance;
    }

    public static RetailerGroupORM instance() {
        return mInstance;
    }

    private static final String COLUMN_FEATURES = "retailerFeatures";
    private static final String COLUMN_GROUP_DESCRIPTION = "retailerGroupDescription";
    private static final String COLUMN_LOGO_URL = "retailerLogoURL";
    private static final String COLUMN_PLAIN_LOGO_URL = "retailerPlainLogoURL";
    private static final String COLUMN_URL = "retailerURL";

    private RetailerGroupORM(final Context context, long msToExpire) {
        super(context, "RetailerGroup", "retailerGroupIdentifier", msToExpire);
    }

    @Override
    protected ContentValues getContentValues(RetailerGroupModel model) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, model.getPrimaryKey());
        // The feature set is stored as whatever EnumCruncher.encode yields and is read back in
        // build(Cursor) as an int.
        cv.put(COLUMN_FEATURES, EnumCruncher.encode(model.getRetailerFeatures()));
        cv.put(COLUMN_GROUP_DESCRIPTION, model.retailerGroupDescription);
        cv.put(COLUMN_LOGO_URL, model.retailerLogoURL);
        cv.put(COLUMN_PLAIN_LOGO_URL, model.retailerPlainLogoURL);
        cv.put(COLUMN_URL, model.retailerURL);
        cv.put("es_expiresOn", model.es_expiresOn);
        return cv;
    }

    @Override
    public RetailerGroupModel build(Cursor cursor) {
        RetailerGroupModel model = new RetailerGroupModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        
        // Turns the int stored by getContentValues back into the feature set through the model's
        // setter.
        model.setRetailerFeatures(cursor.getInt(cursor.getColumnIndex(COLUMN_FEATURES)));
        model.retailerGroupDescription = cursor.getString(cursor.getColumnIndex(COLUMN_GROUP_DESCRIPTION));
        model.retailerLogoURL = cursor.getString(cursor.getColumnIndex(COLUMN_LOGO_URL));
        model.retailerPlainLogoURL = cursor.getString(cursor.getColumnIndex(COLUMN_PLAIN_LOGO_URL));
        model.retailerURL = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
        model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
        return model;
    }

    @Override
    public RetailerGroupModel build(JSONObject json) throws JSONException{
        RetailerGroupModel model = new RetailerGroupModel(json.getLong("retailer_group_id"));
        // Missing keys leave these fields null rather than throwing; only retailer_group_id is
        // required.
        model.retailerGroupDescription = json.has("retailer_group_desc") ? json.getString("retailer_group_desc") : null;
        model.retailerLogoURL = json.has("retailer_logo") ? json.getString("retailer_logo") : null;
        model.retailerPlainLogoURL = json.has("retailer_plain_logo") ? json.getString("retailer_plain_logo") : null;
        model.retailerURL = json.has("retailer_url") ? json.getString("retailer_url") : null;

        // Flags come from a nested retailer_features object when one is present, otherwise from
        // the top-level object itself.
        JSONObject jsonFeatures = json.has("retailer_features") ? json.getJSONObject("retailer_features") : json;
        EnumSet<RetailerGroupModel.RetailerFeatures> enumFeatures = EnumSet.noneOf(RetailerGroupModel.RetailerFeatures.class);
        // A flag is set only when its value is exactly "Y": with has_ecoupons "Y" and
        // has_weekly_ad "N" the set holds just ECOUPONS, and "y" or a missing key adds nothing.
        if (jsonFeatures.has("has_ecoupons") && jsonFeatures.getString("has_ecoupons").equals("Y"))
            enumFeatures.add(RetailerGroupModel.RetailerFeatures.ECOUPONS);
        if (jsonFeatures.has("has_points_programs") && jsonFeatures.getString("has_points_programs").equals("Y"))
            enumFeatures.add(RetailerGroupModel.RetailerFeatures.POINTS_PROGRAMS);
        if (jsonFeatures.has("has_rewards_card") && jsonFeatures.getString("has_rewards_card").equals("Y"))
            enumFeatures.add(RetailerGroupModel.RetailerFeatures.REWARDS_CARD);
        if (jsonFeatures.has("has_weekly_ad") && jsonFeatures.getString("has_weekly_ad").equals("Y"))
            enumFeatures.add(RetailerGroupModel.RetailerFeatures.WEEKLY_AD);
        if (jsonFeatures.has("has_savings") && jsonFeatures.getString("has_savings").equals("Y"))
            enumFeatures.add(RetailerGroupModel.RetailerFeatures.SAVINGS);
        if (jsonFeatures.has("has_mcr") && jsonFeatures.getString("has_mcr").equals("Y"))
            enumFeatures.add(RetailerGroupModel.RetailerFeatures.MY_COMMUNITY_REWARDS);
        model.retailerFeatures = enumFeatures;

        if (json.has("retail_locations")) {
            JSONArray jsonRetailLocation = json.getJSONArray("retail_locations");
            for (int i = 0; i < jsonRetailLocation.length(); i++) {
                // A JSONException on a later element stops the loop, but locations and links saved
                // on earlier passes stay in the database.
                RetailLocationModel rlModel = ORM.RetailLocation.build(jsonRetailLocation.getJSONObject(i));
                //Only join with the Retail Location once it has been saved successfully.
                if (ORM.RetailLocation.save(rlModel)) {
                    //Join the two together in a Junction table.
                    RetailerGroupLocationModel rglModel = ORM.RetailerGroupLocation.join(model, rlModel);
                    // join has already deleted any old row for this pair, so saving here leaves
                    // one junction row per group and location.
                    ORM.RetailerGroupLocation.save(rglModel);
                }
            }
        }
        // The group model is returned without being saved; its locations and links may already be
        // stored.
        return model;
    }
}
