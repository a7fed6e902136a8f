package com.bririra.activity;

import android.os.Bundle;

import com.bririra.R;
import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.fragment.LoginFragment;
import com.bririra.fragment.base.ESFragment;

/**
 * The sign-in screen: LoginFragment, which finishes this activity once the user is logged in.
 */
public class SignInActivity extends ESFragmentActivity {

	@Override
	protected void onStartInitialFragment(Bundle savedInstanceState) {
		getActionBar().setDisplayHomeAsUpEnabled(true);

		loadFragment(new LoginFragment(), ESFragment.NO_ANIMATION);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving slides the screen back down, the reverse of how it was opened.
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}
}
