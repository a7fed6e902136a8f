package com.bririra.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request;
import com.bririra.App;
import com.bririra.AppTestCase;
import com.bririra.R;
import com.bririra.activity.MainActivity;
import com.bririra.activity.RegisterActivity;
import com.bririra.activity.SignInActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.fragment.RegistrationFormFragment;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** What the sign-in, registration, card and profile tests share: the way in from the dashboard, forms, dialogs. */
abstract class SignInCase extends AppTestCase {

    static final long USER_ID = 42;
    static final String NEW_USER = "ann@example.com";

    /** The sign-in screen that openRegistration() passed through. */
    static SignInActivity signIn;

    /** Runs the view's animation to its end if it still runs, as drawing frames would (Robolectric may draw none). */
    static void endAnimation(View view) {
        endAnimation(view.getAnimation());
    }

    static void endAnimation(Animation animation) {
        if (animation != null && !animation.hasEnded()) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            animation.getTransformation(now, new Transformation());
            animation.getTransformation(now + animation.computeDurationHint() + 1, new Transformation());
        }
        settle();
    }

    /** Starts the app at MainActivity, waits for the caller and the form lists, and taps the account tile. */
    static <T extends Activity> T openAccount(Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> !ORM.Caller.getAll().isEmpty() && prefs(App.PREF_GLOBAL).contains("states")
                && prefs(App.PREF_GLOBAL).contains("prefixes") && prefs(App.PREF_GLOBAL).contains("suffixes"));
        main.findViewById(R.id.dash_account).performClick();
        return follow(main, type);
    }

    /** The intent of the activity that follow() started last. */
    static Intent started;

    /** Starts the activity that the last one started, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started).setup().get();
        settle();
        return activity;
    }

    /** Opens registration from the sign-in screen and picks a group and, where it has several, a location. */
    static RegisterActivity openRegistration(String... choices) {
        signIn = openAccount(SignInActivity.class);
        click(signIn, R.id.action_register);
        RegisterActivity register = follow(signIn, RegisterActivity.class);
        choose(register, choices);
        assertTrue(register.getFragmentManager().findFragmentById(R.id.es_fragment_activity_container)
                instanceof RegistrationFormFragment);
        return register;
    }

    /** Taps the retailer group or store of each name in turn, on the lists that the registration screen shows. */
    static void choose(RegisterActivity register, String... choices) {
        for (String choice : choices) {
            ListView list = register.findViewById(R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (choice.equals(item instanceof RetailerGroupModel ? ((RetailerGroupModel) item).retailerGroupDescription
                        : ((RetailLocationModel) item).locationName)) {
                    clickItem(list, i);
                    break;
                }
            }
        }
    }

    static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Types the text and presses the keyboard action. */
    static void type(EditText field, String text, int action) {
        field.setText(text);
        field.onEditorAction(action);
        settle();
    }

    static void typeDone(EditText field, String text) {
        type(field, text, EditorInfo.IME_ACTION_DONE);
    }

    /** Hands the result of the activity that follow() started back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Clicks a row of the list as shown on screen, and returns the row. */
    static View clickItem(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
        return row;
    }

    /** The alert on screen, once one shows (not a "please wait" spinner). */
    static AlertDialog alert() {
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** "title: message" of the alert on screen. */
    static String alertText() {
        return shadowOf(alert()).getTitle() + ": " + shadowOf(alert()).getMessage();
    }

    static void press(int which) {
        alert().getButton(which).performClick();
        settle();
    }

    /** Types into the alert's text box and presses OK. */
    static void answer(String text) {
        ((EditText) shadowOf(alert()).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The account as the server holds it (a login's reply), or the server's message when it refuses. */
    static Object onServer(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("pass_hash", APIRequest.generatePassHash(password));
        Object[] reply = new Object[1];
        VolleyManager.instance().dispatch(new APIRequest(Request.Method.GET, "/user/" + email, params,
                r -> reply[0] = r, e -> reply[0] = e.getMessage()));
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }

    static JSONObject account() {
        return (JSONObject) onServer(USER, PASSWORD);
    }
}
