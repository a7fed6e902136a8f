/*
 * Shows the user's stores in a list from the store maintenance layout. One UserStoreListAdapter
 * instance supplies the rows and also handles item clicks and long clicks, so all row behaviour
 * lives in that adapter.
 */
package com.bririra.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bririra.R;
import com.bririra.ui.adapter.UserStoreListAdapter;

public class StoreMaintenanceFragment extends Fragment {

    private UserStoreListAdapter mAdapter;
    private ListView mListView;
    private View mRootView;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_store_maint, container, false);

        mListView = (ListView) mRootView.findViewById(R.id.list);
        mAdapter = new UserStoreListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // The adapter is registered for both click kinds, so this fragment keeps no click logic of
        // its own.
        mListView.setOnItemClickListener(mAdapter);
        mListView.setOnItemLongClickListener(mAdapter);

        return mRootView;
    }
}
