/*
 * Binds a contact row from a pending invitation, a user or a request. A ContactItem routes to the
 * pending form when it carries a PendingContactObj and to the user form otherwise. The user form
 * shows the name with the search keyword passed to NMCommonHelper.paintBold, the title, an
 * optional avatar and up to three icons for today's contact preferences, all sharing one click
 * listener that acts on the tapped preference.
 */
package com.lordetia.intouch.cells;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.abstracts.NMCell;
import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.PendingContactObj;
import com.lordetia.intouch.objects.RequestedObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.WorkingPreferenceObj;

import java.util.ArrayList;
import java.util.Locale;

public class ContactCell extends NMCell {

    public TextView tvName;
    public TextView tvDetail;
    public ImageView imgvAvatar;
    public ImageView imgvFirstIcon;
    public ImageView imgvSecondIcon;
    public ImageView imgvThirdIcon;
    public View rootLayout;

    public ContactCell(Context context, View cellView) {
        super(context, cellView);
    }


    @Override
    protected void initUIComponents(View cellView) {
        tvName = (TextView) cellView.findViewById(R.id.tv_name);

        tvDetail = (TextView) cellView.findViewById(R.id.tv_detail);

        imgvAvatar = (ImageView) cellView.findViewById(R.id.imgv_avatar);

        imgvFirstIcon = (ImageView) cellView.findViewById(R.id.imgv_first_icon);

        imgvSecondIcon = (ImageView) cellView.findViewById(R.id.imgv_second_icon);

        imgvThirdIcon = (ImageView) cellView.findViewById(R.id.imgv_third_icon);

        rootLayout = cellView.findViewById(R.id.layout_root);
    }

    public void setData(ContactItem contactItem, String keyWord, boolean showAvatar) {
        if (contactItem.getPendingObj() != null) {
            setPendingDatas(contactItem.getPendingObj());
        } else {
            setData(contactItem.getUserObj(), keyWord, showAvatar);
        }
    }
    
    public void setData(final UserObj userObj, String keyWord, boolean showAvatar) {

        // The avatar is reloaded only in the branch that makes it visible, after its old bitmap is
        // cleared; layouts without an avatar view skip this block.
        if (userObj != null && imgvAvatar != null) {
            if (showAvatar)
                imgvAvatar.setVisibility(View.GONE);
            else {
                imgvAvatar.setVisibility(View.VISIBLE);
                imgvAvatar.setImageBitmap(null);
                userObj.showAvatar(imgvAvatar);
            }
        }

        tvName.setText(NMCommonHelper.paintBold(userObj.getFullName(), keyWord));

        tvDetail.setText(userObj.getTitle());

        // One listener serves all three icons: the clicked view's id picks index 0, 1 or 2 of
        // today's preference list, read again at click time, and that entry goes to
        // userObj.handleAction with this cell's context.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkingPreferenceObj preferenceObj = null;
                switch (v.getId()) {
                    case R.id.imgv_first_icon:
                        preferenceObj = userObj.getTodayContactPrefList().get(0);
                        break;
                    case R.id.imgv_second_icon:
                        preferenceObj = userObj.getTodayContactPrefList().get(1);
                        break;
                    case R.id.imgv_third_icon:
                        preferenceObj = userObj.getTodayContactPrefList().get(2);
                        break;
                    // Any other id leaves the preference null when it is passed on.
                    default:
                        break;
                }

                userObj.handleAction(ContactCell.this.context, preferenceObj);
            }
        };
        // Each icon shows only when the list has an entry at its index, e.g. two preferences show
        // the first and second icons and hide the third; an icon view absent from the layout is
        // null and skipped.
        ArrayList<WorkingPreferenceObj> workingPreferenceObjs = userObj.getTodayContactPrefList();
        if (imgvFirstIcon != null) {
            if (workingPreferenceObjs.size() > 0) {
                imgvFirstIcon.setVisibility(View.VISIBLE);
                imgvFirstIcon.setImageResource(workingPreferenceObjs.get(0).getIconRes());
                imgvFirstIcon.setOnClickListener(onClickListener);
            } else {
                imgvFirstIcon.setVisibility(View.GONE);
            }
        }
        if (imgvSecondIcon != null) {
            if (workingPreferenceObjs.size() > 1) {
                imgvSecondIcon.setVisibility(View.VISIBLE);
                imgvSecondIcon.setImageResource(workingPreferenceObjs.get(1).getIconRes());
                imgvSecondIcon.setOnClickListener(onClickListener);
            } else {
                imgvSecondIcon.setVisibility(View.GONE);
            }
        }
        if (imgvThirdIcon != null) {
            if (workingPreferenceObjs.size() > 2) {
                imgvThirdIcon.setVisibility(View.VISIBLE);
                imgvThirdIcon.setImageResource(workingPreferenceObjs.get(2).getIconRes());
                imgvThirdIcon.setOnClickListener(onClickListener);
            } else {
                imgvThirdIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pending rows show the email lowercased in the default locale and hide the avatar and all
     * three icons, which may still be visible from an earlier user bind.
     */
    public void setPendingDatas(PendingContactObj pendingObj) {
        tvName.setText(pendingObj.email.toLowerCase(Locale.getDefault()));
        tvDetail.setText(pendingObj.getTitle());
        if (imgvAvatar != null)
            imgvAvatar.setVisibility(View.GONE);

        if (imgvFirstIcon != null)
            imgvFirstIcon.setVisibility(View.GONE);

        if (imgvSecondIcon != null)
            imgvSecondIcon.setVisibility(View.GONE);

        if (imgvThirdIcon != null)
            imgvThirdIcon.setVisibility(View.GONE);
    }

    /**
     * Only the two texts are set here; the avatar and icons keep whatever visibility they had.
     */
    public void setRequested(RequestedObj requestedObj) {
        tvName.setText(requestedObj.participantToAdd);
        tvDetail.setText(requestedObj.getTitle());
    }
    
}
