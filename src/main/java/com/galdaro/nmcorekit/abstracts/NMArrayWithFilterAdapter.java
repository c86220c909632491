/*
 * Array adapter that keeps a full list and a separate shown list, and serves item, count and ID
 * lookups from the shown one. NMFilter walks the full list with the overridable search test, and
 * publishResults swaps the matches in as the new shown list and refreshes the view.
 */
package com.galdaro.nmcorekit.abstracts;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public abstract class NMArrayWithFilterAdapter<T> extends NMArrayAdapter<T> {
    /**
     * The caller's list itself, not a copy; filtering reads only from here.
     */
    private List<T> originalList;

    /**
     * What the adapter currently shows; replaced as a whole after each filter run.
     */
    private ArrayList<T> itemList;

    private NMFilter filter;

    public NMArrayWithFilterAdapter(Context context, List<T> objects) {
        super(context, objects);
        originalList = objects;
        itemList = new ArrayList<T>();
        itemList.addAll(objects);
    }

    @Override
    public T getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public void clear() {
        super.clear();
        itemList.clear();
    }

    @Override
    public void add(T object) {
        super.add(object);
        itemList.add(object);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new NMFilter();
        }
        return filter;
    }

    /**
     * By default this keeps every item, so any non-empty constraint matches all items until a
     * subclass overrides it.
     */
    protected boolean search(T object, CharSequence keyword) {
        return true;
    }

    protected class NMFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint restores the full list as a fresh copy, so later edits to
            // the shown list stay off originalList.
            if (constraint == null || constraint.length() == 0) {
                results.count = originalList.size();
                results.values = new ArrayList<T>(originalList);
            } else {
                ArrayList<T> resultList = new ArrayList<T>();
                for (int i = 0; i < originalList.size(); i++) {
                    T object = originalList.get(i);
                    if (search(object, constraint)) {
                        resultList.add(object);
                    }
                }
                results.count = resultList.size();
                results.values = resultList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Both branches of performFiltering store an ArrayList<T>, which this cast relies on.
            itemList = (ArrayList<T>) results.values;
            notifyDataSetChanged();
        }
    }
}
