package com.dallaria.sans.vin.DESCRIPIX.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallaria.sans.vin.DESCRIPIX.R;

/**
 * Rows of the navigation drawer. Each row is inflated from layoutResourceId, which must hold an
 * ImageView imageViewIcon and a TextView textViewName.
 */
public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {

    private final Context mContext;
    private final int layoutResourceId;
    private final ObjectDrawerItem[] data;

    public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ObjectDrawerItem[] data) {
        super(mContext, layoutResourceId, data);
        this.mContext = mContext;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View listItem = convertView;
        // A recycled row already has the right layout, only its contents change.
        if (listItem == null) {
            listItem = LayoutInflater.from(mContext).inflate(layoutResourceId, parent, false);
        }

        ImageView imageViewIcon = listItem.findViewById(R.id.imageViewIcon);
        TextView textViewName = listItem.findViewById(R.id.textViewName);

        ObjectDrawerItem item = data[position];

        imageViewIcon.setImageResource(item.icon);
        textViewName.setText(item.name);

        return listItem;
    }
}
