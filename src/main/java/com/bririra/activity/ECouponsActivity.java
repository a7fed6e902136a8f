/*
 * Hosts the e-coupon screens: it loads a root coupon fragment without animation, passing on a
 * "clipped" flag when the launching intent has that extra. Clip-button taps go to that fragment
 * along with the coupon id read from the view tags.
 */
package com.bririra.activity;

import android.os.Bundle;
import android.view.View;

import com.bririra.R;
import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.fragment.ECouponsRootFragment;
import com.bririra.fragment.base.ESFragment;

/**
 * This is the e-coupons container.
 */
public class ECouponsActivity extends ESFragmentActivity {
    private final String TAG = "ECouponsActivity";

    private ECouponsRootFragment mFragment;

    @Override
    protected void onStartInitialFragment(Bundle savedInstanceState) {
        mFragment = new ECouponsRootFragment();
        // Only the presence of the extra counts, not its value, and the fragment gets arguments
        // only in that case.
        if (getIntent().hasExtra("clipped")) {
            Bundle args = new Bundle();
            args.putBoolean("clipped", true);
            mFragment.setArguments(args) ;
        }
        loadFragment(mFragment, ESFragment.NO_ANIMATION);
        // A recreated activity shows the root fragment that its fragment manager restored.
        if (savedInstanceState != null) {
            mFragment = (ECouponsRootFragment) getFragmentManager().findFragmentById(R.id.es_fragment_activity_container);
        }
    }

    public void onAction(View view) {
        if (view.getId() == R.id.btn_clip) {
            // The button's tag is another view whose own tag holds the coupon id as a boxed Long,
            // which the cast unboxes.
            long couponId = (long)((View)view.getTag()).getTag();
            if (mFragment != null) {
                mFragment.clipCoupon(couponId);
            } else {
                finish();
            }
        }
    }
}
