/*
 * Stand-in for the app's API server (the host that R.string.config_base_url names), which can't be had here.
 * A small JDK HTTP server on 127.0.0.1:18089, run inside the JVM of the tests and of the start. It answers the
 * calls net/APIRequest signs, under /apis/caller/{CALLER_ID} (see Api), and refuses a missing or bad
 * signature; serves plain placeholder images, one colour per path (/img/...), and small pages (/pages/...) for
 * the URLs in its data; and answers the zip look-up host of RegistrationFormFragment (/v2/US/{zip}), whose
 * requests the JVM settings http.proxyHost/http.proxyPort send here. Its starting data is stubs/apistub/data.json.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class ApiServer {

    /** The port of config_base_url in src/main/res/values/config.xml. */
    public static final int PORT = 18089;
    /** Read from the project folder, where the tests and the start run. */
    static final String DATA_FILE = "stubs/apistub/data.json";
    /** A server started by this class loaded elsewhere (another Robolectric sandbox) is kept here. */
    private static final String RUNNING = "apistub.ApiServer.running";

    private static final Pattern API = Pattern.compile("/apis/caller/(\\d+)(.*)");
    private static final Pattern IMAGE = Pattern.compile("/img/.+");
    private static final Pattern PAGE = Pattern.compile("/pages/help/(\\d+)");
    private static final Pattern ZIP = Pattern.compile("/v2/US/(\\w+)");

    /** The data of this run; every reply is made from it. */
    static JSONObject data;
    private static HttpServer server;

    private ApiServer() {
    }

    /** Starts the server once, with the starting data. */
    public static synchronized void start() {
        Object other = System.getProperties().get(RUNNING);
        if (server != null && server == other) {
            return;
        }
        if (other instanceof HttpServer) {
            ((HttpServer) other).stop(0);
        }
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", ApiServer::handle);
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    /** Puts back the starting data, dropping all that the app sent. */
    public static synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String type = "application/json; charset=UTF-8";
        byte[] body;
        synchronized (ApiServer.class) {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery(), false);
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true));
            Matcher m;
            try {
                if (IMAGE.matcher(path).matches()) {
                    type = "image/png";
                    body = placeholder(path);
                } else if ((m = PAGE.matcher(path)).matches()) {
                    type = "text/html; charset=UTF-8";
                    body = page(m.group(1)).getBytes(StandardCharsets.UTF_8);
                } else {
                    body = answer(exchange.getRequestMethod(), path, params).toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Api.Refusal e) {
                body = error(e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | RuntimeException e) {
                body = error("Server error: " + e).toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static JSONObject answer(String verb, String path, Map<String, String> params) throws JSONException {
        Matcher m = ZIP.matcher(path);
        if (m.matches()) {
            JSONObject zip = Api.find("zip_codes", "postal_code", m.group(1));
            return zip != null ? zip : error("Zip code not found");
        }
        m = API.matcher(path);
        if (!m.matches()) {
            return error("Unknown address " + path);
        }
        JSONObject caller = data.getJSONObject("caller");
        if (!m.group(1).equals(caller.getString("company_id"))) {
            return error("Unknown caller " + m.group(1));
        }
        if ("POST".equals(verb) && "PUT".equals(params.get("request_method"))) {
            verb = "PUT";
        }
        // As net/APIRequest signs: HMAC-SHA256 keyed with CALLER_ID + SECRET_KEY over the path, verb and time.
        String signed = "caller/" + m.group(1) + m.group(2) + verb + params.get("time");
        if (!sign(m.group(1) + caller.getString("secret_key"), signed).equals(params.get("hash"))) {
            return error("Bad request signature");
        }
        return Api.call(verb, decode(m.group(2), false), params);
    }

    /** Base64 of the lowercase hex HMAC-SHA256 of the text. */
    static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return java.util.Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("error_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET parameters come percent-encoded (only %XX is decoded there); a POST body is form-urlencoded. */
    private static Map<String, String> parse(String text, boolean form) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(decode(pair.substring(0, eq), form), decode(pair.substring(eq + 1), form));
                }
            }
        }
        return map;
    }

    private static String decode(String text, boolean form) {
        return URLDecoder.decode(form ? text : text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A plain square in one colour computed from the image's path, so that different images differ. */
    private static byte[] placeholder(String path) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, path.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The pages the data's help topic URLs point at. */
    private static String page(String id) throws JSONException {
        JSONObject item = Api.find("help_topics", "topic_id", id);
        if (item == null) {
            return "<html><body><p>Not found</p></body></html>";
        }
        return "<html><body><h1>" + item.getString("topic_name") + "</h1><p>" + item.getString("body") + "</p></body></html>";
    }

    static JSONArray array(String name) throws JSONException {
        return data.getJSONArray(name);
    }
}
