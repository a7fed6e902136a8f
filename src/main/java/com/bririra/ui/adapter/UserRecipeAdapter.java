package com.bririra.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bririra.R;
import com.bririra.data.model.UserRecipeBoxModel;

import java.util.List;

/**
 * Grid of the user's recipe box, one cell per model of the given list, in its order. The list
 * is kept (not copied), so the owner's sorting and removals show after notifyDataSetChanged.
 */
public class UserRecipeAdapter extends ArrayAdapter<UserRecipeBoxModel> {

    public UserRecipeAdapter(Context context, List<UserRecipeBoxModel> items) {
        super(context, R.layout.item_recipe, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserRecipeBoxModel item = getItem(position);
        return RecipeSearchAdapter.cell(convertView, parent, item.recipeName, item.thumbnailUrl);
    }
}
