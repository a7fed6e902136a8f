/*
 * Lists the ad items of one department or one ad page, each row with an image, name, price and a
 * quantity control that writes shopping list quantities. Rows come from the local ORM when their
 * count matches the expected count, otherwise from a GET to /location/{id}/ad/. Both paths save
 * each ad item and pair it with its existing shopping list item or a new unsaved one in mAdItems.
 * buildCurrentState() draws mAdItems as rows whose view tags carry positions, and onClick uses
 * those tags to update the matching pair through updateQty. Tapping a row opens
 * WeeklyAdItemsDetailFragment on the same list.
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
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.activity.SignInActivity;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.AdItemModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.animation.ExpandAnimation;
import com.bririra.ui.view.SVGView;
import com.bririra.ui.view.UrlImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyAdItemsFragment extends ESFragment implements
		View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = "WeeklyAdItemsFragment";

	private LinearLayout mList;
	
	/**
	 * The pairs in row order; row position tags index into this list, and the same list object is
	 * handed to the detail fragment.
	 */
	private List<Pair<ShoppingListItemModel, AdItemModel>> mAdItems;

	private long mLocationId;
	private long mUserId;
	/**
	 * The toolbar of the row that is open now, or null; it is used to keep just one row's toolbar
	 * open.
	 */
	private View mToolbar;
	private long mDepartmentId;
	/**
	 * The number of items the caller expects (0 when absent); a local row count is compared with
	 * it to decide whether to fetch again.
	 */
	private int mExpectedCount;
	private long mPageId;
	private String mSubtitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mToolbar = null;
		
		// A user id of 0 means no one is signed in; the quantity control checks the preference
		// again when it is clicked.
		mUserId = getActivity().getSharedPreferences(
				"user", Context.MODE_PRIVATE).getLong("user_id", 0);
		// The location of the primary retailer group, used as the path segment of the API request.
		mLocationId = ORM.UserRetailerGroup.getPrimaryGroup().selectedLocationIdentifier;
		mDepartmentId = args.getLong("departmentIdentifier", 0);
		mExpectedCount = args.getInt("expected_count", 0);
		mPageId = args.getLong(ORM.AdPage.COLUMN_ID, 0);
		mSubtitle = args.getString("title", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setContentView(R.layout.fragment_weeklyad_items);

		String whereCond;
		
		// A department filter wins over a page filter; for department 12 the clause is
		// "departmentIdentifier = 12 order by itemName asc".
		if(mDepartmentId != 0) {
			whereCond = "departmentIdentifier" + " = " + mDepartmentId + " order by " + "itemName" + " asc";
		} else {
			whereCond = "adPageIdentifier" + " = " + mPageId + " order by " + "itemName" + " asc";
		}
		
		// get data from orm
		List<AdItemModel> adItemModels = ORM.AdItem.getAll(whereCond,
				new BaseORM.DataListener() {
					
					public void onResponse(JSONObject data) {
						Log.d(TAG, "NO ERROR RESPONSE");
					}

					public void onErrorResponse(VolleyError volleyError) {
						Log.e(TAG, "ERROR RESPONSE");

						// An error from the ORM data listener falls back to loading from the API.
						getFromAPI();
					}
				});

		// Local rows are paired here when there are as many as expected; the no-argument
		// buildCurrentState renders them. Fewer or more are fetched again.
		if (adItemModels != null && adItemModels.size() > 0) {
			// With mExpectedCount 20, exactly 20 local rows are drawn from local data, while 19 or
			// 21 trigger getFromAPI; a null or empty result calls neither from here.
			if (adItemModels.size() == mExpectedCount)
				buildCurrentState(adItemModels);
			else
				getFromAPI();
		}
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Query parameters are added only for ids that are not zero, and this fragment receives both
	 * the success and the error callback.
	 */
	private void getFromAPI() {

		Map<String, String> params = new HashMap<String, String>();

		if (mUserId != 0) {
			params.put("account_id", String.valueOf(mUserId));
		}

		if (mDepartmentId != 0) {
			params.put("department_id", String.valueOf(mDepartmentId));
		}

		if (mPageId != 0) {
			params.put("page_id", String.valueOf(mPageId));
		}

		VolleyManager
				.instance()
				.dispatch(
						new APIRequest(Method.GET, "/location/"
								+ mLocationId + "/ad/", params, this, this));
	}
	
	@Override
	protected void onRestoreActionBar() {
		super.onRestoreActionBar();
		
		getArguments();
		
		if(mSubtitle != null && getActivity() != null) {
			getActivity().getActionBar().setSubtitle(mSubtitle);
		}
	}

	/**
	 * Each model is saved before pairing, and one whose save returns false is dropped, so the list
	 * can end up shorter than the input; this only builds the pairs and draws no rows.
	 */
	protected void buildCurrentState(List<AdItemModel> adItemModels) {
		mbShowContent = true;

		mAdItems = new ArrayList<Pair<ShoppingListItemModel, AdItemModel>>();

		// for each object, find shopping list item and set put in array

		for (int i = 0; i < adItemModels.size(); i++) {
			AdItemModel model = adItemModels.get(i);
			
			if(ORM.AdItem.save(model)) {
				ShoppingListItemModel slModel = ORM.ShoppingListItem
						.findByAdItem(model);
	
				// A new shopping list item made here is not saved; it reaches the database only
				// when updateQty stores a quantity above zero.
				if (slModel == null) {
					slModel = new ShoppingListItemModel(model);
					slModel.adItemIdentifier = model.getPrimaryKey();
				}
	
				mAdItems.add(new Pair<ShoppingListItemModel, AdItemModel>(slModel,
						model));
			}
		}
	}

	/**
	 * Clears and rebuilds every row from mAdItems; rows are skipped if the fragment has lost its
	 * activity, and content is shown only when the list exists.
	 */
	protected void buildCurrentState() {
		mList = (LinearLayout) mRootView.findViewById(R.id.weekly_ad_list);

		mList.removeAllViews();

		if (mAdItems != null) {
			for (int position = 0; position < mAdItems.size(); position++) {

				ShoppingListItemModel slModel = mAdItems.get(position).first;
				AdItemModel aiModel = mAdItems.get(position).second;

				if(getActivity() != null) {
					mList.addView(buildItemView(position, slModel, aiModel));
				}
			}

			setContentVisible(true);
		}
	}

	/**
	 * Wires the tag chain that onClick follows: the row and action view carry the position, the
	 * quantity control carries its toolbar, both stepper buttons carry the quantity control, and
	 * the quantity text carries the position.
	 */
	private View buildItemView(int position, ShoppingListItemModel slModel,
			AdItemModel aiModel) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.item_weeklyad, null);
		
		view.setTag(position);

		View deco = view.findViewById(R.id.ui_stepper);
		ThemeHelper.decorate(deco);
		
		ThemeHelper.decorate((View) view.findViewById(R.id.stepper_add_img));
		ThemeHelper.decorate((View) view.findViewById(R.id.stepper_subtract_img));
		
		ItemViewHolder holder = new ItemViewHolder();
		holder.vView = view.findViewById(R.id.action_view);
		holder.imgItem = (UrlImage) view.findViewById(R.id.img_item);
		holder.txtItemName = (TextView) view.findViewById(R.id.item_name);
		holder.txtItemDescription = (TextView) view.findViewById(R.id.item_description);
		holder.qtyAction = view.findViewById(R.id.action_qty);
		holder.txtQuantity = (TextView) view.findViewById(R.id.txt_qty);
		holder.svgAddBtn = (SVGView) view.findViewById(R.id.svg_add_btn);
		holder.vToolbar = view.findViewById(R.id.toolbar);
		holder.vStepperAdd = view.findViewById(R.id.action_stepper_add);
		holder.vStepperSubtract = view.findViewById(R.id.action_stepper_subtract);

		holder.vView.setTag(position);
		holder.vView.setOnClickListener(this);
		holder.imgItem.setImageUrl(aiModel.imageURL, VolleyManager.instance().getImageLoader());
		holder.txtItemName.setText(aiModel.itemName);
		holder.txtItemDescription.setText(aiModel.itemPrice);
		holder.qtyAction.setTag(holder.vToolbar);
		holder.qtyAction.setOnClickListener(this);
		
		// A row whose item already has a quantity shows the count; otherwise it shows the add
		// button.
		if(slModel.quantity > 0) {
			//hide add
			holder.qtyAction.findViewById(R.id.qty_add).setVisibility(View.INVISIBLE);
			//show qty
			holder.qtyAction.findViewById(R.id.qty_has).setVisibility(View.VISIBLE);
		} else {
			//show add
			holder.qtyAction.findViewById(R.id.qty_add).setVisibility(View.VISIBLE);
			//hide qty
			holder.qtyAction.findViewById(R.id.qty_has).setVisibility(View.INVISIBLE);
		}
		
		holder.svgAddBtn.setSVGFile("add_btn", getActivity().getResources().getString(R.color.bririra_green));
		
		holder.txtQuantity.setText(String.valueOf(slModel.quantity));
		holder.txtQuantity.setTag(position);
				
		holder.vStepperAdd.setTag(holder.qtyAction);
		holder.vStepperAdd.setOnClickListener(this);
				
		holder.vStepperSubtract.setTag(holder.qtyAction);
		holder.vStepperSubtract.setOnClickListener(this);

		return view;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.action_view) {
			int position = (Integer) v.getTag();
			
			// The position goes into this fragment's own argument bundle, which then becomes the
			// detail fragment's arguments; the detail fragment removes it after use.
			Bundle args = getArguments();
			args.putInt("position", position);
			
			Fragment fragment = new WeeklyAdItemsDetailFragment(mAdItems);
			fragment.setArguments(args);
			loadFragment(fragment, NO_ANIMATION);
		}

		if (v.getId() == R.id.action_qty) {
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"user", Context.MODE_PRIVATE);
			
			// Only a signed-in user can change quantities; anyone else gets a dialog that opens
			// SignInActivity.
			if(prefs.getLong("user_id", 0) != 0) {
				View vAdd = v.findViewById(R.id.qty_add);
				View vQty = v.findViewById(R.id.qty_has);

				if (vAdd.getVisibility() == View.VISIBLE) {
					vAdd.setVisibility(View.INVISIBLE);
					vQty.setVisibility(View.VISIBLE);
				}

				ViewGroup vToolbar = (ViewGroup) v.getTag();

				int iAmount = Integer.parseInt(((TextView) vQty
						.findViewById(R.id.txt_qty)).getText().toString());

				// The count rises only when this row's toolbar is already the open one or the
				// count is 0: a first tap on a row at 2 just opens its toolbar, and a second tap
				// makes it 3, while a tap at 0 sets 1 and opens it.
				if ((mToolbar != null && mToolbar == vToolbar) || iAmount == 0) {
					iAmount += 1;
					TextView txtQty = (TextView) vQty.findViewById(R.id.txt_qty);
					txtQty.setText(String.valueOf(iAmount));

					updateQty((Integer) txtQty.getTag(), iAmount);
				}

				// When this toolbar is collapsed and another one is visible, ExpandAnimation is
				// started on the other one too, and this toolbar then becomes mToolbar.
				if (vToolbar.getVisibility() == View.GONE) {
					if (mToolbar != null
							&& mToolbar.getVisibility() == View.VISIBLE) {
						ExpandAnimation animExpand = new ExpandAnimation(
								mToolbar, 500);
						mToolbar.startAnimation(animExpand);
					}

					ExpandAnimation animExpand = new ExpandAnimation(vToolbar,
							500);
					mToolbar = vToolbar;
					vToolbar.startAnimation(animExpand);
				}
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setTitle("Login required");
				alert.setMessage("You must login to complete this action.");

				alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  Intent intent = new Intent(getActivity(), SignInActivity.class);
					  startActivity(intent);
					  getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				 }
				});

				alert.setNegativeButton("Cancel", null);

				alert.show();
			}
		}

		if (v.getId() == R.id.action_stepper_add) {
			View qtyAction = (View) v.getTag();
			TextView txtQty = (TextView) qtyAction.findViewById(R.id.txt_qty);
			
			// The count shown is raised by one, for example "3" to 4, and the position tag on the
			// text selects the pair to update.
			int iAmount = Integer.parseInt(txtQty.getText().toString()) + 1;
			txtQty.setText(String.valueOf(iAmount));

			updateQty((Integer) txtQty.getTag(), iAmount);
		}

		if (v.getId() == R.id.action_stepper_subtract) {
			View qtyAction = (View) v.getTag();
			TextView txtQty = (TextView) qtyAction.findViewById(R.id.txt_qty);

			// The count stops at 0; reaching it (for example from 1) brings back the add button,
			// animates any open toolbar and clears mToolbar, and updateQty then deletes the item.
			int iAmount = Integer.parseInt(txtQty.getText().toString()) - 1;

			if (iAmount <= 0) {
				iAmount = 0;
				
				qtyAction.findViewById(R.id.qty_add).setVisibility(View.VISIBLE);
				qtyAction.findViewById(R.id.qty_has).setVisibility(View.INVISIBLE);
				
				if(mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) {
					ExpandAnimation animExpand = new ExpandAnimation(mToolbar, 500);
					mToolbar.startAnimation(animExpand);
					
					mToolbar = null;
				}
			}

			txtQty.setText(String.valueOf(iAmount));

			updateQty((Integer) txtQty.getTag(), iAmount);
		}
	}

	/**
	 * A quantity of 0 deletes the shopping list item, and any other quantity saves it, which is
	 * also how a newly paired item is first stored.
	 */
	private void updateQty(int position, int qty) {
		ShoppingListItemModel model = mAdItems.get(position).first;
		
		model.quantity = qty;
		
		if (qty == 0) {
			ORM.ShoppingListItem.delete(model);
		} else {
			ORM.ShoppingListItem.save(model);
		}
	}

	/**
	 * A failed request logs its message and leaves this screen by popping the back stack.
	 */
	public void onErrorResponse(VolleyError error) {
		Log.e(TAG, String.valueOf(error.getMessage()));

		getFragmentManager().popBackStack();
	}

	/**
	 * Replaces mAdItems with pairs built from the response's "items" array, using the same
	 * save-then-pair steps as buildCurrentState(List), and then draws the rows.
	 */
	public void onResponse(JSONObject response) {
		try {
			JSONArray raItems = response.getJSONArray("items");

			mAdItems = new ArrayList<Pair<ShoppingListItemModel, AdItemModel>>();

			for (int i = 0; i < raItems.length(); i++) {
				AdItemModel model = ORM.AdItem.build(raItems.getJSONObject(i));
				
				if(ORM.AdItem.save(model)) {
					ShoppingListItemModel slModel = ORM.ShoppingListItem
							.findByAdItem(model);
	
					if (slModel == null) {
						slModel = new ShoppingListItemModel(model);
						slModel.adItemIdentifier = model.getPrimaryKey();
					}
	
					mAdItems.add(new Pair<ShoppingListItemModel, AdItemModel>(slModel,
							model));
				}
			}

			buildCurrentState();
		} catch (JSONException e) {
			// On a JSON error the failure is only logged, and rows are not redrawn.
			Log.e(TAG, e.getMessage());
		}

	}
	
	/**
	 * Holds a row's child views only while buildItemView fills them; it is not attached to the
	 * row.
	 */
	private class ItemViewHolder {
		View vView;
		UrlImage imgItem;
		TextView txtItemName;
		TextView txtItemDescription;
		View qtyAction;
		TextView txtQuantity;
		SVGView svgAddBtn;
		View vToolbar;
		View vStepperAdd;
		View vStepperSubtract;
	}
}
