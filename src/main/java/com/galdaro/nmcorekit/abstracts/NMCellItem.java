package com.galdaro.nmcorekit.abstracts;

/**
 * A list row's model: its kind (a cell's reuseIdentifier), title and swipe state.
 */
public class NMCellItem {
    private int type;
    private String title;
    private boolean swiping;
    private boolean swipeToRight;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * True when a left swipe shows the delete frame instead of the right frame.
     */
    public boolean canDelete() {
        return false;
    }

    public boolean isSwiping() {
        return swiping;
    }

    public void setSwiping(boolean swiping) {
        this.swiping = swiping;
    }

    public boolean isSwipeToRight() {
        return swipeToRight;
    }

    public void setSwipeToRight(boolean swipeToRight) {
        this.swipeToRight = swipeToRight;
    }
}
