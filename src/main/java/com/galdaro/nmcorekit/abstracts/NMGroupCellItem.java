package com.galdaro.nmcorekit.abstracts;

import java.util.ArrayList;
import java.util.List;

/**
 * A group row of NMExpandableListAdapter, holding its child items.
 */
public class NMGroupCellItem<T> extends NMCellItem {
    private final List<T> childs = new ArrayList<T>();

    public List<T> getChilds() {
        return childs;
    }
}
