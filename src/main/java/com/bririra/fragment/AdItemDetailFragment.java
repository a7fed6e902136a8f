/*
 * Shows one weekly ad item next to its shopping list entry and lets a signed-in user step the
 * wanted quantity up or down. The pair's first member is the shopping list entry and its second is
 * the ad item. The view and every quantity step read and write this one shared pair. The pair
 * arrives through the constructor or, after re-creation, is rebuilt in onCreate from the ad item
 * id that onSaveInstanceState stored. Each step saves the new quantity, and a quantity of zero
 * deletes the entry instead.
 */
package com.bririra.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.activity.SignInActivity;
import com.bririra.data.ORM;
import com.bririra.data.model.AdItemModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.view.UrlImage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AdItemDetailFragment extends Fragment
	implements View.OnClickListener {
	
	private static final String TAG = "AdItemDetailFragment";

	private static final ScheduledExecutorService mWorker = 
		Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * First is the entry whose quantity is edited, second is the ad item shown; it is set by the
	 * time onCreate returns.
	 */
	private      Pair<ShoppingListItemModel, AdItemModel> mpModels;
	private      long        mAmount;
	private      TextView    mItemDesc;
	private      UrlImage    mItemImg;
	private      TextView    mItemPrice;
	private      View        mRootView;
	private      TextView    mTxtEffectiveDate;
	private      TextView    mTxtQty;

	/**
	 * Used by the system to re-create the fragment; onCreate reads the pair back from the saved
	 * ad item id.
	 */
	public AdItemDetailFragment() {
	}

	public AdItemDetailFragment(Pair<ShoppingListItemModel, AdItemModel> pModels) {
		
		super();
	
		mpModels = pModels;

		mAmount  = mpModels.first.quantity;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Null only after the system re-created the fragment through the no-argument constructor;
		// the saved bundle must then hold the id written by onSaveInstanceState.
		if(mpModels == null) {
			mpModels = pairOf(savedInstanceState.getLong("ad_item"));
			mAmount  = mpModels.first.quantity;
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the ad item id is kept; the entry is looked up again from storage, so an entry that
		// was never saved comes back as a new one.
		outState.putLong("ad_item", mpModels.second.getPrimaryKey());
	}

	/**
	 * The stored ad item with its shopping list entry, or a new entry when it has none, as the
	 * weekly ad items screen pairs them.
	 */
	static Pair<ShoppingListItemModel, AdItemModel> pairOf(long adItemId) {
		AdItemModel aiModel = ORM.AdItem.findById(adItemId);
		ShoppingListItemModel slModel = ORM.ShoppingListItem.findByAdItem(aiModel);
		// No stored entry means the item is not on the list yet; a fresh entry is paired instead
		// of null so a later step can set its quantity and save it.
		if(slModel == null) {
			slModel = new ShoppingListItemModel(aiModel);
		}
		return new Pair<ShoppingListItemModel, AdItemModel>(slModel, aiModel);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated root is kept and returned again when the view is re-created, while the
		// child lookups below run each time.
		if(mRootView == null) mRootView = inflater.inflate(
			R.layout.fragment_ad_item_detail, container, false);

		mItemImg          = (UrlImage) 
			mRootView.findViewById(R.id.img_item);
		mItemPrice        = (TextView) 
			mRootView.findViewById(R.id.txt_price);
		mItemDesc         = (TextView) 
			mRootView.findViewById(R.id.txt_desc);
		mTxtQty           = (TextView) 
			mRootView.findViewById(R.id.txt_qty);
		mTxtEffectiveDate = (TextView) 
			mRootView.findViewById(R.id.txt_effective_date);
	
		ThemeHelper.decorate((ViewGroup) mRootView);
		
		mRootView.findViewById(R.id.action_stepper_subtract).
			setOnClickListener(this);
		mRootView.findViewById(R.id.action_stepper_add).
			setOnClickListener(this);
		
		return mRootView;
	
	}

	@Override
	public void onStart() {

		super.onStart();

		// Filled from the models on every start, so the quantity shown is the entry's stored
		// quantity.
		mItemImg.setImageUrl(mpModels.second.imageURL,
			VolleyManager.instance().getImageLoader());
		mItemPrice.setText(mpModels.second.itemPrice);
		mItemDesc.setText(mpModels.second.dealDetails);
		mTxtQty.setText(String.valueOf(mpModels.first.quantity));

		// expiration holds seconds since the epoch, and formatting in GMT keeps the day the same
		// in any device zone, e.g. 86400 shows as 01/02/1970.
		long unix_millis = (mpModels.second.expiration * DateUtils.SECOND_IN_MILLIS);
		Date expirationDate = new Date(unix_millis);
		SimpleDateFormat sdf = 
			new SimpleDateFormat("MM/dd/yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		mTxtEffectiveDate.setText(String.format(
			"Effective until: %s", sdf.format(expirationDate)));
		
		
	}

	@Override
	public void onClick(View view) {
		
		// A stored user id of 0, the default when none is saved, counts as signed out, and both
		// steps then ask for a login instead.
		long userId = getActivity().
			getSharedPreferences("user",
			Context.MODE_PRIVATE).getLong("user_id", 0);
		
		if(view.getId() == R.id.action_stepper_add) {
			
			if(userId == 0) {
				promptLogin(false);
			} else {
				TextView txtQty = (TextView) mRootView.findViewById(R.id.txt_qty);
				// The step starts from the number on screen, so a shown 3 becomes 4, is displayed
				// and is saved.
				mAmount = (Integer.parseInt(txtQty.getText().toString()));
				mAmount++;
				txtQty.setText(String.valueOf(mAmount));
				updateQty(mAmount);
			}
		}
		
		if(view.getId() == R.id.action_stepper_subtract) {
			
			if(userId == 0) {
				promptLogin(false);
			} else {
				TextView txtQty = (TextView) mRootView.findViewById(R.id.txt_qty);
				mAmount = (Integer.parseInt(txtQty.getText().toString()));
				// The quantity never goes below zero: at 0 a subtract tap changes nothing, and
				// going from 1 to 0 deletes the entry.
				if(mAmount > 0) {
					mAmount--;
					txtQty.setText(String.valueOf(mAmount));
					updateQty(mAmount);
				}
			}
		}
		
	}
	
	private void updateQty(long qty) {
		
		mpModels.first.quantity = qty;

		if(qty == 0) {
			ORM.ShoppingListItem.delete(mpModels.first);
		} else {
			// save also sends the item to the server: a POST when new, a PUT once it has an id.
			ORM.ShoppingListItem.save(mpModels.first);
		}// endIf
		
	}
	
	/**
	 * With false, shows a dialog whose Login button calls back with true; with true, opens the
	 * sign-in screen with a slide-up transition.
	 */
	public void promptLogin(boolean bOpenLogin) {
		
		if(bOpenLogin) {

			Intent intent = new Intent(getActivity(), 
				SignInActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(
				R.anim.slide_in_bottom, R.anim.slide_out_top);

		} else {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Login required");
			alert.setMessage("You must login to continue.");
			alert.setNegativeButton("Cancel", null);
			alert.setPositiveButton("Login",
				new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					promptLogin(true);
				}
				
			});
			alert.show();
			
		}
		
	}

}
