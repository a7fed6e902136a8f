package com.bririra.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.data.model.UserRecipeBoxModel;
import com.bririra.net.VolleyManager;
import com.bririra.ui.view.UrlImage;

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
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_recipe, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.title);
            holder.thumbnail = (UrlImage) convertView.findViewById(R.id.network_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(item.recipeName);
        holder.thumbnail.setImageUrl(item.thumbnailUrl, VolleyManager.instance().getImageLoader());

        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        UrlImage thumbnail;
    }
}
