/*
 * Converts ad items between API JSON, model objects and local table rows. build(JSONObject)
 * requires only the item id and fills any other missing key with 0 or an empty string. For
 * department_id, an empty string becomes 0 and "17" becomes 17. getContentValues and build(Cursor)
 * write and read the id column, the thirteen named columns and es_expiresOn under the same names.
 * instance() returns the shared object only after initInstance has created it.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bririra.data.BaseORM;
import com.bririra.data.model.AdItemModel;

import org.json.JSONException;
import org.json.JSONObject;

public class AdItemORM extends BaseORM<AdItemModel> {

    /**
     * These column names are public; renaming one changes both what is written and what
     * build(Cursor) reads, so the stored table must use the same names.
     */
    public static final String COLUMN_AD_PAGE_IDENTIFIER = "adPageIdentifier";
    public static final String COLUMN_RECIPE_IDENTIFIER = "recipeIdentifier";
    public static final String COLUMN_DEPARTMENT_IDENTIFIER = "departmentIdentifier";
    public static final String COLUMN_EXPIRATION  = "expiration";
    public static final String COLUMN_ITEM_NAME = "itemName";
    public static final String COLUMN_ITEM_HEADING = "itemHeading";
    public static final String COLUMN_ITEM_PRICE = "itemPrice";
    public static final String COLUMN_ITEM_PRICE_DETAILS = "itemPriceDetails";
    public static final String COLUMN_DEAL_DETAILS = "dealDetails";
    public static final String COLUMN_RECIPE_NAME = "recipeName";
    public static final String COLUMN_RECIPE_KEYWORDS = "recipeKeywords";
    public static final String COLUMN_IMAGE_URL = "imageURL";
    public static final String COLUMN_RECIPE_IMAGE_URL = "recipeImageURL";

    /*
     * SINGLETON Handlers
     */
    private static AdItemORM mInstance = null;

    /**
     * Each call replaces the stored instance with a new one.
     */
    public static AdItemORM initInstance(Context context, long msToExpire) {
        //Create a new instance of AdItemORM
        mInstance = new AdItemORM( context, msToExpire);
        return mInstance;
    }

    /**
     * Returns null until initInstance has been called.
     */
    public static AdItemORM instance() {
        return mInstance;
    }

    // Private constructor
    private AdItemORM(Context context, long msToExpire) {
        super(context, "AdItem", "adItemIdentifier", msToExpire);

    }

    /***************************************************************************
     ********************* AdItemModel BASE CODE *******************************
     ***************************************************************************/
    @Override
    protected ContentValues getContentValues(AdItemModel model) {
        // Must stay in step with build(Cursor): each constant written here is read back there.
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, model.getPrimaryKey());
        values.put(COLUMN_AD_PAGE_IDENTIFIER, model.adPageIdentifier);
        values.put(COLUMN_RECIPE_IDENTIFIER, model.recipeIdentifier);
        values.put(COLUMN_DEPARTMENT_IDENTIFIER, model.departmentIdentifier);
        values.put(COLUMN_EXPIRATION, model.expiration);
        values.put(COLUMN_ITEM_NAME, model.itemName);
        values.put(COLUMN_ITEM_HEADING, model.itemHeading);
        // The price is kept as a string on every path, so it keeps whatever formatting the API
        // sent.
        values.put(COLUMN_ITEM_PRICE, model.itemPrice);
        values.put(COLUMN_ITEM_PRICE_DETAILS, model.itemPriceDetails);
        values.put(COLUMN_DEAL_DETAILS, model.dealDetails);
        values.put(COLUMN_RECIPE_NAME, model.recipeName);
        values.put(COLUMN_RECIPE_KEYWORDS, model.recipeKeywords);
        values.put(COLUMN_IMAGE_URL, model.imageURL);
        values.put(COLUMN_RECIPE_IMAGE_URL, model.recipeImageURL);
        values.put("es_expiresOn", model.es_expiresOn);
        return values;
    }

    @Override
    public AdItemModel build(Cursor cursor) {
       // Each column must be present in the cursor's projection, or getColumnIndex gives -1 and
       // the read fails.
       AdItemModel model = new AdItemModel( cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        model.adPageIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_AD_PAGE_IDENTIFIER));
        model.recipeIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_RECIPE_IDENTIFIER));
        model.departmentIdentifier = cursor.getLong(cursor.getColumnIndex(COLUMN_DEPARTMENT_IDENTIFIER));
        model.expiration = cursor.getLong(cursor.getColumnIndex(COLUMN_EXPIRATION));
        model.itemName = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_NAME));
        model.itemHeading = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_HEADING));
        model.itemPrice = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_PRICE));
        model.itemPriceDetails = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_PRICE_DETAILS));
        model.dealDetails = cursor.getString(cursor.getColumnIndex(COLUMN_DEAL_DETAILS));
        model.recipeName = cursor.getString(cursor.getColumnIndex(COLUMN_RECIPE_NAME));
        model.recipeKeywords = cursor.getString(cursor.getColumnIndex(COLUMN_RECIPE_KEYWORDS));
        model.imageURL = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL));
        model.recipeImageURL = cursor.getString(cursor.getColumnIndex(COLUMN_RECIPE_IMAGE_URL));
        model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
       return model;
    }

    @Override
    public AdItemModel build(JSONObject json) throws JSONException {
        // ad_item_id is the only required key; if it is missing, JSONException ends the build.
        AdItemModel model = new AdItemModel( json.getLong("ad_item_id") );
        // Absent numeric keys default to 0 and absent text keys to "", so a sparse item still
        // builds. For example, an item with only ad_item_id gets adPageIdentifier 0 and itemName
        // "".
        model.adPageIdentifier = json.has("page_id") ? json.getLong("page_id") : 0;
        model.recipeIdentifier = json.has("recipe_id")? json.getLong("recipe_id") : 0;
        // An empty department_id string means no department
        model.departmentIdentifier = json.has("department_id") ? json.getString("department_id").equals("") ? 0 : json.getLong("department_id") : 0;
        // expiration_time is stored separately from es_expiresOn, which this method leaves unset.
        model.expiration = json.has("expiration_time")? json.getLong("expiration_time") : 0;
        model.itemName = json.has("item_name") ? json.getString("item_name") : "";
        model.itemHeading = json.has("item_heading") ? json.getString("item_heading") : "";
        model.itemPrice = json.has("item_price") ? json.getString("item_price") : "";
        model.itemPriceDetails = json.has("item_price_details") ? json.getString("item_price_details") : "";
        model.dealDetails = json.has("deal_details")?  json.getString("deal_details") : "";
        model.recipeName = json.has("recipe_name")? json.getString("recipe_name") : "";
        // The JSON key recipe_more_keyword fills recipeKeywords.
        model.recipeKeywords = json.has("recipe_more_keyword")? json.getString("recipe_more_keyword"): "";
        model.imageURL = json.has("item_image")? json.getString("item_image") : "";
        model.recipeImageURL = json.has("recipe_image")? json.getString("recipe_image") : "";

        return model;
    }
}
