/*
 * Binds ECG records into a timeline ordered by descending "time" string and marks each row as
 * normal or abnormal. setData passes a record to the base adapter and re-sorts the shared list.
 * getView shows time and heart rate. It maps the record's analysis through UtilsHelper.getAnalyze
 * to a label, an icon and a text colour, and wires the row's two buttons to the first two child
 * listeners.
 */
package com.lansatra.goje.healthcare.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.EcgInfo;
import com.lansatra.goje.healthcare.utils.UtilsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EcgHistoryAdapter extends SimpleHistoryAdapter<EcgInfo> {

	/**
	 * Indexed by the type from UtilsHelper.getAnalyze, so any non-negative type must be below 12,
	 * covering exception0 to exception11.
	 */
	private int[] exceptions = { R.string.exception0, R.string.exception1,
			R.string.exception2, R.string.exception3, R.string.exception4,
			R.string.exception5, R.string.exception6, R.string.exception7,
			R.string.exception8, R.string.exception9, R.string.exception10,
			R.string.exception11, };

	public EcgHistoryAdapter(Context context) {
		super(context, new ArrayList<EcgInfo>());
	}

	@Override
	public void setData(EcgInfo data) {
		super.setData(data);

		// Descending lexical order, as in the other history adapters. A null "time" string throws
		// NullPointerException.
		Collections.sort(this.data, new Comparator<EcgInfo>() {
			@Override
			public int compare(EcgInfo ecg1, EcgInfo ecg2) {

				String str1 = ecg1.getString("time");
				String str2 = ecg2.getString("time");

				return -str1.compareTo(str2);
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_history_ecg, null);
			holder = new ViewHolder();
			holder.time = (TextView) convertView
					.findViewById(R.id.item_ecg_time);
			holder.heart = (TextView) convertView
					.findViewById(R.id.item_ecg_heart);
			holder.exception = (TextView) convertView
					.findViewById(R.id.item_ecg_exception);

			holder.top = (ImageView) convertView
					.findViewById(R.id.item_time_top);
			holder.bottom = (ImageView) convertView
					.findViewById(R.id.item_time_bottom);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.item_time_icon);
			holder.horizontal = (ImageView) convertView
					.findViewById(R.id.horizontal);

			holder.playback = (Button) convertView
					.findViewById(R.id.item_btn_playback);
			holder.more = (Button) convertView.findViewById(R.id.item_btn_more);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EcgInfo ecg = (EcgInfo) getItem(position);
		holder.time.setText(ecg.getTime());
		holder.heart.setText(ecg.getHeartRate() + "");

		// The first row hides its upper connector and the last row hides its lower and horizontal
		// ones. With one item, all three are hidden.
		if (position == 0) {
			holder.top.setVisibility(View.GONE);
		} else {
			holder.top.setVisibility(View.VISIBLE);
		}

		if (position == data.size() - 1) {
			holder.bottom.setVisibility(View.GONE);
			holder.horizontal.setVisibility(View.GONE);
		} else {
			holder.bottom.setVisibility(View.VISIBLE);
			holder.horizontal.setVisibility(View.VISIBLE);
		}

		// A negative type means no finding, and the row gets the green icon, dark grey text and
		// no_exception. Zero or above gives the yellow icon, yellow text and the matching label,
		// so 3 shows exception3.
		int exceptionType = UtilsHelper.getAnalyze(ecg.getAnalyze());

		if (exceptionType > -1) {
			// Icon, colour and text are set in both branches, so a recycled row never keeps the
			// previous record's look.
			holder.icon.setImageResource(R.drawable.time_yellow);

			holder.exception.setTextColor(Color.argb(255, 244, 215, 29));
			holder.exception.setText(exceptions[exceptionType]);
		} else {
			holder.icon.setImageResource(R.drawable.time_green);

			holder.exception.setTextColor(Color.argb(255, 50, 50, 50));
			holder.exception.setText(R.string.no_exception);
		}

		// Listener order is fixed: entry 0 serves the more button and entry 1 the playback button.
		// A non-null list therefore needs at least two entries.
		if (null != listeners) {
			final OnChildWidgetListener more = listeners.get(0);
			holder.more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					more.onChildClick(position);
				}
			});
			final OnChildWidgetListener playback = listeners.get(1);
			holder.playback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					playback.onChildClick(position);
				}
			});
		}
		return convertView;
	}

	private class ViewHolder {
		TextView time;
		TextView heart;
		TextView exception;
		Button more;
		Button playback;
		ImageView top;
		ImageView bottom;
		ImageView icon;
		ImageView horizontal;
	}

}
