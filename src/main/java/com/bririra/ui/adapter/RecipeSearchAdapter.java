package com.bririra.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.data.model.RecipeSearchModel;
import com.bririra.net.VolleyManager;
import com.bririra.ui.view.UrlImage;

import java.util.List;

/**
 * Grid of found recipes, one cell per model of the given list, in its order. The list is kept
 * (not copied), so models the owner adds show after notifyDataSetChanged.
 */
public class RecipeSearchAdapter extends ArrayAdapter<RecipeSearchModel> {

    public RecipeSearchAdapter(Context context, List<RecipeSearchModel> items) {
        super(context, R.layout.item_recipe, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipeSearchModel item = getItem(position);
        return cell(convertView, parent, item.recipeName, item.thumbnailUrl);
    }

    /**
     * A cell of layout item_recipe showing a recipe's name and thumbnail; UserRecipeAdapter's cells
     * are the same.
     */
    static View cell(View convertView, ViewGroup parent, String recipeName, String thumbnailUrl) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipe, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.title);
            holder.thumbnail = (UrlImage) convertView.findViewById(R.id.network_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(recipeName);
        holder.thumbnail.setImageUrl(thumbnailUrl, VolleyManager.instance().getImageLoader());

        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        UrlImage thumbnail;
    }
}
