package com.bririra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bririra.data.ORM;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * Base of the app's tests: the stand-in API server runs before the App is created, each test
 * starts from the server's own data, and the request queue of a test stops with it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String USER = "shopper@example.com";
    public static final String PASSWORD = "secret";

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Before
    public void resetServer() {
        ApiServer.reset();
    }

    @After
    public void stopQueue() {
        if (VolleyManager.instance() != null) {
            VolleyManager.instance().getRequestQueue().stop();
        }
    }

    /** Runs the main looper, where Volley delivers replies, until the condition holds (30 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Signs the seeded user in the way the app does at start, and waits for the shopping list id. */
    public static void signIn() {
        ORM.User.login(USER, APIRequest.generatePassHash(PASSWORD), null);
        waitUntil(() -> RuntimeEnvironment.getApplication().getSharedPreferences(App.PREF_USER, 0)
                .getLong("list_id", 0) != 0);
    }
}
