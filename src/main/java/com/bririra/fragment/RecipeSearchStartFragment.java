/*
 * Builds the landing screen from two lists, category groups and trending recipes, both read
 * through ORM with a listener. onCreateView takes whatever the lists hold at that moment. Each
 * listener reads its list again on a non-null response and calls buildCurrentState, which fills
 * the views only once both lists have items. Category rows open RecipeSearchFragment with a
 * category id, and trending tiles open RecipeFragment with a recipe id. Each id is stored as a
 * view tag that the click listener reads back.
 */
package com.bririra.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.CategoryGroupModel;
import com.bririra.data.model.RecipeCategoryModel;
import com.bririra.data.model.TrendingRecipeModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.view.UrlImage;

import java.util.List;

import org.json.JSONObject;

/**
 * Landing screen that lists recipe categories by group and up to four trending recipes. Its search box
 * opens RecipeSearchFragment with the typed keyword.
 */
public class RecipeSearchStartFragment extends ESFragment implements
		SearchView.OnQueryTextListener

{
	private static final String TAG = "RecipeSearchStartFragment";

	private SearchView mSearchView;
	/**
	 * Null or empty means not loaded yet; the data listeners replace it when a response arrives.
	 */
	private List<CategoryGroupModel> mlstCategoryGroups;
	private List<TrendingRecipeModel> mlstTrendingRecipes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		setContentView(R.layout.fragment_recipesearch_start);

		// Each call returns what is available now and registers a listener for later; the returned
		// list may be null or empty.
		mlstCategoryGroups = ORM.CategoryGroup.getAll(getCGDataListener());
		mlstTrendingRecipes = ORM.TrendingRecipe.getAll(getTrendingRecipeListener());

		// mbShowContent also gates the search menu in onCreateOptionsMenu, so the box is only
		// added when both lists had items here.
		mbShowContent = mlstCategoryGroups != null && mlstCategoryGroups.size() > 0 &&
				mlstTrendingRecipes != null && mlstTrendingRecipes.size() > 0;

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private BaseORM.DataListener getCGDataListener() {
		return new BaseORM.DataListener() {

			@Override
			public void onResponse(JSONObject response) {
				// A null response is ignored; otherwise the list is read again without a listener
				// and the screen is rebuilt.
				if (response != null) {
					mlstCategoryGroups = ORM.CategoryGroup.getAll();
					buildCurrentState();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// A null error is logged as text rather than dereferenced.
				Log.d(TAG, "onErrorResponse: " + (error == null ? "expired or not found" : error.getMessage()));
			}
		};
	}

	private BaseORM.DataListener getTrendingRecipeListener() {
		return new BaseORM.DataListener() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					mlstTrendingRecipes = ORM.TrendingRecipe.getAll();
					buildCurrentState();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "onErrorResponse: " + (error == null ? "expiration or not found" : error.getMessage()));
			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mbShowContent) {
			inflater.inflate(R.menu.activity_recipes, menu);

			mSearchView = (SearchView) menu.findItem(R.id.mnu_search).getActionView();
			mSearchView.setOnQueryTextListener(this);
			mSearchView.setQueryHint("Search recipes");

			for (int i = 0; i < menu.size(); i++) {
				ThemeHelper.forceDecorate(menu.getItem(i));
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void onRestoreActionBar() {
		super.onRestoreActionBar();
		getActivity().getActionBar();
	}

	@Override
	protected void buildCurrentState() {
		super.buildCurrentState();

		// Both lists are required, so the first listener to answer waits for the other; with
		// groups loaded but no trending recipes, content stays hidden.
		if (mlstCategoryGroups != null && mlstCategoryGroups.size() > 0 &&
			mlstTrendingRecipes != null && mlstTrendingRecipes.size() > 0) {
			// The category list is built first, then the trending tiles; both make the title view
			// visible.
			buildCategoryListing();
			buildTrendingRecipes();

			setContentVisible(true);
		}
	}

	private void buildTrendingRecipes() {

		if (mlstTrendingRecipes != null && mlstTrendingRecipes.size() > 0) {
			LayoutInflater li = getActivity().getLayoutInflater();
			View vwTmp;

			// The shared title view is shown and styled as the trending header with horizontal
			// margins.
			mRootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
			TextView txtTitle = (TextView) mRootView.findViewById(R.id.title).findViewById(R.id.title);
			txtTitle.setText("Trending Recipes");
			txtTitle.setTypeface(null, Typeface.BOLD);
			mRootView.findViewById(R.id.title).setBackgroundColor(getResources().getColor(R.color.form_bg));
			mRootView.findViewById(R.id.title).setPadding(
					getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0,
					getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);

			// Fills up to four fixed slots by reading items 0 to 3, as many as the list holds.
			// Index 0 lands in recipe00 through the default branch.
			for (int i = 0; i < 4 && i < mlstTrendingRecipes.size(); i++) {
				TrendingRecipeModel item = mlstTrendingRecipes.get(i);

				// The tile is inflated without a parent, and the slot's old child is removed
				// first, so a rebuild replaces the tile rather than stacking it.
				vwTmp = li.inflate(R.layout.item_recipe, null);

				TextView tv = (TextView) vwTmp.findViewById(R.id.title);
				UrlImage uiv = (UrlImage) vwTmp.findViewById(R.id.network_image);

				ViewGroup vgRecipe = null;

				switch (i) {
					case 1:
						vgRecipe = (ViewGroup) mRootView.findViewById(R.id.recipe01);
						break;

					case 2:
						vgRecipe = (ViewGroup) mRootView.findViewById(R.id.recipe02);
						break;

					case 3:
						vgRecipe = (ViewGroup) mRootView.findViewById(R.id.recipe03);
						break;

					default:
						vgRecipe = (ViewGroup) mRootView.findViewById(R.id.recipe00);
				}

				vgRecipe.removeAllViews();
				vgRecipe.addView(vwTmp);

				tv.setText(item.recipeName);
				// The recipe id is autoboxed into the tag; getTrendingRecipeClick casts it back to
				// Long.
				vgRecipe.setTag(item.recipeIdentifier);
				vgRecipe.setOnClickListener(getTrendingRecipeClick());
				ThemeHelper.decorate(vgRecipe);

				uiv.setImageUrl(item.thumbnailUrl, VolleyManager.instance().getImageLoader());
			}
		}
	}

	private View.OnClickListener getTrendingRecipeClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the recipe id stored as the slot's tag in buildTrendingRecipes.
				long recipeId = (Long) v.getTag();

				Bundle args = new Bundle();
				args.putLong(ORM.Recipe.COLUMN_ID, recipeId);

				Fragment nextFragment = new RecipeFragment();
				nextFragment.setArguments(args);
				loadFragment(nextFragment, NO_ANIMATION);

			}

		};
	}

	private void buildCategoryListing() {

		if (mlstCategoryGroups != null && mlstCategoryGroups.size() > 0) {
			LayoutInflater li = getActivity().getLayoutInflater();
			ViewGroup vgList = (ViewGroup) mRootView.findViewById(R.id.list);
			// Cleared first so another buildCurrentState does not duplicate rows.
			vgList.removeAllViews();
			View vwTmp;

			// Becomes true after the first group's header row.
			boolean bHeading = false;

			for (CategoryGroupModel categoryGroupModel : mlstCategoryGroups) {
				vwTmp = li.inflate(android.R.layout.simple_list_item_1, null);

				// Only the first group's header row gets the bold "Recipe Categories" text; later
				// groups get a bordered row with no text set, which separates the groups.
				if (!bHeading) {
					vwTmp.setBackgroundResource(R.drawable.border_bottom_form);
					((TextView) vwTmp.findViewById(android.R.id.text1)).setText("Recipe Categories");
					((TextView) vwTmp.findViewById(android.R.id.text1)).setTypeface(null, Typeface.BOLD);
					bHeading = true;
				}
				else {
					vwTmp.setBackgroundResource(R.drawable.border_bottom_form);
				}

				vwTmp.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0,
						getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0);
				vgList.addView(vwTmp);

				List<RecipeCategoryModel> lstRecipeCats = categoryGroupModel.getRecipeCategories();
				for (RecipeCategoryModel recipeCategoryModel : lstRecipeCats) {

					vwTmp = li.inflate(R.layout.item_recipe_categorygroup, null);

					((TextView) vwTmp.findViewById(R.id.txt_title)).setText(recipeCategoryModel.categoryName);
					((TextView) vwTmp.findViewById(R.id.txt_qty)).setText(String.valueOf(recipeCategoryModel.recipeCount));
					// The category key goes into the tag, and getRecipeCategoryClick casts it to
					// Long.
					vwTmp.setTag(recipeCategoryModel.getPrimaryKey());

					vwTmp.setBackgroundResource(R.drawable.border_bottom);
					int horizontal = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
					int vertical = getResources().getDimensionPixelSize(R.dimen.std_vertical_margin);
					vwTmp.setPadding(horizontal, vertical, horizontal, vertical);

					vwTmp.setClickable(true);
					vwTmp.setOnClickListener(getRecipeCategoryClick());
					vgList.addView(vwTmp);
				}
			}

			// True whenever at least one group was listed, which the guard above ensures.
			if (bHeading) {
				mRootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
			}
		}
	}

	private View.OnClickListener getRecipeCategoryClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unboxes the key stored as the row's tag in buildCategoryListing and passes it on
				// as the category id.
				long recipeCategoryId = (Long) v.getTag();

				Bundle args = new Bundle();
				args.putLong(ORM.RecipeCategory.COLUMN_ID, recipeCategoryId);

				Fragment nextFragment = new RecipeSearchFragment();
				nextFragment.setArguments(args);
				loadFragment(nextFragment, NO_ANIMATION);
			}

		};
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Bundle args = new Bundle();
		// The keyword is passed as typed.
		args.putString("keyword", query);

		Fragment nextFragment = new RecipeSearchFragment();
		nextFragment.setArguments(args);
		loadFragment(nextFragment, NO_ANIMATION);
		// Returning false lets the SearchView go on with its default handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

}
