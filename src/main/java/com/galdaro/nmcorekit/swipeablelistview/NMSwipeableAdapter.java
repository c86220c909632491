/*
 * An array adapter that wraps each row in the item_swipe layout and lets subclasses fill its
 * parts. For a new row it inflates the layout, builds an NMSwipeableCell, stores it as a tag and
 * wires the delete frame to the list view's listener. It then attaches the content, left and right
 * views that subclasses return. Recycled rows reuse the stored cell. Every row then has its side
 * frames shown or hidden from its item's swipe state, its content offset reset, and is handed to
 * loadData.
 */
package com.galdaro.nmcorekit.swipeablelistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.galdaro.nmcorekit.abstracts.NMCellItem;
import com.galdaro.nmuikit.R;

import java.util.List;

public abstract class NMSwipeableAdapter<T extends NMCellItem> extends NMArrayAdapter<T> implements NMSwipeableListView.NMSwipeableListViewCallback {

    /**
     * Must be set through setListView before the first row is created, because getView asks it for
     * the delete click listener.
     */
    private NMSwipeableListView mListView;
    private static final int TAG_KEY = R.id.nmcell_view_content;

    public NMSwipeableAdapter(Context context, List<T> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NMCellItem cellItem = getItem(position);

        NMSwipeableCell swipeableCell;

        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_swipe,parent,false);
            swipeableCell = new NMSwipeableCell(getContext(),convertView);

            // The tag is keyed with a resource id, so it does not clash with other tags on the
            // row.
            convertView.setTag(TAG_KEY,swipeableCell);

            swipeableCell.btDelete.setOnClickListener(mListView.makeDeleteOnClickListener());

            View contentView = getContentView(convertView,position,parent);
            View leftView = getLeftView(convertView,position,parent);
            View rightView = getRightView(convertView,position,parent);

            swipeableCell.setView(contentView,rightView,leftView);

        }else{

            swipeableCell = (NMSwipeableCell) convertView.getTag(TAG_KEY);
        }

        // A recycled view without the tag gets a new cell bound to it, but no content views, side
        // views or delete listener are attached.
        if (swipeableCell == null){
            swipeableCell = new NMSwipeableCell(getContext(),convertView);
        }

        if (swipeableCell.leftLayout != null){
            // For example, an item swiping right shows only the left frame. An item swiping left
            // shows the delete frame if canDelete is true, otherwise the right frame. An item that
            // is not swiping hides all three.
            int visibility = (cellItem.isSwiping() && cellItem.isSwipeToRight()) ? View.VISIBLE : View.INVISIBLE ;
            swipeableCell.leftLayout.setVisibility(visibility);
        }

        if (swipeableCell.rightLayout != null){
            int visibility = (cellItem.isSwiping() && !cellItem.isSwipeToRight() && !cellItem.canDelete()) ? View.VISIBLE : View.INVISIBLE ;
            swipeableCell.rightLayout.setVisibility(visibility);
        }

        if (swipeableCell.btDelete != null){
            int visibility = (cellItem.isSwiping() && !cellItem.isSwipeToRight() && cellItem.canDelete()) ? View.VISIBLE : View.INVISIBLE ;
            swipeableCell.btDelete.setVisibility(visibility);
        }

        // A recycled row may still carry a swipe offset from an earlier position, so the content
        // is moved back to rest.
        if (swipeableCell.contentLayout.getTranslationX() != 0){
            swipeableCell.contentLayout.setTranslationX(0);
        }

        loadData(convertView,position,parent);

        return convertView;
    }

    /**
     * The default hooks return null, which leaves the matching frame empty.
     */
    protected View getLeftView(View convertView,int position,ViewGroup parent){
        return null;
    }

    protected View getRightView(View convertView,int position,ViewGroup parent){
        return null;
    }

    protected View getContentView(View convertView,int position,ViewGroup parent){
        return null;
    }

    protected void loadData(View convertView,int position,ViewGroup parent){

    }

    /**
     * Builds and fills a cell without storing it on the view; getView does not call this.
     */
    protected void setView(View convertView, int position, ViewGroup parent){
        NMSwipeableCell swipeableCell = new NMSwipeableCell(getContext(),convertView);

        View contentView = getContentView(convertView,position,parent);
        View leftView = getLeftView(convertView,position,parent);
        View rightView = getRightView(convertView,position,parent);

        swipeableCell.setView(contentView,rightView,leftView);
    }

    @Override
    public boolean canTouch() {
        return true;
    }

    /**
     * When a list view is attached, removeCurrentData runs before the base refresh; with none
     * attached, only the refresh happens.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mListView != null){
           mListView.removeCurrentData();
        }
        super.notifyDataSetChanged();
    }

    public NMSwipeableListView getListView() {
        return mListView;
    }

    public void setListView(NMSwipeableListView listView) {
        mListView = listView;
    }
}
