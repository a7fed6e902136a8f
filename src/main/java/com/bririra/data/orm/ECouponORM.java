/*
 * Caches e-coupons in a local table and refreshes them from the API. Each of the three lists
 * (available, clipped and redeemed) has two forms: a plain form that only queries the table with
 * its own where condition, and a form that takes a listener. The listener form passes
 * BaseORM.getAll a wrapper from getCouponDataListener; on a null error that wrapper sends a GET to
 * a user- and card-specific endpoint, saves every returned coupon and then calls the caller back.
 * build(JSONObject) turns API fields into a model, getContentValues writes it to columns and
 * build(Cursor) reads it back, so all three must agree on column names and value encodings.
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
import com.bririra.data.ORM;
import com.bririra.data.model.CardModel;
import com.bririra.data.model.CouponProviderModel;
import com.bririra.data.model.ECouponModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECouponORM extends BaseORM<ECouponModel> {
    private static final String TAG = "ECouponORM";
    /**
     * Set only by initInstance. instance() returns null until then, and each later initInstance
     * call replaces the earlier object.
     */
    private static ECouponORM mInstance;

    public static ECouponORM initInstance(Context context, long msToExpire) {
        mInstance = new ECouponORM(context, msToExpire);
        return mInstance;
    }

    public static ECouponORM instance() {
        return mInstance;
    }

    /**
     * Private, so instances come only from initInstance.
     */
    private ECouponORM(Context context, long msToExpire) {
        super(context, "ECoupon", "ecouponIdentifier", msToExpire);
    }

    public List<ECouponModel> getAllAvailable() {
        // Flags are stored as 0/1 integers by build(JSONObject), so the condition compares against
        // literal numbers and reads "active = 1 and redeemed = 0 and clipped = 0".
        String whereCond = String.format("%s = %s and %s = %s and %s = %s"
                , COLUMN_ACTIVE, 1, COLUMN_REDEEMED, 0, COLUMN_CLIPPED, 0);
        return super.getAll(whereCond);
    }

    public List<ECouponModel> getAllAvailable(BaseORM.DataListener listener) {
        // Expects at least one stored coupon provider; only the first provider's key is sent as
        // provider_id.
        CouponProviderModel cpModel = ORM.CouponProvider.getAll().get(0);
        // A missing user_id preference reads as 0, which selects the "/coupon/" endpoint below
        // instead of a user path.
        long userId = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0);
        CardModel cardModel = ORM.Card.getPrimary();
        // With user 7 and card key 1234 this gives "/user/7/card/01234/coupon", padded as the
        // clipped and redeemed calls pad it; with no primary card the card segment is "0".
        final String endPoint = userId == 0
                ? "/coupon/"
                : String.format("/user/%s/card/%s/coupon", userId,
                cardModel != null ? String.format("%05d", cardModel.getPrimaryKey()) : 0);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("provider_id", String.valueOf(cpModel.getPrimaryKey()));
        // Uses the same filter as getAllAvailable(), so local rows are selected the same way with
        // or without a listener.
        final String whereCond = String.format("%s = %s and %s = %s and %s = %s"
                , COLUMN_ACTIVE, 1, COLUMN_REDEEMED, 0, COLUMN_CLIPPED, 0);
        // The where condition filters the local rows. The endpoint and params are only used if the
        // wrapped listener is told the cached data expired or is missing.
        return super.getAll(whereCond, getCouponDataListener(endPoint, params, listener));
    }

    public List<ECouponModel> getAllClipped() {
        String whereCond = String.format("%s = %s and %s = %s and %s = %s"
                , COLUMN_ACTIVE, 1, COLUMN_REDEEMED, 0, COLUMN_CLIPPED, 1);
        return super.getAll(whereCond);
    }

    public List<ECouponModel> getAllClipped(BaseORM.DataListener listener) {
        CouponProviderModel cpModel = ORM.CouponProvider.getAll().get(0);
        long userId = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0);
        // This form needs both a user id and a primary card and has no fallback endpoint. With
        // user 7 and card key 42 the path is
        // "/user/7/card/00042/coupon/Subscribed,PendingSubscription".
        final String endPoint = String.format("/user/%s/card/%s/coupon/Subscribed,PendingSubscription",
                userId,
                String.format("%05d", ORM.Card.getPrimary().getPrimaryKey()));
        final Map<String, String> params = new HashMap<String, String>();
        params.put("provider_id", String.valueOf(cpModel.getPrimaryKey()));
        final String whereCond = String.format("%s = %s and %s = %s and %s = %s"
                , COLUMN_ACTIVE, 1, COLUMN_REDEEMED, 0, COLUMN_CLIPPED, 1);
        return super.getAll(whereCond, getCouponDataListener(endPoint, params, listener));
    }

    public List<ECouponModel> getAllRedeemed() {
        // Only the redeemed flag is tested, so redeemed coupons are listed whether or not they are
        // still active or clipped.
        String whereCond = String.format("%s = %s"
                , COLUMN_REDEEMED, 1);
        return super.getAll(whereCond);
    }

    public List<ECouponModel> getAllRedeemed(BaseORM.DataListener listener) {
        CouponProviderModel cpModel = ORM.CouponProvider.getAll().get(0);
        long userId = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0);
        // Uses the same five-digit card padding as the clipped path; the trailing segment asks
        // only for redeemed coupons.
        final String endPoint = String.format("/user/%s/card/%s/coupon/Redeemed",
                userId,
                String.format("%05d", ORM.Card.getPrimary().getPrimaryKey()));
        final Map<String, String> params = new HashMap<String, String>();
        params.put("provider_id", String.valueOf(cpModel.getPrimaryKey()));
        final String whereCond = String.format("%s = %s"
                , COLUMN_REDEEMED, 1);
        return super.getAll(whereCond, getCouponDataListener(endPoint, params, listener));
    }

    /**
     * Wraps the caller's listener so that table data passes straight through, while an expiry
     * signal starts a network refresh of endPoint with params. endPoint, params and listener are
     * captured for that later request.
     */
    private BaseORM.DataListener getCouponDataListener(final String endPoint,
                                                       final Map<String, String> params,
                                                       final BaseORM.DataListener listener) {
        return new BaseORM.DataListener() {

            @Override
            public void onResponse(JSONObject data) {
                if (listener != null)
                    listener.onResponse(data);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Non-null errors end here after logging; the caller's listener is not called for
                // them.
                Log.d(TAG, "onErrorResponse: " + ((error == null)
                        ? "expiration or not found" : error.getMessage()));
                // A null error means the cached data expired or is missing: refetch from the API
                if (error == null) {
                    // The caller's listener is also passed as this request's error listener, so
                    // network failures reach it directly.
                    APIRequest request = new APIRequest(Request.Method.GET,
                            endPoint, params
                            , new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject data) {
                            try {
                                if (data != null && data.has("ecoupon")) {
                                    JSONArray raCoupons = data.getJSONArray("ecoupon");
                                    for (int i = 0; i < raCoupons.length(); i++) {
                                        // Saves through the ORM.ECoupon registry rather than this
                                        // object. Nothing is deleted first, so coupons absent from
                                        // the response stay in the table.
                                        ORM.ECoupon.save(ORM.ECoupon.build(raCoupons.getJSONObject(i)));
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed element stops the loop, and coupons saved before it
                                // remain stored.
                                Log.e(TAG, e.getMessage());
                            }

                            // Runs after a JSON error as well, and always passes the raw response
                            // rather than the saved models.
                            if (listener != null) {
                                listener.onResponse(data);
                            }
                        }
                    }, listener);

                    VolleyManager.instance().dispatch(request);
                }
            }
        };
    }
    /**
     * These column names are shared by getContentValues and build(Cursor), so a rename must be
     * made in both.
     */
    static private final String COLUMN_TARGET_EXPERT_IDENTIFIER = "targetExpertIdentifier";
    private static final String COLUMN_PROVIDER_OFFER_IDENTIFIER = "providerOfferIdentifier";
    private static final String COLUMN_DAYS_UNTIL_EXPIRY = "daysUntilExpiry";
    private static final String COLUMN_PROVIDER_IDENTIFIER = "providerIdentifier";
    private static final String COLUMN_ACTIVE = "active";
    private static final String COLUMN_CLIPPED = "clipped";
    private static final String COLUMN_ENDING_SOON = "endingSoon";
    private static final String COLUMN_REDEEMED = "redeemed";
    private static final String COLUMN_EXPIRED = "expired";
    private static final String COLUMN_NEW_COUPON = "newCoupon";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_CREATED = "created";
    private static final String COLUMN_EXPIRATION = "expiration";
    private static final String COLUMN_LAST_MODIFIED = "lastModified";
    private static final String COLUMN_START = "start";
    private static final String COLUMN_END = "end";
    private static final String COLUMN_CONSUMER_INSTRUCTIONS = "consumerInstructions";
    private static final String COLUMN_COUPON_NAME = "couponName";
    private static final String COLUMN_DISPLAY_VALUE = "displayValue";
    private static final String COLUMN_UNCLIP_NOTE = "unclipNote";
    private static final String COLUMN_PURCHASE_DESCRIPTION = "purchaseDescription";
    private static final String COLUMN_USAGE_MESSAGE = "usageMessage";
    private static final String COLUMN_IMAGE_URL = "imageURL";

    @Override
    protected ContentValues getContentValues(ECouponModel model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_TARGET_EXPERT_IDENTIFIER, model.targetExpertIdentifier);
        values.put(COLUMN_PROVIDER_OFFER_IDENTIFIER, model.providerOfferIdentifier);
        values.put(COLUMN_DAYS_UNTIL_EXPIRY, model.daysUntilExpiry);
        values.put(COLUMN_PROVIDER_IDENTIFIER, model.providerIdentifier);
        values.put(COLUMN_ACTIVE, model.active);
        values.put(COLUMN_CLIPPED, model.clipped);
        values.put(COLUMN_ENDING_SOON, model.endingSoon);
        values.put(COLUMN_REDEEMED, model.redeemed);
        values.put(COLUMN_EXPIRED, model.expired);
        values.put(COLUMN_NEW_COUPON, model.newCoupon);
        values.put(COLUMN_VALUE, model.value);
        values.put(COLUMN_CREATED, model.created);
        values.put(COLUMN_EXPIRATION, model.expiration);
        values.put(COLUMN_LAST_MODIFIED, model.lastModified);
        values.put(COLUMN_START, model.start);
        values.put(COLUMN_END, model.end);
        values.put(COLUMN_CONSUMER_INSTRUCTIONS, model.consumerInstructions);
        values.put(COLUMN_COUPON_NAME, model.couponName);
        values.put(COLUMN_DISPLAY_VALUE, model.displayValue);
        values.put(COLUMN_UNCLIP_NOTE, model.unclipNote);
        values.put(COLUMN_PURCHASE_DESCRIPTION, model.purchaseDescription);
        values.put(COLUMN_USAGE_MESSAGE, model.usageMessage);
        values.put(COLUMN_IMAGE_URL, model.imageURL);
        // The es_expiresOn column has no constant here. build(JSONObject) does not set it for
        // coupons, so the value written is whatever the model already holds.
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public ECouponModel build(Cursor cursor) {
        // Every column is looked up by name. getColumnIndex returns -1 for a column the cursor
        // lacks, and reading index -1 fails.
        ECouponModel model = new ECouponModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        model.targetExpertIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_TARGET_EXPERT_IDENTIFIER));
        model.providerOfferIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_PROVIDER_OFFER_IDENTIFIER));
        model.daysUntilExpiry = cursor.getLong(cursor.getColumnIndex(COLUMN_DAYS_UNTIL_EXPIRY));
        model.providerIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_PROVIDER_IDENTIFIER));
        model.active = cursor.getLong(cursor.getColumnIndex(COLUMN_ACTIVE));
        model.clipped = cursor.getLong(cursor.getColumnIndex(COLUMN_CLIPPED));
        model.endingSoon = cursor.getLong(cursor.getColumnIndex(COLUMN_ENDING_SOON));
        model.redeemed = cursor.getLong(cursor.getColumnIndex(COLUMN_REDEEMED));
        model.expired = cursor.getLong(cursor.getColumnIndex(COLUMN_EXPIRED));
        model.newCoupon = cursor.getLong(cursor.getColumnIndex(COLUMN_NEW_COUPON));
        // value is the only column read as a real number. The flags above come back as the 0/1
        // longs that build(JSONObject) produced.
        model.value = cursor.getDouble(cursor.getColumnIndex(COLUMN_VALUE));
        model.created = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED));
        model.expiration = cursor.getLong(cursor.getColumnIndex(COLUMN_EXPIRATION));
        model.lastModified = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_MODIFIED));
        model.start = cursor.getLong(cursor.getColumnIndex(COLUMN_START));
        model.end = cursor.getLong(cursor.getColumnIndex(COLUMN_END));
        model.consumerInstructions = cursor.getString(cursor.getColumnIndex(COLUMN_CONSUMER_INSTRUCTIONS));
        model.couponName = cursor.getString(cursor.getColumnIndex(COLUMN_COUPON_NAME));
        model.displayValue = cursor.getString(cursor.getColumnIndex(COLUMN_DISPLAY_VALUE));
        model.unclipNote = cursor.getString(cursor.getColumnIndex(COLUMN_UNCLIP_NOTE));
        model.purchaseDescription = cursor.getString(cursor.getColumnIndex(COLUMN_PURCHASE_DESCRIPTION));
        model.usageMessage = cursor.getString(cursor.getColumnIndex(COLUMN_USAGE_MESSAGE));
        model.imageURL = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL));
        model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
        return model;
    }

    @Override
    public ECouponModel build(JSONObject json) throws JSONException {
        // A missing ecoupon_id throws JSONException; every other field falls back to a default.
        ECouponModel model = new ECouponModel(json.getLong("ecoupon_id"));

        // Dates arrive as month/day/year strings and are stored as epoch milliseconds, parsed in
        // the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        // Id fields treat a missing key or an empty string as 0; any other non-numeric text makes
        // getLong throw JSONException.
        model.targetExpertIdentifier = json.has("tx_offer_id")
                ? json.getString("tx_offer_id").equals("") ? 0 : json.getLong("tx_offer_id")
                : 0;
        model.providerOfferIdentifier = json.has("provider_offer_id")
                ? json.getString("provider_offer_id").equals("") ? 0 : json.getLong("provider_offer_id")
                : 0;
        // This field and value have no empty-string check, so an empty string here throws
        // JSONException instead of becoming 0.
        model.daysUntilExpiry = json.has("days_until_expiry")
                ? json.getLong("days_until_expiry") : 0;
        model.providerIdentifier = json.has("provider_id")
                ? json.getString("provider_id").equals("") ? 0 : json.getLong("provider_id")
                : 0;
        // Flags map only the exact string "Y" to 1; "N", a lowercase "y" or any other value gives
        // 0.
        model.active = json.has("active")
                ? json.getString("active").equals("Y") ? 1 : 0 : 0;
        model.clipped = json.has("clipped")
                ? json.getString("clipped").equals("Y") ? 1 : 0 : 0;
        model.endingSoon = json.has("is_ending_soon")
                ? json.getString("is_ending_soon").equals("Y") ? 1 : 0 : 0;
        model.redeemed = json.has("is_redeemed")
                ? json.getString("is_redeemed").equals("Y") ? 1 : 0 : 0;
        model.expired = json.has("is_expired")
                ? json.getString("is_expired").equals("Y") ? 1 : 0 : 0;
        // Follows the same rule as the other flags, written with && instead of a nested
        // conditional.
        model.newCoupon = json.has("is_new") && json.getString("is_new").equals("Y") ? 1 : 0;
        model.value = json.has("value")
                ? json.getDouble("value") : 0;
        // A ParseException leaves the failing date, and every date after it in this block,
        // unassigned. The rest of the model is still filled in.
        try {
            model.created = json.has("created_date")
                    ? json.getString("created_date").equals("") ? 0
                    : sdf.parse(json.getString("created_date")).getTime()
                    : 0;
            model.expiration = json.has("expiration_date")
                    ? json.getString("expiration_date").equals("") ? 0 :
                    sdf.parse(json.getString("expiration_date")).getTime()
                    : 0;
            model.lastModified = json.has("last_modified_date")
                    ? json.getString("last_modified_date").equals("") ? 0 :
                    sdf.parse(json.getString("last_modified_date")).getTime()
                    : 0;
            model.start = json.has("start_date")
                    ? json.getString("start_date").equals("") ? 0 : sdf.parse(json.getString("start_date")).getTime()
                    : 0;
            model.end = json.has("ecoupon_end_date")
                    ? json.getString("ecoupon_end_date").equals("") ? 0 : sdf.parse(json.getString("ecoupon_end_date")).getTime()
                    : 0;
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
        // Text fields default to an empty string when the key is absent.
        model.consumerInstructions = json.has("consumer_instruction")
                ? json.getString("consumer_instruction") : "";
        model.couponName = json.has("display_name")
                ? json.getString("display_name") : "";
        model.displayValue = json.has("display_value")
                ? json.getString("display_value") : "";
        model.unclipNote = json.has("unclip_note")
                ? json.getString("unclip_note") : "";
        model.purchaseDescription = json.has("purchase_description")
                ? json.getString("purchase_description") : "";
        model.usageMessage = json.has("usage_message")
                ? json.getString("usage_message") : "";
        model.imageURL = json.has("image_url")
                ? json.getString("image_url") : "";
        return model;
    }
}
