/*
 * Backs an image picker grid in which each item pairs a file path with a selection flag.
 * addImageList appends items and setItemChecked sets a flag. getView loads the file into the row's
 * ImageView through Universal Image Loader and mirrors the flag in the row's checkbox.
 */
package com.lansatra.goje.healthcare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lansatra.goje.healthcare.R;
import com.lansatra.goje.healthcare.utils.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class PickAdapter extends BaseAdapter {
	
	private List<PickItem> list = new ArrayList<PickItem>();
	
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public PickAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoaderHelper.getImageLoder(context);
		this.options = ImageLoaderHelper.getOptions();
	}
	
	/**
	 * Appends without checking for repeats, so a path passed twice becomes two items.
	 */
	public void addImageList(List<String> paths) {
		
		for (String path : paths) {
			PickItem item = new PickItem();
			item.path = path;
			list.add(item);
		}
	}
	
	/**
	 * Changes only the model; the checkbox shows the new value once getView binds that row again.
	 */
	public void setItemChecked(boolean checked, int position) {
		list.get(position).isSelected = checked;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PickItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();

			convertView = mInflater.inflate(R.layout.item_pick, null);

			holder.imageView = (ImageView) convertView
					.findViewById(R.id.item_image);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// FILE.wrap adds the file scheme so the loader reads the path from local storage.
		imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(list.get(position).path), holder.imageView, options);
		// Set on every bind because a recycled row would otherwise show another item's check
		// state.
		holder.checkBox.setChecked(list.get(position).isSelected);

		return convertView;
	}

	class Holder {
		ImageView imageView;
		CheckBox checkBox;
	}
	
	public static class PickItem {
		public String path;
		public boolean isSelected;
	}
}
