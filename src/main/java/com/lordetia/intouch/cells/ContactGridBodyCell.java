/*
 * Binds one grid section of contacts: a header title from the item's header and a grid filled from
 * its contact list, with one participant id marked as selected. setDatas relies on the header and
 * grid views that initUIComponents looked up from the row.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;
import com.lordetia.intouch.adapters.ContactGridBodyAdapter;
import com.lordetia.intouch.customviews.MxTGridView;
import com.lordetia.intouch.models.ContactGridItem;

public class ContactGridBodyCell extends NMCell {
	public MxTGridView gridView;
	public ContactGridBodyAdapter adapter;
	public TextView tvHeader;

	public ContactGridBodyCell(Context context, View row) {
		super(context, row);
	}

	@Override
	protected void initUIComponents(View row) {
		gridView = (MxTGridView) row.findViewById(R.id.gv_contact_grid);
		gridView.setExpanded(true);
		tvHeader = (TextView) row.findViewById(R.id.tv_header);
	}

	public void setDatas(ContactGridItem contactGridItem, String participantId) {
		tvHeader.setText(contactGridItem.headerItem.getTitle());
		// A new adapter is built on every call, so a reused cell never keeps the previous item's
		// contacts or selected id.
		adapter = new ContactGridBodyAdapter(context, contactGridItem.listContactItems);
		adapter.setSelectedId(participantId);
		gridView.setAdapter(adapter);
	}

}
