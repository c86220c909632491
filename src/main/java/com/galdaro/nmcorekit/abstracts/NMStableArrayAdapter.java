/*
 * Array adapter that gives each item an ID equal to its starting position, recorded in a map at
 * construction, so the ID follows the item rather than its current position.
 */
package com.galdaro.nmcorekit.abstracts;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

public class NMStableArrayAdapter<T> extends NMArrayAdapter<T> {

	HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();
	final int INVALID_ID = -1;

	public NMStableArrayAdapter(Context context, List<T> objects) {
		super(context, objects);
		for (int i = 0; i < objects.size(); ++i) {
			mIdMap.put(objects.get(i), i);
		}
	}

	@Override
	public long getItemId(int position) {
		long itemId = INVALID_ID;
		// Bounds use the map size; equal items share one key holding the last index, so [a,b,a]
		// maps a to 2 and b to 1, and the size is 2.
		if (position >= 0 && position < mIdMap.size()) {
			T item = getItem(position);
			itemId = mIdMap.get(item);
		}
		return itemId;
	}

	@Override
	public boolean hasStableIds() {
		// Reports stable IDs only below API 21.
		return Build.VERSION.SDK_INT < 21;
	}

}
