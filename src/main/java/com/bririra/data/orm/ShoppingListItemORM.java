/*
 * Keeps shopping-list items in a local SQLite table and mirrors changes to the user's list on the
 * server through Volley requests. getAll, delete and save each wrap the caller's listener; when
 * the wrapper is called back with a null error or null response, it sends the matching GET,
 * DELETE, POST or PUT. Those endpoints are built from the user and list ids kept in the "user"
 * shared preferences. Server replies come back through build(JSONObject) and are stored with
 * saveLocal, which skips the save wrapper, so they are not sent back to the server. initInstance
 * must run before instance() returns anything other than null.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.data.BaseORM;
import com.bririra.data.DBWrapper;
import com.bririra.data.ORM;
import com.bririra.data.model.AdItemModel;
import com.bririra.data.model.DepartmentModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingListItemORM extends BaseORM<ShoppingListItemModel> {

	private static final String TAG = "ShoppingListItemORM";
	/**
	 * Used only by the save wrapper, which schedules a PUT on the item's timer for an item that
	 * already has a server id.
	 */
	private static final long API_UPDATE_DELAY = 2000;  // 2sec delay for API to server update

	/**
	 * SQLite column names. getContentValues and build(Cursor) must use the same set, together with
	 * COLUMN_ID and es_expiresOn.
	 */
	private static final String COLUMN_ITEM_IDENTIFIER = "itemIdentifier";
	private static final String COLUMN_RECIPE_IDENTIFIER = "recipeIdentifier";
	private static final String COLUMN_ECOUPON_IDENTIFIER = "ecouponIdentifier";
	private static final String COLUMN_AD_ITEM_IDENTIFIER = "adItemIdentifier";
	private static final String COLUMN_DEPARTMENT_IDENTIFIER = "departmentIdentifier";
	private static final String COLUMN_QUANTITY = "quantity";
	private static final String COLUMN_CHECKED = "checked";
	private static final String COLUMN_CREATED_DATE = "createdDate";
	private static final String COLUMN_EXPIRATION = "expiration";
	private static final String COLUMN_ITEM_NAME = "itemName";
	private static final String COLUMN_DETAILS = "details";
	private static final String COLUMN_DEAL_DETAILS = "dealDetails";
	private static final String COLUMN_CREATED_BY = "createdBy";
	private static final String COLUMN_LAST_UPDATED_BY = "lastUpdatedBy";
	private static final String COLUMN_USAGE_MESSAGE = "usageMessage";
	private static final String COLUMN_THUMBNAIL_URL = "thumbnailURL";

	/**
	 * Each initInstance call replaces the previous instance.
	 */
	private static ShoppingListItemORM mInstance = null;

	public static ShoppingListItemORM initInstance(Context context, long msToExpire) {
		mInstance = new ShoppingListItemORM(context, msToExpire);
		return mInstance;
	}

	public static ShoppingListItemORM instance() {
		return mInstance;
	}
	private ShoppingListItemORM(Context context, long msToExpire) {
		super(context, "ShoppingListItem", "shoppingListItemIdentifier", msToExpire);
	}

	// override getAll from ORM
	@Override
	public List<ShoppingListItemModel> getAll(DataListener listener) {
		// The list from the base class is returned unchanged; the wrapper only adds the server
		// fetch.
		return super.getAll(getShoppingListener(listener));
	}
	/**
	 * Responses are passed straight to the caller. Only an onErrorResponse with a null error
	 * starts a GET of the user's list; a non-null error is dropped here and not forwarded.
	 */
	private DataListener getShoppingListener(final DataListener listener) {
		return new DataListener() {
			@Override
			public void onResponse(JSONObject response) {
				if (listener != null) {
					listener.onResponse(response);
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error == null) {
					SharedPreferences prefs = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);
					final long userId = prefs.getLong("user_id", 0);
					long listId = prefs.getLong("list_id", 0);
					// Zero is the default for a missing preference, so no request is sent until
					// both ids are stored.
					if ((userId != 0) && (listId != 0)) {
						// For example, userId 7 and listId 3 give "/user/7/list/3/item".
						String endPoint = String.format("/user/%s/list/%s/item", userId, listId);
						// The caller's listener is passed as the Volley error listener, so network
						// errors reach it directly.
						APIRequest request = new APIRequest(Request.Method.GET,
								endPoint,
								null,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										try {
											if (response.has("list_items")) {
												JSONArray raItems = response.getJSONArray("list_items");
												// The table is cleared only when the reply has
												// list_items. A reply without that key leaves the
												// table as it was and the caller is not notified.
												ORM.ShoppingListItem.deleteAll(null);
												for (int i = 0; i < raItems.length(); i++) {
													JSONObject obj = raItems.getJSONObject(i);
													ShoppingListItemModel model = ORM.ShoppingListItem.build(obj);
													if (model != null) {
														ORM.ShoppingListItem.saveLocal(model);
													}
												}
												if (listener != null) {
													listener.onResponse(response);
												}
											}
										}
										catch (JSONException err) {
											// A parse failure part way through leaves the table
											// with only the items saved so far, and the caller
											// receives a ParseError.
											Log.e(TAG, (err != null) ? err.getMessage() : "Unknown error");
											if (listener != null) {
												listener.onErrorResponse(new ParseError(err));
											}
										}
									}
								},
								listener);
						VolleyManager.instance().dispatch(request);
					}
				}
			}
		};
	}

	// override delete from ORM
	@Override
	public boolean delete(ShoppingListItemModel model, DataListener listener) {
		return super.delete(model, getDeleteListener(model, listener));
	}
	/**
	 * A null response causes a DELETE to be sent for the item's server id. The caller's listener
	 * then receives the same response in every case.
	 */
	private DataListener getDeleteListener(final ShoppingListItemModel model,
														final DataListener listener) {
		return new DataListener() {
			@Override
			public void onResponse(JSONObject response) {
				if (response == null) {
					SharedPreferences prefs = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);
					final long userId = prefs.getLong("user_id", 0);
					final long listId = prefs.getLong("list_id", 0);
					// The endpoint is formatted before itemIdentifier is set to 0, so the request
					// still carries the old id. For example, ids 7, 3 and 42 give
					// "/user/7/list/3/item/42".
					String endPoint = String.format("/user/%s/list/%s/item/%s", userId, listId, model.itemIdentifier);
					model.itemIdentifier = 0;
					APIRequest apiRequest = new APIRequest(Request.Method.DELETE,
							endPoint,
							null,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									// A successful reply is only logged; errors go to the caller's
									// listener.
									Log.i(TAG, response.toString());
								}
							}, listener);
					VolleyManager.instance().dispatch(apiRequest);
				}
				if (listener != null) {
					listener.onResponse(response);
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onErrorResponse(error);
				}
			}
		};
	}

	/**
	 * Looks up rows whose adItemIdentifier equals the ad item's primary key and builds the first
	 * row the cursor returns, or returns null when none match. Each call opens a new DBWrapper and
	 * closes the database afterwards.
	 */
	public ShoppingListItemModel findByAdItem(AdItemModel aiModel) {
		ShoppingListItemModel model = null;
		DBWrapper dbWrapper = new DBWrapper(APP_CONTEXT);
		SQLiteDatabase db = dbWrapper.getReadableDatabase();
		String sqlQuery = String.format("SELECT * FROM %s WHERE %s = %s", TABLE_NAME, COLUMN_AD_ITEM_IDENTIFIER,
				aiModel.getPrimaryKey());
		Cursor cursor = db.rawQuery(sqlQuery, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			model = build(cursor);
		}
		cursor.close();
		db.close();
		return model;
	}

	// public SQLite-only save
	public boolean saveLocal(ShoppingListItemModel model) {
		// With a null listener, this class adds no server call.
		return super.save(model, null);
	}

	// override save from ORM
	@Override
	public boolean save(final ShoppingListItemModel model, final DataListener listener) {
		return super.save(model, getSaveListener(model, listener));
	}
	/**
	 * With a null response, an item whose itemIdentifier is 0 is POSTed at once. An item that has
	 * a server id is PUT after API_UPDATE_DELAY. Any other response only reaches the caller, which
	 * is notified in every case.
	 */
	private DataListener getSaveListener(final ShoppingListItemModel model,
																	 final DataListener listener) {
		return new DataListener() {
			@Override
			public void onResponse(JSONObject response) {
				if ((response == null) && (model.itemIdentifier == 0)) {
					// check quantity value of zero--default to 1
					if (model.quantity == 0) {
						model.quantity = 1;
					}
					sendSaveToAPI(model);
				}
				else if ((response == null) && (model.itemIdentifier != 0)) {
					// Each such save schedules a separate task on the model's timer, so a run of
					// edits gives one PUT per save.
					Timer timer = model.getTimer();
					timer.schedule(new DelayedSaveTask(model), API_UPDATE_DELAY);
				}
				if (listener != null) {
					listener.onResponse(response);
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onErrorResponse(error);
				}
			}
		};
	}

	/**
	 * Holds the model by reference, so the PUT carries the model's fields as they are when the
	 * task runs, not when it was scheduled.
	 */
	private class DelayedSaveTask extends TimerTask {
		private final ShoppingListItemModel mModel;
		public DelayedSaveTask(ShoppingListItemModel model) {
			mModel = model;
		}
		@Override
		public void run() {
			sendSaveToAPI(mModel);
		}
	}
	/**
	 * Sends a POST to ".../item" when itemIdentifier is 0 and a PUT to ".../item/<id>" otherwise,
	 * with the item's fields as string parameters. For example, id 0 gives a POST to
	 * "/user/7/list/3/item", and id 42 gives a PUT to "/user/7/list/3/item/42". Only the POST gets
	 * a success listener, and neither request gets an error listener.
	 */
	private void sendSaveToAPI(final ShoppingListItemModel model) {
		SharedPreferences prefs = APP_CONTEXT.getSharedPreferences("user", Context.MODE_PRIVATE);
		long userId = prefs.getLong("user_id", 0);
		long listId = prefs.getLong("list_id", 0);

		String endPoint;
		Map<String, String> params = new HashMap<String, String>();
		int method = Request.Method.POST;
		if (model.itemIdentifier == 0) {
			Log.d(TAG, "SENDING SLI POST");
			endPoint = String.format("/user/%s/list/%s/item", userId, listId);
		}
		else {
			Log.d(TAG, "SENDING SLI PUT");
			endPoint = String.format("/user/%s/list/%s/item/%s", userId, listId, model.itemIdentifier);
			method =  Request.Method.PUT;
		}
		params.put("item_name", model.itemName);
		// checked is stored as a number; any value above 0 is sent as Y.
		params.put("checked", (model.checked > 0) ? "Y" : "N");
		params.put("item_quantity", String.valueOf(model.quantity));
		// This runs after the method and endpoint are chosen, so a PUT still goes to the old id.
		if ((model.checked > 0) && (model.quantity <= 0)) {
			// checked item with nothing left: clear its API identifier locally
			model.itemIdentifier = 0;
			saveLocal(model);
		}
		// Recipe, coupon and ad item ids are sent only when positive. dept_id is sent even when it
		// is 0.
		if (model.recipeIdentifier > 0) {
			params.put("recipe_id", String.valueOf(model.recipeIdentifier));
		}
		params.put("dept_id", String.valueOf(model.departmentIdentifier));

		if (model.couponIdentifier > 0) {
			params.put("coupon_id", String.valueOf(model.couponIdentifier));
		}
		if (model.adItemIdentifier > 0) {
			params.put("ad_item_id", String.valueOf(model.adItemIdentifier));
		}
		params.put("exp_time", String.valueOf(model.expiration));
		params.put("details", model.details);
		params.put("deal_details", model.dealDetails);
		params.put("thumbnail_url", model.thumbnailURL);

		// Only a POST needs its reply read, because only a new item gets its server id from the
		// reply.
		APIRequest request = new APIRequest(method,
				endPoint,
				params,
				(method == Request.Method.POST) ? new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.has("item_id")) {
								long itemId = response.getLong("item_id");
								// The id in the reply replaces the local one when it differs, so
								// later saves PUT and deletes go to this id.
								if (model.itemIdentifier != itemId) {
									model.itemIdentifier = itemId;
									ORM.ShoppingListItem.saveLocal(model);
								}
							}
						}
						catch (JSONException err) {
							Log.e(TAG, (err != null) ? err.getMessage() : "Unknown error");
						}
						finally {
							// Runs whether or not the reply parsed: an item with zero quantity
							// is removed; delete sends its id to the server and then clears it.
							if (model.quantity == 0) {
								ORM.ShoppingListItem.delete(model);
							}
						}
					}
				} : null,
				null);
		VolleyManager.instance().dispatch(request);
	}

	/**
	 * Builds models from list_items and returns them. When bDBSave is set, they also replace the
	 * whole local table. A response without list_items returns an empty list and leaves the table
	 * unchanged, and null models are skipped.
	 */
	public List<ShoppingListItemModel> recordResponse(JSONObject response, boolean bDBSave) throws JSONException {
		List<ShoppingListItemModel> listModels = new ArrayList<ShoppingListItemModel>();
		if (response.has("list_items")) {
			// The table is cleared only when bDBSave is set, as only then are the items written back.
			if (bDBSave) {
				ORM.ShoppingListItem.deleteAll(null, null);
			}
			JSONArray raItems = response.getJSONArray("list_items");
			for (int i = 0; i < raItems.length(); i++) {
				JSONObject obj = raItems.getJSONObject(i);
				ShoppingListItemModel model = ORM.ShoppingListItem.build(obj);
				if (model != null) {
					listModels.add(model);
					if (bDBSave) {
						ORM.ShoppingListItem.saveLocal(model);
					}
				}
			}
		}
		return listModels;
	}

	@Override
	protected ContentValues getContentValues(ShoppingListItemModel model) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, model.getPrimaryKey());
		values.put(COLUMN_ITEM_IDENTIFIER, model.itemIdentifier);
		values.put(COLUMN_RECIPE_IDENTIFIER, model.recipeIdentifier);
		values.put(COLUMN_ECOUPON_IDENTIFIER, model.couponIdentifier);
		values.put(COLUMN_AD_ITEM_IDENTIFIER, model.adItemIdentifier);
		values.put(COLUMN_DEPARTMENT_IDENTIFIER, model.departmentIdentifier);
		values.put(COLUMN_QUANTITY, model.quantity);
		values.put(COLUMN_CHECKED, model.checked);
		values.put(COLUMN_CREATED_DATE, model.createdDate);
		values.put(COLUMN_EXPIRATION, model.expiration);
		values.put(COLUMN_ITEM_NAME, model.itemName);
		values.put(COLUMN_DETAILS, model.details);
		values.put(COLUMN_DEAL_DETAILS, model.dealDetails);
		values.put(COLUMN_CREATED_BY, model.createdBy);
		values.put(COLUMN_LAST_UPDATED_BY, model.lastUpdatedBy);
		values.put(COLUMN_USAGE_MESSAGE, model.usageMessage);
		values.put(COLUMN_THUMBNAIL_URL, model.thumbnailURL);
		values.put("es_expiresOn", model.es_expiresOn);
		return values;
	}

	@Override
	public ShoppingListItemModel build(Cursor cursor) {
		// Reads the cursor's current row, so the caller must position the cursor first, as
		// findByAdItem does with moveToFirst. Every column named here must be present in the query
		// result.
		ShoppingListItemModel model = new ShoppingListItemModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
		model.itemIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_ITEM_IDENTIFIER));
		model.recipeIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_RECIPE_IDENTIFIER));
		model.couponIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_ECOUPON_IDENTIFIER));
		model.adItemIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_AD_ITEM_IDENTIFIER));
		model.departmentIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_DEPARTMENT_IDENTIFIER));
		model.quantity = cursor.getLong(cursor.getColumnIndex(COLUMN_QUANTITY));
		model.checked = cursor.getLong(cursor.getColumnIndex(COLUMN_CHECKED));
		model.createdDate = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_DATE));
		model.expiration = cursor.getLong(cursor.getColumnIndex(COLUMN_EXPIRATION));
		model.itemName = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_NAME));
		model.details = cursor.getString(cursor.getColumnIndex(COLUMN_DETAILS));
		model.dealDetails = cursor.getString(cursor.getColumnIndex(COLUMN_DEAL_DETAILS));
		model.createdBy = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_BY));
		model.lastUpdatedBy = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_UPDATED_BY));
		model.usageMessage = cursor.getString(cursor.getColumnIndex(COLUMN_USAGE_MESSAGE));
		model.thumbnailURL = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL_URL));
		model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
		return model;
	}

	@Override
	public ShoppingListItemModel build(JSONObject json) throws JSONException {
		// Uses the no-argument constructor and keeps the server's id in itemIdentifier, not in the
		// primary key.
		ShoppingListItemModel model = new ShoppingListItemModel();
		model.itemIdentifier = json.getLong("id");
		// A missing key or an empty string gives 0. For example, recipe_id "" gives 0 and
		// recipe_id 15 gives 15.
		model.recipeIdentifier = (json.has("recipe_id") ? ((!json.getString("recipe_id").equals("")) ? json.getLong("recipe_id") : 0) : 0);
		model.couponIdentifier = (json.has("coupon_id") ? ((!json.getString("coupon_id").equals("")) ? json.getLong("coupon_id") : 0) : 0);
		model.adItemIdentifier = (json.has("ad_item_id") ? ((!json.getString("ad_item_id").equals("")) ? json.getLong("ad_item_id") : 0) : 0);
		if (json.has("dept_id") && !json.getString("dept_id").equals("")) {
			// A number (Integer or Long) is taken as the department id. Any other value is looked
			// up as a department name in the local department table, ignoring case.
			Object obj = json.get("dept_id");
			if (obj instanceof Integer || obj instanceof Long) {
				Log.d(TAG, String.format("LOOKING FOR: %s", json.getLong("dept_id")));
				model.departmentIdentifier = json.getLong("dept_id");
			}
			else {
				Log.d(TAG, String.format("LOOKING FOR: %s", json.getString("dept_id")));
				// department given by name: quotes are doubled for the SQL literal
				List<DepartmentModel> lstDepts = DepartmentORM.instance().getAll(String.format("LOWER(%s)='%s'", "departmentName", 
					json.getString("dept_id").toLowerCase().replace("'", "''")), null);
				// For example, "Kid's" becomes the condition LOWER(departmentName)='kid''s'. When
				// no department matches, departmentIdentifier keeps the model's default value.
				if ((lstDepts != null) && (lstDepts.size() > 0)) {
					model.departmentIdentifier = lstDepts.get(0).getPrimaryKey();
				}
			}
		}
		model.quantity = (json.has("quantity") ? json.getLong("quantity") : 0);
		// Only the exact string Y gives 1; "y", "N" or a missing key give 0.
		model.checked = (json.has("checked") ? (json.getString("checked").equals("Y") ? 1 : 0) : 0);
		// Dates are parsed with Long.parseLong. A non-numeric value throws NumberFormatException,
		// which the JSONException handlers in this class do not catch.
		model.createdDate = (json.has("created_date") ? ((!json.getString("created_date").equals("")) ? Long.parseLong(json.getString("created_date")) : 0) : 0);
		model.expiration = (json.has("expiration_time") ? ((!json.getString("expiration_time").equals("")) ? Long.parseLong(json.getString("expiration_time")) : 0) : 0);
		// A missing text field becomes an empty string, not null.
		model.itemName = (json.has("name") ? json.getString("name") : "");
		model.details = (json.has("details") ? json.getString("details") : "");
		model.dealDetails = (json.has("deal_details") ? json.getString("deal_details") : "");
		model.createdBy = (json.has("created_by") ? json.getString("created_by") : "");
		model.lastUpdatedBy = (json.has("last_updated_by")? json.getString("last_updated_by") : "");
		model.usageMessage = (json.has("usage_message") ? json.getString("usage_message") : "");
		model.thumbnailURL = (json.has("thumbnail_url") ? json.getString("thumbnail_url") : "");
		return model;
	}


}
