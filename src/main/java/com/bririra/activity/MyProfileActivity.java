/*
 * Profile screen built as a swipeable pager of account info, store maintenance and card
 * maintenance pages; when nobody is logged in, it shows only the store maintenance page. The save
 * item asks the account page to send its update. The add-card item starts GetCardActivity for a
 * result, and the returned card JSON is saved locally, posted to the user's account and handed to
 * the card page. Logout, from the menu or from a view click, clears the "user" preferences and
 * deletes local tables before closing.
 */
package com.bririra.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Request;
import com.bririra.R;
import com.bririra.activity.base.ESActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.CardModel;
import com.bririra.fragment.AccountFragment;
import com.bririra.fragment.CardMaintenanceFragment;
import com.bririra.fragment.StoreMaintenanceFragment;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.transformer.DepthPageTransformer;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends ESActivity {
    private ViewPager mViewPager;
    private AccountPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller with id 1 supplies the feature set checked below.
        CallerModel caller = ORM.Caller.findById(1L);

        setContentView(R.layout.activity_account_pager);
        mViewPager = (ViewPager)findViewById(R.id.account_viewpager);
        // A limit of 2 keeps up to two pages alive on each side of the current one, which covers
        // all three pages.
        mViewPager.setOffscreenPageLimit(2);
        // The depth transformer is only set above JELLY_BEAN, that is, from API level 17 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) mViewPager.setPageTransformer(true, new DepthPageTransformer());

        if (caller.callerFeatures.contains(CallerModel.CallerFeatures.STORE_MAINTENANCE)) {
            mAdapter = new AccountPagerAdapter(getFragmentManager(), true);
        } else {
            mAdapter = new AccountPagerAdapter(getFragmentManager(), false);
        }

        mViewPager.setAdapter(mAdapter);
        ThemeHelper.decorate(mViewPager);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The "mystore" extra opens page 1, which is store maintenance for a logged-in user;
            // with the single anonymous page, ViewPager clamps the index to 0.
            if (extras.getBoolean("mystore")) {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(1);
                } else {
                    finish();
                }
            }
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences prefs = this.getSharedPreferences("user", Context.MODE_PRIVATE);
        long userId = prefs.getLong("user_id", 0L);

        // Don't even get started when being anonymous
        if (userId != 0) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_account, menu);

            for (int x = 0; x < menu.size(); x++) {
                ThemeHelper.forceDecorate(menu.getItem(x));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = false;

        // Cater for the Home button, simulating the back button
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            bReturn = true;
        }

        // Saving is delegated to the account page through the adapter.
        if (itemId == R.id.action_save) {
            if (mAdapter != null) {
                mAdapter.sendUpdatePackage();
            }
            bReturn = true;
        }

        // Logout
        if (itemId == R.id.action_logout) {
            SharedPreferences prefs = this.getSharedPreferences("user", Context.MODE_PRIVATE);

            SharedPreferences.Editor edit = prefs.edit();
            // clear removes every key in the "user" preferences, including user_id, so other
            // screens then read 0 and treat the user as logged out.
            edit.clear();
            edit.commit();

            ORM.ShoppingListItem.deleteAll(null);
            ORM.ECoupon.deleteAll(null);
            ORM.AdPage.deleteAll(null);
            ORM.AdPageItem.deleteAll(null);
            finish();
            bReturn = true;
        }

        // Manage card
        if (itemId == R.id.action_addcard) {
            Intent intent = new Intent(this, GetCardActivity.class);

            // The card comes back through onActivityResult, matched by
            // GetCardActivity.REQUEST_CODE. This branch leaves bReturn false.
            startActivityForResult(intent, GetCardActivity.REQUEST_CODE);
            MyProfileActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        return bReturn ;
    }

    public void onClick(View v) {
        // This logout also deletes the recipe box and retailer group tables, which the menu logout
        // keeps.
        if (v.getId() == R.id.action_logout) {
            SharedPreferences prefs = this.getSharedPreferences("user", Context.MODE_PRIVATE);

            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.commit();

            ORM.ShoppingListItem.deleteAll(null);
            ORM.ECoupon.deleteAll(null);
            ORM.AdPage.deleteAll(null);
            ORM.AdPageItem.deleteAll(null);
            ORM.UserRecipeBox.deleteAll(null);
            ORM.UserRetailerGroup.deleteAll(null);
            finish();

        } else if (v.getId() == R.id.action_store_maintenance) {
            mViewPager.setCurrentItem(1);
        }
    }

    /**
     * The page layout depends on mUserId: a logged-in user gets three pages, with the account page
     * at 0, store at 1 and card at 2, while an anonymous user gets the store page alone. cardAdded
     * and sendUpdatePackage reach fragments that are only built when a user is logged in.
     */
    private class AccountPagerAdapter extends FragmentPagerAdapter {
        /**
         * Read once when the adapter is built, so login changes during this screen's life do not
         * change the pages.
         */
        private final long mUserId = MyProfileActivity.this.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0L);
        private StoreMaintenanceFragment mStoreMaintenanceFragment;
        private CardMaintenanceFragment mCardMaintenanceFragment;
        private AccountFragment mAccountFragment;

        public AccountPagerAdapter(FragmentManager fm, boolean hasStoreMaintenance) {
            super(fm);
            if (mUserId != 0) {
                mAccountFragment = new AccountFragment();
            }
            mStoreMaintenanceFragment = new StoreMaintenanceFragment();

            if (mUserId != 0) {
                mCardMaintenanceFragment = new CardMaintenanceFragment();
            }
        }

        public void cardAdded(CardModel card) {
            mCardMaintenanceFragment.cardAdded(card);
        }

        public void sendUpdatePackage() {
            mAccountFragment.sendUpdatePackage();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For example, a logged-in user at position 2 sees "My Card Maintenance", while with
            // mUserId 0 every position is titled as store maintenance.
            return mUserId == 0 ? "My Store Maintenance" :
                    position == 0 ? "My Info" :
                            position == 1 ? "My Store Maintenance" : "My Card Maintenance";
        }

        @Override
        public Fragment getItem(int position) {
            return mUserId == 0 ? mStoreMaintenanceFragment :
                    position == 0 ? mAccountFragment :
                            position == 1 ? mStoreMaintenanceFragment : mCardMaintenanceFragment;
        }

        @Override
        public int getCount() {
            int count = 0;

            // A logged-in user gets 2 + 1 = 3 pages, and an anonymous user gets 1.
            if (mUserId != 0) count += 2;
            count += 1;

            return count;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // Only a successful result from GetCardActivity is handled, and others are ignored.
        if (requestCode == GetCardActivity.REQUEST_CODE) {
            if (responseCode == RESULT_OK) {
                try {
                    JSONObject jsonCard = new JSONObject(intent.getStringExtra(GetCardActivity.USER_DATA));
                    CardModel card = ORM.Card.build(jsonCard);
                    ORM.Card.save(card);

                    // Send a request to add this card to the user's account
                    long userId = getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0L);
                    // For user 42 and card key 7 the endpoint reads "/user/42/card/7"; the request
                    // has no listeners, so its outcome is not observed here.
                    String endPoint = String.format("/user/%s/card/%s", userId, card.getPrimaryKey());
                    APIRequest request = new APIRequest(Request.Method.POST, endPoint, null, null, null);
                    VolleyManager.instance().dispatch(request);

                    // The card is stored locally before the server call is queued, and the card
                    // page gets it right away.
                    mAdapter.cardAdded(card);

                } catch (JSONException e) {
                    // Malformed card JSON is only logged, and nothing is saved.
                    Log.d("ActivityResult", e.getMessage()) ;
                }
            }
        }
    }
}
