/*
 * Feeds a list view fixed rows built from two arrays of resource ids: each row is inflated once,
 * then reused, and gets the icon and the string at its position.
 */
package com.lansatra.goje.healthcare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;

/**
 * The sliding menu's rows: an icon and a text each, in the order of the two arrays.
 */
public class SlidingListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int[] imageRes;
    private final int[] textRes;

    public SlidingListAdapter(Context context, int[] imageRes, int[] textRes) {
        this.mInflater = LayoutInflater.from(context);
        this.imageRes = imageRes;
        this.textRes = textRes;
    }

    @Override
    public int getCount() {
        // The count follows the text array, so the image array needs at least as many entries or
        // getView throws on the last rows.
        return textRes.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the text resource id, boxed as an Integer.
        return textRes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, because both views are reset below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_sliding_list, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.item_icon_sliding)).setImageResource(imageRes[position]);
        ((TextView) convertView.findViewById(R.id.item_sliding)).setText(textRes[position]);
        return convertView;
    }
}
