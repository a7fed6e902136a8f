/*
 * Lets the user add a card. It starts with a card input fragment and, on the alternate-user
 * action, flips to a card lookup fragment that is put on the back stack, so Back flips the input
 * fragment back in. Callers start it with REQUEST_CODE and read the card as a JSON string from the
 * USER_DATA result extra.
 */
package com.bririra.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.bririra.R;
import com.bririra.fragment.CardInputFragment;
import com.bririra.fragment.CardLookupFragment;

public class GetCardActivity extends Activity  {
    private static final String TAG = "GetCardActivity";

    /**
     * Result extra key for the card's JSON text, which MyProfileActivity parses in
     * onActivityResult.
     */
    public final static String USER_DATA = "USER_DATA";
    public final static int REQUEST_CODE = 666000;

    private CardInputFragment mCardInputFragment;
    private CardLookupFragment mCardLookupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getcard);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A recreated activity keeps the card input fragment that its fragment manager restored.
        mCardInputFragment = savedInstanceState == null ? new CardInputFragment()
                : (CardInputFragment) getFragmentManager().findFragmentByTag("input");
        // The lookup fragment is built fresh on every creation and enters the container only when
        // onUserAction asks for it.
        mCardLookupFragment = new CardLookupFragment();
        
        // Adding only on first creation avoids stacking a second "input" fragment on top of the
        // one the fragment manager restored.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.container, mCardInputFragment, "input").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, then slides out to the right; the case runs on into
                // default, which only breaks, so the superclass still sees the item.
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onUserAction(View view) {
        if (view.getId() == R.id.action_altcarduser) {
            FragmentTransaction transaction;
            transaction = getFragmentManager().beginTransaction();
            // The first pair animates the replace and the second pair plays when Back pops it.
            transaction.setCustomAnimations(R.animator.flip_right_in, R.animator.flip_right_out, R.animator.flip_left_in, R.animator.flip_left_out);
            transaction.replace(R.id.container, mCardLookupFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (view.getId() == R.id.action_start_scan) {
            // The scan action goes to the input fragment, which decides whether the scanner starts
            // or stops.
            mCardInputFragment.toggleScanner();
        }
    }
}
