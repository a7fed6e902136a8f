/*
 * Shows the user's saved recipes in a grid, with action-bar tabs that re-sort them by newest or by
 * name. onCreateView asks the recipe-box data to dispatch; a non-null response loads all entries
 * into mJoins and builds the grid. A tap opens RecipeFragment for that recipe. A long press offers
 * to remove the recipe or view it. The tabs and the grid are both set up only once mJoins is
 * loaded.
 */
package com.bririra.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.UserRecipeBoxModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.adapter.UserRecipeAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class RecipeBoxFragment extends ESFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, ActionBar.TabListener {

    private static final String TAG = "RecipeBoxFragment";

    private List<UserRecipeBoxModel> mJoins;
    private GridView mGrid;
    private UserRecipeAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_recipe_box);

        // The listener fires later, so the grid is filled in buildCurrentState after the response
        // arrives, not during view creation.
        ORM.UserRecipeBox.dispatch(getUserBoxDataListener());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private BaseORM.DataListener getUserBoxDataListener() {
        return new BaseORM.DataListener() {
            @Override
            public void onResponse(JSONObject data) {
                // A null payload leaves mJoins unset, so the grid stays hidden.
                if (data != null) {
                    mJoins = ORM.UserRecipeBox.getAll();
                    buildCurrentState();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: " + (error == null ? "model expired or not found" : error.getMessage()));
            }
        };
    }

    @Override
    protected void buildCurrentState() {
        super.buildCurrentState();

        // Before the data arrives, mJoins is null and only the base class state is built.
        if (mJoins != null) {
            mGrid = (GridView) mRootView.findViewById(R.id.gridview);
            mAdapter = new UserRecipeAdapter(getActivity(), mJoins);
            mGrid.setAdapter(mAdapter);

            mGrid.setOnItemClickListener(this);
            mGrid.setOnItemLongClickListener(this);

            setContentVisible(true);
        }
    }

    @Override
    protected void onRestoreActionBar() {
        super.onRestoreActionBar();

        if (getActivity() != null) {
            ActionBar actionBar = getActivity().getActionBar();

            actionBar.setTitle("Recipe Box");

            // for tabs
            if (mJoins != null) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                ActionBar.Tab tab = actionBar.newTab().setText("Newest").setTabListener(this);
                actionBar.addTab(tab);

                tab = actionBar.newTab().setText("Alphabetical").setTabListener(this);
                actionBar.addTab(tab);

                actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(ThemeHelper.getColor())));

                ThemeHelper.decorate((ViewGroup) getActionBarView());

            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Newest sorts by dateModified in descending order: an entry modified at 200 comes before
        // one at 100.
        if (tab.getPosition() == 0) /* Newest */ {
            if (mJoins != null) {
                Collections.sort(mJoins, new Comparator<UserRecipeBoxModel>() {
                    @Override
                    public int compare(UserRecipeBoxModel lhs, UserRecipeBoxModel rhs) {
                        if (lhs.dateModified == rhs.dateModified) {
                            return 0;
                        }
                        return lhs.dateModified > rhs.dateModified ? -1 : 1;
                    }
                });
            }
        } else /* Alphabetical */ {
            if (mJoins != null) {
                Collections.sort(mJoins, new Comparator<UserRecipeBoxModel>() {
                    @Override
                    public int compare(UserRecipeBoxModel lhs, UserRecipeBoxModel rhs) {
                        // Uses String.compareTo, so the order is case-sensitive, with uppercase
                        // letters before lowercase.
                        return lhs.recipeName.compareTo(rhs.recipeName);
                    }
                });
            }
        }

        // Sorting alone does not redraw the grid; the adapter must be told that the data changed.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The grid position indexes mJoins directly, so the list and the adapter must stay in the
        // same order.
        UserRecipeBoxModel model = mJoins.get(position);

        Bundle args = new Bundle();
        args.putLong(ORM.Recipe.COLUMN_ID, model.recipeIdentifier);

        Fragment fragment = new RecipeFragment();
        fragment.setArguments(args);

        loadFragment(fragment, NO_ANIMATION);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {

        final UserRecipeBoxModel model = mJoins.get(position);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(Html.fromHtml("Would you like to remove or view <b>" + model.recipeName + "</b>?"));
        alert.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Deletes the stored entry, then drops it from the in-memory list and refreshes
                // the grid so the removed recipe disappears at once.
                ORM.UserRecipeBox.delete(model);

                mJoins.remove(model);
                mAdapter.notifyDataSetChanged();

            }
        });

        alert.setPositiveButton("View", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Bundle args = new Bundle();
                args.putLong(ORM.Recipe.COLUMN_ID, model.recipeIdentifier);

                Fragment fragment = new RecipeFragment();
                fragment.setArguments(args);

                loadFragment(fragment, NO_ANIMATION);
            }
        });

        alert.show();

        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

}
