/*
 * Dashboard that loads caller 1 in the background, recolors the screen and sets the action bar
 * title from that caller, and shows a three-page tutorial the first time it resumes. onResume
 * starts UpdateCallerTask while none is pending; either the task's result or its data listener
 * sets mCaller and calls updateDashboard, which applies the caller's color and then
 * onRestoreActionBar. Tutorial pages chain through their hide callbacks, each storing the visible
 * showcase in mShowcase so updateDashboard can recolor it as well.
 */
package com.bririra.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.CallerModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.showcaseview.OnShowcaseEventListener;
import com.bririra.ui.showcaseview.ShowcaseView;
import com.bririra.ui.showcaseview.targets.ActionViewTarget;
import com.bririra.ui.showcaseview.targets.ViewTarget;

import org.json.JSONObject;

public class DashboardFragment extends ESFragment {
    private static final String TAG = "DashboardFragment";

    /**
     * Non-null while a caller load is pending or has not yet succeeded; it is the guard that keeps
     * onResume from starting a second task.
     */
    private UpdateCallerTask mTask;

    /**
     * Null until a caller is loaded; while null, updateDashboard does nothing and the title is
     * left unchanged.
     */
    private CallerModel mCaller;

    /**
     * The showcase currently shown, or null before the first page and after the last page is
     * hidden.
     */
    private ShowcaseView mShowcase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_main);

        mbShowContent = true;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onRestoreActionBar() {
        super.onRestoreActionBar();
        // A caller that arrives after the fragment has left its activity has no action bar to set.
        if (getActivity() == null) return;

        ActionBar actionBar = getActivity().getActionBar();
        // The dashboard shows no up arrow; the title comes from the caller's description only once
        // a caller is loaded.
        actionBar.setDisplayHomeAsUpEnabled(false);
        if (mCaller != null) actionBar.setTitle(mCaller.callerDescription);
    }

    @Override
    public void onResume() {
        super.onResume();

        // mTask is cleared once a caller is obtained, either in onPostExecute or in the data
        // listener, or when its request fails. While it stays set, later resumes start no new task.
        if (mTask == null) {
            mTask = new UpdateCallerTask();
            mTask.execute();
        }

        SharedPreferences settings = getActivity().getSharedPreferences("globals", Context.MODE_PRIVATE);
        boolean tutorialViewed = settings.getBoolean("tutorialViewed", false);

        // The flag is committed before the first page appears, so the tutorial starts at most once
        // for the stored preferences, even if the user leaves partway through.
        if (tutorialViewed == false) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putBoolean("tutorialViewed", true);
            settingsEditor.commit();

            showTutorialPage00();
        }
    }

    private void updateDashboard() {
        if (mCaller != null) {
            // apply theme if available
            ThemeHelper.setColor(mCaller.foregroundColor);

            // Recoloring the root view and any open showcase after setting the color lets a caller
            // that arrives while the tutorial is visible restyle both.
            ThemeHelper.decorate((ViewGroup)mRootView);

            if (mShowcase != null) ThemeHelper.decorate((ViewGroup)mShowcase.getRootView());

            onRestoreActionBar();
        }
    }

    private void showTutorialPage00() {
        ActionViewTarget target = new ActionViewTarget(getActivity(), ActionViewTarget.Type.HOME);

        mShowcase = new ShowcaseView.Builder(getActivity(), true)
                .setTarget(target)
                .hideOnTouchOutside()
                .setContentTitle("Quick access")
                .setContentText("A navigation menu exists, and can be opened anywhere in-app by swiping right.")
                .setStyle(R.style.ShowcaseView)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // Hiding page one opens page two, whose hide opens page three, giving the
                        // pages a fixed order.
                        showTutorialPage01();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {  }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {  }
                })
                .build();

        // recolor themed elements in showcase...
        ThemeHelper.decorate((ViewGroup)mShowcase.getRootView());
    }

    private void showTutorialPage01() {
        ViewTarget target = new ViewTarget(R.id.dash_account, getActivity());

        mShowcase = new ShowcaseView.Builder(getActivity(), true)
                .setTarget(target)
                .setContentTitle("Register or sign in")
                .setContentText("To sign in using your existing eShop account or to register for a free account now, tap the Profile icon.")
                .setStyle(R.style.ShowcaseView)
                .hideOnTouchOutside()
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        showTutorialPage02();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {  }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {  }
                })
                .build();

        // recolor themed elements in showcase...
        ThemeHelper.decorate((ViewGroup)mShowcase.getRootView());
    }

    private void showTutorialPage02() {
        mShowcase = new ShowcaseView.Builder(getActivity(), true)
                .setContentTitle("That's All!")
                .setContentText("It is highly recommended that you sign in to experience the full array of features the app " +
                        "can offer.\n\n" +
                        "You can view this tutorial again within the app preferences, accessed from the hidden sliding panel.")
                .setStyle(R.style.ShowcaseView)
                .hideOnTouchOutside()
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // Clearing the field after the last page stops updateDashboard from
                        // decorating a hidden showcase.
                        mShowcase = null;
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {  }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {  }
                })
                .build();

        // recolor themed elements in showcase...
        ThemeHelper.decorate((ViewGroup)mShowcase.getRootView());
    }

    private class UpdateCallerTask extends AsyncTask<Void, Void, CallerModel> {
        @Override
        protected CallerModel doInBackground(Void... params) {
            // Login with a null argument runs on the background thread before the caller lookup.
            ORM.User.login(null);

            // request caller 1 explicitly
            return ORM.Caller.findById(1L, getCallerDataListener());
        }

        @Override
        protected void onPostExecute(CallerModel result) {
            // Stored even when null; only a non-null result ends the pending task and updates the
            // screen.
            mCaller = result;

            if (mCaller != null) {
                mTask = null;

                updateDashboard();
            }
        }

        private BaseORM.DataListener getCallerDataListener() {
            return new BaseORM.DataListener() {
                @Override
                public void onResponse(JSONObject data) {
                    // A null body leaves mTask and mCaller as they are.
                    if (data != null) {
                        mTask = null;
                        // Loads caller 1 again through the ORM without a listener instead of
                        // reading it from data here.
                        mCaller = ORM.Caller.findById(1L);

                        updateDashboard();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "onErrorResponse: " + (error == null ? "model expired or not found" : error.getMessage()));
                    // The request failed, so the next resume tries again.
                    mTask = null;
                }
            };
        }
    }
}
