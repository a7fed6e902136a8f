/*
 * Maps the logged-in user between server JSON, the local User table and the "user" shared
 * preferences, and runs the login sequence. login(String, String, DataListener) sends a GET to
 * /user/{name}. The reply goes through build(JSONObject), which also saves the user's cards and
 * collects retailer groups with their join rows. saveAll then writes the user row, the groups and
 * a fresh set of joins. Only when rows were saved are the name, id and hash committed to
 * preferences; the recipe box is then fetched and, if no list id is stored yet, a shopping list is
 * created on the server. getContentValues and build(Cursor) are mirror mappings of one table row.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.data.model.UserModel;
import com.bririra.data.model.UserRetailerGroupModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserORM extends BaseORM<UserModel> {

    private static final String TAG = "UserORM";

    /**
     * Column names of the local User table; getContentValues writes and build(Cursor) reads this
     * same set, so a column added to one must be added to the other.
     */
    private static final String COLUMN_MARKET_EXPERT =      "marketExpertPerson";
    private static final String COLUMN_HOUSEHOLD_NUMBER =   "householdNumber";
    private static final String COLUMN_IMPORTED =           "userImported";
    private static final String COLUMN_EMAIL_VERIFIED =     "userEmailVerified";
    private static final String COLUMN_EMAIL =              "userEmail";
    private static final String COLUMN_PASS_HASH =          "passHash";
    private static final String COLUMN_NAME_PREFIX =        "userNamePrefix";
    private static final String COLUMN_FIRST_NAME =         "userFirstName";
    private static final String COLUMN_MIDDLE_NAME =        "userMiddleName";
    private static final String COLUMN_LAST_NAME =          "userLastName";
    private static final String COLUMN_NAME_SUFFIX =        "userNameSuffix";
    private static final String COLUMN_ADDRESS_1 =          "userAddress1";
    private static final String COLUMN_ADDRESS_2 =          "userAddress2";
    private static final String COLUMN_CITY =               "userCity";
    private static final String COLUMN_STATE =              "userState";
    private static final String COLUMN_ZIP =                "userZip";
    private static final String COLUMN_HOME_PHONE =         "userHomePhone";
    private static final String COLUMN_MOBILE_PHONE =       "userMobilePhone";
    private static final String COLUMN_JSON_CARDS =         "jsonCards";

    /**
     * Process-wide instance: instance() returns null until initInstance runs, and each
     * initInstance call replaces the previous instance.
     */
    private static UserORM mInstance;
    public static UserORM initInstance(Context context, long expires) {
        mInstance = new UserORM(context, expires);
        return mInstance;
    }

    public static UserORM instance() {
        return mInstance;
    }

    private UserORM(Context context, long expires) {
        super(context, "User", "userIdentifier", expires);
    }

    /**
     * Logs in again with the credentials that a previous successful login stored; if either
     * user_name or pass_hash is absent, nothing is sent and the listener is never called.
     */
    public void login(final DataListener listener) {
        SharedPreferences userPrefs = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);
        if (userPrefs.contains("user_name") && userPrefs.contains("pass_hash")) {
            String username = userPrefs.getString("user_name", "");
            String passHash = userPrefs.getString("pass_hash", "");
            login(username, passHash, listener);
        }
    }

    /**
     * The caller supplies a hash, not a password, and it is sent as the pass_hash parameter. The
     * listener gets onResponse only after the user and its related rows are saved, and
     * onErrorResponse otherwise.
     */
    public void login(final String username, final String passHash, final DataListener listener) {

        // The name is URI-encoded so it stays one path segment, e.g. "a b" gives /user/a%20b and a
        // slash becomes %2F.
        String reqEndPoint = String.format("/user/%s", Uri.encode(username));

        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("pass_hash", passHash);

        APIRequest loginRequest = new APIRequest(Request.Method.GET, reqEndPoint, reqParams,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            UserModel user = null;
                            int rowsSaved = 0;

                            try {

                                // build also writes any "cards" array through ORM.Card before the
                                // user row exists. It throws JSONException when "id" is missing or
                                // a retailer group entry is not an object.
                                user = ORM.User.build(response);
                                // rowsSaved totals the user row, each saved retailer group and
                                // each saved join, e.g. 1 + 2 + 2 = 5 for a user in two groups.
                                rowsSaved = ORM.User.saveAll(user);

                                if (rowsSaved > 0 && user != null) {

                                    // Preferences are written only after a non-empty save, so a
                                    // failed login never overwrites the credentials that
                                    // login(DataListener) reuses.
                                    SharedPreferences preferences = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);

                                    SharedPreferences.Editor prefsEditor = preferences.edit();
                                    prefsEditor.putString("user_name", username);
                                    prefsEditor.putLong("user_id", user.getPrimaryKey());
                                    prefsEditor.putString("pass_hash", passHash);
                                    // commit, unlike apply, writes synchronously, so user_id is
                                    // already stored when UserRecipeBox.dispatch reads it next;
                                    // that dispatch sends nothing when no positive user_id is
                                    // stored.
                                    prefsEditor.commit();

                                    // retrieve users recipes
                                    ORM.UserRecipeBox.dispatch(null);
                                }

                            } catch (JSONException err) {
                                // Reached when build throws; user then stays null, so the finally
                                // block takes the error branch.
                                Log.e(TAG, (err != null ? err.getMessage() : "Unknown error"));

                            } finally {

                                // Success is decided here whether or not the try completed. A
                                // thrown JSONException leaves user null and rowsSaved 0, so a
                                // non-null listener gets exactly one callback for a non-null
                                // response.
                                if (rowsSaved > 0 && user != null) {

                                    if (listener != null) {
                                       listener.onResponse(response);
                                    }

                                    final SharedPreferences preferences = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);

                                    // userId is read back from the value committed above. A
                                    // list_id of 0 means no shopping list id has been stored yet,
                                    // so a list is created on the server only on a login that
                                    // lacks one.
                                    final long userId = preferences.getLong("user_id", 0);
                                    final long list_id = preferences.getLong("list_id", 0);

                                    if (list_id == 0) {

                                        String reqEndPoint = String.format("/user/%s/list", userId);
                                        // The list request passes no parameters and no error
                                        // listener, so a failed create is not reported and list_id
                                        // stays 0, which makes the next login try again.
                                        APIRequest listRequest = new APIRequest(Request.Method.POST, reqEndPoint, null,
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {

                                                        try {

                                                            SharedPreferences.Editor prefsEditor = preferences.edit();
                                                            // getLong throws JSONException when the reply lacks
                                                            // list_id; the catch then logs it, nothing is stored
                                                            // and the local shopping items are left untouched.
                                                            prefsEditor.putLong("list_id", response.getLong("list_id"));
                                                            prefsEditor.commit();

                                                            // Once the new list id is stored, local shopping
                                                            // list rows are cleared with no filter and getAll is
                                                            // then called with no listener.
                                                            ORM.ShoppingListItem.deleteAll(null);
                                                            ORM.ShoppingListItem.getAll((DataListener) null);

                                                        } catch (JSONException err) {
                                                            Log.e(TAG, (err != null ? err.getMessage() : "Unknown Exception"));
                                                        }

                                                    }
                                                },
                                                null);

                                        VolleyManager.instance().dispatch(listRequest);

                                    }

                                } else {

                                    if (listener != null) {
                                        // A server error_message is passed to the caller verbatim;
                                        // without one, or when it cannot be read as a string, the
                                        // fixed login message is used instead.
                                        if (response != null && response.has("error_message")) {

                                            try
                                            {
                                                String errorMsg = response.getString("error_message");
                                                listener.onErrorResponse(new VolleyError(errorMsg));

                                            } catch(JSONException jsonError) {
                                                listener.onErrorResponse(new VolleyError("There was an error logging you in. Please try again."));
                                            }
                                        }
                                        else {
                                            listener.onErrorResponse(new VolleyError("There was an error logging you in. Please try again."));
                                        }
                                    }

                                }

                            } // finally
                        }
                    } // onResponse(JSONObject)
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every transport or HTTP failure is replaced with the same fixed message,
                        // so the VolleyError details never reach the caller.
                        if (listener != null) {
                            listener.onErrorResponse(new VolleyError("There was an error logging you in. Please try again."));
                        }
                    }
                }
        );

        VolleyManager.instance().dispatch(loginRequest);
    }

    @Override
    protected ContentValues getContentValues(UserModel user) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, user.getPrimaryKey());
        values.put(COLUMN_MARKET_EXPERT, user.marketExpertPerson);
        values.put(COLUMN_HOUSEHOLD_NUMBER, user.householdNumber);
        values.put(COLUMN_IMPORTED, user.userImported);
        values.put(COLUMN_EMAIL_VERIFIED, user.userEmailVerified);
        values.put(COLUMN_EMAIL, user.userEmail);
        values.put(COLUMN_PASS_HASH, user.passHash);
        values.put(COLUMN_NAME_PREFIX, user.userNamePrefix);
        values.put(COLUMN_FIRST_NAME, user.userFirstName);
        values.put(COLUMN_MIDDLE_NAME, user.userMiddleName);
        values.put(COLUMN_LAST_NAME, user.userLastName);
        values.put(COLUMN_NAME_SUFFIX, user.userNameSuffix);
        values.put(COLUMN_ADDRESS_1, user.userAddress1);
        values.put(COLUMN_ADDRESS_2, user.userAddress2);
        values.put(COLUMN_CITY, user.userCity);
        values.put(COLUMN_STATE, user.userState);
        values.put(COLUMN_ZIP, user.userZip);
        values.put(COLUMN_HOME_PHONE, user.userHomePhone);
        values.put(COLUMN_MOBILE_PHONE, user.userMobilePhone);
        values.put(COLUMN_JSON_CARDS, user.jsonCards);
        values.put("es_expiresOn", user.es_expiresOn);

        return values;
    }

    @Override
    public UserModel build(Cursor cursor) {

        // Each column is looked up by name with getColumnIndex, so the cursor must include every
        // column that getContentValues writes; the retailer group lists are not filled here.
        UserModel user = new UserModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        user.marketExpertPerson = cursor.getLong(cursor.getColumnIndex(COLUMN_MARKET_EXPERT));
        user.householdNumber = cursor.getLong(cursor.getColumnIndex(COLUMN_HOUSEHOLD_NUMBER));
        user.userImported = cursor.getLong(cursor.getColumnIndex(COLUMN_IMPORTED));
        user.userEmailVerified = cursor.getLong(cursor.getColumnIndex(COLUMN_EMAIL_VERIFIED));
        user.userEmail = cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL));
        user.passHash = cursor.getString(cursor.getColumnIndex(COLUMN_PASS_HASH));
        user.userNamePrefix = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PREFIX));
        user.userFirstName = cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME));
        user.userMiddleName = cursor.getString(cursor.getColumnIndex(COLUMN_MIDDLE_NAME));
        user.userLastName = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME));
        user.userNameSuffix = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SUFFIX));
        user.userAddress1 = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_1));
        user.userAddress2 = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS_2));
        user.userCity = cursor.getString(cursor.getColumnIndex(COLUMN_CITY));
        user.userState = cursor.getString(cursor.getColumnIndex(COLUMN_STATE));
        user.userZip = cursor.getString(cursor.getColumnIndex(COLUMN_ZIP));
        user.userHomePhone = cursor.getString(cursor.getColumnIndex(COLUMN_HOME_PHONE));
        user.userMobilePhone = cursor.getString(cursor.getColumnIndex(COLUMN_MOBILE_PHONE));
        user.jsonCards = cursor.getString(cursor.getColumnIndex(COLUMN_JSON_CARDS));
        user.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));

        return user;
    }

    @Override
    public UserModel build(JSONObject userObj) throws JSONException {

        // Unlike the optional fields below, id is required: getLong throws JSONException when it
        // is missing.
        UserModel user = new UserModel(userObj.getLong("id"));
        // Missing numeric fields default to 0 and missing strings to an empty string, so none of
        // the fields set in this method is null.
        user.marketExpertPerson = (userObj.has("mx_psn") ? userObj.getInt("mx_psn") : 0);
        user.householdNumber = (userObj.has("hhn") ? userObj.getInt("hhn") : 0);
        // Only the exact string "Y" maps to 1; "N", "y" or a missing key all give 0.
        user.userImported = (!userObj.has("imported") ? 0 : (userObj.getString("imported").equals("Y") ? 1 : 0));
        user.userEmailVerified = (!userObj.has("email_verified") ? 0 : (userObj.getString("email_verified").equals("Y") ? 1 : 0));
        user.userEmail = (userObj.has("email_address") ? userObj.getString("email_address") : "");
        // The hash is never taken from the server reply, so the saved row holds an empty passHash;
        // the hash used for re-login lives in preferences.
        user.passHash = "";
        user.userNamePrefix = (userObj.has("name_prefix") ? userObj.getString("name_prefix") : "");
        user.userFirstName = (userObj.has("first_name") ? userObj.getString("first_name") : "");
        user.userMiddleName = (userObj.has("middle_name") ? userObj.getString("middle_name") : "");
        user.userLastName = (userObj.has("last_name") ? userObj.getString("last_name") : "");
        user.userNameSuffix = (userObj.has("name_suffix") ? userObj.getString("name_suffix") : "");
        user.userAddress1 = (userObj.has("address1") ? userObj.getString("address1") : "");
        user.userAddress2 = (userObj.has("address2") ? userObj.getString("address2") : "");
        user.userCity = (userObj.has("city") ? userObj.getString("city") : "");
        user.userState = (userObj.has("state") ? userObj.getString("state") : "");
        user.userZip = (userObj.has("zip") ? userObj.getString("zip") : "");
        user.userHomePhone = (userObj.has("home_phone") ? userObj.getString("home_phone") : "");
        user.userMobilePhone = (userObj.has("mobile_phone") ? userObj.getString("mobile_phone") : "");

        // A malformed cards value is logged at debug level and skipped, so it does not stop the
        // user from being built.
        if (userObj.has("cards")) {

            try {
                ORM.Card.saveAll(userObj.getJSONArray("cards"));
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }

        }

        // Both lists are created even without retailer_groups, so saveAll can call isEmpty on
        // them.
        user.userRetailerGroups = new ArrayList<>();
        user.userJoinRetailerGroups = new ArrayList<>();

        if (userObj.has("retailer_groups")) {

            JSONArray allRetailerGroups = userObj.getJSONArray("retailer_groups");

            for (int i=0; i < allRetailerGroups.length(); i++) {

                // user/join retailer group
                JSONObject userRetailerGroup = allRetailerGroups.getJSONObject(i);

                // Retailer Group
                RetailerGroupModel retGroup = ORM.RetailerGroup.build(userRetailerGroup);

                // Entries that RetailerGroup.build returns as null add neither a group nor a join,
                // which keeps the two lists aligned entry for entry.
                if (retGroup != null) {

                    // Add Retailer Group to User's list
                    user.userRetailerGroups.add(retGroup);

                    // Join User to Retailer Group
                    UserRetailerGroupModel userJoinRetGroup = new UserRetailerGroupModel();
                    userJoinRetGroup.retailerGroupIdentifier = retGroup.getPrimaryKey();
                    userJoinRetGroup.userIdentifier = user.getPrimaryKey();

                    // defaultGroup and selectedLocationIdentifier fall back to 0 when the entry
                    // omits is_default or retailer_location_id; is_default follows the same "Y"
                    // rule as imported above.
                    userJoinRetGroup.defaultGroup = 0;
                    if (userRetailerGroup.has("is_default")) {
                        userJoinRetGroup.defaultGroup = userRetailerGroup.getString("is_default").equals("Y") ? 1 : 0;
                    }

                    userJoinRetGroup.selectedLocationIdentifier = 0;
                    if (userRetailerGroup.has("retailer_location_id")) {
                        userJoinRetGroup.selectedLocationIdentifier = userRetailerGroup.getLong("retailer_location_id");
                    }

                    user.userJoinRetailerGroups.add(userJoinRetGroup);
                }
            }
        }

        return user;
    }

    @Override
    public int saveAll(UserModel user) {

        int rowsAffected = super.saveAll(user);

        if (!user.userRetailerGroups.isEmpty()) {
            for (RetailerGroupModel retGroup : user.userRetailerGroups) {
                rowsAffected += ORM.RetailerGroup.save(retGroup) ? 1 : 0;
            }
        }

        // The user's existing joins are removed before the new ones are saved, so groups the
        // server no longer lists lose their join. When the new list is empty, the old joins are
        // kept as they are.
        if (!user.userJoinRetailerGroups.isEmpty()){

            // The where clause is built by concatenation, i.e. the User mapper's id column name
            // followed by " = 42" for user 42.
            List<UserRetailerGroupModel> joins = ORM.UserRetailerGroup.getAll(ORM.User.COLUMN_ID + " = " + user.getPrimaryKey());

            Iterator<UserRetailerGroupModel> iter = joins.iterator();
            while (iter.hasNext()) {
                UserRetailerGroupModel join = iter.next();
                ORM.UserRetailerGroup.delete(join);
            }

            iter = user.userJoinRetailerGroups.iterator();
            while (iter.hasNext()) {
                UserRetailerGroupModel join = iter.next();
                rowsAffected += ORM.UserRetailerGroup.save(join) ? 1 : 0;
            }
        }

        return rowsAffected;
    }
}
