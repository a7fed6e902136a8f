package apistub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bririra.AppTestCase;
import com.bririra.App;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The stand-in API server as the app's own requests meet it. */
public class ApiServerTest extends AppTestCase {

    /** What a request's listeners heard. */
    private static class Reply implements BaseORM.DataListener, Response.Listener<JSONObject> {
        JSONObject response;
        VolleyError error;

        @Override
        public void onResponse(JSONObject response) {
            this.response = response;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
        }

        boolean heard() {
            return response != null || error != null;
        }
    }

    /** Sends the registration as RegistrationFormFragment.sendRegistration does. */
    private static Reply register(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("name_prefix", "Mr.");
        params.put("first_name", "Lee");
        params.put("last_name", "Park");
        params.put("name_suffix", "");
        params.put("address1", "5 Pine St");
        params.put("zip", "14604");
        params.put("city", "Rochester");
        params.put("state", "NY");
        params.put("user_name", email);
        params.put("pass_hash", APIRequest.generatePassHash(password));
        params.put("prim_loc_id", "102");
        params.put("loyalty_card", "4567890");
        Reply reply = new Reply();
        VolleyManager.instance().dispatch(new APIRequest(Request.Method.POST, "/user", params, reply, reply));
        waitUntil(reply::heard);
        return reply;
    }

    private static Reply login(String email, String password) {
        Reply reply = new Reply();
        ORM.User.login(email, APIRequest.generatePassHash(password), reply);
        waitUntil(reply::heard);
        return reply;
    }

    private static long userId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_USER, 0).getLong("user_id", 0);
    }

    @Test
    public void registeredUserSignsInWithItsPasswordOnly() throws Exception {
        assertTrue(register("lee@example.com", "pine-tree").response.has("message"));
        assertNotNull(register("LEE@example.com", "other").error);

        assertNotNull(login("lee@example.com", "pine-tree!").error);
        assertEquals(0, userId());

        Reply signedIn = login("lee@example.com", "pine-tree");
        assertNull(signedIn.error);
        assertEquals(signedIn.response.getLong("id"), userId());
        // what the registration sent comes back with the user: the store and the loyalty card
        assertEquals(102, ORM.UserRetailerGroup.getPrimaryGroup().selectedLocationIdentifier);
        assertEquals(4567890, ORM.Card.getPrimary().getPrimaryKey());
    }

    /** Reads a reply as it comes, with a plain (unsigned) Volley request. */
    private static JSONObject fetch(String url) {
        JSONObject[] reply = new JSONObject[1];
        VolleyManager.instance().dispatch(new JsonObjectRequest(Request.Method.GET, url, null, r -> reply[0] = r, null));
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void unsignedOrWronglySignedRequestIsRefused() {
        String url = new APIRequest(Request.Method.GET, "/states/", null, null, null).getUrl();
        assertTrue(fetch(url).has("states"));

        String time = url.substring(url.indexOf("&time=") + 6);
        String[] refused = {url.substring(0, url.indexOf('?')), url.replace("/states/", "/prefix/"),
                url.replace("&time=" + time, "&time=" + (Long.parseLong(time) + 1))};
        for (String wrong : refused) {
            JSONObject reply = fetch(wrong);
            assertEquals(wrong, "Bad request signature", reply.optString("error_message"));
            assertTrue(!reply.has("states") && !reply.has("prefixes"));
        }
    }
}
