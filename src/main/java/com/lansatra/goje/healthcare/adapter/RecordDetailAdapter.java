/*
 * Backs a list view with one day's heart-rate rows, added one at a time through setData. getView
 * inflates or reuses a row, paints a round dot in the zone's colour when the zone has one and sets
 * both texts; Detail holds the zone number and the two texts.
 */
package com.lansatra.goje.healthcare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.lansatra.goje.healthcare.R;

/**
 * Rows of one day's heart-rate zones: a header row (two texts), then a row per zone with a dot in
 * the zone's colour (the pie chart's colours, zone 0 to 6), its label and its time.
 */
public class RecordDetailAdapter extends BaseAdapter {

    /**
     * Indexed by zone number, so seven colours cover zones 0 to 6.
     */
    private static final int[] ZONE_COLORS = {Color.parseColor("#7444ed"), Color.parseColor("#009aea"),
            Color.parseColor("#00cddf"), Color.parseColor("#4cd716"), Color.parseColor("#f4b800"),
            Color.parseColor("#ff7e00"), Color.parseColor("#ff3222")};

    private final LayoutInflater mInflater;
    /**
     * Rows only grow, since nothing removes them, so the header must be added first to show on
     * top.
     */
    private final List<Detail> details = new ArrayList<Detail>();

    public RecordDetailAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Each call appends one row and redraws; passing the same detail twice shows it twice.
     */
    public void setData(Detail detail) {
        details.add(detail);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set on each call, visibility included.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_record_detail, parent, false);
        }
        Detail detail = details.get(position);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        // The header's zone -1 fails this test and gets an invisible dot that still keeps its
        // space, so the texts line up; zone 3 gets the fourth colour, #4cd716.
        if (detail.zone >= 0 && detail.zone < ZONE_COLORS.length) {
            // A new oval for each row, so no two rows share one drawable.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(ZONE_COLORS[detail.zone]);
            image.setImageDrawable(dot);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.INVISIBLE);
        }
        ((TextView) convertView.findViewById(R.id.item_start)).setText(detail.left);
        ((TextView) convertView.findViewById(R.id.item_end)).setText(detail.right);
        return convertView;
    }

    public static class Detail {
        final int zone;
        final CharSequence left;
        final String right;

        /**
         * The header row.
         */
        public Detail(String left, String right) {
            // Zone -1 lies outside the colour table, which marks this row as the header.
            this(-1, left, right);
        }

        public Detail(int zone, CharSequence label, String time) {
            this.zone = zone;
            this.left = label;
            this.right = time;
        }
    }
}
