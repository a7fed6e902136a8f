/*
 * Chooses the retailer group and retail location for caller 1, skipping any list screen that would
 * offer only one choice. When the group list and then that group's location list each hold exactly
 * one entry, the choice is made at once: both keys go into the "globals" preferences and the
 * activity closes without showing a fragment. Otherwise a list fragment is loaded so the user can
 * choose.
 */
package com.bririra.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.fragment.RetailLocationListFragment;
import com.bririra.fragment.RetailerGroupListFragment;
import com.bririra.fragment.base.ESFragment;

import java.util.List;

public class PickRetailerActivity extends ESFragmentActivity {

	@Override
	protected void onStartInitialFragment(Bundle savedInstanceState) {
		
		Bundle args = new Bundle();
		args.putBoolean("pickretailer", true);

		CallerModel caller = ORM.Caller.findById(1L);
		List <RetailerGroupModel> lstRetailerGroups = caller.getRetailerGroups();
		// With several groups, or none, the group list takes over and gets the "pickretailer" flag
		// in its arguments.
		if (lstRetailerGroups.size() != 1) {
			Fragment fragment = new RetailerGroupListFragment();
			fragment.setArguments(args);
			loadFragment(fragment, ESFragment.NO_ANIMATION);
		}
		else {
			RetailerGroupModel rgModel = lstRetailerGroups.get(0);
			args.putLong(ORM.RetailerGroup.TABLE_NAME, rgModel.getPrimaryKey());
			
			List <RetailLocationModel> lstRetailLocations = rgModel.getRetailLocations();
			// The group is now fixed. With several locations, or none, the location list gets both
			// the flag and the group key.
			if (lstRetailLocations.size() != 1) {
				Fragment fragment = new RetailLocationListFragment();
				fragment.setArguments(args);
				loadFragment(fragment, ESFragment.NO_ANIMATION);
			}
			else {
				// Exactly one group with exactly one location. The preference keys are the ORM
				// table names, so readers must look up the picked group and location by those same
				// names.
				RetailLocationModel rlModel = lstRetailLocations.get(0);
		    	SharedPreferences prefs = getSharedPreferences("globals", Context.MODE_PRIVATE);
		    	SharedPreferences.Editor edit = prefs.edit();
		    	edit.putLong(ORM.RetailLocation.TABLE_NAME, rlModel.getPrimaryKey());
		    	edit.putLong(ORM.RetailerGroup.TABLE_NAME, rgModel.getPrimaryKey());
		    	// commit writes synchronously, so the values are stored before finish closes the
		    	// activity.
		    	edit.commit();
		    	finish();
			}
		}
		
		
	}
}
