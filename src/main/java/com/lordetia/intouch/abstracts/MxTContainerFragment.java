/*
 * Container fragment base that owns the logo button and an unread badge image; child MxTFragments
 * borrow the button through getLogoButton when they attach. The badge is visible only while the
 * button is in LOGO mode and the stored auth object reports unread companies above zero. It is
 * recomputed whenever the button reports an update and whenever a COMPANY refresh broadcast
 * arrives, which also refreshes the button.
 */
package com.lordetia.intouch.abstracts;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.objects.AuthObj;

public abstract class MxTContainerFragment extends MxTFragment {
    private ImageView imgvBadge;
    private LogoButton logoButton;

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        imgvBadge = (ImageView) rootView.findViewById(R.id.imgv_badge);
        logoButton = (LogoButton) rootView.findViewById(R.id.bt_logo);

        // Every button type change recomputes the badge, so it hides as soon as a child switches
        // the button away from LOGO.
        logoButton.setCallback(new LogoButton.LogoButtonCallback() {
            @Override
            public void onUpdated(LogoButton.LogoButtonType type) {
                showBadgeIcon();
            }
        });
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
        if (type == BroadcastHelper.BroadcastType.COMPANY) {
            showBadgeIcon();
            logoButton.refresh();
        }
    }

    public LogoButton getLogoButton() {
        return logoButton;
    }

    private void showBadgeIcon(boolean show) {
        imgvBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showBadgeIcon() {
        // Without a stored auth object the badge keeps whatever visibility it already had.
        if(AuthObj.load() != null) {
            showBadgeIcon(logoButton != null && logoButton.getType() == LogoButton.LogoButtonType.LOGO &&
                    AuthObj.load().getUnreadAllCompanies() > 0);
        }
    }
}
