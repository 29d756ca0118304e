package com.lansatra.goje.healthcare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the history lists: holds the records and the listeners of the row buttons, registered
 * in order (a subclass reads them by index).
 */
public abstract class SimpleHistoryAdapter<T> extends BaseAdapter {

    protected List<T> data;
    protected LayoutInflater mInflater;
    /**
     * Null until a listener is registered.
     */
    protected List<OnChildWidgetListener> listeners;

    public SimpleHistoryAdapter(Context context, ArrayList<T> data) {
        this.mInflater = LayoutInflater.from(context);
        // The list is kept by reference, not copied, so setData also changes the caller's list.
        this.data = data;
    }

    /**
     * Adds one record; subclasses sort after calling this.
     */
    public void setData(T item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void addOnChildWidgetListener(OnChildWidgetListener listener) {
        // Created on the first registration. A subclass must check for null before reading
        // listeners.
        if (listeners == null) {
            listeners = new ArrayList<OnChildWidgetListener>();
        }
        listeners.add(listener);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id changes when a subclass re-sorts the records.
        return position;
    }

    public interface OnChildWidgetListener {
        void onChildClick(int position);
    }
}
