/*
 * Base for fragments that show a loading view until their content is ready. A subclass names its
 * layout with setContentView; onCreateView then inflates a shared frame, places that layout in the
 * frame's content container and calls buildCurrentState, which subclasses override to fill their
 * views. setContentVisible switches between loading and content, fading when the loading view is
 * on screen. The action bar's up button and progress spinner follow the same mbShowContent flag.
 * Navigation goes through the host activity, which onAttach casts to ESFragmentListener.
 */
package com.bririra.fragment.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bririra.R;
import com.bririra.ui.ThemeHelper;

public abstract class ESFragment extends Fragment {
	private static String TAG = "ESFragment";
	/**
	 * Values a subclass passes as enterAnimation to loadFragment, which hands them unchanged to
	 * the activity's loadFragment.
	 */
	public static int NO_ANIMATION = 0;
	public static int FROM_TOP = 1;
	public static int FROM_RIGHT = 2;
	public static int FROM_BOTTOM = 3;
	public static int FROM_LEFT = 4;
	/**
	 * Static, so the framework's short animation time is read once, in the first onAttach, and
	 * shared by every instance.
	 */
	private static int mShortAnimationDuration = 0;
	protected View mFragmentView;
	protected View mRootView;
	private ESFragmentListener mListener;
	private int mContentLayoutResId;
	protected boolean mbShowContent = false;
	private View mContentView;
	private View mLoadingView;
	protected boolean mbDisableActionBar = false;

	public interface ESFragmentListener {
		public void loadFragment(Fragment fragment, int enterAnimation);
	}
	
	protected void loadFragment(Fragment fragment, int enterAnimation) {
		mListener.loadFragment(fragment, enterAnimation);
	}
	
	public boolean isContentVisible() {
		return (mContentView.getVisibility() == View.VISIBLE);
	}
	
	protected void setContentVisible(boolean bReady) {
		mbShowContent = bReady;
		// Fades only while the loading view is showing; otherwise the content is swapped in at
		// once.
		if(mbShowContent && mLoadingView.getVisibility() == View.VISIBLE)
			fadeToContent();
		else if(mbShowContent) {
			mContentView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		} else {
			// Stops a fade still running, and undoes the alpha a finished fade left on the loading view.
			mLoadingView.animate().cancel();
			mContentView.setVisibility(View.INVISIBLE);
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.setAlpha(1f);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for this fragment's window once its activity has been created.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ESFragmentListener) activity;
		} catch (ClassCastException e) {
			Log.e(TAG, "GYAR! Could not capture Activity, you scurvy bastard!");
		}
		if(mShortAnimationDuration == 0)
			mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		getActivity().getActionBar().setTitle(getActivity().getTitle());
	}
	
	protected void setContentView(int resLayoutId){
		mContentLayoutResId = resLayoutId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
        mFragmentView = inflater.inflate(R.layout.es_fragment, container, false);
				
		// Uses the id given to setContentView, so a subclass must call that before this method
		// runs.
		mRootView = inflater.inflate(mContentLayoutResId, container, false);
		
		mContentView = mFragmentView.findViewById(R.id.es_fragment_content_container);
		((FrameLayout)mContentView).addView(mRootView);
		mLoadingView = mFragmentView.findViewById(R.id.es_fragment_loading_container);
		// mbShowContent can already be true when the view is created again for an instance whose
		// content was shown, and then the content appears with no loading view.
		if(mbShowContent) {
			mContentView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		}
		
		ThemeHelper.decorate((ViewGroup)mFragmentView);
		
		// Runs last, after both containers are found, because the subclass override may call
		// setContentVisible.
		buildCurrentState();
		
		return mFragmentView;
	}
	
	protected void buildCurrentState() {
		onRestoreActionBar();
		if(mbShowContent) {
			mContentView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
		} else {
			mContentView.setVisibility(View.INVISIBLE);
			mLoadingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For a failed request: the stored rows are shown, and the user is told.
	 */
	protected void showStoredContentOnError() {
		mbShowContent = true;
		// Calls the subclass override, so it rebuilds from whatever rows it already holds; the
		// toast is skipped if the fragment has left its activity.
		buildCurrentState();
		if (getActivity() != null) {
			Toast.makeText(getActivity(), R.string.api_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected void onRestoreActionBar() {
		if(getActivity() != null) {
			// With the action bar disabled, only the options menu is refreshed.
			if (!mbDisableActionBar) {
				ActionBar actionBar = getActivity().getActionBar();
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.removeAllTabs();

				actionBar.setTitle(getActivity().getTitle());
				actionBar.setSubtitle(null);
				// The up button and the indeterminate progress spinner are opposites: loading
				// shows the spinner and hides up, content does the reverse.
				if (mbShowContent) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					getActivity().setProgressBarIndeterminateVisibility(false);
				} else {
					actionBar.setDisplayHomeAsUpEnabled(false);
					getActivity().setProgressBarIndeterminateVisibility(true);
				}
			}
			//refresh the menu
			getActivity().invalidateOptionsMenu();
		}
	}
	
	protected View getActionBarView(){
	    Window window = getActivity().getWindow();
	    View v = window.getDecorView();
	    // Looks up the framework's action bar container by resource name, since it has no public
	    // id constant.
	    int resId = getResources().getIdentifier("action_bar_container", "id", "android");
	    return v.findViewById(resId);
	}
	
	public static void closeKeyboard(Context c, IBinder windowToken) {
	    InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.hideSoftInputFromWindow(windowToken, 0);
	}
	
	private void fadeToContent(){
		// Set the content view to 0% opacity but visible, so that it is visible
		// (but fully transparent) during the animation.
		mContentView.setAlpha(0f);
		mContentView.setVisibility(View.VISIBLE);

		// Animate the content view to 100% opacity, and clear any animation
		// listener set on the view.
		mContentView.animate().alpha(1f).setDuration(mShortAnimationDuration)
				.setListener(null);

		// Animate the loading view to 0% opacity.
		mLoadingView.animate()
				.alpha(0f)
				.setDuration(mShortAnimationDuration)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Runs after the fade ends, so the action bar leaves its loading state
						// only once the content is fully shown.
						mLoadingView.setVisibility(View.GONE);
						onRestoreActionBar();
					}
				});
	}
}
