/*
 * Fragment host for help, whose initial fragment is the help start fragment, loaded without
 * animation.
 */
package com.bririra.activity;

import android.os.Bundle;

import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.fragment.HelpStartFragment;
import com.bririra.fragment.base.ESFragment;

public class HelpActivity extends ESFragmentActivity {
    @Override
    protected void onStartInitialFragment(Bundle savedInstanceState) {
        loadFragment(new HelpStartFragment(), ESFragment.NO_ANIMATION);
    }
}
