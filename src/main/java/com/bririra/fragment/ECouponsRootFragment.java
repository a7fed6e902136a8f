/*
 * Shows eCoupons in a swipeable pager with either one page (Available) or three (Available,
 * Clipped, Redeemed), depending on whether a stored user id above zero and a primary card both
 * exist. The private adapter supplies the pages and also listens to both the pager and the
 * action-bar tabs, so swiping selects the matching tab and tapping a tab moves the pager. Clipping
 * a coupon marks it locally, tells the page fragments, posts the clip to the server and may add a
 * shopping-list item.
 */
package com.bririra.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.activity.SignInActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.CardModel;
import com.bririra.data.model.CouponProviderModel;
import com.bririra.data.model.ECouponModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.transformer.DepthPageTransformer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ECouponsRootFragment extends ESFragment {

	private ViewPager mViewPager;
	private ECouponPagesAdapter mPageAdapter;
	/**
	 * Set from the boolean "clipped" argument; when true, the action bar opens on the Clipped tab
	 * (index 1).
	 */
	private boolean mbClipped = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setContentView(R.layout.fragment_ecoupons_root);
		mbShowContent = true;
		Bundle args = getArguments();
		// Arguments may be absent, so the flag stays false unless a bundle explicitly carries
		// clipped=true.
		if(args != null && args.getBoolean("clipped", false)) {
			mbClipped = true;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void buildCurrentState() {
		mViewPager = (ViewPager) mRootView.findViewById(R.id.ecoupons_available_viewpager);
		// With at most three pages, a limit of 2 keeps every page alive whichever one is showing,
		// so the child fragments survive swiping.
		mViewPager.setOffscreenPageLimit(2);
		// The adapter is created once and reused on later rebuilds, so its page fragments and its
		// fixed page count persist for this fragment's lifetime.
		if(mPageAdapter == null) {
			mPageAdapter = new ECouponPagesAdapter(getFragmentManager());			
		}
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.setOnPageChangeListener(mPageAdapter);
		// The depth transformer is applied only above Jelly Bean (API 17 and up); older devices
		// get the default slide.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			mViewPager.setPageTransformer(true, new DepthPageTransformer());			
		}
		super.buildCurrentState();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onRestoreActionBar() {
		super.onRestoreActionBar();	
		ActionBar ab = getActivity().getActionBar();
		SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		long userId = sp.getLong("user_id", 0);
		// Same test the adapter uses to pick three pages, so three tabs are added only when three
		// pages exist, and tab positions match page indexes.
		if(userId > 0 && ORM.Card.getPrimary() != null) {
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			Tab tc = ab.newTab().setText("Available").setTabListener(mPageAdapter);
			ab.addTab(tc);
			tc = ab.newTab().setText("Clipped").setTabListener(mPageAdapter);
			ab.addTab(tc);
			tc = ab.newTab().setText("Redeemed").setTabListener(mPageAdapter);
			ab.addTab(tc);
			ab.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(ThemeHelper.getColor())));
			ThemeHelper.decorate((ViewGroup)getActionBarView());
			if(userId != 0 && mbClipped) {
				// Selecting tab 1 fires the adapter's onTabSelected, which moves the pager to the
				// Clipped page.
				getActivity().getActionBar().setSelectedNavigationItem(1);
			}
		}
		else {
			ab.setTitle("Available eCoupons");
		}
	}
	
	public void clipCoupon(long couponModelId) {
		SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		long userId = sp.getLong("user_id", 0);
		// A missing "user_id" reads as 0, which is treated as not signed in.
		if(userId == 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Login required");
			alert.setMessage("You must login to clip coupons.");
			alert.setNegativeButton("Cancel", null);
			alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The current activity is finished before the sign-in screen starts, so going
					// back from sign-in does not return here.
					ECouponsRootFragment.this.getActivity().finish();
					Intent i = new Intent(ECouponsRootFragment.this.getActivity(), SignInActivity.class);
					ECouponsRootFragment.this.startActivity(i);
					ECouponsRootFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				}
			});
			alert.show();
		}
		else {
			// The clip is saved locally before the server call and is not undone if the request
			// fails; the error listener only shows a dialog.
			ECouponModel cModel = ORM.ECoupon.findById(couponModelId);
			cModel.clipped = 1;
			ORM.ECoupon.save(cModel);
			List<CouponProviderModel> cpModels = ORM.CouponProvider.getAll();
			// Needs at least one stored coupon provider; get(0) throws on an empty list.
			CouponProviderModel cpModel = cpModels.get(0);
			CardModel cardModel = ORM.Card.getPrimary();
			// For user 5, primary card key 12 and coupon 40 this builds
			// "/user/5/card/12/coupon/40"; with no primary card the card segment is 0.
			String apiCall = String.format("/user/%s/card/%s/coupon/%s", userId, cardModel != null ? cardModel.getPrimaryKey(): 0L, couponModelId);
			Map<String, String> params = new HashMap<String, String>();
			params.put("provider", String.valueOf(cpModel.getPrimaryKey()));
			params.put("provider_offer", String.valueOf(cModel.providerOfferIdentifier));
			// Updates the pages immediately, without waiting for the server reply.
			mPageAdapter.clipCoupon(couponModelId);
			APIRequest apiRequest = new APIRequest(Method.POST, apiCall, params, new Response.Listener<JSONObject>() {
				
				@Override
				public void onResponse(JSONObject response) {
					//Nothing to do here really				
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					AlertDialog.Builder alert = new AlertDialog.Builder(ECouponsRootFragment.this.getActivity());
					if(error != null) {
						alert.setMessage(error.getMessage());						
					}
					else {
						alert.setMessage(R.string.api_error);						
					}
					alert.setPositiveButton("Ok", null);
					alert.show();
				}
			});
			VolleyManager.instance().dispatch(apiRequest);
			SharedPreferences globals = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
			// Defaults to true, so a shopping-list item is added unless the
			// "ecoupon_clip_shoppinglist" global has been set false.
			boolean bClipShopping = globals.getBoolean("ecoupon_clip_shoppinglist", true);
			if(bClipShopping) {
				ShoppingListItemModel siModel = new ShoppingListItemModel(cModel);
				ORM.ShoppingListItem.save(siModel);
			}
		}
	}
	
	/**
	 * Acts as page source, page-change listener and tab listener at once: page selection sets the
	 * tab, tab selection sets the page, and the echo back to the same position leaves it
	 * unchanged.
	 */
	private class ECouponPagesAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
		/**
		 * Fixed at construction: 3 when a user id above zero and a primary card exist, otherwise
		 * 1.
		 */
		private final int count;
		
		/**
		 * Only the Available page is always created; Clipped and Redeemed stay null in single-page
		 * mode.
		 */
		private ECouponsAvailableFragment mecAvailableFragment = new ECouponsAvailableFragment();
		private ECouponsClippedFragment mecClippedFragment;
		private ECouponsRedeemedFragment mecRedeemedFragment;
		
		public ECouponPagesAdapter(FragmentManager fm) {
			super(fm);
			SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
			long userId = sp.getLong("user_id", 0);
			if(userId > 0 && ORM.Card.getPrimary() != null) {
				mecClippedFragment = new ECouponsClippedFragment();
				mecRedeemedFragment = new ECouponsRedeemedFragment();
				count = 3;
			}
			else {
				count = 1;
			}
		}
		
		public void clipCoupon(long couponModelId) {
			// Guards against the Clipped page being null when only one page exists.
			if(mecAvailableFragment != null) {
				mecAvailableFragment.clipCoupon(couponModelId);
			}
			if(mecClippedFragment != null) {
				mecClippedFragment.clipCoupon(couponModelId);
			}
		}
		
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment ret = null;
			switch(position) {
				case 0:
					ret = mecAvailableFragment;
					break;
				case 1:
					ret = mecClippedFragment;
					break;
				case 2:
					ret = mecRedeemedFragment;
					break;
				// Any position outside 0..2 falls back to the Available page.
				default:
					ret = mecAvailableFragment;
			}
			return ret;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageSelected(int position) {
			getActivity().getActionBar().setSelectedNavigationItem(position);
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			// Tab order matches page order, so the tab position is used directly as the page
			// index.
			mViewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {

		}
		
	}
}
