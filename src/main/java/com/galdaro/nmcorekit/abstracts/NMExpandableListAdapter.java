/*
 * Base adapter for a two-level expandable list whose groups are NMGroupCellItem entries, each
 * carrying its own child list; group and child lookups index straight into those lists. It also
 * remembers one selected group item, and changing the selection refreshes the list so subclass
 * views can mark it.
 */
package com.galdaro.nmcorekit.abstracts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

public abstract class NMExpandableListAdapter<T> extends BaseExpandableListAdapter {
    protected LayoutInflater inflater;
    private List<? extends NMGroupCellItem<T>> items;
    private Context context;
    /**
     * Null means nothing is selected; it changes only through setSelectedCell.
     */
    private NMGroupCellItem<T> selectedCell;

    public NMExpandableListAdapter(Context context, List<? extends NMGroupCellItem<T>> listItems) {
        items = listItems;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedCell = null;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this does no bounds check, so an out-of-range group index
        // throws.
        return items.get(groupPosition).getChilds().get(childPosition);
    }

    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a null list, an index past the end or a null group; for example, group 5
        // of a 3-item list gives 0.
        return items != null && items.size() > groupPosition && items.get(groupPosition) != null ?
                items.get(groupPosition).getChilds().size() : 0;
    }

    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    public int getGroupCount() {
        return items == null ? 0 : items.size();
    }

    public boolean hasStableIds() {
        return false;
    }

    public Context getContext() {
        return context;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public NMGroupCellItem<T> getSelectedCell() {
        return selectedCell;
    }

    /**
     * Refreshes the list so views can redraw their selected state.
     */
    public void setSelectedCell(NMGroupCellItem<T> selectedCell) {
        this.selectedCell = selectedCell;
        notifyDataSetChanged();
    }
}
