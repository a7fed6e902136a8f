/*
 * Tests of the ORM layer: which DataListener callbacks a look-up fires for a missing, fresh or
 * expired row, and when the caller is fetched from the server. They also cover how caller features
 * survive a save and a read, whether look-ups close their cursors, and what the primary retailer
 * group gives on an empty store. recorder turns each callback into a word so a test can compare
 * the sequence. expire writes straight to the SQLite table through a new DBWrapper, making rows
 * stale without going through the ORM.
 */
package com.bririra.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.StrictMode;
import android.util.Log;

import com.android.volley.VolleyError;
import com.bririra.AppTestCase;
import com.bririra.data.model.AdItemModel;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.CallerModel.CallerFeatures;
import com.bririra.data.model.CouponProviderModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class DataLayerTest extends AppTestCase {

    /** Records each callback: "data" for onResponse(null), "json" for a reply, "miss" for onErrorResponse(null). */
    private static BaseORM.DataListener recorder(final List<String> events) {
        return new BaseORM.DataListener() {
            @Override
            public void onResponse(JSONObject data) {
                // A null response marks a result served from the local table; a JSON object marks
                // a server reply.
                events.add(data == null ? "data" : "json");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error marks a plain miss; a real error is recorded with its message.
                events.add(error == null ? "miss" : "error " + error.getMessage());
            }
        };
    }

    private static SQLiteDatabase db() {
        // Each call opens a new DBWrapper on the test application, so the caller must close the
        // database it gets.
        return new DBWrapper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Makes every stored row of the table out of date. */
    private static void expire(String table) {
        ContentValues values = new ContentValues();
        // An expiry of 0 lies before any current time, so every row reads as stale; the null
        // where-clause makes the update touch every row.
        values.put("es_expiresOn", 0L);
        SQLiteDatabase db = db();
        db.update(table, values, null, null);
        db.close();
    }

    @Test
    public void ormServesStoredModelsFreshOrExpiredThroughTheListener() throws Exception {
        List<String> events = new ArrayList<>();
        BaseORM.DataListener listener = recorder(events);
        // On an empty table both look-ups report a miss and return null or an empty list.
        assertNull(ORM.CouponProvider.findById(7, listener));
        assertTrue(ORM.CouponProvider.getAll(listener).isEmpty());
        assertEquals(asList("miss", "miss"), events);

        events.clear();
        CouponProviderModel model = ORM.CouponProvider.build(new JSONObject("{\"id\":7,\"display_name\":\"Seven\"}"));
        // save, findById and getAll each report one "data" while the row is fresh.
        assertTrue(ORM.CouponProvider.save(model, listener));
        assertEquals("Seven", ORM.CouponProvider.findById(7, listener).providerName);
        assertEquals(1, ORM.CouponProvider.getAll(listener).size());
        assertEquals(asList("data", "data", "data"), events);

        events.clear();
        expire("CouponProvider");
        // An expired row is still returned, but each look-up reports "data" and then "miss", so
        // the listener learns the value is stale.
        assertEquals("Seven", ORM.CouponProvider.findById(7, listener).providerName);
        assertEquals(1, ORM.CouponProvider.getAll(listener).size());
        assertEquals(asList("data", "miss", "data", "miss"), events);

        events.clear();
        // The second delete finds no row, so it returns false and reports a miss.
        assertTrue(ORM.CouponProvider.delete(model, listener));
        assertFalse(ORM.CouponProvider.delete(model, listener));
        assertEquals(asList("data", "miss"), events);
    }

    @Test
    public void callerIsFetchedWhenMissingOrExpiredAndServedFromTheTableWhenFresh() {
        List<String> events = new ArrayList<>();
        BaseORM.DataListener listener = recorder(events);
        // With no caller stored, findById returns null and fetches it; the reply arrives later as
        // "json".
        assertNull(ORM.Caller.findById(1L, listener));
        waitUntil(() -> !events.isEmpty());
        assertEquals(asList("json"), events);

        events.clear();
        // Once stored and fresh, the caller comes from the table with one "data" and no fetch.
        assertEquals("ShurSave Markets", ORM.Caller.findById(1L, listener).callerDescription);
        assertEquals(asList("data"), events);

        expire("Caller");
        // An expired caller is served from the table and also fetched again, so the events end as
        // "data", "data", "json"; the refetch stores a new expiry, which isExpired then confirms.
        assertEquals("ShurSave Markets", ORM.Caller.findById(1L, listener).callerDescription);
        waitUntil(() -> events.size() == 3);
        assertEquals(asList("data", "data", "json"), events);
        assertFalse(ORM.Caller.isExpired(ORM.Caller.findById(1L, null)));
    }

    @Test
    public void callerFeaturesFromJsonAreSavedAndReadBackAsTheSameSet() throws Exception {
        CallerModel fromJson = ORM.Caller.build(new JSONObject(
                "{\"company_id\":5,\"caller_features\":{\"has_store_maint\":\"Y\"}}"));
        assertTrue(ORM.Caller.save(fromJson));
        // A "Y" for has_store_maint becomes STORE_MAINTENANCE, and the set read back holds exactly
        // that one feature.
        assertEquals(EnumSet.of(CallerFeatures.STORE_MAINTENANCE), ORM.Caller.findById(5L).getCallerFeatures());
    }

    /** Each look-up closes its cursor: StrictMode reports any cursor left open for the collector. */
    @Test
    public void lookUpsLeaveNoCursorOpen() throws Exception {
        List<String> leaks = Collections.synchronizedList(new ArrayList<>());
        // Runnable::run calls the penalty listener on the reporting thread; the stack check keeps
        // only cursors whose creation stack passes through this test method.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(Runnable::run, v -> {
                    // Only what these look-ups opened counts, not what earlier code left for the collector.
                    if (Log.getStackTraceString(v).contains("lookUpsLeaveNoCursorOpen")) {
                        leaks.add(v.getMessage());
                    }
                }).build());
        try {
            ORM.CouponProvider.findById(7);
            ORM.CouponProvider.getAll();
            ORM.ShoppingListItem.findByAdItem(new AdItemModel(801));
            // Collection and finalization run several times because a leaked cursor is reported
            // only when its finalizer runs.
            for (int i = 0; i < 5; i++) {
                System.gc();
                System.runFinalization();
            }
        } finally {
            // The policy goes back to LAX even when the test fails, so later tests run without
            // leak detection.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        // Comparing with an empty list makes a failure print the leak messages.
        assertEquals(new ArrayList<String>(), leaks);
    }

    /** Before the caller and its retailer groups are stored, the primary group has no location yet. */
    @Test
    public void primaryGroupWithNothingStoredHasNoLocation() {
        // getPrimaryGroup still returns an object on an empty store, with location 0.
        assertEquals(0, ORM.UserRetailerGroup.getPrimaryGroup().selectedLocationIdentifier);
    }
}
