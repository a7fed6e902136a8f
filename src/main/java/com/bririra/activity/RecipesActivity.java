/*
 * Opens the recipe section on the recipe search start screen, or on the recipe box when the
 * launching intent sets the "recipebox" extra. The recipe box is shown only to a user with a
 * stored id; otherwise a login prompt is raised. The options menu's recipe box item goes through
 * the same check.
 */
package com.bririra.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.bririra.R;
import com.bririra.activity.base.ESFragmentActivity;
import com.bririra.fragment.RecipeBoxFragment;
import com.bririra.fragment.RecipeSearchStartFragment;
import com.bririra.fragment.base.ESFragment;

public class RecipesActivity extends ESFragmentActivity {

	private final String TAG = "RecipesActivity";  	
		
	@Override
	protected void onStartInitialFragment(Bundle savedInstanceState) {
		
		boolean bDidStartRecipeBox = false;
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			
			//if started from the slide menu's recipe box entry, switch to recipe box
			if(bundle.getBoolean("recipebox", false)) {
				bDidStartRecipeBox = true;
				onStartRecipeBoxFragment();
			}
		}
		
		//inflate this fragment only if not going to recipe box 
		if (!bDidStartRecipeBox) {
			Fragment fragment = new RecipeSearchStartFragment();
			loadFragment(fragment, ESFragment.NO_ANIMATION);
		}
	}
	
	
	private void onStartRecipeBoxFragment() {
    	//check if user is logged in
    	long userId = getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0);
    	  	
    	if (userId == 0) {
    		promptLogin(false);
    	}
    	else {
    		Fragment fragment = new RecipeBoxFragment();
    		loadFragment(fragment, ESFragment.NO_ANIMATION);
    	}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bReturn = false;
    	switch(item.getItemId()) {
	    	case R.id.mnu_recipebox:
	    		onStartRecipeBoxFragment();
		    	break;
	    	
    	}
    	
    	// bReturn is never set to true above, so the superclass also handles every item,
    	// mnu_recipebox included.
    	if (!bReturn)
    		bReturn = super.onOptionsItemSelected(item);    	
    	return bReturn;
    }

}
