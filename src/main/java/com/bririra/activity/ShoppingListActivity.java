/*
 * Shows the shopping list fragment, with no animation, as the activity's first screen and keeps a
 * reference to it in mCurrentFragment.
 */
package com.bririra.activity;

import android.os.Bundle;

import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.fragment.ShoppingListFragment;
import com.bririra.fragment.base.ESFragment;

public class ShoppingListActivity extends ESFragmentActivity {
	private static final String TAG = "ShoppingListActivity";  	
	
	private ESFragment mCurrentFragment;
	
	@Override
	protected void onStartInitialFragment(Bundle savedInstanceState) {
				
		mCurrentFragment = new ShoppingListFragment();
		loadFragment(mCurrentFragment, ESFragment.NO_ANIMATION);
	}
}
