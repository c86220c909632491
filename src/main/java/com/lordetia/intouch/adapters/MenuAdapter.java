/*
 * Builds a navigation menu with two row kinds, section titles and regular cells, chosen by each
 * MenuItem's type. getItemViewType reports that type, so the list recycles only rows of the same
 * kind, which lets getView cast a recycled view's tag to the matching holder. Regular cells also
 * show an optional toggle and take a selected state from the inherited selectedCell.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.MenuCell;
import com.lordetia.intouch.cells.MenuTitleCell;
import com.lordetia.intouch.models.MenuItem;

import java.util.ArrayList;

public class MenuAdapter extends NMArrayAdapter<MenuItem> {

	public MenuAdapter(Context context, ArrayList<MenuItem> objects) {
		super(context, objects);
	}

	@Override
	public int getViewTypeCount() {
		// Android requires every value from getItemViewType to lie between 0 and this count minus
		// one, so item types must be 0 or 1.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		MenuItem item = getItem(position);
		if (item != null) {
			return item.getType();
		}
		// A null item falls back to type 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = getItem(position);
		if (item.getType() == MenuTitleCell.reuseIdentifier) {
			MenuTitleCell menuTitleCell;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_menu_section, parent, false);
				// Title rows clear click and long-click handling, so they act as plain headers.
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
				convertView.setLongClickable(false);
				convertView.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.navigation_height));

				menuTitleCell = new MenuTitleCell(getContext(), convertView);
				convertView.setTag(menuTitleCell);
			} else {
				menuTitleCell = (MenuTitleCell) convertView.getTag();
			}
			menuTitleCell.textView.setText(item.getTitle());
		} else if (item.getType() == MenuCell.reuseIdentifier) {
			MenuCell menuCell;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_menu_cell, parent, false);
				convertView.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_menu_cell));

				menuCell = new MenuCell(getContext(), convertView);
				convertView.setTag(menuCell);
			} else {
				menuCell = (MenuCell) convertView.getTag();
			}
			// Both branches set visibility because a recycled cell keeps the toggle state of the
			// item it showed before.
			if (item.isOnOffCell()) {
				menuCell.toggle.setVisibility(View.VISIBLE);
			} else {
				menuCell.toggle.setVisibility(View.GONE);
			}
			menuCell.textView.setText(item.getTitle());
			// Only the row whose index equals selectedCell is marked selected; with selectedCell
			// 3, row 3 is selected and every other row is cleared.
			menuCell.textView.setSelected(selectedCell == position);
		}
		return convertView;
	}
}
