/*
 * Header row of a contact group that looks up the group name label, chat and discussion icons, and
 * rename and delete labels. No binding is done here; callers fill and wire the public fields.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;

public class ContactGroupCellHeader extends NMCell {
	public static int reuseIdentifier = 1;
	public TextView groupName, tvRename, tvDelete;
	public ImageView imgvChat, imgvDiscussion;

	public ContactGroupCellHeader(Context context, View convertView) {
		super(context, convertView);
	}

	@Override
	protected void initUIComponents(View view) {
		groupName = (TextView) view.findViewById(R.id.tv_group_name);
		imgvChat = (ImageView) view.findViewById(R.id.imgv_chat);
		imgvDiscussion = (ImageView) view.findViewById(R.id.imgv_discussion);
		tvDelete = (TextView) view.findViewById(R.id.tv_delete);

		// The rename field is looked up by the tv_add id, so the layout must keep that id for
		// tvRename to resolve.
		tvRename = (TextView) view.findViewById(R.id.tv_add);
	}

}
