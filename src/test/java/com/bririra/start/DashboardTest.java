package com.bririra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.activity.ECouponsActivity;
import com.bririra.activity.HelpActivity;
import com.bririra.activity.MainActivity;
import com.bririra.activity.MyProfileActivity;
import com.bririra.activity.MyRewardsActivity;
import com.bririra.activity.RecipesActivity;
import com.bririra.activity.ShoppingListActivity;
import com.bririra.activity.SignInActivity;
import com.bririra.activity.WeeklyAdActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.RetailerGroupModel.RetailerFeatures;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.showcaseview.ShowcaseView;
import com.urbanairship.inbox.InboxActivity;
import com.urbanairship.inbox.MessageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiServer;

/** Jobs 2, 3, 5, 10 and 11: the dashboard, its tutorial and its nine tiles. */
public class DashboardTest extends StartCase {

    private static final int[] TILES = {R.id.dash_account, R.id.dash_ecoupons, R.id.dash_recipes,
            R.id.dash_shoppinglist, R.id.dash_weeklyad, R.id.dash_mycard, R.id.dash_mypoints,
            R.id.dash_messages, R.id.dash_help};

    static boolean showcaseShown(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseView) {
                return true;
            }
        }
        return false;
    }

    /** MainActivity starts and shows the dashboard: nine tiles, caller 1's description as title, its colour on the tagged views. */
    @Test
    public void dashboardShowsTilesInTheCallersTitleAndColour() {
        MainActivity main = dashboard();
        for (int id : TILES) {
            assertTrue(main.findViewById(id).isShown());
        }
        // the caller's colour is (0,128,5)
        assertEquals("#FF008005", ThemeHelper.getColor());
        TextView label = (TextView) ((ViewGroup) main.findViewById(R.id.dash_help)).getChildAt(1);
        assertEquals(0xFF008005, label.getCurrentTextColor());
    }

    /** Left before caller 1 arrives (the server answers only once the screen is gone), the dashboard takes the late reply. */
    @Test
    public void dashboardLeftBeforeTheCallerArrives() {
        synchronized (ApiServer.class) {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        waitUntil(() -> !ORM.Caller.getAll().isEmpty());
    }

    /** The tutorial shows on the first start only, and the flag that says so is stored. */
    @Test
    public void tutorialShowsOnFirstStartOnly() {
        assertTrue(showcaseShown(dashboard()));
        assertTrue(prefs("globals").getBoolean("tutorialViewed", false));
        assertFalse(showcaseShown(dashboard()));
    }

    /** Signed out: the tiles that need a user ask to sign in; the others open their screens. */
    @Test
    public void signedOutTilesOpenTheirScreensOrAskToSignIn() {
        MainActivity main = dashboard();
        assertEquals(SignInActivity.class.getName(), opened(main, R.id.dash_account));
        assertEquals(ECouponsActivity.class.getName(), opened(main, R.id.dash_ecoupons));
        assertEquals(RecipesActivity.class.getName(), opened(main, R.id.dash_recipes));
        assertEquals(WeeklyAdActivity.class.getName(), opened(main, R.id.dash_weeklyad));
        assertEquals(HelpActivity.class.getName(), opened(main, R.id.dash_help));
        for (int id : new int[] {R.id.dash_mycard, R.id.dash_mypoints, R.id.dash_shoppinglist}) {
            assertNull(opened(main, id));
            assertEquals("Login required", dialog());
        }
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SignInActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signed in: profile, list, card and points open; without a primary card the card tiles say so. */
    @Test
    public void signedInTilesCheckTheCard() {
        MainActivity main = dashboard();
        signIn();
        assertEquals(MyProfileActivity.class.getName(), opened(main, R.id.dash_account));
        assertEquals(ShoppingListActivity.class.getName(), opened(main, R.id.dash_shoppinglist));
        Intent card = tap(main, R.id.dash_mycard);
        assertEquals(MyRewardsActivity.class.getName(), card.getComponent().getClassName());
        assertFalse(card.hasExtra("mypoints"));

        ORM.Card.deleteAll(null);
        assertNull(opened(main, R.id.dash_mypoints));
        assertEquals("Card required", dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MyProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 11: My Points opens the rewards on the points page. */
    @Test
    public void myPointsOpensThePointsPage() {
        MainActivity main = dashboard();
        signIn();
        Intent intent = tap(main, R.id.dash_mypoints);
        assertEquals(MyRewardsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("mypoints", false));
    }

    /** A store whose retailer group lacks a feature answers "Feature unavailable" on that feature's tiles only. */
    @Test
    public void groupWithoutTheFeatureAnswersFeatureUnavailable() {
        MainActivity main = dashboard();
        signIn();
        pickGroupWith(RetailerFeatures.ECOUPONS);
        for (int id : new int[] {R.id.dash_weeklyad, R.id.dash_mycard}) {
            assertNull(opened(main, id));
            assertEquals("Feature unavailable", dialog());
        }
        assertEquals(ECouponsActivity.class.getName(), opened(main, R.id.dash_ecoupons));
    }

    /** Job 10: the Messages tile opens the inbox; a message id in the start intent opens that message once. */
    @Test
    public void messagesOpenTheInboxOrTheMessage() {
        Intent inbox = tap(dashboard(), R.id.dash_messages);
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, inbox.getFlags());

        Intent start = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_MESSAGE_ID, "m-7");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        Intent message = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("com.urbanairship.VIEW_RICH_PUSH_MESSAGE", message.getAction());
        assertEquals("message:m-7", message.getDataString());
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
