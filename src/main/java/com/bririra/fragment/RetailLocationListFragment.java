/*
 * Lists the retail locations of the retailer group whose id comes in the fragment arguments. A tap
 * either saves the group and location ids to the "globals" preferences and closes the activity,
 * when "pickretailer" is set, or opens the registration form with both ids as its arguments.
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
import com.bririra.ui.adapter.RetailLocationListAdapter;

import java.util.List;

public class RetailLocationListFragment extends ESFragment implements AdapterView.OnItemClickListener {
	private ListView mListView;
	private RetailLocationListAdapter mAdapter;
	private List<RetailLocationModel> mModels;

	/**
	 * buildCurrentState replaces this list with the group's locations whenever the argument id is
	 * non-zero.
	 */
	public void setList(List<RetailLocationModel> models) {
		mModels = models;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.fragment_retail_location);

		mbShowContent = true;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void buildCurrentState() {
		mListView = (ListView) mRootView.findViewById(R.id.list);
		// getLong gives 0 when the key is missing. With 0 no adapter is set and the list stays
		// empty.
		long retailerGroupId = getArguments().getLong(ORM.RetailerGroup.TABLE_NAME);

		if (retailerGroupId != 0) {
			RetailerGroupModel model = ORM.RetailerGroup.findById(retailerGroupId);
			mModels = model.getRetailLocations();

			// With null locations the list gets neither an adapter nor a click listener, so
			// onItemClick cannot fire.
			if (mModels != null) {
				mAdapter = new RetailLocationListAdapter(getActivity(), mModels);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(this);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle argsForThis = getArguments();

		if ((argsForThis != null) && argsForThis.getBoolean("pickretailer", false)) {
			final SharedPreferences prefs = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();

			edit.putLong(ORM.RetailerGroup.TABLE_NAME, argsForThis.getLong(ORM.RetailerGroup.TABLE_NAME));
			// The position indexes mModels, the same list the adapter was built from, so row and
			// model line up.
			edit.putLong(ORM.RetailLocation.TABLE_NAME, mModels.get(position).getPrimaryKey());
			// commit writes synchronously, so the ids are stored before the activity finishes and
			// whatever reads them next can see them.
			edit.commit();

			getActivity().finish();
		} else {

			Fragment fragment = new RegistrationFormFragment();
			Bundle bundle = new Bundle();
			// The group id is passed on unchanged. The form itself reads only the location id, as
			// prim_loc_id.
			bundle.putLong(ORM.RetailerGroup.TABLE_NAME, argsForThis.getLong(ORM.RetailerGroup.TABLE_NAME));
			bundle.putLong(ORM.RetailLocation.TABLE_NAME, mModels.get(position).getPrimaryKey());
			fragment.setArguments(bundle);

			loadFragment(fragment, ESFragment.FROM_RIGHT);
		}
	}
}
