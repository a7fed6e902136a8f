/*
 * Pages through ad items with a ViewPager, one page for each pair of shopping list item and ad
 * item. The list is handed to the constructor or, after re-creation, rebuilt in onCreate from the
 * ad item ids that onSaveInstanceState stored, using AdItemDetailFragment.pairOf. onCreateView
 * attaches a new AdItemPagerAdapter over the list and opens the page given by the "position"
 * argument.
 */
package com.bririra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bririra.R;
import com.bririra.data.model.AdItemModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.adapter.AdItemPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WeeklyAdItemsDetailFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = "WeeklyAdItemsDetailFragment";
	
	/**
	 * The pairs in page order, so a pager index is an index into this list.
	 */
	private List<Pair<ShoppingListItemModel,AdItemModel>> mAdItems;
	
	private AdItemPagerAdapter mAdapter;
	private ViewPager mPager;
	private View mRootView;
	private Bundle mArgs;

	/**
	 * Used by the system to re-create the fragment; onCreate reads the pairs back from the saved
	 * ad item ids.
	 */
	public WeeklyAdItemsDetailFragment() {
	}

	public WeeklyAdItemsDetailFragment(List<Pair<ShoppingListItemModel, AdItemModel>> models) {
		mAdItems = models;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mArgs = getArguments();
		if(mAdItems == null) {
			mAdItems = new ArrayList<Pair<ShoppingListItemModel, AdItemModel>>();
			// Reached only through the no-argument constructor, and it expects the "ad_items"
			// array that onSaveInstanceState wrote.
			for(long adItemId : savedInstanceState.getLongArray("ad_items")) {
				mAdItems.add(AdItemDetailFragment.pairOf(adItemId));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		long[] adItemIds = new long[mAdItems.size()];
		for(int i = 0; i < adItemIds.length; i++) {
			// Only the ad item's primary key is kept; the shopping list half of each pair is
			// rebuilt by pairOf.
			adItemIds[i] = mAdItems.get(i).second.getPrimaryKey();
		}
		outState.putLongArray("ad_items", adItemIds);
	}

	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The root view and pager are inflated once and reused on later onCreateView calls, while
		// the adapter is replaced every time.
		if(mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_weeklyad_items_detail, container, false);
			
			mPager = (ViewPager) mRootView.findViewById(R.id.aditem_viewpager);
		}

		mAdapter = new AdItemPagerAdapter(getFragmentManager(), mAdItems);
		mPager.setAdapter(mAdapter);
		
		// The position is removed after use, so it sets the page only the first time it is
		// present.
		if(mArgs.containsKey("position")) {
			mPager.setCurrentItem(mArgs.getInt("position"));
			mArgs.remove("position");
		}

		ThemeHelper.decorate((ViewGroup) mRootView);
		return mRootView;
    }
	
}
