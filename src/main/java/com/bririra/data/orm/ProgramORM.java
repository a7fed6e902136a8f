/*
 * Maps loyalty program records between JSON objects, ProgramModel objects and rows of the
 * "Program" table, and refreshes the stored programs from the server through getAll. getAll hands
 * the base class a wrapping listener. When the base class calls that listener's onErrorResponse
 * with a null error, the wrapper requests the signed-in user's programs, replaces every stored
 * program with the ones returned, and then passes the response on. build(JSONObject) turns each
 * returned entry into a model, getContentValues turns a model into a row, and build(Cursor) reads
 * a row back. One shared instance is set by initInstance and read through instance().
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.ProgramModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the saving of program information to the local database, and can reload data from a remote source on demand. This class keeps a single shared instance created through initInstance
 */
public class ProgramORM extends BaseORM<ProgramModel> {

    private static final String TAG = "ProgramORM";

    /**
     * Null until initInstance runs, so instance() returns null before that; each later
     * initInstance call replaces the instance earlier callers were given.
     */
    private static ProgramORM mInstance;

    public static ProgramORM initInstance(Context context, long msToExpire) {
        mInstance = new ProgramORM(context, msToExpire);
        return mInstance;
    }

    public static ProgramORM instance() {
        return mInstance;
    }

    /**
     * Column names of the Program table; getContentValues writes under these names and
     * build(Cursor) reads by them, so renaming a constant changes both sides at once.
     */
    private static final String COLUMN_BALANCE = "balance";
    private static final String COLUMN_PROGRAM_NAME = "programName";
    private static final String COLUMN_REWARD_THRESHOLD = "rewardThreshold";
    private static final String COLUMN_ACCRUAL_DISPLAY = "accrualDisplay";
    private static final String COLUMN_EARNED_PERCENTAGE = "earnedPercentage";
    private static final String COLUMN_EARNING_DESCRIPTION = "earningDescription";
    private static final String COLUMN_PROMO = "promo";
    private static final String COLUMN_TOTAL_EARNED = "totalEarned";
    private static final String COLUMN_TOTAL_REDEEMED = "totalRedeemed";

    private ProgramORM(Context context, long msToExpire) {
        super(context, "Program", "programIdentifier", msToExpire);
    }

    @Override
    public List<ProgramModel> getAll(DataListener listener) {
        // The caller's listener is wrapped rather than passed straight to the base class, so that
        // a null-error callback starts the network refresh below.
        return super.getAll(getProgramDataListener(listener));
    }

