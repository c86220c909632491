package com.lordetia.intouch.models;

import com.galdaro.nmcorekit.abstracts.NMCellItem;

/**
 * A row of the menu list: a title, a section header, or a row with an on/off switch.
 */
public class MenuItem extends NMCellItem {

    private boolean section;

    private boolean onOffCell;

    public void setSection(boolean section) {
        this.section = section;
    }

    public boolean isOnOffCell() {
        return onOffCell;
    }

    public void setOnOffCell(boolean onOffCell) {
        this.onOffCell = onOffCell;
    }
}
