/*
 * Starts registration by narrowing the retailer choice for caller 1. It shows the group list when
 * there is not exactly one group, the location list when that group does not have exactly one
 * location, or otherwise goes straight to the registration form with both keys. Every path brings
 * its fragment in from the right, and back navigation leaves with a top-to-bottom slide.
 */
package com.bririra.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bririra.R;
import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.fragment.RegistrationFormFragment;
import com.bririra.fragment.RetailLocationListFragment;
import com.bririra.fragment.RetailerGroupListFragment;
import com.bririra.fragment.base.ESFragment;

import java.util.List;

public class RegisterActivity extends ESFragmentActivity {

	private static final String TAG = "RegisterActivity";

	@Override
	protected void onStartInitialFragment(Bundle savedInstanceState) {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);		
		//keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Bundle args = new Bundle();
		Fragment fragment;

		CallerModel caller = ORM.Caller.findById(1L);
		List <RetailerGroupModel> lstRetailerGroups = caller.getRetailerGroups();
		// With several groups, or none, the group list is created without arguments.
		if (lstRetailerGroups.size() != 1) {
			fragment = new RetailerGroupListFragment();
		}
		else {
			RetailerGroupModel rgModel = lstRetailerGroups.get(0);
			// From here on the group key travels in the arguments under the group table's name,
			// for both the location list and the registration form.
			args.putLong(ORM.RetailerGroup.TABLE_NAME, rgModel.getPrimaryKey());
			
			List <RetailLocationModel> lstRetailLocations = rgModel.getRetailLocations();
			if (lstRetailLocations.size() != 1) {
				fragment = new RetailLocationListFragment();
				fragment.setArguments(args);
			}
			else {
				RetailLocationModel rlModel = lstRetailLocations.get(0);
				args.putLong(ORM.RetailLocation.TABLE_NAME, rlModel.getPrimaryKey());
				fragment = new RegistrationFormFragment();
				fragment.setArguments(args);
			}
		}
		loadFragment(fragment, ESFragment.FROM_RIGHT);
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		// Set after super.onBackPressed so that this custom transition replaces the default one on
		// exit.
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}
	
	public void onUserAction(View view) {
		if (view.getId() == R.id.action_loyalty_card)
		{
			Intent launchGetCardIntent = new Intent(this, GetCardActivity.class);
			// Request code 0; onActivityResult below only logs the result.
			startActivityForResult(launchGetCardIntent, 0);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
		else if (view.getId() == R.id.action_register) {
			
		}
		
		
		// Runs after whichever branch matched, so every click routed here hides the keyboard for
		// the clicked view's window.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "Received result");
		
	}
	
}
