/*
 * Robolectric tests of the sign-in screen: field checks, login against the server and the
 * forgot-password dialogs. open() reaches SignInActivity from the dashboard signed out and keeps
 * its two fields; login() fills both and taps the login button, so each call replaces both values.
 */
package com.bririra.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.bririra.App;
import com.bririra.R;
import com.bririra.activity.SignInActivity;
import com.bririra.net.APIRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends SignInCase {

    /**
     * A failed login shows this text as both the alert's title and its message.
     */
    private static final String LOGIN_FAILED = "There was an error logging you in. Please try again.";

    private EditText name, password;

    private void open() {
        signIn = openAccount(SignInActivity.class);
        name = field(signIn, R.id.username);
        password = field(signIn, R.id.password);
    }

    private void login(String user, String pass) {
        name.setText(user);
        password.setText(pass);
        click(signIn, R.id.action_login);
    }

    @Test
    public void signsInWithTheRightPasswordOnly() {
        open();
        login("", PASSWORD);
        assertNotNull(name.getError());
        // A name without @ is refused like an empty one.
        login("shopper", PASSWORD);
        assertNotNull(name.getError());
        // With a valid name its error clears and only the password error remains.
        login(USER, "");
        assertNull(name.getError());
        assertNotNull(password.getError());
        // Nothing was sent: no "Logging in" spinner showed.
        assertNull(ShadowDialog.getLatestDialog());

        login(USER, "wrong");
        assertEquals(LOGIN_FAILED + ": " + LOGIN_FAILED, alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        // A refused login stores no user and leaves the screen open.
        assertEquals(0, prefs(App.PREF_USER).getLong("user_id", 0));
        assertFalse(signIn.isFinishing());

        // The keyboard's Done signs in too: the user is stored, a shopping list made on the server, the screen closed.
        typeDone(password, PASSWORD);
        // Waits for list_id, set once the shopping list is made on the server, before reading the
        // stored user.
        waitUntil(() -> prefs(App.PREF_USER).getLong("list_id", 0) != 0);
        assertEquals(USER_ID, prefs(App.PREF_USER).getLong("user_id", 0));
        assertEquals(USER, prefs(App.PREF_USER).getString("user_name", null));
        assertEquals(APIRequest.generatePassHash(PASSWORD), prefs(App.PREF_USER).getString("pass_hash", null));
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void forgotPasswordRefusesABadAddressAndResetsAGoodOne() {
        open();
        click(signIn, R.id.action_forgot_password);
        assertEquals("Forgot Password: This will send you a new password.", alertText());
        // An address without @ gets the app's own "Error" alert, not the server's "There was an
        // error" title.
        answer("shopper.example.com");
        assertEquals("Error: Not a valid email address, try again.", alertText());
        alert().dismiss();

        click(signIn, R.id.action_forgot_password);
        answer("nobody@example.com");
        assertEquals("There was an error: There is no account for nobody@example.com.", alertText());
        press(DialogInterface.BUTTON_POSITIVE);

        // The server sets a new password; the app says it was sent and stays on the sign-in screen, signed out.
        click(signIn, R.id.action_forgot_password);
        answer(USER);
        assertEquals("Forgot Password: A new password has been sent to your email address.", alertText());
        assertFalse(signIn.isFinishing());
        assertEquals(0, prefs(App.PREF_USER).getLong("user_id", 0));
        // The old password no longer works on the server, which shows the reset took place.
        assertEquals("The e-mail address or password is not correct.", onServer(USER, PASSWORD));
    }
}
