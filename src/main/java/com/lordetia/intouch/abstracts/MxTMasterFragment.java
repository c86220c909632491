/*
 * Master screens set the shared logo button to LOGO mode when attached.
 */
package com.lordetia.intouch.abstracts;

import com.lordetia.intouch.customviews.LogoButton;

public abstract class MxTMasterFragment extends MxTFragment {
    @Override
    protected LogoButton.LogoButtonType getLogoButtonType() {
        return LogoButton.LogoButtonType.LOGO;
    }
}
