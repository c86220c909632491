/*
 * A row holder for the swipe layout that looks up the content, left, right and delete frames and
 * lets callers place their own views inside them.
 */
package com.galdaro.nmcorekit.swipeablelistview;

import android.content.Context;
import android.view.View;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.galdaro.nmuikit.R;

public class NMSwipeableCell extends NMCell{
    public NMSwipeFrame contentLayout;
    public NMSwipeFrame leftLayout;
    public NMSwipeFrame rightLayout;
    public NMSwipeFrame btDelete;

    public NMSwipeableCell(Context context,View contentView) {
        super(context, contentView);
    }

    @Override
    protected void initUIComponents(View view) {

        contentLayout = (NMSwipeFrame) view.findViewById(R.id.nmcell_view_content);
        leftLayout = (NMSwipeFrame) view.findViewById(R.id.nmcell_view_left);
        rightLayout = (NMSwipeFrame) view.findViewById(R.id.nmcell_view_right);
        btDelete = (NMSwipeFrame) view.findViewById(R.id.nmcell_view_delete);

        // Only the content frame lets touches reach its children; the side and delete frames keep
        // the default and intercept touches. Any frame missing from the layout stays null.
        if (contentLayout != null){
            contentLayout.setCanTouch(true);
        }

    }

    /**
     * Parameters come in content, right, left order. Each view is added only when both it and its
     * frame are non-null.
     */
    public void setView(View cview, View rightView, View leftView){

        if (cview != null && contentLayout != null){
            contentLayout.addView(cview);
        }
        if (leftView != null && leftLayout != null){
            leftLayout.addView(leftView);
        }
        if (rightView != null && rightLayout != null){
            rightLayout.addView(rightView);
        }
    }


}
