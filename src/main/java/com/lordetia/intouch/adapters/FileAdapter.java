/*
 * Lists File objects, binding each one to a row through a FileCell view holder.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.FileCell;

import java.io.File;
import java.util.List;

public class FileAdapter extends NMArrayAdapter<File> {

	public FileAdapter(Context context, List<File> objects) {
		super(context, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileCell fileCell;
		// A row is inflated and paired with a new FileCell only when there is no view to recycle;
		// recycled rows reuse the FileCell in their tag, and every row is rebound with setData.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_file, parent, false);
			fileCell = new FileCell(getContext(), convertView);
			convertView.setTag(fileCell);

		} else {
			fileCell = (FileCell) convertView.getTag();
		}

		fileCell.setData(getItem(position));

		return convertView;
	}
}
