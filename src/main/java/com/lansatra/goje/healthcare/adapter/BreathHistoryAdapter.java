/*
 * Lists breath records as a timeline, ordered by their "time" string with the greatest first. Each
 * setData call hands one record to the base adapter and then re-sorts the shared data list.
 * getView binds rows from that list, hides the connector images at both ends, and sends the row's
 * details button to the first child listener with the row position.
 */
package com.lansatra.goje.healthcare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.data.BreathInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BreathHistoryAdapter extends SimpleHistoryAdapter<BreathInfo> {

	/**
	 * Indexed by the record's level, so getLevel must return 0 to 3; any other value throws
	 * ArrayIndexOutOfBoundsException in getView.
	 */
	private int[] levelId = { R.string.primary, R.string.intermediate,
			R.string.senior, R.string.explosiveness };

	public BreathHistoryAdapter(Context context) {
		super(context, new ArrayList<BreathInfo>());
	}

	@Override
	public void setData(BreathInfo data) {
		super.setData(data);

		// Re-sorting after every insert keeps positions in step with what getView and the click
		// callbacks report. The negated compareTo gives descending lexical order, so "b" sorts
		// before "a", and a null "time" string throws NullPointerException.
		Collections.sort(this.data, new Comparator<BreathInfo>() {
			@Override
			public int compare(BreathInfo bi1, BreathInfo bi2) {

				String str1 = bi1.getString("time");
				String str2 = bi2.getString("time");

				return -str1.compareTo(str2);
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.item_history_breath, null);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.level = (TextView) convertView.findViewById(R.id.level);
			holder.mark = (TextView) convertView.findViewById(R.id.mark);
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

		// With a single item, position 0 is also the last row, so all three connector images are
		// hidden.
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

		BreathInfo bi = (BreathInfo) getItem(position);
		holder.time.setText(bi.getTime());
		// Appending "" turns the number into text. If the mark is an int passed directly, setText
		// would look it up as a string resource id.
		holder.mark.setText(bi.getMark() + "");
		holder.level.setText(levelId[bi.getLevel()]);

		// A non-null listeners list must hold at least one entry. The handler is reattached on
		// every bind, so a recycled row reports its current position.
		if (null != listeners) {
			final OnChildWidgetListener listener = listeners.get(0);
			holder.details.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					listener.onChildClick(position);
				}
			});
		}

		return convertView;
	}

	class Holder {
		TextView time;
		TextView level;
		TextView mark;
		Button details;
		ImageView top;
		ImageView bottom;
		ImageView icon;
		ImageView horizontal;
	}

}
