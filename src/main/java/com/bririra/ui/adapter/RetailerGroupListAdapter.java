/*
 * Fills a list of retailer groups, each row showing only the group's plain logo, loaded from its
 * URL through the shared Volley image loader. Rows are inflated from item_retailer_group once and
 * then recycled. A ViewHolder stored as the row's tag means the logo view is looked up only when a
 * row is first inflated.
 */
package com.bririra.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bririra.R;
import com.bririra.data.model.RetailerGroupModel;
import com.bririra.net.VolleyManager;
import com.bririra.ui.view.UrlImage;

import java.util.List;

public class RetailerGroupListAdapter extends ArrayAdapter<RetailerGroupModel> {

    private Context context;

    public RetailerGroupListAdapter(Context context, List<RetailerGroupModel> items) {
        super(context, R.layout.item_retailer_group, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RetailerGroupModel rowItem = getItem(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final RetailerGroupListAdapter.ViewHolder holder;

        if (convertView == null) {
            // With no parent passed in, the layout_ parameters on the XML root are not applied
            // against the list.
            convertView = inflater.inflate(R.layout.item_retailer_group, null);
            holder = new RetailerGroupListAdapter.ViewHolder();

            holder.retailerGroupLogo =
                    (UrlImage) convertView.findViewById(R.id.img_retailer_group);
            convertView.setTag(holder);
        } else {
            // reuse the holder attached to the recycled row
            holder = (RetailerGroupListAdapter.ViewHolder) convertView.getTag();
        }

        // Set on every call, for new and recycled rows alike, so a reused row shows this
        // position's logo rather than the one it showed before.
        holder.retailerGroupLogo.setImageUrl(rowItem.retailerPlainLogoURL, VolleyManager.instance().getImageLoader());

        return convertView;
    }

    private class ViewHolder {
        UrlImage retailerGroupLogo;
    }
}
