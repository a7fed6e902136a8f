/*
 * Robolectric tests of account registration, reached from the sign-in screen through the group and
 * location lists that openRegistration walks. Form cases fill every required field from
 * goodForm(), change one, tap Register and read the field errors; accepted forms are checked by
 * logging in to the server with onServer and reading the stored account. The last test drives the
 * ZIP field's keyboard actions and reads the city and state it fills.
 */
package com.bririra.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;

import com.bririra.App;
import com.bririra.R;
import com.bririra.activity.RegisterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterTest extends SignInCase {

    private RegisterActivity register;

    /** The required fields, each with a value that passes. */
    private static Map<Integer, String> goodForm() {
        // LinkedHashMap keeps the fields in form order, so loops over keySet() visit them top to
        // bottom.
        Map<Integer, String> form = new LinkedHashMap<>();
        form.put(R.id.email, NEW_USER);
        form.put(R.id.email_repeat, NEW_USER);
        form.put(R.id.password, "pass123");
        form.put(R.id.password_repeat, "pass123");
        form.put(R.id.first_name, "Ann");
        form.put(R.id.last_name, "Lee");
        form.put(R.id.address1, "1 Main St");
        form.put(R.id.edit_zip, "10001");
        form.put(R.id.edit_city, "New York");
        return form;
    }

    private void fill(Map<Integer, String> form) {
        form.forEach((id, text) -> field(register, id).setText(text));
    }

    /** Fills the form with one field changed and taps Register: the field shows its error, nothing is sent. */
    private void assertRefused(int id, String text) {
        // A fresh map each call, so a changed value never carries into the next case.
        Map<Integer, String> form = goodForm();
        form.put(id, text);
        fill(form);
        click(register, R.id.action_register);
        assertNotNull(field(register, id).getError());
        // Every field is checked: exactly the changed one has an error, so errors from earlier
        // attempts must be gone.
        for (int other : form.keySet()) {
            assertEquals(other == id, field(register, other).getError() != null);
        }
    }

    @Test
    public void registersThroughGroupLocationAndFormThenSignsIn() throws Exception {
        register = openRegistration("ShurSave Markets", "ShurSave Lakeside");
        // Each required field left empty is refused on its own.
        for (int id : goodForm().keySet()) {
            assertRefused(id, "");
        }
        // An address without @, and repeat fields that differ from the first entry, are refused
        // too.
        assertRefused(R.id.email, "ann.example.com");
        assertRefused(R.id.email_repeat, "anne@example.com");
        assertRefused(R.id.password_repeat, "pass124");

        // The server refuses an address it knows, and its message shows (the menu's Register sends too).
        fill(goodForm());
        // USER already has an account, so the form passes its own checks and the server refuses
        // it.
        field(register, R.id.email).setText(USER);
        field(register, R.id.email_repeat).setText(USER);
        shadowOf(register).clickMenuItem(R.id.action_register);
        assertEquals("There was an error: An account for " + USER + " already exists.", alertText());
        press(DialogInterface.BUTTON_POSITIVE);

        fill(goodForm());
        field(register, R.id.home_phone).setText("(212) 555-0101");
        ((Spinner) register.findViewById(R.id.name_prefix)).setSelection(3);
        ((Spinner) register.findViewById(R.id.edit_state)).setSelection(5);
        click(register, R.id.action_register);
        assertEquals(": Thank you for creating an account, Ann. You can sign in now.", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(register.isFinishing());

        JSONObject account = (JSONObject) onServer(NEW_USER, "pass123");
        // The phone is stored with its punctuation stripped, "(212) 555-0101" becoming 2125550101.
        assertEquals("Ms. Ann Lee, 1 Main St, New York NY 10001, 2125550101", String.format("%s %s %s, %s, %s %s %s, %s",
                account.get("name_prefix"), account.get("first_name"), account.get("last_name"), account.get("address1"),
                account.get("city"), account.get("state"), account.get("zip"), account.get("home_phone")));
        // Lakeside in ShurSave Markets is stored as group 10, location 102, and as the default
        // store.
        JSONObject store = account.getJSONArray("retailer_groups").getJSONObject(0);
        assertEquals("10 102 Y", store.get("retailer_group_id") + " " + store.get("retailer_location_id") + " "
                + store.get("is_default"));

        // The new account signs in on the sign-in screen below.
        field(signIn, R.id.username).setText(NEW_USER);
        // The Done key on the password field signs in, like the login button.
        typeDone(field(signIn, R.id.password), "pass123");
        waitUntil(signIn::isFinishing);
        // The stored user id must equal the id the server gave the new account.
        assertEquals(account.getLong("id"), prefs(App.PREF_USER).getLong("user_id", 0));
    }

    @Test
    public void aSingleLocationGroupOpensTheFormWithItsStore() throws Exception {
        // With one location, choosing the group alone reaches the form, which openRegistration
        // asserts.
        register = openRegistration("ShurSave Express");
        fill(goodForm());
        click(register, R.id.action_register);
        // Dismisses the thank-you alert, after which the account exists on the server.
        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject store = ((JSONObject) onServer(NEW_USER, "pass123")).getJSONArray("retailer_groups").getJSONObject(0);
        assertEquals(201, store.getLong("retailer_location_id"));
    }

    @Test
    public void registersWithNoStatesStored() throws Exception {
        // Opened first so the app data loads; states are removed afterwards and the screen rebuilt
        // directly, since openAccount waits for them.
        openRegistration("ShurSave Express");
        prefs(App.PREF_GLOBAL).edit().remove("states").commit();
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        settle();
        choose(register, "ShurSave Express");
        fill(goodForm());
        click(register, R.id.action_register);
        assertEquals(": Thank you for creating an account, Ann. You can sign in now.", alertText());
        // Without a state list the account is stored with an empty state.
        assertEquals("", ((JSONObject) onServer(NEW_USER, "pass123")).get("state"));
    }

    @Test
    public void fiveDigitZipAndNextFillCityAndState() throws Exception {
        register = openRegistration("ShurSave Express");
        Spinner state = register.findViewById(R.id.edit_state);
        // Four digits with Next, five with Done, and 99999 with Next must each leave the city
        // empty.
        type(field(register, R.id.edit_zip), "1910", EditorInfo.IME_ACTION_NEXT);
        type(field(register, R.id.edit_zip), "19103", EditorInfo.IME_ACTION_DONE);
        type(field(register, R.id.edit_zip), "99999", EditorInfo.IME_ACTION_NEXT);
        // Nothing signals that no lookup will answer, so a fixed pause precedes the checks.
        Thread.sleep(500);
        settle();
        assertEquals("", text(register, R.id.edit_city));
        assertEquals("CT", state.getSelectedItem());

        type(field(register, R.id.edit_zip), "14604", EditorInfo.IME_ACTION_NEXT);
        waitUntil(() -> text(register, R.id.edit_city).equals("Rochester"));
        assertEquals("NY", state.getSelectedItem());
        // A zip with a leading zero fills city and state as well.
        type(field(register, R.id.edit_zip), "07030", EditorInfo.IME_ACTION_NEXT);
        waitUntil(() -> text(register, R.id.edit_city).equals("Hoboken"));
        assertEquals("NJ", state.getSelectedItem());
    }
}
