/*
 * Loads the retailer groups when the view is created and shows them in a list. A tap either drills
 * into that group's locations, or handles its single location at once. In pick mode that location
 * is saved to the "globals" preferences and the activity closes. Otherwise the registration form
 * opens.
 */
package com.bririra.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bririra.R;
import com.bririra.data.ORM;
import com.bririra.data.model.RetailLocationModel;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.ui.adapter.RetailerGroupListAdapter;

import java.util.List;

/**
 * Lists the retailer groups of the caller record with id 1. A group with several locations, or
 * none, opens the location list. Otherwise its only location is used directly.
 */
public class RetailerGroupListFragment extends ESFragment implements AdapterView.OnItemClickListener {
	private ListView mListView;
	private RetailerGroupListAdapter mAdapter;
	private List<RetailerGroupModel> mData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.fragment_retailer_group);
		// mData must be set before buildCurrentState builds the adapter from it, which is why the
		// groups are loaded here.
		mData = ORM.Caller.findById(1L).getRetailerGroups();

		mbShowContent = true;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void buildCurrentState() {
		mListView = (ListView) mRootView.findViewById(R.id.list);
		mAdapter = new RetailerGroupListAdapter(getActivity(), mData);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/* See if we need to pick */
		Bundle argsForThis = getArguments();
		// The model is taken from the adapter, so it matches the row that was tapped.
		RetailerGroupModel model = mAdapter.getItem(position);
		List<RetailLocationModel> lstLocations = model.getRetailLocations();

		Bundle args = new Bundle();
		args.putLong(ORM.RetailerGroup.TABLE_NAME, model.getPrimaryKey());

		if ((argsForThis != null) && argsForThis.getBoolean("pickretailer", false)) {
			// The pick flag is passed on so that the location list also saves the choice and
			// finishes, instead of opening the form.
			args.putBoolean("pickretailer", true);
		}

		Fragment fragment;

		// Several locations, or none, open the list. Otherwise the only location, get(0), is taken.
		if (lstLocations.size() != 1) {
			fragment = new RetailLocationListFragment();
		} else {
			if ((argsForThis != null) && argsForThis.getBoolean("pickretailer", false)) {
				final SharedPreferences prefs = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();

				edit.putLong(ORM.RetailerGroup.TABLE_NAME, model.getPrimaryKey());
				edit.putLong(ORM.RetailLocation.TABLE_NAME, lstLocations.get(0).getPrimaryKey());
				// These are the same preference keys RetailLocationListFragment writes, so both
				// pick paths leave identical state.
				edit.commit();

				getActivity().finish();
				return;
			}

			// RegistrationFormFragment reads this id from its arguments and sends it as
			// prim_loc_id.
			args.putLong(ORM.RetailLocation.TABLE_NAME, lstLocations.get(0).getPrimaryKey());
			fragment = new RegistrationFormFragment();
		}

		fragment.setArguments(args);
		loadFragment(fragment, ESFragment.FROM_RIGHT);
	}
}
