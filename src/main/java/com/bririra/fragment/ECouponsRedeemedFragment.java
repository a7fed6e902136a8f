/*
 * Lists redeemed coupons as simple rows of name and savings. onCreateView starts a load; on a
 * non-null reply the listener reads the redeemed list again and calls buildCurrentState, which
 * rebuilds every row from mModels.
 */
package com.bririra.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.ECouponModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.ui.ThemeHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import org.json.JSONObject;

public class ECouponsRedeemedFragment extends ESFragment {
    private static final String TAG = "ECouponsRedeemedFrag";

    /**
     * May be null, and buildCurrentState then shows an empty list.
     */
    private List<ECouponModel> mModels;
    private LinearLayout mContainer;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ecoupons_redeemed);
        // get list of coupons
        mModels = ORM.ECoupon.getAllRedeemed(getCouponDataListener());
        mbDisableActionBar = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private BaseORM.DataListener getCouponDataListener() {
        return new BaseORM.DataListener() {
            public void onResponse(JSONObject data) {
                // A null reply sets the flag without rebuilding here.
                if (data == null) {
                    mbShowContent = true;
                }
                else {
                    // The no-argument overload reads the list again once the reply has been
                    // handled.
                    mModels = ORM.ECoupon.getAllRedeemed();
                    mbShowContent = true;
                    buildCurrentState();
                }

            }

            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: " + ((error == null) ? "expiration or not found" : error.getMessage()));
                showStoredContentOnError();
            }
        };
    }

    @Override
    protected void buildCurrentState() {

        mContainer = (LinearLayout) mRootView.findViewById(R.id.ecoupons_redeemed_container);
        // Rows need the activity to inflate, and a reply can arrive after the fragment has left it.
        if (mbShowContent && getActivity() != null) {
            mContainer.removeAllViews();
            if (mModels != null) {
                for (ECouponModel model : mModels) {
                    mContainer.addView(buildRedeemedCouponView(model));
                }
            }
            setContentVisible(true);
        }

        super.buildCurrentState();
    }

    private View buildRedeemedCouponView(ECouponModel model) {
        View couponView = getActivity().getLayoutInflater().inflate(R.layout.item_coupon_redeemed, null);
        // The primary-key tag follows the same row convention as the other coupon screens.
        couponView.setTag(model.getPrimaryKey());

        TextView txt_couponName             = (TextView) couponView.findViewById(R.id.redeemed_coupon_name);
        TextView txt_savings                = (TextView) couponView.findViewById(R.id.redeemed_coupon_savings);

        txt_couponName.setText(model.couponName);

        // Quoting the dollar sign makes it literal text, and the pattern always gives two
        // decimals: 1.5 becomes "$1.50", shown as "Save $1.50".
        NumberFormat numberFormat = new DecimalFormat("'$'0.00");

        txt_savings.setText(String.format("Save %s", numberFormat.format(model.value)));
        ThemeHelper.decorate((ViewGroup) couponView);
        return couponView;
    }
}
