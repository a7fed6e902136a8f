/*
 * Shows the coupons the user has already clipped, each with a grey, non-clickable "Clipped" button
 * and an expandable details drawer. onCreateView starts a load whose listener parses the reply's
 * "ecoupon" array into models and calls buildCurrentState. buildCurrentState rebuilds the
 * container from mModels without filtering. clipCoupon appends a newly clipped coupon to both the
 * list and the container. The static helpers animate a view's height open, closed or out.
 */
package com.bririra.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.ECouponModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.view.UrlImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECouponsClippedFragment extends ESFragment {
    private static final String TAG = "ECouponsClippedFragment";

    /**
     * The whole list is shown. A parsed reply replaces it and clipCoupon adds to it.
     */
    private List<ECouponModel> mModels;
    private LinearLayout mContainer;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ecoupons_clipped);

        // get list of coupons
        mModels = ORM.ECoupon.getAllClipped(getCouponDataListener());
        mbDisableActionBar = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private BaseORM.DataListener getCouponDataListener() {
        return new BaseORM.DataListener() {
            public void onResponse(JSONObject data) {
                Log.d(TAG, "onResponse: " + ((data == null) ? "NO DATA" : "DATA FOUND AND BEING USED"));
                // A null reply sets the flag without rebuilding here.
                if (data == null) {
                    mbShowContent = true;
                }
                else {
                    try {
                        // A missing array or a bad entry throws. mModels is assigned only after
                        // the loop, so a failed parse keeps the previous list rather than a
                        // partial one, and the screen is still rebuilt from it.
                        JSONArray jsonCoupons = data.getJSONArray("ecoupon");
                        List<ECouponModel> coupons = new ArrayList<ECouponModel>();
                        for (int i = 0; i < jsonCoupons.length(); i++) {
                            coupons.add(ORM.ECoupon.build(jsonCoupons.getJSONObject(i)));
                        }
                        mModels = coupons;
                    }
                    catch (JSONException ex) {

                    }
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
        // Looked up even while content is hidden, so addClipped has a container.
        mContainer = (LinearLayout) mRootView.findViewById(R.id.ecoupons_clipped_container);
        if (mbShowContent) {
            // With no activity the rows are still cleared and none are added, so the list stays
            // empty until a later rebuild can inflate them.
            mContainer.removeAllViews();
            if (getActivity() != null) {
                for (ECouponModel model : mModels) {
                    mContainer.addView(buildClippedCouponView(model));
                }

            }
            setContentVisible(true);
        }
        super.buildCurrentState();

    }

    private View buildClippedCouponView(ECouponModel model) {
        View couponView = getActivity().getLayoutInflater().inflate(R.layout.item_coupon, null);
        // Rows carry the coupon's primary key as their tag, like the rows on the available screen.
        couponView.setTag(model.getPrimaryKey());
        UrlImage img_network = (UrlImage) couponView.findViewById(R.id.network_image);
        TextView txt_title = (TextView) couponView.findViewById(R.id.txt_title);
        TextView txt_deal = (TextView) couponView.findViewById(R.id.txt_deal);
        TextView txt_deal_details = (TextView) couponView.findViewById(R.id.txt_deal_details);
        TextView txt_content = (TextView) couponView.findViewById(R.id.txt_content);
        Button btn_more = (Button) couponView.findViewById(R.id.btn_more);

        Button btn_clip = (Button) couponView.findViewById(R.id.btn_clip);
        btn_clip.setText("Clipped");

        TextView txt_expiration = (TextView) couponView.findViewById(R.id.txt_expiration);

        img_network.setImageUrl(model.imageURL, VolleyManager.instance().getImageLoader());
        txt_title.setText(model.couponName);
        txt_deal.setText(model.displayValue);
        txt_deal_details.setText(model.purchaseDescription);
        txt_content.setText(model.consumerInstructions);

        btn_clip.setTextColor(ThemeHelper.calcReadableBlackWhite(ThemeHelper.getColor()));
        btn_clip.getBackground().setColorFilter(ThemeHelper.calcReadableBlackWhite(ThemeHelper.getColor()), PorterDuff.Mode.SRC_ATOP);


        // This second setTextColor replaces the themed text colour set above, while the themed
        // background filter stays. With clicks turned off, the button only marks the state.
        btn_clip.setTag(couponView);
        btn_clip.setClickable(false);
        btn_clip.setTextColor(Color.DKGRAY);

        // Epoch milliseconds, shown as month/day/year in the default time zone.
        Date date = new Date(model.expiration);
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        txt_expiration.setText(formatter.format(date));


        final View drawer = couponView.findViewById(R.id.drawer);

        // Measures the drawer's full height once, keeps it in the tag for animExpand, then hides
        // the drawer.
        drawer.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                drawer.setTag(drawer.getHeight());
                                drawer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                drawer.setVisibility(View.GONE);
                            }
                        }
                );
        btn_more.setOnClickListener(new View.OnClickListener() {
            // Per-row toggle state, so each coupon's drawer opens and closes on its own.
            private boolean bExpanded = false;

            public void onClick(View view) {

                if (bExpanded == false) {
                    bExpanded = true;
                    ((Button) view).setText("Less...");
                    animExpand(drawer);
                } else {
                    bExpanded = false;
                    ((Button) view).setText("More...");
                    animContract(drawer);
                }
            }
        });
        ThemeHelper.decorate((ViewGroup) couponView);
        return couponView;
    }

    /**
     * Looks the coupon up by key and appends it to the end of both the list and the container, so
     * it shows after the existing rows until the next rebuild. buildCurrentState must have run
     * first so mContainer is set. A key already listed is added a second time.
     */
    public void clipCoupon(long couponId) {
        ECouponModel model = ORM.ECoupon.findById(couponId);
        mModels.add(model);
        addClipped(model);
    }

    public void addClipped(ECouponModel model) {
        View couponView = buildClippedCouponView(model);
        mContainer.addView(couponView);
    }

    /**
     * Grows the view to the height saved in its tag over 300 ms, e.g. 200 px saved gives 100 px
     * halfway, and ends at WRAP_CONTENT.
     */
    public static void animExpand(final View view) {
        final int targetHeight = (Integer) view.getTag();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transform) {
                if (interpolatedTime == 1) {
                    view.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                else {
                    view.getLayoutParams().height = (int)(targetHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(300);
        view.setVisibility(View.VISIBLE);
        view.getLayoutParams().height = 0;
        view.startAnimation(anim);
    }

    /**
     * Shrinks from the current height to 0 over 300 ms, then sets GONE.
     */
    public static void animContract(final View view) {
        final int startHeight = view.getHeight();

        Animation anim = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transform) {
                if (interpolatedTime == 1) {
                    view.getLayoutParams().height = 0;
                    view.setVisibility(View.GONE);
                }
                else {
                    view.getLayoutParams().height = (int)(startHeight - startHeight* interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(300);
        view.startAnimation(anim);
    }

    /**
     * Builds, without starting, a 200 ms fade, a 300 ms slide right by the view's own width, and a
     * height collapse from 150 ms to 450 ms that ends with GONE.
     */
    public static AnimationSet animExit(final View view) {
        final int startHeight = view.getHeight();
        AnimationSet animSet = new AnimationSet(true);

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transform) {
                if (interpolatedTime == 1) {
                    view.getLayoutParams().height = 0;
                    view.setVisibility(View.GONE);
                }
                else {
                    view.getLayoutParams().height = (int)(startHeight - startHeight* interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        anim.setStartOffset(150);
        anim.setDuration(300);

        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0.0f );
        translate.setDuration(300);

        Animation fade = new AlphaAnimation(1.0f,0.0f);
        fade.setDuration(200);

        animSet.addAnimation(fade);
        animSet.addAnimation(translate);
        animSet.addAnimation(anim);
        return animSet;
    }

}
