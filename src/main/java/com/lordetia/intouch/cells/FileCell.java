/*
 * Shows one file entry: a folder icon for directories, the image itself for files whose extension
 * is in the image list, and a generic file icon otherwise, plus the file name. Padding and scale
 * type change with the case, so each bind sets them again.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;
import com.lordetia.intouch.defines.MxTDefine;

import java.io.File;
import java.util.Arrays;

public class FileCell extends NMCell {
	public ImageView imgvIcon;
	public TextView tvName;

	public FileCell(Context context, View row) {
		super(context, row);
	}

	@Override
	protected void initUIComponents(View row) {
		imgvIcon = (ImageView) row.findViewById(R.id.imgv_file_icon);
		tvName = (TextView) row.findViewById(R.id.tv_file_name);
	}

	public void setData(File file) {

		final int PADDING = 20;

		// Reset on every bind so a reused row that last showed an image preview returns to the
		// padded, centered icon.
		imgvIcon.setPadding(PADDING, PADDING, PADDING, PADDING);
		imgvIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		if (file.isDirectory()) {
			imgvIcon.setImageResource(R.drawable.ic_folder);
		} else {
			// The extension is the text after the last dot; with no dot, lastIndexOf returns -1
			// and the whole name is used, e.g. "README" gives "README".
			String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);

			// List contains uses equals, so the match is case-sensitive: "a.JPG" matches only if
			// the list holds "JPG".
			if (Arrays.asList(MxTDefine.IMAGE_EXTENSIONS).contains(ext)) {
				// Image previews drop the padding and crop to fill the view, unlike the folder and
				// file icons.
				imgvIcon.setPadding(0, 0, 0, 0);
				imgvIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgvIcon.setImageURI(Uri.fromFile(file));
			} else {
				imgvIcon.setImageResource(R.drawable.ic_file);
			}
		}

		tvName.setText(file.getName());
	}

}
