/*
 * Dialog that lists the strings the caller passes in and highlights one row. The caller sets
 * selectedPosition before display, and loadData applies it as the highlight. initData builds the
 * adapter and initUIComponents attaches it to the list. Tapping a row highlights it, reports its
 * index to the callback and closes the dialog.
 */
package com.lordetia.intouch.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDialog;
import com.lordetia.intouch.adapters.StatusAdapter;

import java.util.ArrayList;

public class GmtDialog extends MxTDialog {

    private GmtPopoverCallback callback;
    private ListView listView;
    private ArrayList<String> initObjects;
    private StatusAdapter adapter;
    /**
     * Defaults to 0, so the first row is highlighted when setSelectedPosition is never called.
     */
    private int selectedPosition;

    public GmtDialog(Context context, View actionView,
                     ArrayList<String> objects, Point popoverLayoutSize,
                     GmtPopoverCallback callback) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initObjects = objects;
        this.callback = callback;
    }

    @Override
    protected void initRootView() {
        setContentView(R.layout.popover_gmt);
    }

    @Override
    protected void initData() {
        // The adapter is created here rather than in initUIComponents, which only attaches it, so
        // initData must run before initUIComponents.
        adapter = new StatusAdapter(getContext(), initObjects);

    }

    @Override
    protected void initUIComponents(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.lv_gmt);
        listView.setAdapter(adapter);
    }

    @Override
    protected void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                setSelectedRow(position);

            }
        });

    }

    @Override
    protected void loadData() {
        adapter.setSelectedCell(selectedPosition);

    }

    /**
     * The callback gets the row index, not the string, so the caller maps it back to the list it
     * supplied. The dialog closes after each choice.
     */
    private void setSelectedRow(int position) {
        adapter.setSelectedCell(position);
        if (callback != null) {
            callback.onGmtSelected(position);
        }
        dismiss();
    }

    /**
     * This value is read only in loadData, so it affects the highlight only if it is set before
     * loadData runs.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public interface GmtPopoverCallback {
        void onGmtSelected(int selectedIndex);
    }

}
