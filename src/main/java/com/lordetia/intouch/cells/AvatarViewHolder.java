/*
 * Holds the front avatar image of a row and either hides it or shows it with the user's avatar.
 */
package com.lordetia.intouch.cells;

import android.view.View;
import android.widget.ImageView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.objects.UserObj;

public class AvatarViewHolder {

    private ImageView imgvAvatar;

    public AvatarViewHolder(View contentView) {
        imgvAvatar = (ImageView) contentView.findViewById(R.id.imgv_avatar_front);
    }

    public void showAvatar(boolean show, UserObj userObj){
        if (show){
            imgvAvatar.setVisibility(View.VISIBLE);
            // The old bitmap is cleared before userObj.showAvatar supplies the new image.
            imgvAvatar.setImageBitmap(null);
            userObj.showAvatar(imgvAvatar);
        }else {
            imgvAvatar.setVisibility(View.GONE);
        }
    }

}
