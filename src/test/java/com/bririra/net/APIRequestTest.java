/*
 * Tests of APIRequest. Each URL is signed over its path, verb and a time in seconds, and the
 * signature stays right when four threads build URLs at once. Replies carrying an error field
 * become Volley errors, GET values with spaces reach the server intact, and a request to a server
 * that never answers is sent again. sign recomputes the expected hash with the JDK's Mac, apart
 * from the code under test. parse feeds a raw body to parseNetworkResponse.
 */
package com.bririra.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.bririra.AppTestCase;
import com.bririra.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class APIRequestTest extends AppTestCase {

    /** Base64 of the lowercase hex HMAC-SHA256 of the text, keyed with caller id + secret key. */
    private static String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the caller id and the secret key joined as text; getBytes uses the platform
        // charset.
        mac.init(new SecretKeySpec((Config.instance().CALLER_ID + Config.instance().SECRET_KEY).getBytes(), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // A 32-byte HMAC-SHA256 becomes 64 lowercase hex characters, and the Base64 of those 64
        // ASCII bytes is 88 characters long.
        for (byte b : mac.doFinal(text.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return Base64.getEncoder().encodeToString(hex.toString().getBytes());
    }

    @Test
    public void urlIsSignedWithPathVerbAndTime() throws Exception {
        int[] methods = {Request.Method.GET, Request.Method.POST, Request.Method.PUT, Request.Method.DELETE};
        String[] verbs = {"GET", "POST", "PUT", "DELETE"};
        // The signed path puts caller/ and the caller id before the request's path, without the
        // path's leading slash.
        String path = "caller/" + Config.instance().CALLER_ID + "/user/5/list";
        for (int i = 0; i < methods.length; i++) {
            Map<String, String> params = new HashMap<>();
            params.put("q", "milk");
            APIRequest request = new APIRequest(methods[i], "/user/5/list", params, null, null);
            // Times are taken in seconds before and after getUrl, so the signed time must lie
            // within those bounds.
            long before = System.currentTimeMillis() / 1000;
            String url = request.getUrl();
            // The hash and the time must be the first two query parameters; group 3 captures
            // anything after them.
            Matcher m = Pattern.compile(Pattern.quote(Config.instance().BASE_URL + "/apis/" + path)
                    + "\\?hash=([^&]+)&time=(\\d+)(.*)").matcher(url);
            assertTrue(url, m.matches());
            long time = Long.parseLong(m.group(2));
            assertTrue(time >= before && time <= System.currentTimeMillis() / 1000);
            // The signed text is the path, then the verb name, then the time, with no separators:
            // for a PUT at time 1000 it would be the path followed by "PUT1000".
            assertEquals(verbs[i], sign(path + verbs[i] + time), m.group(1));
            // only a GET carries its parameters in the URL; a PUT goes out as a POST that says so
            assertEquals(methods[i] == Request.Method.GET ? "&q=milk" : "", m.group(3));
            assertEquals(methods[i] == Request.Method.PUT ? Request.Method.POST : methods[i], request.getMethod());
            assertEquals(methods[i] == Request.Method.PUT ? "PUT" : null, request.getParams().get("request_method"));
            // A second getUrl must return the same URL as the first.
            assertEquals(url, request.getUrl());
        }
    }

    /** Volley's four network threads build (and so sign) the URLs of their requests at the same time. */
    @Test
    public void requestsSignedAtOnceByVolleysThreadsAreEachSignedRight() throws Exception {
        List<APIRequest> requests = new ArrayList<>();
        // 4000 requests are split into four disjoint sublists of 1000, one per thread, so each
        // request is signed by exactly one thread.
        for (int i = 0; i < 4000; i++) {
            requests.add(new APIRequest(Request.Method.GET, "/states/", null, null, null));
        }
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            List<APIRequest> share = requests.subList(t * 1000, t * 1000 + 1000);
            threads[t] = new Thread(() -> share.forEach(APIRequest::getUrl));
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // After all threads join, each request's hash must match a signature made from its own
        // time, so state mixed between threads shows up as a mismatch.
        for (APIRequest request : requests) {
            Matcher m = Pattern.compile(".*\\?hash=([^&]+)&time=(\\d+)").matcher(request.getUrl());
            assertTrue(m.matches());
            assertEquals(sign("caller/" + Config.instance().CALLER_ID + "/states/GET" + m.group(2)), m.group(1));
        }
    }

    private static Response<JSONObject> parse(String body) {
        // An empty path is enough because only parsing is under test; NetworkResponse(byte[])
        // wraps the body with default status and headers.
        APIRequest request = new APIRequest(Request.Method.GET, "", null, null, null);
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void replyWithAnErrorMessageOrCodeIsAnError() {
        // A non-empty error_message makes the reply an error even with code 0, a non-zero code
        // without a message gives UNKNOWN_ERROR, and a message takes precedence over a code.
        assertEquals("no such card", parse("{\"error_message\":\"no such card\",\"error_code\":0}").error.getMessage());
        assertEquals(APIRequest.UNKNOWN_ERROR, parse("{\"error_code\":7}").error.getMessage());
        assertEquals("bad", parse("{\"error_message\":\"bad\",\"error_code\":7}").error.getMessage());
        // An empty message with code 0 is a success whose result keeps the whole body.
        Response<JSONObject> ok = parse("{\"error_message\":\"\",\"error_code\":0,\"caller\":{}}");
        assertTrue(ok.isSuccess());
        assertTrue(ok.result.has("caller"));
        // A body that is not JSON fails as a ParseError.
        assertTrue(parse("<html>").error instanceof ParseError);
    }

    @Test
    public void getValuesWithSpacesReachTheServerWhole() throws Exception {
        Map<String, String> params = new HashMap<>();
        // The space must be encoded so the server matches the whole phrase and finds exactly one
        // recipe.
        params.put("keyword", "chicken noodle");
        JSONArray recipes = request(Request.Method.GET, "/recipe/", params).getJSONArray("recipes");
        assertEquals(1, recipes.length());
        assertEquals("Chicken Noodle Soup", recipes.getJSONObject(0).getString("recipe_name"));
    }

    /** A server that takes the connection but never answers: the request times out and is sent again. */
    @Test
    public void aStalledRequestTimesOutAndIsSentAgain() throws Exception {
        // Port 0 lets the system pick a free loopback port; the 15-second accept timeout ends the
        // test if no retry ever arrives.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(15000);
            // Overriding getUrl sends the dispatched request to the local socket instead of the
            // API.
            VolleyManager.instance().dispatch(new APIRequest(Request.Method.GET, "/states/", null, null, null) {
                @Override
                public String getUrl() {
                    return "http://127.0.0.1:" + server.getLocalPort() + "/";
                }
            });
            // The first connection is accepted and never answered; the second accept succeeds only
            // when Volley times out and retries, and both sockets close with the try block.
            try (Socket first = server.accept(); Socket retry = server.accept()) {
                assertTrue(retry.isConnected());
            }
        }
    }
}
