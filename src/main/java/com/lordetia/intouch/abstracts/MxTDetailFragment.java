/*
 * On phones, detail screens turn the shared logo button into a back button and restore its earlier
 * state on detach; tablets keep the base defaults.
 */
package com.lordetia.intouch.abstracts;

import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.customviews.LogoButton;

public abstract class MxTDetailFragment extends MxTFragment {
    @Override
    protected LogoButton.LogoButtonType getLogoButtonType() {
        return !MxTApplication.isTablet() ? LogoButton.LogoButtonType.BACK : super.getLogoButtonType();
    }

    @Override
    protected boolean isRevertLogo() {
        return !MxTApplication.isTablet() ? true : super.isRevertLogo();
    }
}
