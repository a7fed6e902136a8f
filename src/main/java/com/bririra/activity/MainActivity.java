/*
 * Dashboard host: it loads the dashboard fragment and routes each dashboard tile tap to its screen
 * after checking the login, a primary card and the features of the primary retailer group. On
 * resume it acts once on push-related intent data: a navigation item, a rich message id, or the
 * inbox view action. Each of these one-shot values is removed from the intent before its screen
 * opens, so a later resume does not repeat it. The user id comes from the "user" shared
 * preferences, where 0 means nobody is logged in.
 */
package com.bririra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.bririra.App;
import com.bririra.R;
import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.CardModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.fragment.DashboardFragment;
import com.bririra.fragment.base.ESFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.urbanairship.inbox.InboxActivity;
import com.urbanairship.inbox.MessageActivity;
import com.urbanairship.util.UAStringUtil;

import java.util.EnumSet;

public class MainActivity extends ESFragmentActivity {
    private static final String TAG = "MainActivity";
    /**
     * Keys of intent extras read in onResume; EXTRA_NAVIGATE_ITEM carries HOME_ITEM or INBOX_ITEM.
     */
    public static final String EXTRA_MESSAGE_ID = "com.urbanairship.EXTRA_MESSAGE_ID";
    public static final String EXTRA_NAVIGATE_ITEM = "com.urbanairship.EXTRA_NAVIGATE_ITEM";
    public static final int HOME_ITEM = 0;
    public static final int INBOX_ITEM = 1;
    private DashboardFragment mDashFragment;

    private static final String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
    protected void onStartInitialFragment(Bundle savedInstanceState) {
        mDashFragment = new DashboardFragment();
        loadFragment(mDashFragment, ESFragment.NO_ANIMATION);
    }

    @Override
    protected void onResume() {
        // onResume runs on every return to this screen, which is why each intent value below is
        // cleared once it has been handled.
        super.onResume();

        // Check for navigation extra
        int position = getIntent().getIntExtra(EXTRA_NAVIGATE_ITEM, -1);
        if (position != -1) {
            getIntent().removeExtra(EXTRA_NAVIGATE_ITEM);
            // The dashboard is the home item; the inbox item opens the inbox.
            if (position == INBOX_ITEM) {
                startActivity(new Intent(this, InboxActivity.class));
            }
        }

        // Check if we received a notification to display a rich push message
        String pendingMessageId = getIntent().getStringExtra(EXTRA_MESSAGE_ID);
        // isEmpty is used so that a missing extra and an empty id are both skipped.
        if (!UAStringUtil.isEmpty(pendingMessageId)) {
            getIntent().removeExtra(EXTRA_MESSAGE_ID);
            showRichPushMessage(pendingMessageId);
        }

        // Show the inbox for the inbox view action, and clear the action once it has been seen
        if ("com.urbanairship.VIEW_RICH_PUSH_INBOX".equals(getIntent().getAction())) {
            getIntent().setAction(null);
            startActivity(new Intent(this, InboxActivity.class));
        }
    }

    /**
     * Opens the rich push message in its own activity.
     */
    private void showRichPushMessage(String messageId) {
        // The id becomes an opaque URI with the scheme "message", so an id of "abc" is sent as the
        // data "message:abc".
        Intent intent = new Intent(this, MessageActivity.class)
                .setAction("com.urbanairship.VIEW_RICH_PUSH_MESSAGE")
                .setData(Uri.fromParts("message", messageId, null));
        
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = false;
        int id = item.getItemId();

        // On this screen the Up button opens or closes the slide menu instead of going back, and
        // the item counts as handled.
        if(id == android.R.id.home) {
            toggleSlideMenu();
            bReturn = true;
        } else {
            bReturn = super.onOptionsItemSelected(item);
        }
        return bReturn;
    }

    /**
     * Each check below compares the view id independently, and since a tap has one id, at most one
     * branch runs. The user id is read once per tap, so a logout elsewhere is seen on the next
     * tap.
     */
    public void onUserAction(View view) {
        long userId = getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0L);

