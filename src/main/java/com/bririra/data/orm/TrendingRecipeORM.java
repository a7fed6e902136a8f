/*
 * Caches trending recipes in a local SQLite table and refreshes the cache from the server. getAll
 * returns the local rows through the base class and wraps the caller's listener. When the
 * wrapper's onErrorResponse receives a null error, it requests recipes with keyword "trending" and
 * replaces the table with the recipes in the reply. It then notifies the caller. initInstance
 * creates the single instance that instance() returns.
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
import com.bririra.data.model.TrendingRecipeModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingRecipeORM extends BaseORM<TrendingRecipeModel> {

	private static final String TAG = "TrendingRecipeORM";

	private static final String COLUMN_RECIPE_ID = "recipeIdentifier";
	private static final String COLUMN_THUMB_URL = "thumbnailUrl";
	private static final String COLUMN_RECIPE_NAME = "recipeName";
	private static final String COLUMN_IMG_CREDIT = "imageCredit";

	/**
	 * Each initInstance call replaces the previous instance, and instance() returns null until the
	 * first call.
	 */
	private static TrendingRecipeORM mInstance = null;
	public static TrendingRecipeORM initInstance(Context context, long msToExpire) {
		mInstance = new TrendingRecipeORM(context, msToExpire);
		return mInstance;
	}
	public static TrendingRecipeORM instance() {
		return mInstance;
	}

	private TrendingRecipeORM(Context context, long msToExpire) {
		super(context, "TrendingRecipe", "trendingRecipeIdentifier", msToExpire);
	}

	// override getAll from ORM
	@Override
	public List<TrendingRecipeModel> getAll(DataListener listener) {
		return super.getAll(getTrendingRecipeListener(listener));
	}
	/**
	 * Responses pass straight to the caller. A non-null error is dropped here, and only a null
	 * error starts the fetch.
	 */
	private DataListener getTrendingRecipeListener(final DataListener listener) {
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
					Map<String, String> args = new HashMap<String, String>();
					args.put("keyword", "trending");
					args.put("start_index", "0");
					args.put("end_index", "3");

					// The keyword and the start_index/end_index range go in the request arguments.
					String endPoint = "/recipe/";
					APIRequest request = new APIRequest(Request.Method.GET,
							endPoint,
							args,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										if ((response != null) && response.has("recipes")) {
											// The cache is cleared only when the reply has
											// recipes, so a null reply keeps the old rows. A parse
											// error part way through leaves only the recipes
											// stored up to that point.
											ORM.TrendingRecipe.deleteAll(null);
											JSONArray raRecipes = response.getJSONArray("recipes");
											for (int i = 0; i < raRecipes.length(); i++) {
												// Every recipe in the reply is stored, however many
												// come back. Each one is stamped with the time it
												// was built.
												ORM.TrendingRecipe.save(ORM.TrendingRecipe.build(raRecipes.getJSONObject(i)));
											}
										}
									}
									catch (JSONException err) {
										Log.e(TAG, (err != null) ? err.getMessage() : "Unknown error");
									}
									// The caller is notified even after a parse error, and it
									// receives the raw response.
									if (listener != null) {
										listener.onResponse(response);
									}
								}
							},
							listener);
					VolleyManager.instance().dispatch(request);
				}
			}
		};
	}

	@Override
	protected ContentValues getContentValues(TrendingRecipeModel model) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, model.getPrimaryKey());
		values.put(COLUMN_RECIPE_ID, model.recipeIdentifier);
		values.put(COLUMN_THUMB_URL, model.thumbnailUrl);
		values.put(COLUMN_RECIPE_NAME, model.recipeName);
		values.put(COLUMN_IMG_CREDIT, model.imageCredit);
		values.put("es_expiresOn", model.es_expiresOn);
		return values;
	}
	@Override
	public TrendingRecipeModel build(Cursor cursor) {
		// Reads the cursor's current row; the caller must position the cursor first.
		TrendingRecipeModel model = new TrendingRecipeModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
		model.recipeIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_RECIPE_ID));
		model.thumbnailUrl = cursor.getString(cursor.getColumnIndex(COLUMN_THUMB_URL));
		model.recipeName = cursor.getString(cursor.getColumnIndex(COLUMN_RECIPE_NAME));
		model.imageCredit = cursor.getString(cursor.getColumnIndex(COLUMN_IMG_CREDIT));
		model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
		return model;
	}
	@Override
	public TrendingRecipeModel build(JSONObject json) throws JSONException {
		TrendingRecipeModel model = new TrendingRecipeModel();
		// A missing field gives 0 or null, unlike the shopping-list parser, which uses empty
		// strings.
		model.recipeIdentifier = json.has("recipe_id") ? json.getLong("recipe_id") : 0;
		model.recipeName = json.has("recipe_name") ? json.getString("recipe_name") : null;
		model.thumbnailUrl = json.has("image_thumbnail") ? json.getString("image_thumbnail") : null;
		model.imageCredit = json.has("image_credit") ? json.getString("image_credit") : null;
		// es_expiresOn holds the parse time in milliseconds.
		model.es_expiresOn = System.currentTimeMillis();
		return model;
	}

}
