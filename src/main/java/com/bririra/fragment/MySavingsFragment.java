package com.bririra.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.bririra.R;
import com.bririra.data.ORM;
import com.bririra.data.model.UserModel;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.view.ShiftyChevronView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * my savings tab
 */
public class MySavingsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MySavingsFragment";
    private View mRootView;
    private ViewPager mViewPager;

    private ShiftyChevronView mSCV;

    private SavingsAdapter mPagerAdapter;

    private View mToggleMySavings;
    private TextView mTxtMySavings;
    private View mToggleHouseSavings;
    private TextView mTxtHouseSavings;

    private View mLoadingView;

    /**
     * pager adapter for the two savings pages; the item ids are the positions, so the pager gets back the pages it added
     */
    private class SavingsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        ShiftyChevronView mSCV;

        private final List<Integer> mIds;

        public SavingsAdapter(FragmentManager fragMan, ShiftyChevronView scv){
            super(fragMan);
            mSCV = scv;
            // The chevron gets one position per page, so it must track getCount.
            mSCV.setCount(getCount());


            // One id per page, its position, so a new adapter from a later onCreateView finds the
            // pages the child manager still holds.
            mIds = new ArrayList<Integer>();
            for (int i=0; i < getCount(); i++) {
                mIds.add(i);
            }
        }

        @Override
        public long getItemId(int position) {
            return mIds.get(position);
        }

        @Override
        public Fragment getItem(int i) {
            //for now just return an instance of the same fragment with a different view.
            // A true flag makes a page request and show the household total, false the card total.
            return ((i == 0) ?
                    new SavingsFragment("Total savings for the last 12 months with your loyalty card", false) :
                     new SavingsFragment("Total savings for the last 12 month at your address", true));
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Page index plus scroll fraction gives a continuous chevron position, e.g. halfway from
         * page 0 to page 1 gives 0.5.
         */
        @Override
        public void onPageScrolled(int i, float v, int i2) {
            //we need to update the popover here, to reflect the correct offsets.
            mSCV.setOffset(i + v);
        }

        @Override
        public void onPageSelected(int i) {
            // The selected toggle takes the theme colour with black or white text, whichever reads
            // better on it. The other toggle turns white with black text.
            if(i == 0){
                mToggleMySavings.setBackgroundColor(Color.parseColor(ThemeHelper.getColor()));
                mTxtMySavings.setTextColor(ThemeHelper.calcReadableBlackWhite(ThemeHelper.getColor()));
                mToggleHouseSavings.setBackgroundColor(Color.WHITE);
                mTxtHouseSavings.setTextColor(Color.BLACK);
            }else{
                mToggleMySavings.setBackgroundColor(Color.WHITE);
                mTxtMySavings.setTextColor(Color.BLACK);
                mToggleHouseSavings.setBackgroundColor(Color.parseColor(ThemeHelper.getColor()));
                mTxtHouseSavings.setTextColor(ThemeHelper.calcReadableBlackWhite(ThemeHelper.getColor()));
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }


    }

    public MySavingsFragment(){

    }

    /**
     * create the view for the main my savings tab: the pager and its toggle buttons
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_mysavings, container, false);

        //pager
        mViewPager = (ViewPager) mRootView.findViewById(R.id.savingspager);

        //pager widgets
        mSCV = (ShiftyChevronView) mRootView.findViewById(R.id.shiftychevron);
        mToggleMySavings = mRootView.findViewById(R.id.action_toggle_mysavings);
        mTxtMySavings = (TextView) mRootView.findViewById(R.id.txt_btn_mysavings);
        mToggleHouseSavings = mRootView.findViewById(R.id.action_toggle_housesavings);
        mTxtHouseSavings = (TextView) mRootView.findViewById(R.id.txt_btn_housesavings);

        mPagerAdapter = new SavingsAdapter(getChildFragmentManager(), mSCV);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(mPagerAdapter);

        mToggleMySavings.setOnClickListener(this);
        // Mirrors onPageSelected(0), because the pager opens on the first page without reporting
        // that selection.
        mToggleMySavings.setBackgroundColor(Color.parseColor(ThemeHelper.getColor()));
        mTxtMySavings.setTextColor(ThemeHelper.calcReadableBlackWhite(ThemeHelper.getColor()));

        mToggleHouseSavings.setOnClickListener(this);
        mToggleHouseSavings.setBackgroundColor(Color.WHITE);
        mTxtHouseSavings.setTextColor(Color.BLACK);

        mLoadingView = mRootView.findViewById(R.id.loading);

        return mRootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.action_toggle_mysavings) {
            // Smooth scrolling passes through onPageScrolled, so the chevron slides along with the
            // page.
            mViewPager.setCurrentItem(0, true);
        }
        if (view.getId() == R.id.action_toggle_housesavings) {
            mViewPager.setCurrentItem(1, true);
        }

    }

    /**
     * sub fragment for each tab
     */
    public static class SavingsFragment extends Fragment {
        private View mSavingsView;
        String mTitle;
        boolean mbHousehold;

        // Used by the framework to make the page again on a restore; onCreate reads the arguments.
        public SavingsFragment(){
        }

        public SavingsFragment(String text, boolean bHouseHold){
            Bundle args = new Bundle();
            args.putString("title", text);
            args.putBoolean("household", bHouseHold);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mTitle = getArguments().getString("title");
            mbHousehold = getArguments().getBoolean("household");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mSavingsView = inflater.inflate(R.layout.fragment_mysavings_savings, container, false);
            // The loading view belongs to the outer fragment, whose child manager holds this page.
            final View loadingView = ((MySavingsFragment) getParentFragment()).mLoadingView;

            ((TextView) mSavingsView.findViewById(R.id.txt_title)).setText(mTitle);

            // we need to go get the data here
            SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
            // If no id is stored, 0 is used for the lookup.
            long userId = sp.getLong("user_id", 0);
            UserModel user = ORM.User.findById(userId);

            String endPoint;
            //dispatch server request. could be done in the onpagechangelistener method
            //but I'm not sure it will be fired if i jump around too quickly
            if(!mbHousehold){
                // Only the first path segment is filled here, and the house segment is sent as 0.
                // The reply is read from "cardtotal".
                endPoint = String.format("/savings/%s/house/0", user.marketExpertPerson);

                APIRequest request = new APIRequest(Request.Method.GET, endPoint, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //{"cardtotal":"33.00"}
                        if(response.has("cardtotal")){
                            String savingsText = "";
                            // A JSONException leaves the savings text unchanged, and the loading
                            // view is still hidden below.
                            try {
                                // A value of "33.00" is shown as "$33.00".
                                savingsText = String.format("$%s",response.getString("cardtotal"));
                                //and now just stick it into the savings field...

                                TextView txtSavings = (TextView) mSavingsView.findViewById(R.id.txt_savings);
                                txtSavings.setText(savingsText);
                            }catch(JSONException je){

                            }
                        }
                        // Hidden on any successful reply, even one without the key. No error
                        // listener is passed, so a failed request leaves it visible.
                        loadingView.setVisibility(View.GONE);
                    }
                }, null);

                VolleyManager.instance().dispatch(request);
            }else{
                // Only the house segment is filled here, and the first segment is 0. The reply is
                // read from "housetotal".
                endPoint = String.format("/savings/0/house/%s", user.householdNumber);

                APIRequest request = new APIRequest(Request.Method.GET, endPoint, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //{"housetotal":"33.00"}
                        if(response.has("housetotal")){
                            String savingsText = "";
                            try {
                                savingsText = String.format("$%s", response.getString("housetotal"));
                                //and now just stick it into the savings field...

                                TextView txtSavings = (TextView) mSavingsView.findViewById(R.id.txt_savings);
                                txtSavings.setText(savingsText);
                            }catch(JSONException je){

                            }
                        }
                        // loadingView belongs to the outer fragment and is shared by both pages,
                        // so whichever reply arrives first hides it.
                        loadingView.setVisibility(View.GONE);
                    }
                }, null);

                VolleyManager.instance().dispatch(request);
            }

            return mSavingsView;
        }

    }
}