    private DataListener getProgramDataListener(final DataListener listener) {

        return new DataListener() {

            @Override
            public void onResponse(JSONObject data) {
                if (listener != null) {
                    listener.onResponse(data);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a null error starts the refresh; a non-null error is dropped here and never
                // reaches the caller's listener.
                if (error == null) {

                    // The user id comes from the private "user" preferences, where 0 is the
                    // default; with 0 no request is made and the caller's listener is never
                    // called.
                    long user_id = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0);

                    if (user_id != 0) {

                        Map<String, String> args = new HashMap<String, String>();
                        // The request is scoped to the retailer number of the primary group's
                        // retail location, sent as a string, so that group and its location must
                        // be available when this runs.
                        args.put("retailer_number", String.valueOf(ORM.UserRetailerGroup.getPrimaryGroup().getRetailLocation().retailerNumber));
                        // For user id 42 this gives "/user/42/program".
                        String endPoint = String.format("/user/%s/program", user_id);

                        // The caller's listener is also the Volley error listener, so transport
                        // failures reach it directly rather than passing through this wrapper.
                        APIRequest request = new APIRequest(Request.Method.GET, endPoint, args, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject data) {

                                if (data != null) {

                                    if (data.has("programs")) {

                                        try {

                                            // Stored programs are deleted before the new ones are
                                            // saved, so a program the server no longer lists
                                            // disappears; this happens only when the response has
                                            // a "programs" key.
                                            ORM.Program.deleteAll(null);

                                            JSONArray raPrograms = data.getJSONArray("programs");
                                            for (int i = 0; i < raPrograms.length(); i++) {
                                                JSONObject objProgram = raPrograms.getJSONObject(i);
                                                ProgramModel programModel = ORM.Program.build(objProgram);
                                                ORM.Program.save(programModel);
                                            }

                                        } catch (JSONException err) {
                                            // A parse failure part way through the array leaves
                                            // only the entries saved before it; the caller gets a
                                            // ParseError, and the return keeps it from also
                                            // getting onResponse.
                                            if (listener != null) {
                                                listener.onErrorResponse(new ParseError(err));
                                            }
                                            return;
                                        }

                                    }

                                }

                                // Reached on success, and also when data is null or lacks
                                // "programs"; in those cases the stored programs are left
                                // untouched.
                                if (listener != null) {
                                    listener.onResponse(data);
                                }

                            }

                        }, listener);
                        VolleyManager.instance().dispatch(request);

                    }

                }
            }

        };

    }

    @Override
    protected ContentValues getContentValues(ProgramModel model) {
        ContentValues dbValues = new ContentValues();
        dbValues.put(COLUMN_ID, model.getPrimaryKey());
        dbValues.put(COLUMN_BALANCE, model.balance);
        dbValues.put(COLUMN_REWARD_THRESHOLD, model.rewardThreshold);
        dbValues.put(COLUMN_EARNED_PERCENTAGE, model.earnedPercentage);
        dbValues.put(COLUMN_PROGRAM_NAME, model.programName);
        dbValues.put(COLUMN_ACCRUAL_DISPLAY, model.accrualDisplay);
        dbValues.put(COLUMN_PROMO, model.promo);
        dbValues.put(COLUMN_EARNING_DESCRIPTION, model.earningDescription);
        dbValues.put(COLUMN_TOTAL_EARNED, model.totalEarned);
        dbValues.put(COLUMN_TOTAL_REDEEMED, model.totalRedeemed);
        dbValues.put("es_expiresOn", model.es_expiresOn);
        return dbValues;
    }

    @Override
    protected ProgramModel build(Cursor cursorResult) {
        // Each value is found by column name, so every column written in getContentValues must be
        // read here under the same name; all program values round-trip as strings.
        ProgramModel model = new ProgramModel(cursorResult.getLong(cursorResult.getColumnIndex(COLUMN_ID)));
        model.balance = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_BALANCE));
        model.rewardThreshold = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_REWARD_THRESHOLD));
        model.earnedPercentage = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_EARNED_PERCENTAGE));
        model.programName = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_PROGRAM_NAME));
        model.accrualDisplay = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_ACCRUAL_DISPLAY));
        model.promo = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_PROMO));
        model.earningDescription = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_EARNING_DESCRIPTION));
        model.totalEarned = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_TOTAL_EARNED));
        model.totalRedeemed = cursorResult.getString(cursorResult.getColumnIndex(COLUMN_TOTAL_REDEEMED));
        model.es_expiresOn = cursorResult.getLong(cursorResult.getColumnIndex("es_expiresOn"));
        return model;
    }

    @Override
    protected ProgramModel build(JSONObject json) throws JSONException {
        // Every key is read with a strict getter, so a missing key such as "promo" throws
        // JSONException, which the refresh above turns into a ParseError for the caller.
        ProgramModel model = new ProgramModel(json.getLong("id"));
        model.balance = json.getString("balance");
        model.rewardThreshold = json.getString("reward_threshold");
        model.earnedPercentage = json.getString("earned_percent");
        model.programName = json.getString("name");
        model.accrualDisplay = json.getString("accrual_display");
        model.promo = json.getString("promo");
        model.earningDescription = json.getString("earn_desc");
        model.totalEarned = json.getString("total_earned");
        model.totalRedeemed = json.getString("total_redeemed");
        // es_expiresOn is stamped with the build time in milliseconds.
        model.es_expiresOn = System.currentTimeMillis();
        return model;
    }

}
