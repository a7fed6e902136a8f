/*
 * Starts the weekly ad section by loading its start fragment, with no transition animation, as the
 * first screen.
 */
package com.bririra.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.fragment.WeeklyAdStartFragment;
import com.bririra.fragment.base.ESFragment;

public class WeeklyAdActivity extends ESFragmentActivity {

	private final String TAG = "WeeklyAdActivity";  	
		
	@Override
	protected void onStartInitialFragment(Bundle savedInstanceState) {
		Fragment fragment = new WeeklyAdStartFragment();
		loadFragment(fragment, ESFragment.NO_ANIMATION);
	}
	
}
