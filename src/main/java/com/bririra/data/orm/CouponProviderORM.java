/*
 * Maps coupon providers between the CouponProvider table and the API's JSON, each holding a
 * display name and an image name under a numeric key. The shared instance comes from initInstance
 * and is replaced on each call.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.model.CouponProviderModel;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponProviderORM extends BaseORM<CouponProviderModel> {
    private static final String COLUMN_PROVIDER_NAME = "providerName";
    private static final String COLUMN_IMAGE_NAME    = "imageName";

    private static CouponProviderORM mInstance;

    public static CouponProviderORM initInstance(Context context, long msToExpire) {
        mInstance = new CouponProviderORM(context, msToExpire);
        return mInstance;
    }

    /**
     * Returns null until initInstance has run.
     */
    public static CouponProviderORM instance() {
        return mInstance;
    }

    private CouponProviderORM(Context context, long msToExpire) {
        super(context, "CouponProvider", "couponProviderIdentifier", msToExpire);
    }

    //----------------------------------------------------------------
    // DB protocol
    //----------------------------------------------------------------
    @Override
    protected ContentValues getContentValues(CouponProviderModel model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        // Both names are plain strings; build(Cursor) reads the same two columns back with
        // getString.
        values.put(COLUMN_PROVIDER_NAME, model.providerName);
        values.put(COLUMN_IMAGE_NAME, model.imageName);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public CouponProviderModel build(Cursor cursor) {
        CouponProviderModel model =
                new CouponProviderModel( cursor.getLong( cursor.getColumnIndex(COLUMN_ID) ));
        model.providerName = cursor.getString( cursor.getColumnIndex(COLUMN_PROVIDER_NAME) );
        model.imageName = cursor.getString( cursor.getColumnIndex(COLUMN_IMAGE_NAME) );
        model.es_expiresOn = cursor.getLong( cursor.getColumnIndex("es_expiresOn") );
        return model;
    }

    //----------------------------------------------------------------
    // API protocol
    //----------------------------------------------------------------
    // the API's field names differ from this table's column names
    @Override
    public CouponProviderModel build(JSONObject json) throws JSONException {
        // The id is required: a missing or non-numeric id throws JSONException, while a missing
        // display_name or image_name becomes an empty string, so {"id":7} yields a provider with
        // both names empty.
        CouponProviderModel model = new CouponProviderModel( json.getLong("id") );
        model.providerName = json.has("display_name") ? json.getString("display_name") : "";
        model.imageName = json.has("image_name") ? json.getString("image_name") : "";
        // es_expiresOn is not set from JSON, so it keeps whatever value the constructor gives it.
        return model;
    }
}
