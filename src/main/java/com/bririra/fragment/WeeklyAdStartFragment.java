/*
 * Shows a weekly ad start screen: a pager of ad page thumbnails, three per pager page, above a
 * list of departments with their item counts. onCreateView reads both lists through ORM and hands
 * each getAll a listener. When a non-null response arrives while the fragment is attached, that
 * listener re-reads its list and calls buildCurrentState again. buildCurrentState, which the base
 * onCreateView also calls, fills the pager and the list and reveals the content only once both
 * lists are non-empty; until then the loading view stays. Tapping a department or a thumbnail
 * opens WeeklyAdItemsFragment through the base loadFragment, with arguments naming what was
 * tapped.
 */
package com.bririra.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.AdDepartmentModel;
import com.bririra.data.model.AdPageModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.VolleyManager;
import com.bririra.ui.view.BubbleNavView;
import com.bririra.ui.view.UrlImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class WeeklyAdStartFragment extends ESFragment {
	private final static String TAG = "WeeklyAdStartFragment";
	private List<AdPageModel> mAdPages;
	private List<AdDepartmentModel> mAdDepartments;
	private BubbleNavView mBubbles;
	private ViewGroup mListDepartments;
	private WeeklyAdPagesAdapter mPagesAdapter;
	private ViewPager mViewPager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must come before super.onCreateView, which inflates the layout id stored here.
		setContentView(R.layout.fragment_weeklyad_start);
		// Both lists are assigned before the super call because super.onCreateView runs the
		// overridden buildCurrentState, which reads them.
		mAdPages = ORM.AdPage.getAll(getAdPageDataListener());
		mAdDepartments = ORM.AdDepartment.getAll(getAdDepartmentDataListener());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private BaseORM.DataListener getAdPageDataListener() {
		return new BaseORM.DataListener() {

			@Override
			public void onResponse(JSONObject json) {
				// A null response, or one that comes after the screen has left its activity, leaves
				// the current list and screen unchanged.
				if(json != null && getActivity() != null) {
					mAdPages = ORM.AdPage.getAll();
					buildCurrentState();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request only logs: the lists keep their earlier values and nothing is
				// rebuilt.
				Log.d(TAG, "onErrorResponse: " + ((error == null) ? "expiration or not found" : error.getMessage()));
			}
		};
	}
	
	private BaseORM.DataListener getAdDepartmentDataListener() {
		return new BaseORM.DataListener() {

			@Override
			public void onResponse(JSONObject json) {
				if(json != null && getActivity() != null) {
					mAdDepartments = ORM.AdDepartment.getAll();
					buildCurrentState();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "onErrorResponse: " + ((error == null) ? "expiration or not found" : error.getMessage()));
			}
		};
	}
	
	@Override
	protected void buildCurrentState() {
		super.buildCurrentState();
		// These lookups repeat on each call, from the base and from both listeners, and return the
		// widgets of the current mRootView.
		mViewPager = (ViewPager) mRootView.findViewById(R.id.viewpager);
		mBubbles = (BubbleNavView)mRootView.findViewById(R.id.viewpager_bubbles);
		mListDepartments = (ViewGroup)mRootView.findViewById(R.id.list_departments);
		
		// Both lists must hold at least one row; with either one null or empty nothing is built,
		// and the base keeps the visibility that mbShowContent gave.
		if(mAdPages != null && mAdPages.size() > 0 && mAdDepartments != null && mAdDepartments.size() > 0) {
			buildPages();
			buildDepartments();
			setContentVisible(true);
		}
	}
	
	private void buildPages() {
		// Each build makes a new adapter; registering it as the page-change listener lets its
		// onPageScrolled move the bubbles as the user drags.
		mPagesAdapter = new WeeklyAdPagesAdapter(getFragmentManager(), mAdPages, mBubbles);
		mViewPager.setOnPageChangeListener(mPagesAdapter);
		mViewPager.setAdapter(mPagesAdapter);
	}
	
	private void buildDepartments() {
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Clears earlier rows so that each rebuild, one per listener response, does not append a
		// second copy of the list.
		mListDepartments.removeAllViews();
		
		View vTitle = inflater.inflate(android.R.layout.simple_list_item_1, null);
		
		vTitle.setBackgroundResource(R.drawable.border_bottom_form);
		
		vTitle.setPadding(
			getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 
			0, 
			getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 
			0
		);
		((TextView) vTitle.findViewById(android.R.id.text1)).setTypeface(null, Typeface.BOLD);
		((TextView) vTitle.findViewById(android.R.id.text1)).setText("Departments");
		mListDepartments.addView(vTitle);

		for(AdDepartmentModel model : mAdDepartments) {
			View vItem = inflater.inflate(R.layout.item_weeklyad_department, null);
			((TextView) vItem.findViewById(R.id.txt_title)).setText(model.departmentName);
			((TextView) vItem.findViewById(R.id.txt_qty)).setText(String.valueOf(model.itemCount));
			// The tag holds the department key that mClickListener reads back; the quantity text
			// set above is also parsed back there as the expected count.
			vItem.setTag(model.getPrimaryKey());
			vItem.setBackgroundResource(R.drawable.border_bottom);
			
			int hPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
			int vPadding = getResources().getDimensionPixelSize(R.dimen.std_vertical_margin);
			vItem.setPadding(
					hPadding,
					vPadding, 
					hPadding,
					vPadding);

			vItem.setClickable(true);
			vItem.setOnClickListener(mClickListener);
	    	mListDepartments.addView(vItem);
	    }
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tag, count and title all come from the row built in buildDepartments; the count
			// round-trips through the text set with String.valueOf, so an itemCount of 12 becomes
			// "12" and parses back to 12.
			long departmentId = (long)v.getTag();
			int expectedCount = Integer.parseInt(((TextView)v.findViewById(R.id.txt_qty)).getText().toString());
			Bundle args = new Bundle();
			args.putLong("departmentIdentifier", departmentId);
			args.putInt("expected_count", expectedCount);
			args.putString("title", ((TextView)v.findViewById(R.id.txt_title)).getText().toString());
			Fragment fragment = new WeeklyAdItemsFragment();
			fragment.setArguments(args);
			loadFragment(fragment, ESFragment.NO_ANIMATION);
		}
	};
	
	
	private View.OnClickListener mAdPageClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the page key set by WeeklyAdPageFragment.onResume; the model is looked
			// up, and its own key is passed on under the ad page id column name.
			AdPageModel model = ORM.AdPage.findById((Long)v.getTag());
			Bundle args = new Bundle();
			args.putLong(ORM.AdPage.COLUMN_ID, model.getPrimaryKey());
			Fragment fragment = new WeeklyAdItemsFragment();
			fragment.setArguments(args);
			loadFragment(fragment, ESFragment.NO_ANIMATION);
		}
	};

	/**
	 * Splits the ad list into groups of three, one group per pager page, and moves the bubble
	 * indicator as the pager scrolls.
	 */
	private class WeeklyAdPagesAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		List<AdPageModel> mPages;
		private BubbleNavView mBubbles;
		// One random base per adapter: its pages keep their ids, while a rebuilt adapter does not
		// reuse the fragments of an earlier one.
		private final long mIdBase = (long) new Random().nextInt() << 32;

		public WeeklyAdPagesAdapter(FragmentManager fm, List<AdPageModel> lstPages, BubbleNavView bubbles) {
			super(fm);
			
			mBubbles = bubbles;
			mPages = lstPages;
			// The bubble count uses the same rounding up as getCount, so there is one bubble per
			// pager page.
			mBubbles.setCount((int) Math.ceil(mPages.size() / 3f));
		}

		@Override
		public int getCount() {
			// Rounds up so a partial last group still gets a page: 7 ads give ceil(7 / 3f) =
			// ceil(2.33) = 3 pages.
			return (int) Math.ceil(mPages.size() / 3f);
		}
		
		/**
		 * Adds the position to the random high 32 bits: if nextInt gave 5, the base is 5 << 32 =
		 * 21474836480 and position 2 gets the id 21474836482.
		 */
		@Override
	    public long getItemId(int position) {
	        // give an ID different from position when position has been changed
	        return mIdBase + position;
	    }

		@Override
		public Fragment getItem(int position) {
			List<AdPageModel> lstModels = new ArrayList<AdPageModel>();
			// Takes indexes position*3 through position*3+2 and stops at the end of the list: with
			// 7 ads, page 2 gets only index 6.
			for (int i = position * 3; i < mPages.size() && i < position * 3 + 3; i++) {
				lstModels.add(mPages.get(i));
			}
			WeeklyAdPageFragment adPage = new WeeklyAdPageFragment();
			adPage.setPages(lstModels);
			// Each page fragment gets the outer mAdPageClick, which its onResume sets on the
			// thumbnails it fills.
			adPage.setAdPageClick(mAdPageClick);
			return adPage;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Position plus the fraction scrolled gives a fractional page, such as 1.5 halfway
			// between the second and third pages.
			mBubbles.setOffset(position + positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
		}
	}

	/**
	 * Shows up to three ad thumbnails. The list must be set through setPages before onResume runs;
	 * a re-created fragment reads it back in onCreate.
	 */
	public static class WeeklyAdPageFragment extends Fragment {
		private View.OnClickListener adItemPageClick;
		private List<AdPageModel> mlstPages;
		private UrlImage mImage00, mImage01, mImage02;
		private View mwapView;
		
		public WeeklyAdPageFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Re-created by the system, the pages come back from their saved ids.
			if(mlstPages == null) {
				mlstPages = new ArrayList<AdPageModel>();
				// Only reached when setPages was not called first, as when the system rebuilds the
				// fragment; the ids are those written by onSaveInstanceState.
				for(long pageId : savedInstanceState.getLongArray("pages")) {
					mlstPages.add(ORM.AdPage.findById(pageId));
				}
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Saves keys rather than models so that onCreate can look each page up again.
			long[] pageIds = new long[mlstPages.size()];
			for(int i = 0; i < pageIds.length; i++) {
				pageIds[i] = mlstPages.get(i).getPrimaryKey();
			}
			outState.putLongArray("pages", pageIds);
		}

		public void setPages(List<AdPageModel> lstPages) {
			mlstPages = lstPages;
		}
		
		public void setAdPageClick(View.OnClickListener onAdPageClick) {
			this.adItemPageClick = onAdPageClick;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			setHasOptionsMenu(true);
			// The inflated view is kept and returned on later calls, so the image slots are looked
			// up only once per instance.
			if(mwapView == null) {
				mwapView = inflater.inflate(R.layout.fragment_weeklyad_pages, container, false);
				
				mImage00 = (UrlImage)mwapView.findViewById(R.id.network_image_00);
				mImage01 = (UrlImage)mwapView.findViewById(R.id.network_image_01);
				mImage02 = (UrlImage)mwapView.findViewById(R.id.network_image_02);
			}
			return mwapView;
		}

		@Override
		public void onResume() {
			super.onResume();

			// Slots are filled in list order. With no pages the first slot is left as it was,
			// while the second and third slots fall back to a placeholder with no click listener.
			if(mlstPages.size() > 0) {
				mImage00.setImageUrl(mlstPages.get(0).thumbnail, VolleyManager.instance().getImageLoader());
				mImage00.setTag(mlstPages.get(0).getPrimaryKey());
				mImage00.setOnClickListener(adItemPageClick);
			}
			
			if(mlstPages.size() > 1) {
				mImage01.setImageUrl(mlstPages.get(1).thumbnail, VolleyManager.instance().getImageLoader());
				mImage01.setTag(mlstPages.get(1).getPrimaryKey());
				mImage01.setOnClickListener(adItemPageClick);
			} else {
				mImage01.setImageResource(R.drawable.img_placeholder_fail);
				mImage01.setOnClickListener(null);
			}
			
			if(mlstPages.size() > 2) {
				mImage02.setImageUrl(mlstPages.get(2).thumbnail, VolleyManager.instance().getImageLoader());
				mImage02.setTag(mlstPages.get(2).getPrimaryKey());
				mImage02.setOnClickListener(adItemPageClick);
			} else {
				mImage02.setImageResource(R.drawable.img_placeholder_fail);
				mImage02.setOnClickListener(null);
			}
			
		}
	}
}
