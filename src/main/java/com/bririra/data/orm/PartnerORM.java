/*
 * Registers a table named Partner, keyed on partnerIdentifier, with BaseORM, using the same static
 * initInstance/instance pattern as the other ORMs. Each model conversion returns null:
 * getContentValues gives no column values, and neither build(Cursor) nor build(JSONObject)
 * produces a model.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.model.PartnerModel;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerORM extends BaseORM<PartnerModel> {
    private static PartnerORM mInstance;

    public static PartnerORM initInstance(Context context, long msToExpire) {
        mInstance = new PartnerORM(context, msToExpire);
        return mInstance;
    }

    public static PartnerORM instance() {
        return mInstance;
    }

    private PartnerORM(Context context, long msToExpire) {
        super(context, "Partner", "partnerIdentifier", msToExpire);
    }

    @Override
    protected ContentValues getContentValues(PartnerModel model) {
        return null;
    }

    @Override
    public PartnerModel build(Cursor cursor) {
        return null;
    }

    @Override
    public PartnerModel build(JSONObject json) throws JSONException {
        return null;
    }
}
