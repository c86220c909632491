package com.galdaro.nmcorekit.abstracts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter over the given list (kept, not copied) with a shared inflater and a highlighted
 * row. Subclasses build their rows in getView, so no row layout is passed to ArrayAdapter.
 */
public class NMArrayAdapter<T> extends ArrayAdapter<T> {
    protected LayoutInflater inflater;
    /**
     * Position of the highlighted row; -1 means none.
     */
    protected int selectedCell = -1;

    public NMArrayAdapter(Context context, List<T> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Refreshes the views so the new selection is shown.
     */
    public void setSelectedCell(int position) {
        selectedCell = position;
        notifyDataSetChanged();
    }
}
