/*
 * Builds Volley requests to the app's JSON API. Each URL carries an HMAC-SHA256 signature over the
 * caller path, the HTTP verb and the current time in seconds. The constructor fixes the verb and
 * parameters. The first getUrl call signs and stores the URL, and parseNetworkResponse turns a
 * reply with error fields into a failure. The signing key and Mac are static, built on first
 * construction and shared by all requests. Static helpers also make random passwords and keyed
 * password hashes with a separate Mac.
 */
package com.bririra.net;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.Config;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class APIRequest extends Request<JSONObject> {

    public static final String ZIP_CITYSTATE_URL = "http://zip.getziptastic.com/v2/US/";
    /**
     * Used as the error message when a reply has a nonzero error_code but no error_message, and
     * when no response was built.
     */
    public static final String UNKNOWN_ERROR = "uknown_error";

    private static final String ALGORITHM = "HMACSHA256";
    private static final String TAG = "APIRequest";
    private static final String ERROR_MESSAGE = "error_message";
    private static final String ERROR_CODE = "error_code";
    private static final int RETRY_ATTEMPTS = 3;
    /**
     * The timeout starts at Volley's default 2500 ms, and each retry adds timeout × multiplier, so
     * the 3 retries wait 5, 10 and 20 s. A policy counts its own retries and grows its own
     * timeout, so each request gets a new one.
     */
    private static final int TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    /**
     * Lowercase hex digits, indexed by nibble value in bytesToHex.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Built by the first constructor call from CALLER_ID followed by SECRET_KEY, then reused by
     * every later request.
     */
    private static SecretKey mSigningKey = null;
    private static Mac mMac = null;

    /**
     * Built by the first generatePassHash call and kept apart from the request-signing key.
     */
    private static SecretKey mPassSigningKey = null;
    private static Mac mPassMac = null;
    public static final String PASS_HASH = "PASS_HASH_KEY_PLACEHOLDER";

    private final Response.Listener<JSONObject> mListener;
    private Map<String, String> mParams;
    /**
     * Null until the first getUrl call; after that every call returns this string, so its time and
     * hash stay fixed.
     */
    private String mStrURLOnce = null;

    /**
     * Writes each byte as two lowercase hex digits, high nibble first: 0xA7 masks to 167, 167 >>>
     * 4 = 10 gives 'a', and 167 & 0x0F = 7 gives '7'. The 0xFF mask keeps negative bytes from
     * giving negative indexes.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    //Password set excludes I, O, 0 and 1. No lowercase at all
    public static String generatePass(int length) {

        int i;
        String strReturn = "";
        Random rGen = new SecureRandom();
        char[] validSet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

        for(i = 0; i < length; i++) {
            strReturn += validSet[rGen.nextInt(validSet.length)];
        }

        return strReturn;
    }

    /**
     * HMACs the text's default-charset bytes, hex-encodes the MAC, then Base64-encodes that hex
     * text. A 32-byte MAC becomes 64 hex characters and then 88 Base64 characters.
     */
    public static String generatePassHash(String strHashMe) {

        String strHash;

        // Only the first call sets up the Mac; doFinal resets it, so later calls can reuse it.
        if (mPassSigningKey == null) {
            mPassSigningKey = new SecretKeySpec(PASS_HASH.getBytes(), ALGORITHM);

            try {
                mPassMac = Mac.getInstance(ALGORITHM);
                mPassMac.init(mPassSigningKey);
            } catch (NoSuchAlgorithmException err) {
                Log.e(TAG, "NoSuchAlgorithm", err);
            } catch (InvalidKeyException err) {
                Log.e(TAG, "InvalidKey", err);
            }
        }

        byte[] bytes = mPassMac.doFinal(strHashMe.getBytes());
        strHash =  bytesToHex(bytes);
        return Base64.encodeToString(strHash.getBytes(), Base64.NO_WRAP);
    }

    public APIRequest(int method, String endPoint, Map<String, String> requestParams,
                      final Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        // Volley sends a PUT as a POST; the real verb travels as the request_method parameter, and
        // getUrl signs it as PUT.
        super((method == Request.Method.PUT) ? Request.Method.POST : method, endPoint, errorListener);

        mListener = responseListener;
        this.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, RETRY_ATTEMPTS, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.setShouldCache(false);

        // A given map is kept as is, so the PUT marker below is also written into the caller's
        // map.
        if (requestParams == null) {
            mParams = new HashMap<>();
        } else {
            mParams = requestParams;
        }

        if (method == Request.Method.PUT) {
            mParams.put("request_method", "PUT");
        }

        if (mSigningKey == null) {
            //Set up bririRa specific signing key
            mSigningKey = new SecretKeySpec(String.format("%s%s", Config.instance().CALLER_ID,
                    Config.instance().SECRET_KEY).getBytes(), ALGORITHM);

            try {
                mMac = Mac.getInstance(ALGORITHM);
                mMac.init(mSigningKey);
            } catch (NoSuchAlgorithmException err) {
                Log.e(TAG, "NoSuchAlgorithm", err);
            } catch (InvalidKeyException err) {
                Log.e(TAG, "InvalidKey", err);
            }
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes this map as the body for POST requests; for GET, getUrl appends it to the
        // query string instead.
        return mParams;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public String getCacheKey() {
        // Built from the unsigned endpoint rather than getUrl(), so the key does not change with
        // the signing time or hash.
        return String.format("caller/%s%s", Config.instance().CALLER_ID, super.getUrl());
    }

    @Override
    public String getUrl() {

        String strMethod = "GET";
        String strHash, strPath;
        long curTime;
        byte[] bytes;

        if (mStrURLOnce == null) {

            // The endpoint is appended with no separator, e.g. CALLER_ID "42" and endpoint
            // "/items" give "caller/42/items".
            strPath = String.format("caller/%s%s", Config.instance().CALLER_ID, super.getUrl());

            // Any verb not listed here keeps the "GET" default in the signed text.
            switch (this.getMethod()) {
                //TODO: Handle OPTIONS
                case Request.Method.DELETE:
                    strMethod = "DELETE";
                    break;
                case Request.Method.GET:
                    strMethod = "GET";
                    break;
                case Request.Method.POST:
                    // Only a PUT request, or a caller map that already holds this key, arrives
                    // here with request_method.
                    if (mParams.containsKey("request_method")) {
                        strMethod = "PUT";
                    } else {
                        strMethod = "POST";
                    }

                    break;
            }

            //Create the signed hash here, once, and keep the resulting URL
            curTime = System.currentTimeMillis() / 1000;
            // Path, verb and seconds are joined with no separators, e.g. "caller/42/itemsPOST123".
            strHash = strPath + strMethod + curTime;
            bytes = strHash.getBytes();
            // Volley's network threads sign at once, and the shared Mac takes one text at a time.
            synchronized (mMac) {
                // Same hex-then-Base64 encoding as generatePassHash, but with the request-signing
                // Mac.
                strHash = Base64.encodeToString(bytesToHex(mMac.doFinal(bytes)).getBytes(), Base64.NO_WRAP);
            }

            mStrURLOnce = String.format(Locale.US, "%s/apis/%s?hash=%s&time=%d",
                    Config.instance().BASE_URL, strPath, strHash, curTime);

            // Query parameters are added after signing, so the hash covers only path, verb and
            // time. Each name and value is percent-encoded, so a space, & or # stays in its value.
            if (this.getMethod() == Request.Method.GET) {
                for (Map.Entry<String, String> entry : mParams.entrySet()) {
                    mStrURLOnce += String.format("&%s=%s", Uri.encode(entry.getKey()), Uri.encode(entry.getValue()));
                }
            }

            Log.d(TAG, String.format("URL: %s", mStrURLOnce));
        }

        return mStrURLOnce;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {

        Response<JSONObject> response;
        String jsonString;
        JSONObject json;

        try {
            // The body is decoded as UTF-8 whatever charset the response headers declare.
            jsonString = new String(networkResponse.data, "UTF-8");
            Log.d(TAG, "RESPONSE: " + jsonString);
            json = new JSONObject(jsonString);

            //Do we have a legit error?
            if ((json.has(ERROR_MESSAGE) && !json.getString(ERROR_MESSAGE).isEmpty()) ||
                    (json.has(ERROR_CODE) && (json.getInt(ERROR_CODE) != 0))) {
                response = Response.error(new VolleyError((json.has(ERROR_MESSAGE) ?
                        json.getString(ERROR_MESSAGE) : UNKNOWN_ERROR)));
            } else {
                // A null cache entry means nothing about this response is stored.
                response = Response.success(json, null); //No cache data
            }
        } catch (UnsupportedEncodingException err) {
            // Parse failures return at once as ParseError and skip the fallback below.
            return Response.error(new ParseError(err));
        } catch (JSONException err) {
            return Response.error(new ParseError(err));
        }

        //Just in case we didn't get anything here don't return a null
        if (response == null) {
            response = Response.error(new VolleyError((UNKNOWN_ERROR)));
        }

        return response;
    }

    //Returns null if the encoding is not supported
    public static String convertToUTF8(String s, String from) {

        String out = null;

        try {
            out = new String(s.getBytes("UTF-8"), from);
        } catch (UnsupportedEncodingException e) {
        }
        return out;
    }
}
