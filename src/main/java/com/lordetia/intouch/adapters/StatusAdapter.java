/*
 * Lists status strings as selectable rows; the row at the inherited selectedCell index is marked
 * selected and gets a drawable at its right.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.StatusCell;

import java.util.ArrayList;

public class StatusAdapter extends NMArrayAdapter<String> {

	public StatusAdapter(Context context, ArrayList<String> objects) {
		super(context, objects);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int resource = R.layout.list_item_status;

		StatusCell statusCell;
		// A StatusCell is built once per inflated row and kept in its tag for when the row is
		// recycled.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			convertView.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.status_item_height));

			statusCell = new StatusCell(getContext(), convertView);
			convertView.setTag(statusCell);
			
		} else {
			statusCell = (StatusCell) convertView.getTag();
		}

		statusCell.tvStatus.setText(getItem(position));
		statusCell.tvStatus.setSelected(position == selectedCell);
		// Rows that are not selected get null in that slot, which also clears a drawable a
		// recycled row may still carry from when it was the selected one.
		statusCell.tvStatus
				.setCompoundDrawables(null, null, position == selectedCell ? statusCell.drawable : null, null);

		return convertView;
	}
}
