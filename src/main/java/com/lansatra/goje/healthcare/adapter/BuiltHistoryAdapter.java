/*
 * Shows step and calorie records as a timeline, ordered by descending "time" string. setData
 * passes each record to the base adapter and re-sorts the shared list. getView binds rows from
 * that list, hiding the connector images at both ends. getCalendar turns a row's time string into
 * a Calendar for callers that need the moment as a date.
 */
package com.lansatra.goje.healthcare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.SportInfo;
import com.lansatra.goje.healthcare.utils.Tools;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class BuiltHistoryAdapter extends SimpleHistoryAdapter<SportInfo> {

	public BuiltHistoryAdapter(Context context) {
		super(context, new ArrayList<SportInfo>());
	}

	@Override
	public void setData(SportInfo data) {
		super.setData(data);

		// Uses the same descending lexical order as the breath history, so "b" comes before "a".
		// Both "time" strings must be non-null, or compareTo throws NullPointerException.
		Collections.sort(this.data, new Comparator<SportInfo>() {
			@Override
			public int compare(SportInfo si1, SportInfo si2) {

				String str1 = si1.getString("time");
				String str2 = si2.getString("time");

				return -str1.compareTo(str2);
			}
		});
	}

	/**
	 * Parses the row's time through Tools.getTimeFromStr. On ParseException the trace is printed
	 * and the Calendar keeps the current time set by Calendar.getInstance, so callers get a
	 * Calendar rather than null.
	 */
	public Calendar getCalendar(int position) {
		SportInfo sportInfo = (SportInfo) getItem(position);
		String timeStr = sportInfo.getTime();
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTimeInMillis(Tools.getTimeFromStr(timeStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.item_history_built, null);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.steps = (TextView) convertView.findViewById(R.id.steps);
			holder.calorie = (TextView) convertView.findViewById(R.id.calorie);
			holder.details = (Button) convertView.findViewById(R.id.details);

			holder.top = (ImageView) convertView
					.findViewById(R.id.item_time_top);
			holder.bottom = (ImageView) convertView
					.findViewById(R.id.item_time_bottom);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.item_time_icon);
			holder.horizontal = (ImageView) convertView
					.findViewById(R.id.horizontal);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		if (position == 0) {
			holder.top.setVisibility(View.GONE);
		} else {
			holder.top.setVisibility(View.VISIBLE);
		}

		// The last row has nothing below it, so its lower and horizontal connectors are hidden. A
		// one-item list hides every connector.
		if (position == data.size() - 1) {
			holder.bottom.setVisibility(View.GONE);
			holder.horizontal.setVisibility(View.GONE);
		} else {
			holder.bottom.setVisibility(View.VISIBLE);
			holder.horizontal.setVisibility(View.VISIBLE);
		}

		SportInfo si = (SportInfo) getItem(position);

		String str = si.getTime();
		// Only the text before the first space is shown, so "A B" displays "A"; a string with no
		// space is shown whole.
		String[] temp = str.split(" ");
		holder.time.setText(temp[0]);
		// Appending "" makes setText show the number itself rather than treat an int as a string
		// resource id.
		holder.steps.setText(si.getSteps() + "");
		holder.calorie.setText(si.getCalorie() + "");

		// The loop runs its body at most once. An empty list attaches no handler, whereas
		// listeners.get(0) would throw.
		if (null != listeners) {
			// only the first listener is used
			for (final OnChildWidgetListener listener : listeners) {
				holder.details.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onChildClick(position);
					}

				});
				break;
			}
		}

		return convertView;
	}

	class Holder {
		TextView time;
		TextView steps;
		TextView calorie;
		Button details;
		ImageView top;
		ImageView bottom;
		ImageView icon;
		ImageView horizontal;
	}
}
