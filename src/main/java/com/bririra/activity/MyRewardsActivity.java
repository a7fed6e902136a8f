/*
 * Rewards host: its first fragment is the rewards start fragment, with a "mypoints" argument when
 * the intent has that extra. Each action tap loads a program detail fragment for the id held in
 * the tapped view's tag, sliding it in from the bottom.
 */
package com.bririra.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.fragment.MyRewardsStartFragment;
import com.bririra.fragment.ProgramDetailFragment;
import com.bririra.fragment.base.ESFragment;

public class MyRewardsActivity extends ESFragmentActivity {
    @Override
    protected void onStartInitialFragment(Bundle savedInstanceState) {
        Fragment fragment = new MyRewardsStartFragment();
        if (getIntent().hasExtra("mypoints")) {
            Bundle args = new Bundle();
            args.putBoolean("mypoints", true);
            fragment.setArguments(args);
        }
        loadFragment(fragment, ESFragment.NO_ANIMATION);
    }

    public void onAction(View view) {
        Bundle args = new Bundle();
        // The tag must hold a boxed Long, which the cast unboxes.
        args.putLong("id", (long) view.getTag());
        Fragment fragment = new ProgramDetailFragment();
        fragment.setArguments(args);

        loadFragment(fragment, ESFragment.FROM_BOTTOM);
    }
}
