package com.lansatra.goje.healthcare.adapter;

import android.widget.BaseAdapter;

/**
 * The adapter ImageHorizontalScrollView takes its children from, through getCount and
 * getView(position, null, parent); a subclass supplies the images.
 */
public abstract class ImageHorizontalScrollAdapter extends BaseAdapter {
}
