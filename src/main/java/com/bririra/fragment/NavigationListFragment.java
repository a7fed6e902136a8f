/*
 * Builds the app's slide-out navigation list and sends each tap on a row to the matching screen.
 * On every resume, buildCurrentState clears the list and refills it. It adds a fixed Dashboard
 * row, then the rows that a JSON array stored in the "globals" preferences enables, in stored
 * order, then fixed Preferences and Feedback rows. Each row's view id is the key that
 * mClickListener switches on. The listener reads the signed-in user id and the primary retailer
 * group's features to decide between opening an activity, showing a login prompt or showing a
 * feature-unavailable dialog.
 */
package com.bririra.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.activity.ECouponsActivity;
import com.bririra.activity.FeedbackActivity;
import com.bririra.activity.MyProfileActivity;
import com.bririra.activity.MyRewardsActivity;
import com.bririra.activity.PickRetailerActivity;
import com.bririra.activity.PreferencesActivity;
import com.bririra.activity.RecipesActivity;
import com.bririra.activity.ShoppingListActivity;
import com.bririra.activity.SignInActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.ui.view.SVGView;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationListFragment extends Fragment {
	
	private static String TAG = NavigationListFragment.class.getSimpleName();
	
	private View mRootView;
	/**
	 * Holds the row views; buildCurrentState empties and refills it, so it must be set by
	 * onCreateView before onResume runs.
	 */
	private ViewGroup mBasement;
	
	/**
	 * One entry of the stored menu JSON: which item it is and whether it shows; its "position" key
	 * is read separately by buildCurrentState.
	 */
	private class SlideMenuItem {
		
		public int id;
		public boolean enabled;
		
		public SlideMenuItem(JSONObject json) throws JSONException{
			id = json.getInt("id");
			enabled = json.getBoolean("enabled");
		}
	}
	
	/**
	 * Maps a menu index from 0 to 8 to a title, an SVG icon name and a view id; any other index
	 * leaves the title and icon null and the id 0.
	 */
	private class NavigationItem {
		
		private String mTitle;
		private String mStrSVG;
		private int mId;
		
		public NavigationItem (int id) {
			
			switch (id) {
			case 0:
				mTitle = "Dashboard";
				mStrSVG = "dashboard";
				mId = R.id.drawer_dash;
				break;
			case 1:
				mTitle = "Shopping List";
				mStrSVG = "shoppinglist";
				mId = R.id.drawer_shoppinglist;
				break;
			case 2:
				mTitle = "eCoupons";
				mStrSVG = "ecoupons";
				mId = R.id.drawer_ecoupons;
				break;
			case 3:
				mTitle = "Recipe Box";
				mStrSVG = "recipebox";
				mId = R.id.drawer_recipebox;
				break;
			case 4:
				mTitle = "My Card";
				mStrSVG = "mycard";
				mId = R.id.drawer_mycard;
				break;
			case 5:
				mTitle = "Profile";
				mStrSVG = "account";
				mId = R.id.drawer_account;
				break;
			case 6:
				mTitle = "My Store";
				mStrSVG = "mystore";
				mId = R.id.drawer_mystore;
				break;
			case 7:
				mTitle = "Preferences";
				mStrSVG = "preferences";
				mId = R.id.drawer_preferences;
				break;
			case 8:
				mTitle = "Feedback";
				mStrSVG = "feedback";
				mId = R.id.drawer_feedback;
				break;
			}
			
		}
		
		public int getId() {
			return mId;
		}
		
		public String getSVGFile () {
			return mStrSVG;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			
		mRootView = inflater.inflate(R.layout.navigation_list, container, false);
        mBasement = (ViewGroup) mRootView.findViewById(R.id.basement_list);
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		buildCurrentState();	

	}
	
	/**
	 * Runs on every resume, so changes to the stored menu or the login state show up when the user
	 * comes back.
	 */
	private void buildCurrentState () {
		
		// Without this clear, each resume would append a second copy of every row.
		mBasement.removeAllViews();
		
		Map<Integer, SlideMenuItem> menuItems = new HashMap<Integer, NavigationListFragment.SlideMenuItem>();

		// If the stored value is missing or cannot be parsed, the exception is only logged.
		// Entries parsed before the failure stay in menuItems, and the fixed rows are still added.
		try {
			SharedPreferences globalPrefs = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
			JSONArray jsonRoot = new JSONArray(globalPrefs.getString("slidemenu", ""));
			
			for (int i = 0; i < jsonRoot.length(); i++ )
			{
				JSONObject json = jsonRoot.getJSONObject(i);
				
				SlideMenuItem item = new SlideMenuItem(json);
				// Keyed by position, so a later entry with the same position replaces an earlier
				// one.
				menuItems.put(json.getInt("position"), item);

			}
			
		} catch (JSONException err) {
			Log.e(TAG, err.getMessage());
		}
		
		// Dashboard is always the first row, whatever the stored menu says.
		mBasement.addView(buildNavView(new NavigationItem(0)));
		
		// Walks keys 0 to size-1 and looks each up by key, so the rows follow stored position
		// rather than array order.
		for (int i = 0; i < menuItems.size(); i++)
		{	
			SlideMenuItem item = menuItems.get(i);
			if (item.enabled) 
				mBasement.addView(buildNavView(new NavigationItem(menuItems.get(i).id + 1)));
		}
		
		// Preferences and Feedback are always appended last, after the configurable rows.
		mBasement.addView(buildNavView(new NavigationItem(7)));
		mBasement.addView(buildNavView(new NavigationItem(8)));
		
		
	}
	
	/**
	 * Inflates one row, sets its icon and title, and gives it the item's view id so the shared
	 * click listener can tell the rows apart.
	 */
	private View buildNavView(NavigationItem item){
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.navigation_row, null);
		SVGView icon = (SVGView) view.findViewById(R.id.row_icon);
		TextView title = (TextView) view.findViewById(R.id.row_title);
		
		icon.setSVGFile(item.getSVGFile(), null);
		
		title.setText(item.getTitle());
		
		view.setId(item.getId());
		view.setOnClickListener(mClickListener);
		
		return view;
		
	}
	
	/**
	 * A user_id of 0, the default when none is stored, is treated as signed out. Most branches
	 * finish the host activity first, unless it is MainActivity, so the new screen takes its place
	 * instead of stacking on a secondary screen.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

            long userId = prefs.getLong("user_id", 0L);

			if (view.getId() == R.id.drawer_dash) {

				// From a secondary activity, finishing it returns to the main screen; inside
				// MainActivity, a back press is used instead.
				if (!getActivity().getLocalClassName().contains("MainActivity")) {
					getActivity().finish();
				} else {
					getActivity().onBackPressed();
				}
			
			}
			
			if (view.getId() == R.id.drawer_shoppinglist) {

                if (userId == 0) {                                             
                	promptLogin(false);
                } else {
                    Intent intent = new Intent(getActivity(), ShoppingListActivity.class);

                    if (!getActivity().getLocalClassName().contains("MainActivity")) {
                        getActivity().finish();
                    }

                    startActivity(intent);
                }
			
			}
			
			if (view.getId() == R.id.drawer_ecoupons) {
				
				// eCoupons checks only the retailer feature and not login; a signed-in user also
				// gets the "clipped" extra.
				EnumSet<RetailerGroupModel.RetailerFeatures> features = ORM.UserRetailerGroup.getPrimaryGroup().getRetailerGroup().getRetailerFeatures();

                if (!features.contains(RetailerGroupModel.RetailerFeatures.ECOUPONS)) {

                    promptNoFeature();

                } else {

                    Intent intent = new Intent(getActivity(), ECouponsActivity.class);

                    if (!getActivity().getLocalClassName().contains("MainActivity")) {
                        getActivity().finish();
                    }

                    if (userId != 0) {
                        intent.putExtra("clipped", true);
                    }

                    startActivity(intent);

                }
			
			}
			
			if (view.getId() == R.id.drawer_recipebox) {               
                if (userId == 0) {           
                	promptLogin(false);
                } else {
                    Intent intent = new Intent(getActivity(), RecipesActivity.class);
                    intent.putExtra("recipebox", true);

                    if (!getActivity().getLocalClassName().contains("MainActivity")) {
                        getActivity().finish();
                    }

                    startActivity(intent);
                }
			
			}
			
			if (view.getId() == R.id.drawer_mycard) {
				
				// My Card needs both a signed-in user and the REWARDS_CARD feature; login is
				// checked first, so a signed-out user never reaches the feature lookup.
				if (userId == 0) {
					promptLogin(false);
				} else {
					
					EnumSet<RetailerGroupModel.RetailerFeatures> features = ORM.UserRetailerGroup.getPrimaryGroup().getRetailerGroup().getRetailerFeatures();
					
					if (!features.contains(RetailerGroupModel.RetailerFeatures.REWARDS_CARD)) {
						
						promptNoFeature();
						
					} else {
						
						Intent intent = new Intent(getActivity(), MyRewardsActivity.class);
                        if (!getActivity().getLocalClassName().contains("MainActivity")) {
                            getActivity().finish();
                        }
                        startActivity(intent);
						
					}
					
				}
					
			}
       
        if(view.getId() == R.id.drawer_account){             
            // Profile does not prompt: signed-out users go straight to sign-in, signed-in users to
            // their profile, both with a slide-up transition.
            if (userId == 0) {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                if (!getActivity().getLocalClassName().contains("MainActivity")) {
                    getActivity().finish();
                }
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }else{
                Intent intent = new Intent(getActivity(), MyProfileActivity.class);                  

                if (!getActivity().getLocalClassName().contains("MainActivity")) {
                    getActivity().finish();
                }

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top) ;
            }
        }
       
        if(view.getId() == R.id.drawer_mystore){
            // My Store opens retailer picking when signed out; when signed in, it opens the
            // profile screen with the "mystore" flag.
            if(userId ==0){
                Intent intent = new Intent(getActivity(), PickRetailerActivity.class);      
                if (!getActivity().getLocalClassName().contains("MainActivity")) {
                    getActivity().finish();
                }
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top) ;
            }else {
            	
                Intent intent = new Intent(getActivity(), MyProfileActivity.class);
                
                intent.putExtra("mystore", true);  

                if (!getActivity().getLocalClassName().contains("MainActivity")) {
                    getActivity().finish();
                }

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top) ;
                
            }
        }
		
		// Preferences and Feedback open without any login or feature check.
		if (view.getId() == R.id.drawer_preferences) {
		
			Intent intent = new Intent(getActivity(), PreferencesActivity.class);

            if (!getActivity().getLocalClassName().contains("MainActivity")) {
                getActivity().finish();
            }

            startActivity(intent);
			
		}
		
		if (view.getId() == R.id.drawer_feedback) {
		
			Intent intent = new Intent(getActivity(), FeedbackActivity.class);

            if (!getActivity().getLocalClassName().contains("MainActivity")) {
                getActivity().finish();
            }

            startActivity(intent);
			
		}
		
		}
	};
	
	private void promptNoFeature() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Feature unavailable");
        alert.setMessage("This feature is not available for this retailer group.");
        alert.setPositiveButton("Ok", null);
        alert.show();
		
	}

    /**
     * With false, shows a confirm dialog whose Login button calls this method again with true;
     * that call opens sign-in the same way the Profile row does for a signed-out user.
     */
    private void promptLogin(boolean bOpenLogin) {

        if (bOpenLogin) {
            Intent intent = new Intent(getActivity(), SignInActivity.class);
            if (!getActivity().getLocalClassName().contains("MainActivity")) {
                getActivity().finish();
            }
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Login required");
            alert.setMessage("You must login to continue.");
            alert.setNegativeButton("Cancel", null);
            alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    promptLogin(true);
                }
            });
            alert.show();
        }

    }

    private void pickRetailerGroup() {
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
	}
	
}
