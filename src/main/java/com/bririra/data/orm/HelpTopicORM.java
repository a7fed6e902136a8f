/*
 * Keeps help topics, each a name and a URL, in a local table and reloads them from the "/help/"
 * endpoint. getAll with a listener wraps the caller's listener so that an expiry signal from
 * BaseORM starts a GET. If the response has a topics array, the stored topics are deleted and the
 * returned list is saved; the caller then gets the raw response. build(JSONObject),
 * getContentValues and build(Cursor) convert between API JSON, table columns and models.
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
import com.bririra.data.model.HelpTopicModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpTopicORM extends BaseORM<HelpTopicModel> {
    private static final String TAG = "HelpTopicORM";
    /**
     * Replaced on each initInstance call; instance() returns null before the first call.
     */
    private static HelpTopicORM mInstance;

    public static HelpTopicORM initInstance(Context context, long msToExpire) {
        mInstance = new HelpTopicORM(context, msToExpire);
        return mInstance;
    }

    public static HelpTopicORM instance() {
        return mInstance;
    }

    private HelpTopicORM(Context context, long msToExpire) {
        super(context, "HelpTopic", "topicIdentifier", msToExpire);

    }

    /**
     * Only the listener form is overridden, and local data still comes from BaseORM.getAll.
     */
    @Override
    public List<HelpTopicModel> getAll(BaseORM.DataListener listener) {
        return super.getAll(getHelpTopicListener(listener));
    }

    private BaseORM.DataListener getHelpTopicListener(final BaseORM.DataListener listener) {
        return new BaseORM.DataListener() {

            @Override
            public void onResponse(JSONObject data) {
                if (listener != null)
                    listener.onResponse(data);
            }

            // A non-null error is ignored here, with no log and no callback.
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error means the cached data expired or is missing: refetch from the API
                if (error == null) {
                    // No query parameters are sent. The caller's listener also receives any
                    // network error from this request.
                    APIRequest request = new APIRequest(Request.Method.GET,
                            "/help/", null
                            , new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject data) {
                            try {
                                if (data != null && data.has("topics")) {
                                    // Runs only when the response has a topics array, so a
                                    // response without one leaves the old rows. A JSONException
                                    // partway through the loop leaves only the topics saved before
                                    // it.
                                    ORM.HelpTopic.deleteAll(null);
                                    JSONArray raTopics = data.getJSONArray("topics");
                                    for (int i = 0; i < raTopics.length(); i++) {
                                        ORM.HelpTopic.save(ORM.HelpTopic.build(raTopics.getJSONObject(i)));
                                    }
                                }

                            } catch (JSONException err) {
                                Log.e(TAG, err != null ? err.getMessage() : "Unknown error");
                            }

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

    private final static String COLUMN_TOPIC_NAME = "topicName";
    private final static String COLUMN_TOPIC_URL = "topicUrl";

    @Override
    protected ContentValues getContentValues(HelpTopicModel model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_TOPIC_NAME, model.topicName);
        values.put(COLUMN_TOPIC_URL, model.topicUrl);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    protected HelpTopicModel build(Cursor cursor) {
        HelpTopicModel model = new HelpTopicModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        model.topicName = cursor.getString(cursor.getColumnIndex(COLUMN_TOPIC_NAME));
        model.topicUrl = cursor.getString(cursor.getColumnIndex(COLUMN_TOPIC_URL));
        model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
        return model;
    }

    @Override
    protected HelpTopicModel build(JSONObject json) throws JSONException {
        // topic_id is required; a missing name or URL becomes null rather than an empty string.
        HelpTopicModel model = new HelpTopicModel(json.getLong("topic_id"));
        model.topicName = json.has("topic_name") ? json.getString("topic_name") : null;
        model.topicUrl = json.has("topic_details") ? json.getString("topic_details") : null;
        // Records the time the topic was built from JSON; build(Cursor) reads this value back
        // unchanged.
        model.es_expiresOn = System.currentTimeMillis();
        return model;
    }
}
