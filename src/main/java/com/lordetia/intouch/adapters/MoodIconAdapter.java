/*
 * Shows mood icons, drawing icons of type OTHER as a thumbnail cropped to fill the view and every
 * other type as its bundled image resource, centered inside the view.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.objects.MoodIconObj;

import java.util.List;

public class MoodIconAdapter extends NMArrayAdapter<MoodIconObj> {

    public MoodIconAdapter(Context context, List<MoodIconObj> objects) {
        super(context, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imgvIcon;

        MoodIconObj mMoodIcon = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_moodicon, parent, false);
            imgvIcon = (ImageView) convertView.findViewById(R.id.imgv_moodicon);
            // The ImageView itself is kept as the tag, so recycled rows skip the findViewById
            // lookup.
            convertView.setTag(imgvIcon);

        } else {
            imgvIcon = (ImageView) convertView.getTag();
        }

        // Scale type is set in both branches, since a recycled view keeps the one used for its
        // previous icon.
        if (mMoodIcon.type == MoodIconObj.MoodIconType.OTHER) {
            imgvIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mMoodIcon.showThumbnail(imgvIcon, 0);
        } else {
            imgvIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgvIcon.setImageResource(mMoodIcon.getImageResource());
        }

        return convertView;
    }
}
