/*
 * Shows six health scores in a grid, each with its title, a verbal rating and the raw number in
 * brackets. values and titles are parallel lists indexed by position. getView reads both, and
 * getContent picks a rating function by position; each function maps the number to a string
 * resource through fixed bands.
 */
package com.lansatra.goje.healthcare.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lansatra.goje.healthcare.R;

import java.util.ArrayList;

public class MyGridAdapter extends BaseAdapter {

	private final static String TAG = MyGridAdapter.class.getSimpleName();
	/**
	 * Ratings for cardiac functional age values 1 to 5, indexed by value - 1.
	 */
	private int[] functionAge = { 
			R.string.cardiac_functional_age1,
			R.string.cardiac_functional_age2,
			R.string.cardiac_functional_age3,
			R.string.cardiac_functional_age4,
			R.string.cardiac_functional_age5, };

	/**
	 * The row count comes from values, so titles must be at least as long.
	 */
	private ArrayList<Integer> values;
	private ArrayList<String> titles;
	private LayoutInflater mInflater;
	private final Context context;

	public MyGridAdapter(Context context, ArrayList<Integer> values, ArrayList<String> titles) {
		super();
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.values = values;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_grid, null);
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.item_content);
			holder.value = (TextView) convertView
					.findViewById(R.id.item_content_value);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(titles.get(position));

		int value = values.get(position);

		// the balance value (position 5) is stored multiplied by 100
		if (position == 5) {
			// The cast makes this float division. For example, 125 becomes 1.25, is rated
			// para_sympathetic_nerve_balance2 and shows "(1.25)". Integer division would give 1
			// instead.
			float v = (float) value / 100;
			
			holder.content.setText(getContent(position, v));
			holder.value.setText("(" + v + ")");
		} else {
			// The int widens to float here and each rating function casts it back, so whole values
			// pass through unchanged.
			holder.content.setText(getContent(position, value));
			holder.value.setText("(" + value + ")");
		}

		return convertView;
	}

	private String getContent(int position, float value) {
		String content = "";
		// Positions outside 0 to 5 match no case and yield an empty string.
		switch (position) {
		case 0:
			content = getCardiacFunctionalAge((int) value);
			break;
		case 1:
			content = getFatigue((int) value);
			break;
		case 2:
			content = getPhysicalMentalLoad((int) value);
			break;
		case 3:
			content = getMental((int) value);
			break;
		case 4:
			content = getPhysicalQuality((int) value);
			break;
		case 5:
			content = getPara_SympatheticNerveBalance(value);
			break;
		}

		return content;
	}

	// 平静度
	private String getMental(int value) {
		String str;
		// Four bands: up to 25, 26 to 50, 51 to 75 and above 75. For example, 60 gives mental3,
		// and negative values land in the first band.
		if (value <= 25) {
			str = getString(R.string.mental1);
		} else if (value > 25 && value <= 50) {
			str = getString(R.string.mental2);
		} else if (value > 50 && value <= 75) {
			str = getString(R.string.mental3);
		} else if (value > 75) {
			str = getString(R.string.mental4);
		} else {
			str = "";
			Log.e(TAG, "the value of mental is error");
		}

		return str;
	}

	// 疲劳度
	private String getFatigue(int value) {
		String str;
		// Same four bands as the mental rating: 80 gives fatigue4 and 25 gives fatigue1.
		if (value <= 25) {
			str = getString(R.string.fatigue1);
		} else if (value > 25 && value <= 50) {
			str = getString(R.string.fatigue2);
		} else if (value > 50 && value <= 75) {
			str = getString(R.string.fatigue3);
		} else if (value > 75) {
			str = getString(R.string.fatigue4);
		} else {
			str = "";
			Log.e(TAG, "the value of fatigue is error");
		}

		return str;
	}

	// 体力脑力负荷
	private String getPhysicalMentalLoad(int value) {
		String str;
		// Same four bands: 26 gives physical_mental_load2 and 76 gives physical_mental_load4.
		if (value <= 25) {
			str = getString(R.string.physical_mental_load1);
		} else if (value > 25 && value <= 50) {
			str = getString(R.string.physical_mental_load2);
		} else if (value > 50 && value <= 75) {
			str = getString(R.string.physical_mental_load3);
		} else if (value > 75) {
			str = getString(R.string.physical_mental_load4);
		} else {
			str = "";
			Log.e(TAG, "the value of physical and mental load is error");
		}

		return str;
	}

	// 体力程度
	private String getPhysicalQuality(int value) {
		String str;
		// Five bands of 20. For example, 41 gives physical_quality3 and 81 gives
		// physical_quality5.
		if (value <= 20) {
			str = getString(R.string.physical_quality1);
		} else if (value > 20 && value <= 40) {
			str = getString(R.string.physical_quality2);
		} else if (value > 40 && value <= 60) {
			str = getString(R.string.physical_quality3);
		} else if (value > 60 && value <= 80) {
			str = getString(R.string.physical_quality4);
		} else if (value > 80) {
			str = getString(R.string.physical_quality5);
		} else {
			str = "";
			Log.e(TAG, "the value of physical quality is error");
		}

		return str;
	}

	// 心功能年龄
	private String getCardiacFunctionalAge(int value) {
		String str = "";
		// Values outside 1 to 5 are logged and yield "" instead of indexing past functionAge. For
		// example, 2 reads functionAge[1], which is cardiac_functional_age2.
		if (value < 1 || value > 5) {
			Log.e(TAG, "the value of cardiac functional age is error");
		} else {
			str = getString(functionAge[value - 1]);
		}

		return str;
	}

	// 交感自律神经平衡
	private String getPara_SympatheticNerveBalance(float value) {
		String str;
		// Bands end at 0.80, 1.5 and 4, with a fourth band above 4. For example, 2.0 gives
		// para_sympathetic_nerve_balance3 and 0.80 itself gives para_sympathetic_nerve_balance1.
		if (value <= 0.80f) {
			str = getString(R.string.para_sympathetic_nerve_balance1);
		} else if (value > 0.80f && value <= 1.5f) {
			str = getString(R.string.para_sympathetic_nerve_balance2);
		} else if (value > 1.5f && value <= 4f) {
			str = getString(R.string.para_sympathetic_nerve_balance3);
		} else if (value > 4f) {
			str = getString(R.string.para_sympathetic_nerve_balance4);
		} else {
			str = "";
			Log.e(TAG, "the value of para-sympathetic nerve balance is error");
		}

		return str;
	}

	private String getString(int id) {
		return context.getString(id);
	}

	private class ViewHolder {
		TextView title;
		TextView content;
		TextView value;
	}
}
