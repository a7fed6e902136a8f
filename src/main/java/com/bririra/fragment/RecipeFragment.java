/*
 * Shows one recipe as a set of swipeable pages, and lets the user add or remove it from their
 * recipe box or send checked ingredients to a shopping list. onCreateView reads the recipe id from
 * the arguments, requests the recipe from the ORM with a listener that re-reads it and calls
 * buildCurrentState, and looks up a matching recipe box row. buildCurrentState then creates
 * DetailPagerAdapter, whose pages depend on which JSON fields of the recipe are non-empty. The
 * inner page fragments read the shared mRecipeModel in onResume. The options menu shows either an
 * add item or a manage item, depending on whether mJoinModel is null.
 */
package com.bririra.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bririra.R;
import com.bririra.activity.SignInActivity;
import com.bririra.activity.base.ESActivity;
import com.bririra.data.BaseORM;
import com.bririra.data.ORM;
import com.bririra.data.model.RecipeModel;
import com.bririra.data.model.ShoppingListItemModel;
import com.bririra.data.model.UserRecipeBoxModel;
import com.bririra.fragment.base.ESFragment;
import com.bririra.net.VolleyManager;
import com.bririra.ui.ThemeHelper;
import com.bririra.ui.transformer.DepthPageTransformer;
import com.bririra.ui.view.UrlImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeFragment extends ESFragment {
    /**
     * Log tag shared by the outer class and every inner page fragment.
     */
    private final String TAG = "RecipeFragment";
    /**
     * Recipe id taken from the arguments; the data listener uses it to read the recipe again once
     * a response arrives.
     */
    private long mRecipeIdentifier;
    /**
     * Recipe box row for this recipe, or null when the recipe is not in the box;
     * onPrepareOptionsMenu shows the add or the manage item based on this.
     */
    private UserRecipeBoxModel mJoinModel;
    /**
     * Read without null checks by the adapter and all page fragments, so pages may only be built
     * once this is non-null, which buildCurrentState checks first.
     */
    private RecipeModel mRecipeModel;
    private DetailPagerAdapter mDPAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);     
        
        setContentView(R.layout.fragment_recipe);
        
        // Load recipe and recipe box data
        Bundle args = getArguments();
        // Without the id key mRecipeModel stays null, and buildCurrentState then leaves the screen
        // through onBackPressed.
        if (args.containsKey(ORM.Recipe.COLUMN_ID)) {
            mRecipeIdentifier = args.getLong(ORM.Recipe.COLUMN_ID);
            
            // get recipe model
            mRecipeModel = ORM.Recipe.findById(mRecipeIdentifier, getRecipeDataListener());
            
            // get join model
            long lUserIdentifier = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0L);
            // A user id of 0 is the default when no "user_id" is stored, so the recipe box lookup
            // is skipped when no one is signed in.
            if (lUserIdentifier != 0) {
                // The clause compares the recipe id column to this recipe's id, e.g. an id of 42
                // gives "<column> = 42", and only the first matching row is kept.
                String whereCond =  String.format("%s = %s", ORM.Recipe.COLUMN_ID, mRecipeIdentifier);
                List<UserRecipeBoxModel> lstJoins = ORM.UserRecipeBox.getAll(whereCond);

                // Reset first so that a null list, an empty list or a null first element all leave
                // the recipe marked as not in the box.
                mJoinModel = null;
                if (lstJoins != null && lstJoins.size() > 0 && lstJoins.get(0) != null) {
                    mJoinModel = lstJoins.get(0);
                }
            }
        }

        // The returned view comes from the base class, which uses the layout set by setContentView
        // above.
        return super.onCreateView(inflater, container, savedInstanceState);
    }        
    
    private BaseORM.DataListener getRecipeDataListener() {
        return new BaseORM.DataListener() {
            @Override
            public void onResponse(JSONObject json) {
                // A null response only sets the content flag and does not build the pages; a
                // non-null one re-reads the recipe without a listener and builds them.
                if (json == null) {
                    mbShowContent = true;
                }
                else {
                    mRecipeModel = ORM.Recipe.findById(mRecipeIdentifier, null);
                    buildCurrentState();
                }
            }

            @Override
            public void onErrorResponse(VolleyError err) {
                // Failures are only logged, and a null error is reported as an expired or missing
                // model.
                Log.d(TAG, "onErrorResponse: " + (err == null ? "model expired or not found" : err.getMessage()));
           }
        };
    }        

    /**
     * Shows the optional "title" argument as the action bar subtitle when the action bar is
     * restored.
     */
    protected void onRestoreActionBar() {
        super.onRestoreActionBar();     
        Bundle args = getArguments();
        if (args.containsKey("title")) {
            getActivity().getActionBar().setSubtitle(args.getString("title"));
        }
    }

    /**
     * Called from the base class and from the data listener; it does real work only once
     * mRecipeModel is loaded.
     */
    @Override
    protected void buildCurrentState() {
        super.buildCurrentState();
        Log.d(TAG, "RESTORING CURRENT STATE");
        // With no recipe yet but an id present, nothing happens and the data listener calls this
        // method again later; with no id at all, the user is sent back.
        if (mRecipeModel == null) {
            Bundle args = getArguments();
            if (args.containsKey(ORM.Recipe.COLUMN_ID) == false) {                 
                getActivity().onBackPressed();
            }
        }
        else {            
            // Create the adapter that will return a fragment for each section of the recipe.
            mDPAdapter = new DetailPagerAdapter(getFragmentManager());
            
            // Set up the ViewPager with the sections adapter.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                ((ViewPager)mRootView.findViewById(R.id.recipe_viewpager)).setPageTransformer(true, new DepthPageTransformer());
            }
            ((ViewPager)mRootView.findViewById(R.id.recipe_viewpager)).setAdapter(mDPAdapter);
            ((TextView)mRootView.findViewById(R.id.txt_recipe_title)).setText(mRecipeModel.recipeName);
            ThemeHelper.decorate(((ViewPager)mRootView.findViewById(R.id.recipe_viewpager)));   
            setContentVisible(true);   
            
            // Rebuilds the options menu now that the content can be shown, so the add or manage
            // item appears.
            getActivity().invalidateOptionsMenu();
        }
    }    

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are inflated only while content is shown; onPrepareOptionsMenu checks the same
        // flag, because findItem would return null on an empty menu.
        if (mbShowContent) {
            inflater.inflate(R.menu.fragment_recipe, menu);

            for (int i = 0; i < menu.size(); i++) ThemeHelper.forceDecorate(menu.getItem(i));
        }
        super.onCreateOptionsMenu(menu, inflater); 
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mbShowContent) {
            // Exactly one of the two recipe box items is visible at a time.
            if (mJoinModel == null) {
                menu.findItem(R.id.mnu_recipebox_recipe).setVisible(false);
                menu.findItem(R.id.mnu_recipebox_add).setVisible(true);
            }
            else {
                menu.findItem(R.id.mnu_recipebox_recipe).setVisible(true);
                menu.findItem(R.id.mnu_recipebox_add).setVisible(false);
            }
        }
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = false;
        // A user id of 0 means no signed-in user.
        long userId = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0L);

        // Adding with no signed-in user only asks the user to log in and creates no row.
        if (item.getItemId() == R.id.mnu_recipebox_add) {
            if (userId == 0L) {
                ((ESActivity)getActivity()).promptLogin(false);
            }
            else {
                // Copies the recipe's key, name and thumbnail into a new box row stamped with the
                // current time; if saving fails, the row is dropped so the menu keeps showing the
                // add item and no toast appears.
                mJoinModel = new UserRecipeBoxModel();
                mJoinModel.userIdentifier = userId;
                mJoinModel.recipeIdentifier = mRecipeModel.getPrimaryKey();
                mJoinModel.recipeName = mRecipeModel.recipeName;
                mJoinModel.thumbnailUrl = mRecipeModel.thumbnailURL;
                mJoinModel.dateModified = System.currentTimeMillis();
                if (ORM.UserRecipeBox.save(mJoinModel) == false)
                    mJoinModel = null;

                // Makes onPrepareOptionsMenu run again so the add item is swapped for the manage
                // item after a successful save.
                getActivity().invalidateOptionsMenu(); 
                Spanned tHtml = Html.fromHtml(String.format("<b>%s</b> added to Recipe Box", mRecipeModel.recipeName));
                if (mJoinModel != null)
                    Toast.makeText(getActivity(), tHtml, Toast.LENGTH_SHORT).show();
            }
            bReturn = true;
        }
        
        // The manage item opens a dialog that can remove the recipe from the box (negative button)
        // or open the recipe box screen (positive button).
        if (item.getItemId() == R.id.mnu_recipebox_recipe) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(Html.fromHtml("View your Recipe Box or remove <b>" + mRecipeModel.recipeName + "</b> from your Recipe Box?"));
            alert.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // mJoinModel is cleared only when the delete succeeds, so otherwise the menu
                    // stays on the manage item.
                    if ((ORM.UserRecipeBox.delete(mJoinModel)))
                        mJoinModel = null;

                    getActivity().invalidateOptionsMenu(); 
                    Spanned tHtml = Html.fromHtml(String.format("<b>%s</b> removed from Recipe Box", mRecipeModel.recipeName));
                    Toast.makeText(getActivity(), tHtml, Toast.LENGTH_SHORT).show();
                }
            });
            alert.setPositiveButton("Open Recipe Box", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Load Recipe Box
                    ESFragment recipeBoxFragment = new RecipeBoxFragment();
                    // Opens the recipe box screen through the base class, without animation.
                    loadFragment(recipeBoxFragment, NO_ANIMATION);
                }
            });
            alert.show();

            
            bReturn = true;
        }
                
        // True only for the two recipe box items, so any other item goes on to other handlers.
        return bReturn;    
    } 
    
    /**
     * An inner, non-static class so it can read the enclosing fragment's mRecipeModel; the
     * annotation turns off the lint check that requires fragments to be static.
     */
    @SuppressLint("ValidFragment")
    private class IngredientsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        /**
         * mList holds one checkbox row per ingredient; mControl is the bar with the add button,
         * shown while any box is checked.
         */
        private ViewGroup mList;        
        private View mControl;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_recipe_ingredients, null);
            mControl = rootView.findViewById(R.id.control);
            mControl.findViewById(R.id.action_add_to_list).setOnClickListener(this);
            mList = (ViewGroup)rootView.findViewById(R.id.list);
            ThemeHelper.decorate((ViewGroup)rootView);
            
            return rootView;
        }
        
        @Override
        public void onResume() {
            super.onResume(); 
            // The rows are rebuilt on every resume, so checked states do not survive a pause.
            buildIngredientsView();
        }
        
        private void buildIngredientsView() {
            if (mRecipeModel.ingredients != null) {            
                LayoutInflater inflater = getActivity().getLayoutInflater();
                JSONArray jsonRA;
                try {
                    jsonRA = new JSONArray(mRecipeModel.ingredients);
                    // Old rows are removed only after the JSON parses, so a bad string leaves the
                    // previous rows in place.
                    mList.removeAllViews();
                    
                    for (int position = 0; position < jsonRA.length(); position++) {
                        JSONObject item = jsonRA.getJSONObject(position);
                        
                        View rootCheckBoxView = inflater.inflate(R.layout.item_checkbox, null);
                        CheckBox chkBox = (CheckBox)rootCheckBoxView.findViewById(R.id.checkBox);
                        chkBox.setTag(position);
                        chkBox.setText(item.getString("name"));
                        chkBox.setOnCheckedChangeListener(this);
                        
                        // Only a "can_add" of "Y" enables the box; any other value disables it,
                        // and a missing key throws, which stops the loop and keeps the rows added
                        // so far.
                        if (item.getString("can_add").equals("Y"))
                            chkBox.setEnabled(true);
                        else
                            chkBox.setEnabled(false); 
                            
                        mList.addView(rootCheckBoxView);
                    }
                }
                catch (JSONException err) {
                    Log.e(TAG, (err != null ? err.getMessage() : "Unknown exception"));
                }
            }
        }
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Counts checked boxes over all rows on each change instead of keeping a running
            // total, so the button label always matches the screen.
            int iChecked = 0;
            
            for (int i = 0; i < mList.getChildCount(); i++) {
                CheckBox chk = (CheckBox)mList.getChildAt(i).findViewById(R.id.checkBox);
                if (chk.isChecked())
                    iChecked++;
            }
            
            // One checked item gives "Add 1 item to Shopping List", three give "Add 3 items to
            // Shopping List", and zero gives "Add 0 items to Shopping List".
            String strBtnText = String.format("Add %s item" + (iChecked == 1 ? "" : "s") + " to Shopping List", iChecked);
            ((Button)mControl.findViewById(R.id.action_add_to_list)).setText(strBtnText);
            
            // Checking any box shows the bar; unchecking hides it only when no box is left
            // checked.
            if (isChecked) {
                mControl.setVisibility(View.VISIBLE);
            }
            else {
                if  (iChecked == 0)
                    mControl.setVisibility(View.GONE);                
            }
        }
        
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.action_add_to_list) {
                // The bar is hidden first, and each setChecked(false) below calls onCheckedChanged
                // again, which updates the label and keeps the bar hidden once the count reaches
                // zero.
                mControl.setVisibility(View.GONE);
                
                // Check if user is logged in
                long userId = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0L);
                
                // Add all checked items to Shopping List
                for (int i = 0; i < mList.getChildCount(); i++) {
                    CheckBox chk = (CheckBox)mList.getChildAt(i).findViewById(R.id.checkBox);
                    if (chk.isChecked()) {
                        // Boxes are unchecked even when no one is signed in, so the selection is
                        // cleared before the login prompt appears.
                        chk.setChecked(false);
                        
                        if (userId != 0L) {
                            // Each checked ingredient becomes one shopping list item with quantity
                            // 1, linked to this recipe by its primary key and named by the
                            // checkbox text.
                            ShoppingListItemModel slModel = new ShoppingListItemModel();
                            slModel.recipeIdentifier = mRecipeModel.getPrimaryKey();
                            slModel.itemName = (String)chk.getText();
                            slModel.quantity = 1;
    
                            ORM.ShoppingListItem.save(slModel);
                        }
                    }
                }
                
                // A signed-in user gets a confirmation toast; anyone else gets a dialog whose
                // Login button opens SignInActivity.
                if (userId != 0L) {
                    Toast.makeText(getActivity(), "Items added to Shopping List", Toast.LENGTH_LONG).show();   
                }
                else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Login required");
                    alert.setMessage("You must login to complete this action.");
                    alert.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), SignInActivity.class);
                            startActivity(intent);
                            // Slides the sign-in screen in from the bottom.
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }
                    });
                    alert.setNegativeButton("Cancel", null);
                    alert.show();  
                }                
            }
        }
    }
    
    @SuppressLint("ValidFragment")
    private class DetailsFragment extends Fragment {    
        /**
         * mImg shows the recipe image; mList holds one name and value row per header entry.
         */
        private UrlImage mImg;
        private ViewGroup mList;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_recipe_detail, null);
            
            mImg = (UrlImage)rootView.findViewById(R.id.network_image);
            mList = (ViewGroup)rootView.findViewById(R.id.list);
            
            return rootView;
        }
        
        @Override
        public void onResume() {                
            super.onResume();            
            // Rows are cleared on every resume so they are not added twice.
            mList.removeAllViews();
            
            // The image is loaded through the shared Volley image loader, and only when a URL
            // exists.
            if (mRecipeModel.imageURL != null) {
                mImg.setImageUrl(mRecipeModel.imageURL, VolleyManager.instance().getImageLoader());
            }
            
            // The header is a JSON array of objects with "display_name" and "display_value"; each
            // object becomes one row, e.g. a name of "Servings" with a value of "4".
            if (mRecipeModel.header != null) {
                JSONArray jsonRA;
                try {
                    jsonRA = new JSONArray(mRecipeModel.header);
                    for (int i = 0; i < jsonRA.length(); i++) {
                        View addView = getActivity().getLayoutInflater().inflate(R.layout.item_recipe_detail, null);
                        ((TextView)addView.findViewById(R.id.name)).setText(jsonRA.getJSONObject(i).getString("display_name"));
                        ((TextView)addView.findViewById(R.id.value)).setText(jsonRA.getJSONObject(i).getString("display_value"));
                        mList.addView(addView);
                    }
                }
                catch (JSONException err) {
                    Log.e(TAG, (err != null ? err.getMessage() : "Unknown exception"));
                }
            }
            
            // Decorates the enclosing fragment's whole root view, not just this page.
            ThemeHelper.decorate((ViewGroup)RecipeFragment.this.mRootView);
        }
    }
    
    @SuppressLint("ValidFragment")
    private class DirectionsFragment extends Fragment {    
        private View mDirectionsView;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mDirectionsView = inflater.inflate(R.layout.fragment_recipe_directions, null);
            
            return mDirectionsView;
        }
        
        @Override
        public void onResume() {                
            super.onResume();            
            
            TextView text = (TextView)mDirectionsView.findViewById(R.id.text);
            // The steps are joined with a blank line after each one, e.g. ["Mix","Bake"] gives
            // "Mix\n\nBake\n\n".
            String strText = "";
            
            if (mRecipeModel.instructions != null) {
                JSONArray instructions;
                try {
                    instructions = new JSONArray(mRecipeModel.instructions);
                    for (int i = 0; i < instructions.length(); i++) {
                        strText += instructions.getString(i);
                        strText += "\n\n";
                    }
                    
                    // The text is set only if the whole array parses; on an error the view keeps
                    // whatever text it had.
                    text.setText(strText);
                }
                catch (JSONException err) {
                    Log.e(TAG, (err != null ? err.getMessage() : "Unknown exception"));
                }
            }
            
            ThemeHelper.decorate((ViewGroup)mDirectionsView);
        }
    }

    @SuppressLint("ValidFragment")
    private class NutritionFragment extends Fragment {    
        private View mNutritionView;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mNutritionView = inflater.inflate(R.layout.fragment_recipe_nutrition, null);                    

            return mNutritionView;
        }
        
        @Override
        public void onResume() {                
            super.onResume();            
                        
            // Uses the same name and value row format as the details header.
            ViewGroup list = (ViewGroup)mNutritionView.findViewById(R.id.list);
            
            list.removeAllViews();
            if (mRecipeModel.nutrition != null) {
                JSONArray jsonRA;
                try {
                    jsonRA = new JSONArray(mRecipeModel.nutrition);
                    for (int i = 0; i < jsonRA.length(); i++) {
                        View addView = getActivity().getLayoutInflater().inflate(R.layout.item_recipe_detail, null);
                        ((TextView)addView.findViewById(R.id.name)).setText(jsonRA.getJSONObject(i).getString("display_name"));
                        ((TextView)addView.findViewById(R.id.value)).setText(jsonRA.getJSONObject(i).getString("display_value"));
                        list.addView(addView);
                    }
                }
                catch (JSONException err) {
                    Log.e(TAG, (err != null ? err.getMessage() : "Unknown exception"));
                }
            }
            
            ThemeHelper.decorate((ViewGroup)mNutritionView);
        }
    }
    
    /**
     * Builds the page list from the recipe: "Details" always comes first, followed in order by
     * "Ingredients", "Directions" and "Nutrition", each only when its field is non-null and parses
     * to a non-empty array. For example, ingredients "[]" and nutrition with two entries give
     * Details and Nutrition.
     */
    private class DetailPagerAdapter extends FragmentPagerAdapter {    
        private List<String> mTitleFrag = new ArrayList<String>();
    
        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
            mTitleFrag.add("Details");
            
            // check ingredients
            if (mRecipeModel.ingredients != null) {               
                try {
                    JSONArray json = new JSONArray(mRecipeModel.ingredients);
                    if (json.length() > 0) {
                        mTitleFrag.add("Ingredients");
                    }
                }
                catch (JSONException e) {
                }
            }
            
            // check instructions
            if (mRecipeModel.instructions != null) {               
                try {
                    JSONArray json = new JSONArray(mRecipeModel.instructions);
                    if (json.length() > 0) {
                        mTitleFrag.add("Directions");
                    }
                }
                catch (JSONException e) {
                }
            }
            
            // check nutrition
            if (mRecipeModel.nutrition != null) {               
                try {
                    JSONArray json = new JSONArray(mRecipeModel.nutrition);
                    if (json.length() > 0) {
                        mTitleFrag.add("Nutrition");
                    }
                }
                catch (JSONException e) {
                }
            }
        }
    
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the list built in the constructor, so tab labels match the order of
            // the pages.
            return mTitleFrag.get(position);
        }
        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter finds an existing page fragment by a tag built from this id, so
            // a fresh random value on each call makes that lookup miss and getItem create a new
            // fragment.
            return new Random().nextLong();
        }
    
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Pages are chosen by title, so these strings must match the constructor's; any other
            // title, which here is only "Details", falls through to DetailsFragment.
            if (mTitleFrag.get(position).equals("Ingredients"))
                fragment = new IngredientsFragment();
            else if (mTitleFrag.get(position).equals("Directions"))
                fragment = new DirectionsFragment();
            else if (mTitleFrag.get(position).equals("Nutrition"))
                fragment = new NutritionFragment();
            else
                fragment = new DetailsFragment();
            
            return fragment;
        }        
        
        @Override
        public int getCount() {
            return mTitleFrag.size();
        }
    }    
}
