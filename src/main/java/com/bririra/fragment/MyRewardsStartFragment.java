/*
 * Hosts three pages (card, points and savings) in a ViewPager and keeps them in step with
 * action-bar navigation tabs. One private adapter supplies the fragments through the child
 * fragment manager. It also listens for both swipes and tab taps: a swipe selects the matching
 * tab, a tap moves the pager, and mCurNavItem records the position. buildCurrentState wires the
 * pager before calling the base build. onRestoreActionBar adds the tabs only once the adapter
 * exists. Passing a "mypoints" argument opens on the points tab.
 */
package com.bririra.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bririra.R;
import com.bririra.fragment.base.ESFragment;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.transformer.DepthPageTransformer;

public class MyRewardsStartFragment extends ESFragment{

    //View references/etc
    private ViewPager mViewPager;
    /**
     * This stays null until buildCurrentState runs. onRestoreActionBar checks it, so the tabs
     * appear only after the pager is wired.
     */
    private MyRewardsPagerAdapter mPageAdapter;

    /**
     * Both the swipe path and the tab path write this, so it holds whichever position changed
     * last.
     */
    private int mCurNavItem = 0;
    private class MyRewardsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
        //region Member Varaibles
        private MyCardFragment mCardFragment;
        private MyPointsFragment mPointsFragment;
        private MySavingsFragment mSavingsFragment;
        //endregion

        //region Constructors
        public MyRewardsPagerAdapter(FragmentManager fragMan){
            super(fragMan);
            // Each adapter creates its three pages once, and getItem hands back these same
            // instances.
            mCardFragment = new MyCardFragment();
            mPointsFragment = new MyPointsFragment();
            mSavingsFragment = new MySavingsFragment();
        }
        //endregion

        @Override
        public int getCount() {
            // This count must match the three cases in getItem and the three tabs added in
            // onRestoreActionBar.
            return 3;
        }

        @Override
        public Fragment getItem(int i) {
            switch (i){
                case 0:
                    return mCardFragment;
                case 1:
                    return mPointsFragment;
                case 2:
                    return mSavingsFragment;
                default:
                    // Any position outside 0..2, such as 3, falls back to the card page.
                    return mCardFragment;
            }
        }

        // The id is the position, so a page whose fragment the child manager still holds gets it back
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            mCurNavItem = i;
            // The page position doubles as the tab index because the tabs are added in page order.
            getActivity().getActionBar().setSelectedNavigationItem(mCurNavItem);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        //region ActionBar Nav Tab Listener
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            mCurNavItem = tab.getPosition();
            // For example, tapping "My Points" (position 1) moves the pager to mPointsFragment.
            mViewPager.setCurrentItem(mCurNavItem);
        }
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        }
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        }
        //endregion
    }

    //region Fragment Lifecycle Methods
    public MyRewardsStartFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setContentView(R.layout.fragment_myrewards);
        mbShowContent = true;

        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    protected void buildCurrentState(){

        mViewPager = (ViewPager) mRootView.findViewById(R.id.myrewards_viewpager);
        mPageAdapter = new MyRewardsPagerAdapter(getChildFragmentManager());
        // With three pages, a limit of 2 keeps every page alive from any position. Swiping between
        // card, points and savings therefore never destroys a page's view.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPageAdapter);
        // The adapter is also the page listener, so a swipe updates the selected tab.
        mViewPager.setOnPageChangeListener(mPageAdapter);

        // The depth transformer is applied only on API levels above JELLY_BEAN.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN){
            mViewPager.setPageTransformer(true, new DepthPageTransformer());
        }

        // Calling the parent view build command
        super.buildCurrentState();
    }

    @Override
    protected void onRestoreActionBar() {
        super.onRestoreActionBar();
        final ActionBar actionBar = getActivity().getActionBar();

        if(mPageAdapter != null) {
            // The tabs are added as My Card, My Points, My Savings, giving positions 0, 1 and 2 to
            // match getItem.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            ActionBar.Tab tab = actionBar.newTab()
                    .setText("My Card")
                    .setTabListener(mPageAdapter);
            actionBar.addTab(tab);

            tab = actionBar.newTab()
                    .setText("My Points")
                    .setTabListener(mPageAdapter);
            actionBar.addTab(tab);

            tab = actionBar.newTab()
                    .setText("My Savings")
                    .setTabListener(mPageAdapter);
            actionBar.addTab(tab);

            // The stacked tab bar takes its background from the theme's colour string.
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(ThemeHelper.getColor())));

            ThemeHelper.decorate((ViewGroup)getActionBarView());

            // Only the key's presence is checked; its value is never read. Selecting index 1 fires
            // onTabSelected, which moves the pager to the points page.
            if (getArguments() != null && getArguments().containsKey("mypoints")){
                getActivity().getActionBar().setSelectedNavigationItem(1);
            }
        }
    }
    //endregion
}
