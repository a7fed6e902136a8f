/*
 * Shows recipe search results in a grid, loaded ten at a time from the /recipe/ endpoint as the
 * user scrolls. Every request sends the query parameters held in mArgs. The fragment arguments
 * seed that map with a keyword and/or a category id, each page request adds its index range, and
 * the search box rewrites the keyword. mRequest marks the one request in flight:
 * loadMoreDataFromApi dispatches only when it is null, the response and error callbacks clear it,
 * onStop cancels it and onStart sends it again. Each response is appended to mData, which the
 * adapter shows and item clicks read to open a recipe.
 */
package com.bririra.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.ORM;
import com.bririra.data.model.RecipeCategoryModel;
import com.bririra.data.model.RecipeSearchModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.APIRequest;
import com.bririra.net.VolleyManager;
import com.bririra.ui.EndlessScrollListener;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.adapter.RecipeSearchAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeSearchFragment extends ESFragment implements
		AdapterView.OnItemClickListener,
		SearchView.OnQueryTextListener,
		Response.Listener<JSONObject>,
		Response.ErrorListener

{
	private static final String TAG = "RecipeSearchFragment";

	// search
	private SearchView mSearchView;
	/**
	 * Query parameters for every request: keyword, category_id, start_index and end_index. Each
	 * request sends whatever earlier steps left here.
	 */
	private Map<String, String> mArgs;
	/**
	 * Set only by a response that has total_recipes; a response without that key leaves the old
	 * count for the empty-result check.
	 */
	private int mTotalResults = 0;
	/**
	 * Notice banner used both for API errors and for an empty result; its visibility also decides
	 * whether a new search slides it away.
	 */
	private ViewGroup mNotifyView;
	
	// grid
	private RecipeSearchAdapter mRecipeSearchAdapter;
	/**
	 * Shared with mRecipeSearchAdapter and indexed by onItemClick, so it must be the list the
	 * current adapter holds; a new search replaces both together.
	 */
	private List<RecipeSearchModel> mData;
	private GridView mGridView;
	private APIRequest mRequest;
	private String mCatTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArgs = new HashMap<String, String>();
		mData = new ArrayList<RecipeSearchModel>();
		mRecipeSearchAdapter = new RecipeSearchAdapter(getActivity(), mData);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must have been set by the caller; RecipeSearchStartFragment passes either
		// keyword or the category id.
		Bundle bundle = getArguments();

		// load args
		if (bundle.containsKey("keyword")) {
			// Sent as typed here and in onQueryTextSubmit; APIRequest encodes it.
			mArgs.put("keyword", bundle.getString("keyword"));
		}
		
		if (bundle.containsKey(ORM.RecipeCategory.COLUMN_ID)) {
			// The category name is kept for the search hint, the action bar subtitle and the title
			// passed on to a recipe.
			RecipeCategoryModel rcModel = ORM.RecipeCategory.findById(bundle.getLong(ORM.RecipeCategory.COLUMN_ID));
			mCatTitle = rcModel.categoryName;
			mArgs.put("category_id", String.valueOf(bundle.getLong(ORM.RecipeCategory.COLUMN_ID)));
		}

		setHasOptionsMenu(true);
		setContentView(R.layout.fragment_recipesearch);

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// A view built again on return from the back stack starts the results over, dropping a
		// request that onStop cancelled.
		mData.clear();
		mRequest = null;

		mGridView = (GridView) mRootView.findViewById(R.id.gridview);
		mNotifyView = (ViewGroup)mRootView.findViewById(R.id.notification);
		mGridView.setAdapter(mRecipeSearchAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// The listener counts the first page, loaded below, as page 1.
				loadMoreDataFromApi(page - 1);
			}

		});

		// First page: start_index 0, end_index 9.
		loadMoreDataFromApi(0);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// mbShowContent comes from the base class; the search menu is only inflated when it is
		// set.
		if (mbShowContent) {
			inflater.inflate(R.menu.activity_recipes, menu);

			mSearchView = (SearchView) menu.findItem(R.id.mnu_search).getActionView();
			mSearchView.setOnQueryTextListener(this);
			// The hint defaults to the activity title and becomes "Search " plus the category name
			// when a category was given.
			mSearchView.setQueryHint(getActivity().getTitle());
			if (mCatTitle != null) {
				mSearchView.setQueryHint("Search " + mCatTitle);
			}

			for (int i = 0; i < menu.size(); i++) {
				ThemeHelper.forceDecorate(menu.getItem(i));
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void buildCurrentState() {
		super.buildCurrentState();
	}

	@Override
	public void onStart() {
		super.onStart();

		// A request cancelled in onStop never calls back, so its page is asked for again.
		if (mRequest != null && mRequest.isCanceled()) {
			// mArgs still holds the index range of the cancelled page, so a new request object
			// asks for the same range.
			mRequest = new APIRequest(Method.GET, "/recipe/", mArgs, this, this);
			VolleyManager.instance().dispatch(mRequest);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mRequest != null) {
			// mRequest is kept rather than cleared, so onStart can see through isCanceled that it
			// must be resent.
			mRequest.cancel();
		}
	}

	@Override
	protected void onRestoreActionBar() {
		super.onRestoreActionBar();
		ActionBar actionBar = getActivity().getActionBar();

		if (mCatTitle != null) {
			actionBar.setSubtitle(mCatTitle);
		}
	}

	/**
	 * At most one request is in flight: calls made while mRequest is set are dropped, and
	 * onResponse or onErrorResponse clears it. Pages hold ten items and the end index is
	 * inclusive, so page 2 asks for 20 through 29.
	 */
	private void loadMoreDataFromApi(int page) {
		// The range is written into the shared mArgs, where it stays for a resend from onStart.
		if (mRequest == null) {
			mArgs.put("start_index", String.valueOf(page * 10));
			mArgs.put("end_index", String.valueOf(((page + 1) * 10) - 1));

			mRequest = new APIRequest(Method.GET, "/recipe/", mArgs, this, this);
			VolleyManager.instance().dispatch(mRequest);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// getMessage may be null; String.valueOf turns it into text for the log.
		Log.e(TAG, String.valueOf(error.getMessage()));
		// Cleared so the next page or search can still be requested; the notice stays until then.
		mRequest = null;
		((TextView)mNotifyView.findViewById(R.id.notification_text)).setText(R.string.api_error);
		mNotifyView.setVisibility(View.VISIBLE);
		setContentVisible(true);
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			Log.d(TAG, response.toString(2));

			// Only a response carrying total_recipes adds items; each recipe is built into a
			// model, stored through ORM and appended, so pages accumulate in scroll order.
			if (response.has("total_recipes")) {
				mTotalResults = response.getInt("total_recipes");

				JSONArray data = response.getJSONArray("recipes");

				for (int i = 0; i < data.length(); i++) {
					JSONObject e = data.getJSONObject(i);
					RecipeSearchModel model = ORM.RecipeSearch.build(e);
					ORM.RecipeSearch.save(model);

					mData.add(model);
				}
				mRecipeSearchAdapter.notifyDataSetChanged();
				setContentVisible(true);
			}

			// A zero total shows the notice, sliding it down from one full height above its own
			// position over 200 ms; it becomes visible when the slide starts.
			if (mTotalResults == 0) {
				TextView txtNotification = (TextView)mNotifyView.findViewById(R.id.notification_text);
				txtNotification.setText("No results found");
				
				Animation slideInAnim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
				slideInAnim.setDuration(200);
				slideInAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						mNotifyView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				setContentVisible(true);
				mNotifyView.setAnimation(slideInAnim);
			}
		}
		catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		finally {
			// Cleared whether parsing succeeded or not, so the next scroll or search can dispatch.
			mRequest = null;
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A notice left from an earlier search or error slides up by its own height and is made
		// invisible when the slide ends.
		if (mNotifyView.getVisibility() == View.VISIBLE) {
			Animation slideOutAnim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			slideOutAnim.setDuration(200);
			slideOutAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mNotifyView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mNotifyView.setAnimation(slideOutAnim);
		}		
		// Results stay hidden while the new search loads; onResponse or onErrorResponse shows them
		// again.
		setContentVisible(false);

		// An empty submit drops the keyword but leaves any category_id from the arguments in
		// place.
		if (query.isEmpty()) {
			mArgs.remove("keyword");
		}
		else {
			mArgs.put("keyword", query);
		}

		// reset and start new search; a page of the previous search still loading is cancelled
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
		// The grid gets a new list and adapter, then page 0 is fetched with the new keyword.
		mData = new ArrayList<RecipeSearchModel>();
		mRecipeSearchAdapter = new RecipeSearchAdapter(getActivity(), mData);
		mGridView.setAdapter(mRecipeSearchAdapter);
		loadMoreDataFromApi(0);

		// Returning false lets the SearchView go on with its default handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The position maps straight onto mData because the adapter shows that list.
		RecipeSearchModel model = mData.get(position);

		Bundle args = new Bundle();
		if (mCatTitle != null) {
			// The title is only passed when browsing a category.
			args.putString("title", mCatTitle);
		}
		args.putLong(ORM.Recipe.COLUMN_ID, model.recipeIdentifier);

		Fragment nextFragment = new RecipeFragment();
		nextFragment.setArguments(args);
		loadFragment(nextFragment, FROM_RIGHT);
	}

}
