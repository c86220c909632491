/*
 * Shows each contact as an avatar row and reuses recycled rows through a small holder that caches
 * the avatar ImageView. The row at selectedCell, a position held by the base adapter, gets the
 * theme colour on tablets. Every other row gets the default selector.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.galdaro.nmcorekit.abstracts.NMCell;
import com.lordetia.intouch.R;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.UserObj;

import java.util.List;

public class ContactHomeAdapter extends NMArrayAdapter<ContactItem> {

  public ContactHomeAdapter(Context context, List<ContactItem> objects) {
    super(context, objects);
  }

  @Override public View getView(int i, View convertView, ViewGroup viewGroup) {
    final ContactItem item = getItem(i);
    UserObj user = item.getUserObj();
    ViewHolder viewHolder;

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_contact_home, viewGroup, false);

      viewHolder = new ViewHolder(getContext(), convertView);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    // Clears the image left by the row this view showed before, so the previous contact's avatar
    // does not remain while showAvatar sets this user's.
    viewHolder.imgView.setImageBitmap(null);
    user.showAvatar(viewHolder.imgView);
    // Both branches set a background, because a recycled view may still carry the highlight from
    // an earlier position.
    if (selectedCell == i && MxTApplication.isTablet()) {
      convertView.setBackgroundResource(R.color.common_theme);
    } else {
      convertView.setBackgroundResource(R.drawable.selector_list_item_bg);
    }
    return convertView;
  }

  /**
   * Holder stored as the row's tag. It finds the avatar view in initUIComponents.
   */
  private class ViewHolder extends NMCell {
    public ImageView imgView;

    public ViewHolder(Context context, View rootView) {
      super(context, rootView);
    }

    @Override protected void initUIComponents(View rootView) {
      imgView = (ImageView) rootView.findViewById(R.id.imgv_avatar);
    }
  }
}
