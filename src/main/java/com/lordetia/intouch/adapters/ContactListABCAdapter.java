/*
 * Backs a swipeable, alphabetised contact list that mixes header rows and contact rows, told apart
 * by comparing each item's type with ContactCell.reuseIdentifier. The swipeable base builds each
 * row from getContentView and getLeftView and binds it through loadData. getView also wraps
 * contact rows in an avatar container. The search keyword, avatar visibility and selected user id
 * are shared state read during binding, and only setShowAvatar triggers a redraw itself.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.swipeablelistview.NMSwipeableAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.cells.AvatarViewHolder;
import com.lordetia.intouch.cells.ContactCell;
import com.lordetia.intouch.cells.ContactHeaderCell;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;

public class ContactListABCAdapter extends NMSwipeableAdapter<ContactItem> {


  /**
   * Passed to each contact cell on bind. It starts as an empty string rather than null.
   */
  private String keyword = "";
  private boolean isShowAvatar;
  private String selectedId;

  public ContactListABCAdapter(Context context, ArrayList<ContactItem> objects) {
    super(context, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ContactItem item = getItem(position);
    View view;
    View contentView;
    // Header rows use the swipeable base directly, without the avatar wrapper.
    if (item.getType() != ContactCell.reuseIdentifier) {
      return super.getView(position, convertView, parent);
    }
    // Contact rows wrap the swipeable view in an avatar container
    if (convertView == null) {
      view = inflater.inflate(R.layout.list_item_contact_show_avatar, parent, false);
      // The content row is stored as the wrapper's tag, so a recycled wrapper can hand it back to
      // the base for rebinding.
      contentView = super.getView(position, null, (ViewGroup) view);
      view.setTag(contentView);
    } else {
      view = convertView;
      // The content view is detached from the wrapper before it is rebound, because the addView
      // call below requires a child that has no parent.
      contentView = (View) view.getTag();
      ((ViewGroup) view).removeView(contentView);
      contentView = super.getView(position, contentView, (ViewGroup) view);
    }
    ((ViewGroup) view).addView(contentView);
    // The highlight is applied again on the wrapper; findViewById reaches the layout_root inside
    // it.
    setBackgroundColor(view, item);
    return view;
  }

  @Override
  protected View getContentView(View convertView, int position, ViewGroup parent) {
    View view = null;
    // Header rows get the header layout and no fixed minimum height.
    if (getItem(position).getType() == ContactCell.reuseIdentifier) {
      view = inflater.inflate(R.layout.list_item_contact_cell_abc, parent, false);
      view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
    } else {
      view = inflater.inflate(R.layout.list_item_contact_cell_header, parent, false);
    }
    return view;
  }

  @Override
  protected View getLeftView(View convertView, int position, ViewGroup parent) {
    ContactItem item = getItem(position);
    // Header rows have no left swipe view, so null is returned for them.
    View view = null;
    if (item.getType() == ContactCell.reuseIdentifier) {
      view = inflater.inflate(R.layout.list_item_contact_cell_abc_left, parent, false);
      view.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.dimen_contact_cell));
    }
    return view;
  }

  @Override
  protected void loadData(View convertView, int position, ViewGroup parent) {
    super.loadData(convertView, position, parent);
    ContactItem item = getItem(position);
    UserObj user = item.getUserObj();
    // Cells are cached on the view under resource-id tag keys and created only on the first bind.
    // A view therefore keeps one ContactCell and one AvatarViewHolder however often it is rebound.
    if (item.getType() == ContactCell.reuseIdentifier) {
      ContactCell cell = (ContactCell) convertView.getTag(R.id.layout_root);
      AvatarViewHolder avatarVH = (AvatarViewHolder) convertView.getTag(R.id.imgv_avatar);
      if (cell == null) {
        cell = new ContactCell(getContext(), convertView);
        convertView.setTag(R.id.layout_root, cell);
      }
      if (avatarVH == null) {
        avatarVH = new AvatarViewHolder(parent);
        convertView.setTag(R.id.imgv_avatar, avatarVH);
      }
      cell.setData(item, keyword, isShowAvatar);
      avatarVH.showAvatar(isShowAvatar, user);
      setBackgroundColor(convertView, item);
    } else {
      ContactHeaderCell cell = (ContactHeaderCell) convertView.getTag(R.id.frame_contact_header);
      if (cell == null) {
        cell = new ContactHeaderCell(getContext(), convertView);
        convertView.setTag(R.id.frame_contact_header, cell);
      }
      cell.textView.setText(item.getTitle());
    }
  }

  @Override public int getItemViewType(int position) {
    ContactItem contactItem = getItem(position);
    // A null item maps to type 0. Android requires each type to fall within 0 to
    // getViewTypeCount()-1, so item types must be 0 or 1.
    return contactItem != null ? contactItem.getType() : 0;
  }

  @Override public int getViewTypeCount() {
    return 2;
  }

  private void setBackgroundColor(View convertView, ContactItem item) {
    View rootView = convertView.findViewById(R.id.layout_root);
    // A row counts as selected when its user id equals selectedId, so the item must have a user
    // whenever a selection is set. The highlight colour is used on tablets only.
    boolean isSelected = selectedId != null && item.getUserObj().userId.equals(selectedId);
    if (isSelected && MxTApplication.isTablet()) {
      rootView.setBackgroundResource(R.color.common_background_section);
    } else {
      rootView.setBackgroundResource(R.drawable.selector_list_item_bg);
    }
  }

  /**
   * Does not refresh the list; the new keyword shows on the next bind.
   */
  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  public void setShowAvatar(boolean isShowAvatar) {
    this.isShowAvatar = isShowAvatar;
    notifyDataSetChanged();
  }

  /**
   * Like setKeyword, this needs a separate refresh before it shows.
   */
  public void setSelectedId(String selectedId) {
    this.selectedId = selectedId;
  }
}
