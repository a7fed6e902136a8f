/*
 * Supplies a ViewPager with one detail fragment per pair of shopping-list item and ad item,
 * titling each page with the ad item's name. Page ids are drawn once, in the constructor, and stay
 * fixed for the adapter's life.
 */
package com.bririra.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Pair;

import com.bririra.data.model.AdItemModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.fragment.AdItemDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdItemPagerAdapter extends FragmentPagerAdapter {

    private final List<Pair<ShoppingListItemModel, AdItemModel>> mAdItems;
    /**
     * Holds one random id per pair, kept at the same index as the pair it belongs to.
     */
    private final List<Integer> mIds;

    /**
     * Static, so every instance of this adapter draws from the same generator.
     */
    private static final Random mRandom = new Random();

    public AdItemPagerAdapter(android.app.FragmentManager fm, List<Pair<ShoppingListItemModel, AdItemModel>> lstModels) {
        super(fm);
        mAdItems = lstModels;
        mIds = new ArrayList<Integer>();
        // each page gets a random id
        for (int i = 0; i < mAdItems.size(); i++) {
            mIds.add(mRandom.nextInt());
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title comes from the ad side of the pair, not from the shopping-list item.
        return mAdItems.get(position).second.itemName;
    }

    @Override
    public long getItemId(int position) {
        return mIds.get(position);
    }

    @Override
    public android.app.Fragment getItem(int position) {
        return new AdItemDetailFragment(mAdItems.get(position));
    }

    @Override
    public int getCount() {
        return mAdItems.size();
    }

}
