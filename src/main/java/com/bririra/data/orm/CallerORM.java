/*
 * Maps caller records between server JSON, Java models and the "Caller" table keyed by
 * "companyIdentifier", building on BaseORM. Lookups by id go through a wrapping listener. When
 * BaseORM reports a null error, the wrapper sends a GET request to the API, builds any "caller"
 * object in the reply with build(JSONObject), stores it through saveAll, and then passes the reply
 * on to the caller's listener. saveAll writes the caller row first and, only if that succeeds, its
 * coupon providers, retailer groups and the link rows joining them. The columns written by
 * getContentValues are the ones read back by build(Cursor), so the two must change together.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.data.BaseORM;
import com.bririra.data.EnumCruncher;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.CallerModel.CallerFeatures;
import com.bririra.data.model.CallerRetailerGroupModel;
import com.bririra.data.model.CouponProviderModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallerORM extends BaseORM<CallerModel> {
    private static final String TAG = "CallerORM";

    private static final String COLUMN_RETAILERGROUP_ID = "retailerGroupIdentifier";
    private static final String COLUMN_MARKETINGGROUP_ID = "marketingGroupIdentifier";
    private static final String COLUMN_FEATURES = "features";
    private static final String COLUMN_DESCRIPTION = "callerDescription";
    private static final String COLUMN_LOGIN_LOGO = "loginLogo";
    private static final String COLUMN_FOREGROUND_COLOR = "foregroundColor";
    private static final String COLUMN_FEEDBACK_EMAIL = "feedbackEmail";
    private static final String COLUMN_SUPPORT_EMAIL = "supportEmail";
    private static final String COLUMN_SUPPORT_PHONE = "supportPhone";

    /**
     * Single shared instance. It stays null until initInstance runs, and each later initInstance
     * call replaces it.
     */
    private static CallerORM mInstance;

    public static CallerORM initInstance(Context context, long msToExpire) {
        mInstance = new CallerORM(context, msToExpire);
        return mInstance;
    }

    public static CallerORM instance() {
        return mInstance;
    }

    /**
     * Passes the table name, the id column name and the expiry window in milliseconds to BaseORM.
     */
    private CallerORM(Context context, long msToExpire) {
        super(context, "Caller", "companyIdentifier", msToExpire);
    }

    @Override
    public CallerModel findById(long modelId) {
        // The wrapper is used even without a listener, so a null error from BaseORM still triggers
        // the API fetch and save.
        return super.findById(modelId, getCallerDataListener(null));
    }

    @Override
    public CallerModel findById(long modelId, final DataListener dataListener) {
        return super.findById(modelId, getCallerDataListener(dataListener));
    }

    /**
     * Wraps an optional listener. The given listener may be null, and every call into it is
     * guarded.
     */
    private DataListener getCallerDataListener(final DataListener listener) {
        return new DataListener() {
            @Override
            public void onResponse(JSONObject data) {
                // Successful responses are passed straight through to the wrapped listener.
                if (listener != null) {
                    listener.onResponse(data);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error == null ? "error == null" : "error NOT NULL");
                // A null error is the cue to fetch from the API. A non-null error is only logged
                // and reaches no listener here.
                if (error == null) {   /* Send request to API */
                    Log.d(TAG, "DISPATCH API MESSAGE");
                    // A GET with an empty path string and no body. The caller's listener is also
                    // handed to the request as its last argument.
                    APIRequest request = new APIRequest (
                            Request.Method.GET
                            , ""
                            , null
                            , new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject data) {
                                    Log.d(TAG, data == null ? "data == null" : "data NOT NULL");
                                    try {
                                        if (data.has("caller")) {
                                            Log.i(TAG, "Caller received");
                                            // The reply is built and saved through the shared
                                            // ORM.Caller instance, so the caller row, its children
                                            // and its link rows all go through saveAll below.
                                            CallerModel caller = ORM.Caller.build(data.getJSONObject("caller"));
                                            ORM.Caller.saveAll(caller);
                                        }
                                    } catch (JSONException err) {
                                        // A malformed caller object is only logged, and the
                                        // listener still receives the raw reply.
                                        Log.e(TAG, err != null ? err.getMessage() : "Unknown error");
                                    }
                                    if (listener != null) {
                                        listener.onResponse(data);
                                    }
                                }
                            }
                            , listener);

                    // Volley delivers the reply on a later callback, so the save above happens
                    // after this method has returned.
                    VolleyManager.instance().dispatch(request);
                }
            }
        };
    }

    /**
     * Writes one column per model field. The feature set is packed into a single value by
     * EnumCruncher.encode, and build(Cursor) must read it back the same way.
     */
    @Override
    protected ContentValues getContentValues(CallerModel model) {
        ContentValues cValues = new ContentValues();
        cValues.put(COLUMN_ID, model.getPrimaryKey());
        cValues.put(COLUMN_RETAILERGROUP_ID, model.retailerGroupIdentifier);
        cValues.put(COLUMN_MARKETINGGROUP_ID, model.marketingGroupIdentifier);
        cValues.put(COLUMN_FEATURES, EnumCruncher.encode(model.getCallerFeatures()));
        cValues.put(COLUMN_DESCRIPTION, model.callerDescription);
        cValues.put(COLUMN_LOGIN_LOGO, model.loginLogo);
        cValues.put(COLUMN_FOREGROUND_COLOR, model.foregroundColor);
        cValues.put(COLUMN_FEEDBACK_EMAIL, model.feedbackEmail);
        cValues.put(COLUMN_SUPPORT_EMAIL, model.supportEmail);
        cValues.put(COLUMN_SUPPORT_PHONE, model.supportPhone);
        cValues.put("es_expiresOn", model.es_expiresOn);
        return cValues;
    }

    /**
     * Reads the columns written by getContentValues. The features column comes back as an int and
     * is passed to setCallerFeatures unchanged. The coupon provider and retailer group lists are
     * not loaded here.
     */
    @Override
    public CallerModel build(Cursor cursor) {
        CallerModel model = new CallerModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        model.retailerGroupIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_RETAILERGROUP_ID));
        model.marketingGroupIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_MARKETINGGROUP_ID));
        model.callerDescription = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
        model.loginLogo = cursor.getString(cursor.getColumnIndex(COLUMN_LOGIN_LOGO));
        model.foregroundColor = cursor.getString(cursor.getColumnIndex(COLUMN_FOREGROUND_COLOR));
        model.feedbackEmail = cursor.getString(cursor.getColumnIndex(COLUMN_FEEDBACK_EMAIL));
        model.supportEmail = cursor.getString(cursor.getColumnIndex(COLUMN_SUPPORT_EMAIL));
        model.supportPhone = cursor.getString(cursor.getColumnIndex(COLUMN_SUPPORT_PHONE));
        model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
        model.setCallerFeatures(cursor.getInt(cursor.getColumnIndex(COLUMN_FEATURES)));
        return model;
    }

    @Override
    public CallerModel build(JSONObject json) throws JSONException {
        // "company_id" is required, and org.json throws JSONException when it is missing; every
        // other key below falls back to a default.
        CallerModel model = new CallerModel(json.getLong("company_id"));
        model.retailerGroupIdentifier = json.has("retailer_group_id") ? json.getInt("retailer_group_id") : 0;
        model.marketingGroupIdentifier = json.has("marketing_group_id") ? json.getInt("marketing_group_id") : 0;
        model.callerDescription = json.has("caller_description") ? json.getString("caller_description") : "";

        // Only one feature is recognised: STORE_MAINTENANCE when "has_store_maint" is exactly "Y".
        // Any other value, such as "N" or "y", or a missing key, leaves NONE, and in both cases a
        // one-element set is encoded.
        CallerFeatures cfFeature = CallerFeatures.NONE;
        if (json.has("caller_features")) {
            JSONObject jsonFeatures = json.getJSONObject("caller_features");
            if (jsonFeatures.has("has_store_maint")) {
                String value = jsonFeatures.getString("has_store_maint");
                if (value.equals("Y")) {
                    cfFeature = CallerFeatures.STORE_MAINTENANCE;
                }
            }
        }
        model.setCallerFeatures(EnumCruncher.encode(EnumSet.of(cfFeature)));

        JSONObject info;
        // A missing "caller_type_features" is replaced by an empty object, so each lookup below
        // falls to its default.
        if (json.has("caller_type_features")) {
            info = json.getJSONObject("caller_type_features");
        } else {
            info = new JSONObject();
        }
        // Unlike the other text fields, a missing foreground colour is stored as null rather than
        // as an empty string.
        model.foregroundColor = info.has("foreground-color") ? info.getString("foreground-color") : null;
        model.feedbackEmail = info.has("feedback_email") ? info.getString("feedback_email") : "";
        model.supportEmail = info.has("support_email") ? info.getString("support_email") : "";
        model.supportPhone = info.has("support_phone") ? info.getString("support_phone") : "";
        model.loginLogo = info.has("mobile_logo") ? info.getString("mobile_logo") : "";

        // Each array element is built by the coupon provider or retailer group ORM. Both lists are
        // always assigned, empty when their key is absent, and saveAll depends on this when it
        // iterates them.
        List<CouponProviderModel> raCouponProviders = new ArrayList<>();
        if (json.has("coupon_provider")) {
            JSONArray jsonCouponProviders = json.getJSONArray("coupon_provider");
            for (int i = 0; i < jsonCouponProviders.length(); i++) {
                raCouponProviders.add(ORM.CouponProvider.build(jsonCouponProviders.getJSONObject(i)));
            }
        }
        model.couponProviders = raCouponProviders;

        JSONArray jsonRetailerGroups;
        if (json.has("retailer_groups")) {
            jsonRetailerGroups = json.getJSONArray("retailer_groups");
        } else {
            jsonRetailerGroups = new JSONArray();
        }
        List<RetailerGroupModel> raRetailerGroups = new ArrayList<>();
        for (int i = 0; i < jsonRetailerGroups.length(); i++) {
            raRetailerGroups.add(ORM.RetailerGroup.build(jsonRetailerGroups.getJSONObject(i)));
        }
        model.retailerGroups = raRetailerGroups;

        return model;
    }

    /**
     * Returns a count of rows written: 1 for the caller, plus whatever each child saveAll reports,
     * plus 1 per link row saved. For example, two coupon providers and one retailer group that
     * each report 1, with the link saved, give 1 + 2 + 1 + 1 = 5. If the caller row fails to save,
     * nothing else is written, 0 is returned and the listener is not notified.
     */
    @Override
    public int saveAll(CallerModel model, DataListener dataListener) {
        int iReturn = 0;
        /* Caller has CouponProviders and RetailerGroups */
        if (save(model, null)) {
            iReturn++;
            for (CouponProviderModel cpModel : model.couponProviders) {
                iReturn += ORM.CouponProvider.saveAll(cpModel);
            }
            for (RetailerGroupModel rgModel : model.retailerGroups) {
                iReturn += ORM.RetailerGroup.saveAll(rgModel);
                // join deletes any existing link between this caller and this group before
                // returning a new, unsaved one, so repeated saves do not pile up duplicate link
                // rows.
                CallerRetailerGroupModel crModel = ORM.CallerRetailerGroup.join(model, rgModel);
                if (ORM.CallerRetailerGroup.save(crModel, null)) {
                    iReturn++;
                }
            }
            notifyDataListener(dataListener, iReturn > 0);
        }
        return iReturn;
    }
}
