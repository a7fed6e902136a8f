/*
 * Robolectric tests of the help and feedback screens, checked against the test server's data that
 * serverData() exposes. The help test stores a stale topic, waits for the list to show the API's
 * topics, and checks that a tapped row loads its page in the web view. The feedback tests set the
 * rating bar and comment, tap submit, and wait on dialog() for the outcome. They then read back
 * what the server stored under "feedback", including after a rotation and after a refused send.
 */
package com.bririra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.activity.FeedbackActivity;
import com.bririra.activity.HelpActivity;
import com.bririra.activity.MainActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.HelpTopicModel;
import com.bririra.net.VolleyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Jobs 7 and 8: help topics and feedback. */
public class HelpFeedbackTest extends StartCase {

    /**
     * Title or message of the dialog shown after a send succeeds; the feedback tests poll dialog()
     * for it.
     */
    private static final String THANKS = "Thank you for the feedback!";

    /**
     * Reads the R.id.text label of each child row, in child order; a row without that TextView
     * fails the test, and an empty list gives an empty result.
     */
    private static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    /** The API's topics replace the stored ones; a topic opens its page in the web view. */
    @Test
    public void helpListsTheTopicsAndOpensOne() {
        // Topic 77 is stored before the screen opens, so the exact four-title list later shows
        // that the API reply replaced the stored topics rather than being added to them.
        HelpTopicModel stale = new HelpTopicModel(77);
        stale.topicName = "Old topic";
        stale.topicUrl = "http://127.0.0.1:18089/pages/help/77";
        ORM.HelpTopic.save(stale);
        MainActivity main = dashboard();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, tap(main, R.id.dash_help)).setup().get();
        ViewGroup topics = help.findViewById(R.id.list_topics);
        waitUntil(() -> topics.getChildCount() == 4);
        assertEquals(Arrays.asList("Signing in", "Loyalty cards", "Digital coupons", "Shopping list"), texts(topics));
        // Taps the second row, "Loyalty cards", whose URL from the server ends in /2.
        topics.getChildAt(1).performClick();
        settle();
        WebView page = help.findViewById(R.id.webview);
        // The shadow records the last URL passed to the web view, so no page is actually fetched.
        assertEquals("http://127.0.0.1:18089/pages/help/2", shadowOf(page).getLastLoadedUrl());
    }

    /** Rating, comment and the signed-in account are sent; the thank-you dialog's Ok closes the screen. */
    @Test
    public void feedbackIsSentAndThanked() throws Exception {
        MainActivity main = dashboard();
        // Signing in after the dashboard is built gives the send an account, which the server
        // stores as account_id 42.
        signIn();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, tap(main, R.id.drawer_feedback)).setup().get();
        ((RatingBar) feedback.findViewById(R.id.feedback_rating)).setRating(4);
        ((EditText) feedback.findViewById(R.id.txt_input_comment)).setText("Great app");
        tap(feedback, R.id.feedback_btn_submit);
        // The send runs asynchronously, so the test polls until the thank-you dialog shows.
        waitUntil(() -> THANKS.equals(dialog()));

        JSONObject sent = serverData().getJSONArray("feedback").getJSONObject(0);
        assertEquals("4", sent.getString("rating"));
        assertEquals("Great app", sent.getString("comment"));
        assertEquals("42", sent.getString("account_id"));
        // Built from the running SDK's release and level, so it matches whichever SDK Robolectric
        // runs.
        assertEquals("android_release_" + Build.VERSION.RELEASE + " sdk_" + Build.VERSION.SDK_INT, sent.getString("platform"));
        assertEquals("app_version_1.0", sent.getString("app_version"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(feedback.isFinishing());
    }

    /** Rotated while sending, the screen leaves no "please wait" behind, and the reply shows nothing on the old one. */
    @Test
    public void aRotationWhileSendingLeavesNoDialog() throws Exception {
        // Built without an intent and without signing in.
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        ((RatingBar) controller.get().findViewById(R.id.feedback_rating)).setRating(5);
        controller.get().findViewById(R.id.feedback_btn_submit).performClick();
        // Taken right after the tap, while the request is in flight, so it is the please-wait
        // dialog of the first activity instance.
        Dialog wait = ShadowDialog.getLatestDialog();
        // Destroys the activity and builds a new one; the old instance's dialog must already be
        // dismissed.
        controller.recreate();
        assertFalse(wait.isShowing());
        // Reads Volley's in-flight request set by reflection; once it is empty the reply has been
        // handled, so the assertions below see the final state.
        waitUntil(() -> ReflectionHelpers.<Set<?>>getField(VolleyManager.instance().getRequestQueue(), "mCurrentRequests").isEmpty());
        assertEquals("5", serverData().getJSONArray("feedback").getJSONObject(0).getString("rating"));
        // The reply was handled, yet no dialog is showing on either instance.
        assertNull(dialog());
    }

    /** A refused send shows the error and keeps the screen; sent again signed out with no comment, neither is in it. */
    @Test
    public void refusedFeedbackShowsTheErrorAndStays() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((RatingBar) feedback.findViewById(R.id.feedback_rating)).setRating(2);
        // Giving the server's caller a different secret key makes it refuse this send; the real
        // key is kept to put back.
        JSONObject caller = serverData().getJSONObject("caller");
        String key = caller.getString("secret_key");
        caller.put("secret_key", "another key");
        tap(feedback, R.id.feedback_btn_submit);
        // String.valueOf turns a missing dialog into "null", so startsWith does not throw while
        // waiting.
        waitUntil(() -> String.valueOf(dialog()).startsWith("Could not communicate with the server."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(feedback.isFinishing());
        // The same array is read again after the resend without being fetched anew.
        JSONArray stored = serverData().getJSONArray("feedback");
        assertEquals(0, stored.length());

        // The key is restored and the same screen sends again, still signed out and with no
        // comment typed.
        caller.put("secret_key", key);
        tap(feedback, R.id.feedback_btn_submit);
        waitUntil(() -> THANKS.equals(dialog()));
        assertEquals("2", stored.getJSONObject(0).getString("rating"));
        // Neither an empty comment nor an account is sent when the user is signed out.
        assertFalse(stored.getJSONObject(0).has("comment") || stored.getJSONObject(0).has("account_id"));
    }
}