        if (view.getId() == R.id.dash_account) {
            if (userId == 0) {
                // Only the account tile passes true to promptLogin; the other login prompts pass
                // false.
                promptLogin(true);
            } else {
                Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        }
        if (view.getId() == R.id.dash_ecoupons) {
            // The feature set of the primary retailer group decides whether the tile opens; a
            // missing ECOUPONS feature shows the unavailable alert instead.
            EnumSet<RetailerGroupModel.RetailerFeatures> features = ORM.UserRetailerGroup.getPrimaryGroup().getRetailerGroup().getRetailerFeatures();
            if (!features.contains(RetailerGroupModel.RetailerFeatures.ECOUPONS)) {
                promptNoFeature();
            } else {
                Intent intent = new Intent(getApplicationContext(), ECouponsActivity.class);
                startActivity(intent);
            }
        }
        if (view.getId() == R.id.dash_recipes) {
            Intent intent = new Intent(getApplicationContext(), RecipesActivity.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.dash_shoppinglist) {
            if (userId == 0) {
                promptLogin(false);
            } else {
                Intent intent = new Intent(getApplicationContext(), ShoppingListActivity.class);
                startActivity(intent);
            }
        }
        if (view.getId() == R.id.dash_weeklyad) {
            EnumSet<RetailerGroupModel.RetailerFeatures> features = ORM.UserRetailerGroup.getPrimaryGroup().getRetailerGroup().getRetailerFeatures();
            if (!features.contains(RetailerGroupModel.RetailerFeatures.WEEKLY_AD)) {
                promptNoFeature();
            } else {
                Intent intent = new Intent(getApplicationContext(), WeeklyAdActivity.class);
                startActivity(intent);
            }
        }
        if (view.getId() == R.id.dash_mycard) {
            // Has a card and logged in?
            if (userId == 0) {
                promptLogin(false);
            } else {
                CardModel cardModel = ORM.Card.getPrimary();
                if (cardModel == null) {
                    promptNoCard();
                } else {
                    EnumSet<RetailerGroupModel.RetailerFeatures> features = ORM.UserRetailerGroup.getPrimaryGroup().getRetailerGroup().getRetailerFeatures();
                    if (!features.contains(RetailerGroupModel.RetailerFeatures.REWARDS_CARD)) {
                        promptNoFeature();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), MyRewardsActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
        if (view.getId() == R.id.dash_mypoints) {
            // Has a card and logged in?
            if (userId == 0) {
                promptLogin(false);
            } else {
                CardModel cardModel = ORM.Card.getPrimary();
                if (cardModel == null) {
                    promptNoCard();
                } else {
                    EnumSet<RetailerGroupModel.RetailerFeatures> features = ORM.UserRetailerGroup.getPrimaryGroup().getRetailerGroup().getRetailerFeatures();
                    if (!features.contains(RetailerGroupModel.RetailerFeatures.POINTS_PROGRAMS)) {
                        promptNoFeature();
                    } else {
                        // Obtain the shared Tracker instance.
                        App application = (App) getApplication();
                        // A "My Points" screen view is sent to the app tracker before the rewards
                        // screen opens.
                        Tracker t = application.getTracker(App.TrackerName.APP_TRACKER);

                        // Send a screen view.
                        t.setScreenName("My Points");
                        t.send(new HitBuilders.AppViewBuilder().build());

                        Intent intent = new Intent(getApplicationContext(), MyRewardsActivity.class);
                        // The same rewards activity as the My Card tile, but this extra makes it
                        // pass "mypoints" on to its start fragment.
                        intent.putExtra("mypoints", true);
                        startActivity(intent);
                    }
                }
            }
        }
        if (view.getId() == R.id.dash_messages) {
            Intent intent = new Intent(this, InboxActivity.class);
            // If the inbox is already in the task, the activities above it are cleared and the
            // existing instance is reused when it ends up on top, rather than a new copy opening.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
        }
        if (view.getId() == R.id.dash_help) {
            Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * The alert's button has no listener, so it only closes the alert.
     */
    private void promptNoFeature() {
        AlertDialog.Builder alert  = new AlertDialog.Builder(this);
            alert.setTitle("Feature unavailable");
            alert.setMessage("This feature is not available for this retailer group.");
            alert.setPositiveButton("Ok", null);
            alert.show();
    }

    private void promptNoCard() {
        AlertDialog.Builder alert  = new AlertDialog.Builder(this);
            alert.setTitle("Card required");
            alert.setMessage("You need to add a card to your profile");
            // "Open profile" leads to the profile screen, whose menu can add a card; "Ok" only
            // dismisses.
            alert.setPositiveButton("Open profile", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            });
            alert.setNegativeButton("Ok", null);
            alert.show();
    }
}
