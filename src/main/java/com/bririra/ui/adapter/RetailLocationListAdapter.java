/*
 * Fills a list of retail locations and reuses rows. A new row's four text views are looked up once
 * and kept in a holder set as the row's tag, so a recycled row skips findViewById and only gets
 * new text.
 */
package com.bririra.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bririra.R;
import com.bririra.data.model.RetailLocationModel;

import java.util.List;

/**
 * One row per location of the given list, in its order: name, street address, "city, state zip"
 * and phone.
 */
public class RetailLocationListAdapter extends ArrayAdapter<RetailLocationModel> {

    public RetailLocationListAdapter(Context context, List<RetailLocationModel> items) {
        super(context, R.layout.item_retail_location, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RetailLocationModel item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            // Inflating with the parent gives the row the list's layout params, and false leaves
            // it unattached because the list adds it itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_retail_location, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.location_name);
            holder.address = (TextView) convertView.findViewById(R.id.location_address);
            holder.city = (TextView) convertView.findViewById(R.id.location_city);
            holder.phone = (TextView) convertView.findViewById(R.id.location_phone);
            convertView.setTag(holder);
        } else {
            // A recycled row was built by the branch above, so its tag holds its text views.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(item.locationName);
        holder.address.setText(item.locationAddress);
        // City A, state B and zip C give "A, B C"; String.format prints a null part as "null".
        holder.city.setText(String.format("%s, %s %s", item.locationCity, item.locationState, item.locationZip));
        holder.phone.setText(item.locationPhone);

        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView address;
        TextView city;
        TextView phone;
    }
}
