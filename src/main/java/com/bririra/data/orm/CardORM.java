/*
 * Stores loyalty cards in the "Card" table keyed by "cardIdentifier", building them from server
 * JSON or database rows, and renders barcode strings as bitmaps. saveAll(JSONArray) calls
 * deleteAll with no where clause and then saves each card built from the array. When at least one
 * card is saved, it runs an Urban Airship tagging action. getPrimary reads back the card flagged
 * as primary. encodeAsBitmap is static and does not touch the table; it asks
 * guessAppropriateEncoding whether ZXing needs an explicit UTF-8 character set.
 */
package com.bririra.data.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.CardModel;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.urbanairship.actions.ActionRunRequest;
import com.urbanairship.actions.Situation;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardORM extends BaseORM<CardModel> {
    private static final String TAG = "CardORM";

    private static final String COLUMN_MARKET_EXPERT_PERSON = "marketExpertPerson";
    private static final String COLUMN_REQUIRES_VERIFICATION = "cardRequiresVerification";
    private static final String COLUMN_IS_PRIMARY_CARD = "primaryCard";
    private static final String COLUMN_NICK_NAME = "cardNickname";
    private static final String COLUMN_FIRST_NAME = "cardFirstName";
    private static final String COLUMN_MIDDLE_NAME = "cardMiddleName";
    private static final String COLUMN_LAST_NAME = "cardLastName";
    private static final String COLUMN_ADDRESS1 = "cardAddress1";
    private static final String COLUMN_ADDRESS2 = "cardAddress2";
    private static final String COLUMN_CITY = "cardCity";
    private static final String COLUMN_STATE = "cardState";
    private static final String COLUMN_ZIP = "cardZip";
    private static final String COLUMN_HOME_PHONE = "cardHomePhone";
    private static final String COLUMN_MOBILE_PHONE = "cardMobilePhone";

    /* Barcode pixel colors: opaque black and fully transparent white */
    private static final int BLACK = Color.BLACK;
    private static final int WHITE = 0x00FFFFFF;

    /**
     * Single shared instance. It is null until initInstance runs and is replaced by each later
     * call.
     */
    private static CardORM mInstance;

    public static CardORM initInstance(Context context, long msToExpire) {
        mInstance = new CardORM(context, msToExpire);
        return mInstance;
    }

    public static CardORM instance() {
        return mInstance;
    }

    /**
     * Passes the table name, the id column name and the expiry window in milliseconds to BaseORM.
     */
    private CardORM(Context context, long msToExpire) {
        super(context, "Card", "cardIdentifier", msToExpire);
    }

    /**
     * Replaces the stored cards rather than merging with them, and returns how many cards were
     * saved. An empty array returns 0 and runs no tag action. A non-object element throws
     * JSONException partway through the loop, which leaves only the cards saved before it.
     */
    public int saveAll(JSONArray raCards) throws JSONException {
        int count = 0;
        ORM.Card.deleteAll(null);
        for (int i = 0; i < raCards.length(); i++) {
            JSONObject jsonCard = raCards.getJSONObject(i);
            CardModel cModel = ORM.Card.build(jsonCard);
            if (ORM.Card.save(cModel)) {
                count++;
            }
        }
        if (count > 0) {
            // Runs only when at least one card was saved. It is a manual invocation of the tag
            // action with the value "has_loyalty_card".
            ActionRunRequest request = ActionRunRequest.createRequest("add_tags_action");
            request.setSituation(Situation.MANUAL_INVOCATION);
            request.setValue("has_loyalty_card");
            request.run();
        }
        return count;
    }

    /**
     * Returns the first row whose primaryCard column is 1, or null when no row matches or getAll
     * returns null. This works because SQLite stores booleans written through ContentValues as 1
     * or 0.
     */
    public CardModel getPrimary() {
        CardModel cModel = null;
        List<CardModel> caList = ORM.Card.getAll("primaryCard = 1");
        if (caList != null && caList.size() > 0) {
            cModel = caList.get(0);
        }
        return cModel;
    }

    /**
     * Boolean fields go in as booleans and come back through build(Cursor) as a long compared with
     * 0, so 1 reads as true and 0 as false.
     */
    @Override
    protected ContentValues getContentValues(CardModel model) {
        ContentValues cValues = new ContentValues();
        cValues.put(COLUMN_ID, model.getPrimaryKey());
        cValues.put(COLUMN_MARKET_EXPERT_PERSON, model.marketExpertPerson);
        cValues.put(COLUMN_REQUIRES_VERIFICATION, model.cardRequiresVerification);
        cValues.put(COLUMN_IS_PRIMARY_CARD, model.primaryCard);
        cValues.put(COLUMN_NICK_NAME, model.cardNickname);
        cValues.put(COLUMN_FIRST_NAME, model.cardFirstName);
        cValues.put(COLUMN_MIDDLE_NAME, model.cardMiddleName);
        cValues.put(COLUMN_LAST_NAME, model.cardLastName);
        cValues.put(COLUMN_ADDRESS1, model.cardAddress1);
        cValues.put(COLUMN_ADDRESS2, model.cardAddress2);
        cValues.put(COLUMN_CITY, model.cardCity);
        cValues.put(COLUMN_STATE, model.cardState);
        cValues.put(COLUMN_ZIP, model.cardZip);
        cValues.put(COLUMN_HOME_PHONE, model.cardHomePhone);
        cValues.put(COLUMN_MOBILE_PHONE, model.cardMobilePhone);
        cValues.put("es_expiresOn", model.es_expiresOn);
        return cValues;
    }

    @Override
    public CardModel build(Cursor cursor) {
        CardModel model = new CardModel(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        model.marketExpertPerson = cursor.getLong(cursor.getColumnIndex(COLUMN_MARKET_EXPERT_PERSON));
        model.cardRequiresVerification = cursor.getLong(cursor.getColumnIndex(COLUMN_REQUIRES_VERIFICATION)) > 0;
        model.primaryCard = cursor.getLong(cursor.getColumnIndex(COLUMN_IS_PRIMARY_CARD)) > 0;
        model.cardNickname = cursor.getString(cursor.getColumnIndex(COLUMN_NICK_NAME));
        model.cardFirstName = cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME));
        model.cardMiddleName = cursor.getString(cursor.getColumnIndex(COLUMN_MIDDLE_NAME));
        model.cardLastName = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME));
        model.cardAddress1 = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS1));
        model.cardAddress2 = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS2));
        model.cardCity = cursor.getString(cursor.getColumnIndex(COLUMN_CITY));
        model.cardState = cursor.getString(cursor.getColumnIndex(COLUMN_STATE));
        model.cardZip = cursor.getString(cursor.getColumnIndex(COLUMN_ZIP));
        model.cardHomePhone = cursor.getString(cursor.getColumnIndex(COLUMN_HOME_PHONE));
        model.cardMobilePhone = cursor.getString(cursor.getColumnIndex(COLUMN_MOBILE_PHONE));
        model.es_expiresOn = cursor.getLong(cursor.getColumnIndex("es_expiresOn"));
        return model;
    }

    /**
     * \brief   Build a #CardModel instance from a JSON object.
     *
     * @param json the JSONObject to instantiate the #CardModel from.
     * @return  a #CardModel object that is either valid with kv/pairs for all members or
     *          null if the card should not be shown to the user.
     * @throws JSONException
     */
    @Override
    public CardModel build(JSONObject json) throws JSONException {
        CardModel model = null;
        // A hidden card is signalled by returning null instead of a model, so callers must check
        // the result for null.
        if (json.has("is_hidden") && json.getString("is_hidden").equals("Y")) {
            return model;
        }
        // "pos_id" is required; org.json throws JSONException when it is missing. Every other key
        // falls back to 0, false or an empty string.
        model = new CardModel(json.getLong("pos_id"));
        model.marketExpertPerson = json.has("mx_psn") ? json.getInt("mx_psn") : 0;
        // These flags are true only for the exact string "Y"; "y", "Yes" or a missing key all give
        // false.
        model.cardRequiresVerification = json.has("requires_verification") ? json.getString("requires_verification").equals("Y") : false;
        model.primaryCard = json.has("is_primary") && json.getString("is_primary").equals("Y") ? true : false;
        model.cardNickname = json.has("nickname") ? json.getString("nickname") : "";
        model.cardFirstName = json.has("first_name") ? json.getString("first_name") : "";
        model.cardMiddleName = json.has("middle_name") ? json.getString("middle_name") : "";
        model.cardLastName = json.has("last_name") ? json.getString("last_name") : "";
        model.cardAddress1 = json.has("address1") ? json.getString("address1") : "";
        model.cardAddress2 = json.has("address2") ? json.getString("address2") : "";
        model.cardCity = json.has("city") ? json.getString("city") : "";
        model.cardState = json.has("state") ? json.getString("state") : "";
        model.cardZip = json.has("zip") ? json.getString("zip") : "";
        model.cardHomePhone = json.has("home_phone") ? json.getString("home_phone") : "";
        model.cardMobilePhone = json.has("mobile_phone") ? json.getString("mobile_phone") : "";
        // The expiry timestamp is set to the moment the card is built.
        model.es_expiresOn = System.currentTimeMillis();
        return model;
    }

    /** ------------------------------------------------------------------------------------------
     *  Encode barcode data
     * ------------------------------------------------------------------------------------------ */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        // Null contents return null without calling ZXing.
        if (contents == null) {
            return null;
        }
        // Hints are passed only when some character needs UTF-8. Otherwise the hints stay null and
        // ZXing uses its default character set.
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException err) {
            Log.e(TAG, err != null ? err.getMessage() : "Illegal Arg Exception");
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row, so pixel (x, y) sits at y * width + x. For a matrix 3
        // pixels wide, (1, 2) is index 7, which matches the stride of width passed to setPixels.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and unset ones become transparent, so whatever
                // lies behind the bitmap shows through.
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        // ARGB_8888 keeps the alpha channel that the transparent WHITE value needs.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first char above 0xFF, otherwise null. "Café" stays within 0xFF and
     * gives null, while a string containing "€" (U+20AC) gives "UTF-8". Surrogate halves of
     * characters outside the BMP are above 0xFF too, so those strings also give "UTF-8".
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // UTF-8 is only needed when a character lies outside ISO-8859-1
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
