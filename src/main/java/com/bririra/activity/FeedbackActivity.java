/*
 * Collects a star rating and an optional comment, then posts them to the feedback endpoint
 * together with the stored account id, the Android release, the SDK level and the app version. The
 * activity is both the listener and the error listener of that request, so the outcome arrives in
 * onResponse or onErrorResponse. Each of those closes the progress dialog opened at submit time
 * and then shows an alert. After success, confirming the alert closes the screen.
 */
package com.bririra.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.activity.base.ESActivity;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends ESActivity implements Response.Listener, Response.ErrorListener {
    private View mRootView;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_feedback);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        buildCurrentState();
    }

    private void buildCurrentState() {
        mRootView = findViewById(R.id.feedback_container);
        RatingBar ratingbar = (RatingBar) findViewById(R.id.feedback_rating);
        EditText comments = (EditText)findViewById(R.id.txt_input_comment);
        Button btnFeedback = (Button)findViewById(R.id.feedback_btn_submit);

        // Multiplies the rating bar's drawable by the theme color, so the stars take the theme's
        // tint.
        ratingbar.getProgressDrawable().setColorFilter(Color.parseColor(ThemeHelper.getColor()), PorterDuff.Mode.MULTIPLY);
        btnFeedback.setOnClickListener(getSubmitClickListener());

        ThemeHelper.decorate((ViewGroup)mRootView);
    }

    private View.OnClickListener getSubmitClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        };
    }

    /**
     * Reads the widgets again at submit time rather than keeping references from
     * buildCurrentState.
     */
    private void submitFeedback() {
        RatingBar ratingbar = (RatingBar) findViewById(R.id.feedback_rating);
        EditText txtInputComment = (EditText)findViewById(R.id.txt_input_comment);
        // getRating returns a float, and rounding sends a whole number, so a rating of 3.5 is sent
        // as "4".
        int rating = Math.round(ratingbar.getRating());
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("rating", String.valueOf(rating));

        // With no stored id the default 0 applies and account_id is left out, so feedback can
        // still be sent without a login.
        long userId = getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0L);
        if (userId > 0) {
            params.put("account_id", String.valueOf(userId));
        }
        // An empty comment box sends no comment key at all, rather than an empty value.
        if (!txtInputComment.getText().toString().equals("")) {
            params.put("comment", txtInputComment.getText().toString());
        }

        // If the package lookup fails, app_version is still sent, as an empty string; otherwise it
        // is the versionName prefixed with "app_version_".
        String app_version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            app_version = String.format("app_version_%s", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException nf) { }

        String sdk_version = String.format("sdk_%s", Build.VERSION.SDK_INT);
        String release_version = String.format("android_release_%s", Build.VERSION.RELEASE);
        // The platform value is the "android_release_" text, a space, and then the "sdk_" text.
        params.put("platform", release_version + " " + sdk_version);
        params.put("app_version", app_version);

        String endPoint = "/feedback/";
        APIRequest request = new APIRequest(Request.Method.POST, endPoint, params, this, this);
        // The dialog cannot be cancelled, so it stays up until one of the two callbacks below, or
        // onDestroy, dismisses it.
        mProgressDialog = ProgressDialog.show(this, "Please wait ...", "Sending feedback", true, false);

        VolleyManager.instance().dispatch(request);
    }

    @Override
    protected void onDestroy() {
        // A screen recreated while sending, e.g. by a rotation, leaves no dialog window behind.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Dismisses first, so that the spinner is gone even when the screen was destroyed while
        // the request ran.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // A destroyed screen can no longer show an alert.
        if (isDestroyed()) {
            return;
        }
        // The error alert has no button listener, so "Ok" only dismisses it and the user can
        // submit again.
        AlertDialog.Builder alert  = new AlertDialog.Builder(this);
            alert.setMessage("Could not communicate with the server. Check your internet connection, or try again in a few minutes.");
            alert.setPositiveButton("Ok", null);
            alert.show();
    }

    @Override
    public void onResponse(Object obj) {
        // The response body is not read, and any successful reply counts as delivered.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (isDestroyed()) {
            return;
        }
        AlertDialog.Builder alert  = new AlertDialog.Builder(this);
            alert.setMessage("Thank you for the feedback!");
            // Confirming the thank-you alert finishes the activity.
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
    }
}
