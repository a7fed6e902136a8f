package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.CallerRetailerGroupModel;
import com.bririra.data.model.RetailerGroupModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Join table linking a caller to a retailer group. The two link column names are taken from the
 * Caller and RetailerGroup ORMs, so the join columns carry the same names as those tables' keys.
 */
public class CallerRetailerGroupORM extends BaseORM<CallerRetailerGroupModel> {
    private static final String COLUMN_COMPANY_ID = ORM.Caller.COLUMN_ID;
    private static final String COLUMN_RETAILERGROUP_ID = ORM.RetailerGroup.COLUMN_ID;

    private static CallerRetailerGroupORM mInstance;

    /**
     * Each call replaces the shared instance. instance() returns null until this has run once.
     */
    public static CallerRetailerGroupORM initInstance(Context context, long msToExpire) {
        mInstance = new CallerRetailerGroupORM(context, msToExpire);
        return mInstance;
    }

    public static CallerRetailerGroupORM instance() {
        return mInstance;
    }

    private CallerRetailerGroupORM(Context context, long msToExpire) {
        super(context, "CallerRetailerGroup", "crgIdentifier", msToExpire);
    }

    /**
     * \brief   Create an association between a caller and a retailer group.
     *
     * This method will create a #CallerRetailerGroupModel that joins one caller model to one
     * retailer group model. Any existing association between the two is deleted first.
     *
     * This implementation leaves saving the model up to the caller.
     *
     * @param cModel the caller model
     * @param rgModel the retailer group model
     * @return a #CallerRetailerGroupModel that can be saved
     */
    public CallerRetailerGroupModel join(CallerModel cModel, RetailerGroupModel rgModel) {
        // Both keys are numeric and are formatted straight into the clause, for example
        // "companyIdentifier = 12 AND <group id column> = 7".
        String whereClause = String.format("%s = %s", ORM.Caller.COLUMN_ID, cModel.getPrimaryKey());
        whereClause += String.format(" AND %s = %s", ORM.RetailerGroup.COLUMN_ID, rgModel.getPrimaryKey());
        // The delete happens right away, so the old pair is gone even if the returned model is
        // never saved.
        ORM.CallerRetailerGroup.deleteAll(whereClause);

        CallerRetailerGroupModel crModel = new CallerRetailerGroupModel();
        crModel.companyIdentifier = cModel.getPrimaryKey();
        crModel.retailerGroupIdentifier = rgModel.getPrimaryKey();
        return crModel;
    }

    @Override
    protected ContentValues getContentValues(CallerRetailerGroupModel model) {
        ContentValues cValues = new ContentValues();
        cValues.put(COLUMN_ID, model.getPrimaryKey());
        cValues.put(COLUMN_COMPANY_ID, model.companyIdentifier);
        cValues.put(COLUMN_RETAILERGROUP_ID, model.retailerGroupIdentifier);
        cValues.put("es_expiresOn", model.es_expiresOn);
        return cValues;
    }

    @Override
    public CallerRetailerGroupModel build(Cursor cursor) {
        CallerRetailerGroupModel model = new CallerRetailerGroupModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        model.companyIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_COMPANY_ID));
        model.retailerGroupIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_RETAILERGROUP_ID));
        model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
        return model;
    }

    /**
     * Join rows are only ever created through join(). Building one from JSON always throws.
     */
    @Override
    public CallerRetailerGroupModel build(JSONObject json) throws JSONException {
        throw new JSONException("WHAT ARE YOU DOING?!");
    }
}
