/*
 * Lists a contact's working preferences as rows with an icon, a title and a value taken from the
 * user set through setUserObj. Each row's preference name is parsed into a type. That type's value
 * picks a one-line or two-line layout, and its icon fills the image. Tapping the icon asks the
 * user object to handle that preference.
 */
package com.lordetia.intouch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.abstracts.NMArrayAdapter;
import com.lordetia.intouch.R;
import com.lordetia.intouch.cells.ContactPrefCell;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.WorkingPreferenceObj;

import java.util.List;

public class ContactDetailAdapter extends NMArrayAdapter<WorkingPreferenceObj> {

  /**
   * Must be set through setUserObj before the list is drawn, because every getView call reads it.
   */
  private UserObj userObj;
  /**
   * Icon backgrounds by row: the first three rows each get their own drawable, and the fourth and
   * all later rows share the last one.
   */
  private int[] itemColors = {
      R.drawable.contact_first_item_background,
      R.drawable.contact_second_item_background,
      R.drawable.contact_third_item_background,
      R.drawable.contact_fourth_item_background
  };

  public ContactDetailAdapter(Context context, List<WorkingPreferenceObj> objects) {
    super(context, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final WorkingPreferenceObj item = getItem(position);
    WorkingPreferenceObj.ContactPrefType prefType = WorkingPreferenceObj.ContactPrefType.parse(item.name);
    ContactPrefCell cell;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_contact_detail, parent, false);
      convertView.setMinimumHeight(getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_contact_cell));
      cell = new ContactPrefCell(getContext(), convertView);
      convertView.setTag(cell);
    } else {
      cell = (ContactPrefCell) convertView.getTag();
    }
    cell.tvTypeOneline.setText(prefType.title);
    cell.tvTypeTwoLine.setText(prefType.title);
    cell.tvValueTwoLine.setText(userObj.getContactPrefValue(item));
    // Types with a value above 3 show only a one-line title. Values of 3 or below show the
    // two-line frame with title and value; for example, value 2 shows the frame and hides the
    // one-line text.
    cell.tvTypeOneline.setVisibility(prefType.value > 3 ? View.VISIBLE : View.GONE);
    cell.frameTwoLine.setVisibility(prefType.value <= 3 ? View.VISIBLE : View.GONE);
    cell.imgvType.setImageResource(prefType.iconResId);
    // The position is clamped to the array's last index, so position 1 uses the second drawable
    // and position 6 uses index 3.
    cell.imgvType.setBackgroundResource(itemColors[position > 3 ? 3 : position]);
    cell.imgvType.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userObj.handleAction(getContext(), item);
      }
    });
    return convertView;
  }

  public void setUserObj(UserObj userObj) {
    this.userObj = userObj;
  }
}
