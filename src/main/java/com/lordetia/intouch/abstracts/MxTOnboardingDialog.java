/*
 * Dialog base for onboarding steps that keeps the StartActivity it was built with, exposed to
 * subclasses through getStartActivity.
 */
package com.lordetia.intouch.abstracts;

import com.lordetia.intouch.activities.StartActivity;

public abstract class MxTOnboardingDialog extends MxTDialog {
    private StartActivity activity;

    public MxTOnboardingDialog(StartActivity mContext) {
        super(mContext);
        activity = mContext;
    }

    protected StartActivity getStartActivity() {
        return activity;
    }
}
