/*
 * Shows the coupons the user can still clip, under a savings progress bar, and animates a coupon
 * away when it is clipped. onCreateView starts a load. Its listener stores the savings totals in
 * the "globals" shared preferences, reloads the model list and calls buildCurrentState, which
 * rebuilds the container from mModels. The progress row reads those stored totals, and
 * removeAvailable adds the clipped coupon's value to the stored user savings once the row's exit
 * animation ends. The static helpers expand, collapse or slide out a view by animating its layout
 * height.
 */
package com.bririra.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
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
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ECouponsAvailableFragment extends ESFragment {
    private static final String TAG = "ECouponsAvailableFrag";

    /**
     * Coupons behind the list. A successful reply replaces it and clipCoupon shrinks it;
     * buildCurrentState shows only entries that are available, not clipped and not redeemed.
     */
    private List<ECouponModel> mModels;
    /**
     * Looked up again on every buildCurrentState call; removeAvailable needs that call to have run
     * at least once.
     */
    private LinearLayout mContainer;
    /**
     * Inflated once and reused on every rebuild, so the progress row keeps its identity while the
     * coupon rows are replaced.
     */
    private View mProgressView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ecoupons_available);
        // get list of coupons
        mModels = ORM.ECoupon.getAllAvailable(getAECouponDataListener());
        mbDisableActionBar = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private BaseORM.DataListener getAECouponDataListener() {
        return new BaseORM.DataListener() {
            public void onResponse(JSONObject data) {
                // A null reply only sets the flag; it does not rebuild the screen here.
                if (data == null) {
                    mbShowContent = true;
                }
                else {
                    // Totals are written only when the reply carries them; otherwise values stored
                    // by an earlier reply stay in use.
                    if (data.has("available_savings")) {
                        try {
                            // The reply can arrive after the fragment has left its activity, and
                            // then there is nothing to open preferences from.
                            if (getActivity() != null) {
                                SharedPreferences globalPrefs = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = globalPrefs.edit();

                                // Stored as dollar floats, e.g. 12.5 available and 3.75 acquired.
                                // If user_savings is missing, getDouble throws before commit, so
                                // neither value is saved and the catch only logs.
                                editor.putFloat("available_savings", (float) data.getDouble("available_savings"));
                                editor.putFloat("user_savings", (float) data.getDouble("user_savings"));
                                editor.commit();
                                Log.i(TAG, String.format("Available Savings: %s, User Savings: %s", data.getDouble("available_savings"), data.getDouble("user_savings")));
                            }
                        }
                        catch (JSONException ex) {
                            Log.e(TAG, "Failed to grab extra info about coupons");
                        }
                    }
                    // Reads the list again through the no-argument overload after the reply is
                    // handled, then rebuilds the screen from it.
                    mModels = ORM.ECoupon.getAllAvailable();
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

        // Runs even while content is hidden, so the container reference is set for
        // removeAvailable.
        mContainer = (LinearLayout) mRootView.findViewById(R.id.ecoupons_available_container);
        if (mbShowContent && getActivity() != null) {
            // Clearing first also detaches the reused progress row; Android refuses to add a view
            // that still has a parent.
            mContainer.removeAllViews();
            // The progress row is always child 0. Its tag is null, so removeAvailable's key match
            // skips it.
            mContainer.addView(buildProgressView());
            for (ECouponModel model : mModels) {
                // A coupon must pass all three checks, e.g. an available coupon that is already
                // clipped is left out even though the list still holds it.
                if (model.isAvailable() && !model.isClipped() && (!model.isRedeemed())) {
                    mContainer.addView(buildAvailableCouponView(model));
                }
            }
            setContentVisible(true);
        }

        super.buildCurrentState();
    }

    private View buildProgressView() {
        // Inflated without a parent because buildCurrentState adds it to the container itself.
        if (mProgressView == null && getActivity() != null) {
            mProgressView = getActivity().getLayoutInflater().inflate(R.layout.item_savings_progress, null);
        }

        updateProgressView();

        return mProgressView;
    }

    private void updateProgressView() {
        ProgressBar pBar = (ProgressBar) mProgressView.findViewById(R.id.progressbar);
        TextView txt_acquired = (TextView) mProgressView.findViewById(R.id.txt_acquired);
        TextView txt_total = (TextView) mProgressView.findViewById(R.id.txt_total);

        SharedPreferences globalPrefs = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
        // The bar counts in cents so two decimals survive the int cast: 12.50 available gives max
        // 1250, and 3.75 acquired gives progress 375. Missing keys read as 0.
        pBar.setMax((int) (globalPrefs.getFloat("available_savings", 0) * 100));
        pBar.setProgress((int) (globalPrefs.getFloat("user_savings", 0) * 100));

        // The labels use the same stored dollar values, e.g. "$3.75" and "out of $12.50".
        txt_total.setText(String.format("out of $%.2f", globalPrefs.getFloat("available_savings", 0f)));
        txt_acquired.setText(String.format("$%.2f", globalPrefs.getFloat("user_savings", 0f)));

    }

    /**
     * Adds the clipped coupon's value to the stored user savings and redraws only the acquired
     * figure; the total and the bar maximum stay as they are. E.g. 3.75 stored plus a 1.50 coupon
     * commits 5.25 and sets progress 525.
     */
    private void updateProgressView(ECouponModel model) {
        SharedPreferences globalPrefs = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = globalPrefs.edit();

        ProgressBar pBar = (ProgressBar) mProgressView.findViewById(R.id.progressbar);
        TextView txt_acquired = (TextView) mProgressView.findViewById(R.id.txt_acquired);

        float curSavings = globalPrefs.getFloat("user_savings", 0f);
        curSavings += model.value;

        editor.putFloat("user_savings", curSavings);
        editor.commit();

        pBar.setProgress((int) (curSavings * 100));
        txt_acquired.setText(String.format("$%.2f", curSavings));
    }

    private View buildAvailableCouponView(ECouponModel model) {
        View couponView = getActivity().getLayoutInflater().inflate(R.layout.item_coupon, null);
        // removeAvailable finds this row again by comparing this primary-key tag.
        couponView.setTag(model.getPrimaryKey());
        UrlImage img_network                = (UrlImage) couponView.findViewById(R.id.network_image);
        TextView txt_title                  = (TextView) couponView.findViewById(R.id.txt_title);
        TextView txt_deal                   = (TextView) couponView.findViewById(R.id.txt_deal);
        TextView txt_deal_details           = (TextView) couponView.findViewById(R.id.txt_deal_details);
        TextView txt_content                = (TextView) couponView.findViewById(R.id.txt_content);
        Button btn_more                     = (Button) couponView.findViewById(R.id.btn_more);
        Button btn_clip                     = (Button) couponView.findViewById(R.id.btn_clip);
        TextView txt_expiration             = (TextView) couponView.findViewById(R.id.txt_expiration);

        img_network.setImageUrl(model.imageURL, VolleyManager.instance().getImageLoader());
        txt_title.setText(model.couponName);
        txt_deal.setText(model.displayValue);
        txt_deal_details.setText(model.purchaseDescription);
        txt_content.setText(model.consumerInstructions);

        btn_clip.setTextColor(ThemeHelper.calcReadableBlackWhite(ThemeHelper.getColor()));
        btn_clip.getBackground().setColorFilter(ThemeHelper.calcReadableBlackWhite(ThemeHelper.getColor()), PorterDuff.Mode.SRC_ATOP);


        // Tagging the button with its row lets a click handler reach the whole coupon view without
        // a lookup.
        btn_clip.setTag(couponView);

        // The expiration is read as epoch milliseconds and formatted as month/day/year in the
        // device's default time zone.
        Date date = new Date(model.expiration);
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        txt_expiration.setText(formatter.format(date));


        final View drawer = couponView.findViewById(R.id.drawer);

        // The drawer starts visible so its full height can be measured. After the first layout
        // that height goes into its tag and the drawer is hidden; animExpand reads the tag as its
        // target.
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
            // Each row gets its own listener, so each coupon's More/Less button toggles on its
            // own.
            private boolean bExpanded = false;

            public void onClick(View view) {

                if (bExpanded == false) {
                    bExpanded = true;
                    ((Button)view).setText("Less...");
                    animExpand(drawer);
                }
                else {
                    bExpanded = false;
                    ((Button)view).setText("More...");
                    animContract(drawer);
                }
            }
        });
        ThemeHelper.decorate((ViewGroup) couponView);
        return couponView;
    }

    /**
     * Removes the first model with the given key and animates its row out. The loop breaks right
     * after remove, so the changed list is not iterated further; an unknown key does nothing.
     */
    public void clipCoupon(long couponId) {
        for (ECouponModel model : mModels) {
            if (model.getPrimaryKey() == couponId) {
                mModels.remove(model);
                removeAvailable(model);
                break;
            }
        }
    }

    /**
     * Finds the row whose tag equals the model's key and plays the exit animation. When the
     * animation ends, the row is detached and the savings are credited. Rows with a null tag, such
     * as the progress row, are skipped.
     */
    public void removeAvailable(ECouponModel model) {
        long primaryKey = model.getPrimaryKey();
        for (int index = 0; index < mContainer.getChildCount(); index++) {
            if (mContainer.getChildAt(index).getTag() != null && ((long) mContainer.getChildAt(index).getTag()) == primaryKey) {
                final View view = mContainer.getChildAt(index);
                AnimationSet animSet = animExit(view);
                animSet.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {

                        // Removal is posted to the container's queue rather than done inside the
                        // animation callback, so the current animation pass finishes first.
                        mContainer.post(
                                new Runnable() {
                                    public void run() {
                                        mContainer.removeView(view);
                                    }
                                }
                        );
                        // Credits model.value to the stored user savings only after the row has
                        // finished leaving.
                        updateProgressView(model);
                    }

                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                view.startAnimation(animSet);
                break;
            }
        }
    }


    /**
     * Grows the view from 0 to the height saved in its tag over 300 ms, so the tag must already
     * hold an Integer from the layout listener. E.g. with 200 px saved, the halfway point gives
     * 100 px. At the end the height becomes WRAP_CONTENT, so the drawer can follow later content
     * changes.
     */
    public static void animExpand(final View view) {
        final int targetHeight = (Integer) view.getTag();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transform) {
                if (interpolatedTime == 1) {
                    view.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                } else {
                    view.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // True tells the framework this animation changes the view's bounds, so layout is
                // redone while it runs.
                return true;
            }
        };

        anim.setDuration(300);
        view.setVisibility(View.VISIBLE);
        view.getLayoutParams().height = 0;
        view.startAnimation(anim);
    }

    /**
     * Shrinks the view from its current height to 0 over 300 ms and then sets GONE; e.g. starting
     * at 200 px, a quarter of the way through gives 150 px.
     */
    public static void animContract(final View view) {
        final int startHeight = view.getHeight();

        Animation anim = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transform) {
                if (interpolatedTime == 1){
                    view.getLayoutParams().height = 0;
                    view.setVisibility(View.GONE);
                }else{
                    view.getLayoutParams().height = (int) (startHeight - startHeight* interpolatedTime);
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
     * Builds the set without starting it. It fades the view out in 200 ms and slides it right by
     * its own width over 300 ms. From 150 ms to 450 ms it collapses the height to 0 and ends with
     * GONE, so the rows below close the gap after this row has mostly gone.
     */
    public static AnimationSet animExit(final View view) {
        final int startHeight = view.getHeight();
        // Passing true makes every child animation share the set's interpolator.
        AnimationSet animSet = new AnimationSet(true);

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transform) {
                if (interpolatedTime == 1){
                    view.getLayoutParams().height = 0;
                    view.setVisibility(View.GONE);
                }else{
                    view.getLayoutParams().height = (int) (startHeight - startHeight* interpolatedTime);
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
