/*
 * Shows one saved shopping list item and lets the user raise or lower its quantity, remove it, or
 * move it to another department, saving each change at once. onCreateView loads the item from the
 * ORM by the id in the fragment arguments before calling the base view setup. buildCurrentState
 * then binds the views, fills them from that item and registers this fragment as the click
 * listener. onClick picks a branch by view id and writes every change back through
 * ORM.ShoppingListItem.
 */
package com.bririra.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bririra.R;
import com.bririra.data.ORM;
import com.bririra.data.model.DepartmentModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.VolleyManager;
import com.bririra.ui.view.UrlImage;

import java.util.List;

public class ShoppingListItemFragment extends ESFragment implements View.OnClickListener {

	private static final String TAG = "ShoppingListItemFragment";

	/**
	 * The item on screen, looked up by id in onCreateView; every click branch changes and saves
	 * this one instance, and it stays null when no row has the id.
	 */
	private ShoppingListItemModel mModel;
	
	private TextView mItemPrice;
	private TextView mItemDesc;
	private TextView mTxtWarning;
	
	private UrlImage mItemImg;
	private View mWarningView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.fragment_shoppinglist_item_detail);
		
		// The arguments must hold the item id under ORM.ShoppingListItem.COLUMN_ID; Bundle.getLong
		// gives 0 when the key is absent.
		mModel = ORM.ShoppingListItem.findById(getArguments()
				.getLong(ORM.ShoppingListItem.COLUMN_ID));

		// The content flag is set only when the lookup finds a row; otherwise it is left as it
		// was.
		if(mModel != null) {
			mbShowContent = true;
		}
		
        return super.onCreateView(inflater, container, savedInstanceState);
    }

	/**
	 * Quantity changes start from the number shown in txt_qty, not from mModel, and each change is
	 * saved straight away.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.action_stepper_add) {
			TextView txtQty = (TextView) mRootView.findViewById(R.id.txt_qty);
			// The shown text is parsed and raised by one: "3" becomes 4, which is shown, stored in
			// mModel.quantity and saved.
			int iAmount = Integer.parseInt(txtQty.getText().toString()) + 1;
			txtQty.setText(String.valueOf(iAmount));

			mModel.quantity = iAmount;
			ORM.ShoppingListItem.save(mModel);
		}

		if(v.getId() == R.id.action_stepper_subtract) {
			TextView txtQty = (TextView) mRootView.findViewById(R.id.txt_qty);
			int iAmount = Integer.parseInt(txtQty.getText().toString());
			
			// Quantity stops at zero: from 1 it drops to 0 and is saved with the item kept, while
			// at 0 nothing is changed or saved.
			if(iAmount > 0) {
				iAmount -= 1;
				txtQty.setText(String.valueOf(iAmount));

				mModel.quantity = iAmount;
				ORM.ShoppingListItem.save(mModel);
			}
		}
		
		if(v.getId() == R.id.action_remove) {
			// The toast and the return to the previous screen happen only when delete reports
			// success; otherwise the screen stays as it is.
			if(ORM.ShoppingListItem.delete(mModel)) {
				Spanned tHtml = Html.fromHtml(String.format("<b>%s</b> removed from shopping list", mModel.itemName));
				Toast.makeText(getActivity(), tHtml, Toast.LENGTH_LONG).show();
				getFragmentManager().popBackStack();
			}
		}
		
		if(v.getId() == R.id.action_change_department) {
			// The list is read once, and the adapter is filled in the same order, so the dialog's
			// which index picks the matching entry from lstDept.
			final List<DepartmentModel> lstDept = ORM.Department.getAll();
			
			final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("Select department:-");

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
			for(int i = 0; i < lstDept.size(); i++) {
				arrayAdapter.add(lstDept.get(i).departmentName);
			}
			
			dialog.setNegativeButton("Cancel", null);
			dialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					DepartmentModel deptModel = lstDept.get(which);
					// The item keeps the chosen department's primary key and is saved before the
					// confirmation toast.
					mModel.departmentIdentifier = deptModel.getPrimaryKey();
					ORM.ShoppingListItem.save(mModel);
					
					Spanned tHtml = Html.fromHtml(String.format("Department chganged to <b>%s</b>", deptModel.departmentName));
					Toast.makeText(getActivity(), tHtml, Toast.LENGTH_LONG).show();
					
				}
			});
			dialog.show();

		}
		
	}

	@Override
	protected void onRestoreActionBar() {
		super.onRestoreActionBar();
		
		ActionBar actionBar = getActivity().getActionBar();
		
		// The action bar title becomes the item name, but only when the item was found.
		if(mModel != null)
			actionBar.setTitle(mModel.itemName);
	}
	
	/**
	 * Reads mModel with no null check, so the view binding here expects the item to have been
	 * found in onCreateView.
	 */
	protected void buildCurrentState() {
		super.buildCurrentState();
		mItemImg = (UrlImage) mRootView.findViewById(R.id.img_item);
		mItemPrice = (TextView) mRootView.findViewById(R.id.txt_price);
		mItemDesc = (TextView) mRootView.findViewById(R.id.txt_desc);
		
		mWarningView = mRootView.findViewById(R.id.warning);
		mTxtWarning = (TextView) mRootView.findViewById(R.id.txt_warning);
		
		mRootView.findViewById(R.id.action_change_department).setOnClickListener(this);
		mRootView.findViewById(R.id.action_remove).setOnClickListener(this);
		
		mRootView.findViewById(R.id.action_stepper_subtract).setOnClickListener(this);
		mRootView.findViewById(R.id.action_stepper_add).setOnClickListener(this);
		
		TextView txtQty = (TextView) mRootView.findViewById(R.id.txt_qty);
		txtQty.setText(String.valueOf(mModel.quantity));
		
		mItemImg.setImageUrl(mModel.thumbnailURL, VolleyManager.instance().getImageLoader());
		mItemPrice.setText(mModel.itemName);
		mItemDesc.setText(mModel.dealDetails);
		
		// The warning row is shown only for items with a positive coupon identifier; otherwise its
		// visibility is left as the layout sets it.
		if(mModel.couponIdentifier > 0) {
			mWarningView.setVisibility(View.VISIBLE);
			mTxtWarning.setText(mModel.usageMessage);
		}
	}
}
