/*
 * Base fragment that connects a screen to its container's shared logo button, tracks nested child
 * fragments, counts loading-dialog requests and listens for refresh broadcasts. On attach it
 * borrows the logo button from a MxTContainerFragment parent, remembers the button's previous type
 * and listener, applies the subclass's getLogoButtonType and getLogoListener, and adds itself to a
 * MxTFragment parent's child list; onDetach removes it and, if isRevertLogo allows, restores the
 * button. The refresh receiver is registered in onResume and while shown, is removed in onPause
 * and while hidden, and passes each broadcast's notification type to onRefreshComplete.
 */
package com.lordetia.intouch.abstracts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.galdaro.nmcorekit.abstracts.NMFragment;
import com.lordetia.intouch.activities.SlidingActivity;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.NMTabManager;
import com.lordetia.intouch.dialogs.MxTLoadingDialog;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.objects.AuthObj;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MxTFragment extends NMFragment {
    private NMTabManager mTabManager;
    private SlidingActivity slidingActivity;
    private LogoButton logoButton;
    /**
     * State the shared button had before this fragment changed it, restored by revertLogoButton.
     */
    private LogoButton.LogoButtonType lastLogoButtonType;
    private View.OnClickListener lastLogoButtonListener;

    /**
     * Counts outstanding showLoadingDialog calls, so only the first shows the dialog and only the
     * matching last hide dismisses it.
     */
    private AtomicInteger numberOfDialog = new AtomicInteger();
    private MxTLoadingDialog dialog;
    /**
     * Child MxTFragments add and remove themselves here in their own onAttach and onDetach.
     */
    private ArrayList<Fragment> childFragments = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Exact class match: an activity that subclasses SlidingActivity leaves slidingActivity
        // null.
        if (null != activity && activity.getClass() == SlidingActivity.class) {
            slidingActivity = (SlidingActivity) activity;
        }

        // The button's state is saved before updateLogoButton changes it, so onDetach can put it
        // back.
        if (getParentFragment() instanceof MxTContainerFragment) {
            logoButton = ((MxTContainerFragment) getParentFragment()).getLogoButton();
            if (logoButton != null) {
                lastLogoButtonType = logoButton.getType();
                lastLogoButtonListener = logoButton.getCurrentOnClick();
            }
        }
        // With the default null type nothing changes; subclasses that return a type take over the
        // button.
        updateLogoButton(getLogoButtonType(), getLogoListener());

        if(getParentFragment() != null && getParentFragment() instanceof MxTFragment) {
            ((MxTFragment) getParentFragment()).getChildFragments().add(this);
        }
    }

    @Override
    public void onDetach() {
        // The revert is opt-in; otherwise the button keeps this fragment's type after it leaves.
        if (isRevertLogo()) {
            revertLogoButton();
        }

        if(getParentFragment() instanceof MxTFragment) {
            ((MxTFragment) getParentFragment()).getChildFragments().remove(this);
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        BroadcastHelper.getInstance().registerReceiver(refreshReceiver, "com.lordetia.intouch.refresh");
    }

    @Override
    public void onPause() {
        BroadcastHelper.getInstance().unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    // Stop receiving refresh broadcasts while hidden
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        onHiddenParentChanged(hidden);
    }

    public void onHiddenParentChanged(boolean hidden) {
        // Once tabs are set up, only the current tab fragment is notified; otherwise every child
        // still attached to an activity is notified.
        if (getTabManager().hasInit()) {
            Fragment fragment = getTabManager().getCurrentFragment();
            if (null != fragment && fragment instanceof MxTFragment) {
                ((MxTFragment) fragment).onHiddenChanged(hidden);
            }
        }
        else {
            for (int i = 0; i < childFragments.size(); i++) {
                Fragment f = childFragments.get(i);
                if (f != null && f.getActivity() != null && f instanceof MxTFragment) {
                    f.onHiddenChanged(hidden);
                }
            }
        }

        // Nested children reach this point through their own onHiddenChanged, so the whole hidden
        // subtree stops listening.
        if (hidden)
            BroadcastHelper.getInstance().unregisterReceiver(refreshReceiver);
        else
            BroadcastHelper.getInstance().registerReceiver(refreshReceiver, "com.lordetia.intouch.refresh");
    }

    protected abstract void onRefreshComplete(BroadcastHelper.BroadcastType type);

    protected LogoButton.LogoButtonType getLogoButtonType() {
        return null;
    }

    protected View.OnClickListener getLogoListener() {
        return null;
    }

    protected boolean isRevertLogo() {
        return false;
    }

    public LogoButton.LogoButtonType getCurrentLogoButtonType(){
        return logoButton != null ? logoButton.getType() : null;
    }

    public View.OnClickListener getCurrentLogoButtonListener(){
        return logoButton != null ? logoButton.getCurrentOnClick() : null;
    }

    protected void updateLogoButton(LogoButton.LogoButtonType type,
                                    View.OnClickListener listener) {
        if(logoButton != null && type != null) {
            logoButton.setType(type, listener);
        }
    }

    private void revertLogoButton() {
        if(logoButton != null && lastLogoButtonType != null) {
            logoButton.setType(lastLogoButtonType, lastLogoButtonListener);
        }
    }

    protected SlidingActivity getSlidingActivity() {
        return slidingActivity;
    }

    /**
     * Created lazily on first use, so callers never get null.
     */
    protected NMTabManager getTabManager() {
        if (mTabManager == null)
            mTabManager = new NMTabManager();
        return mTabManager;
    }

    protected void showLoadingDialog() {
        // Example: two shows raise the count to 2 and display the dialog once; two hides bring it
        // back to 0, and only the second one dismisses it.
        if (numberOfDialog.incrementAndGet() == 1) {
            // Without an activity no dialog is built, but the count still rises.
            if (dialog == null && getActivity() != null)
                dialog = new MxTLoadingDialog(getActivity());
            if(dialog != null) dialog.show();
        }
    }

    protected void hideLoadingDialog() {
        if ((numberOfDialog.decrementAndGet() == 0) && (dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
        // A hide without a matching show takes the count from 0 to -1, and the count is reset to 0
        // here.
        if(numberOfDialog.get() < 0) numberOfDialog.set(0);
    }

    protected void hideAllLoadingDialog() {
        // The count is reset only when the dialog is showing; otherwise it is left unchanged.
        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
            numberOfDialog.getAndSet(0);
        }
    }

    public ArrayList<Fragment> getChildFragments() {
        return childFragments;
    }

    public void clearBackStack() {
        // Requires a parent fragment; pops every entry of the parent's child back stack, down to
        // and including the first one.
        FragmentManager fm = getParentFragment().getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void close() {
        if (getParentFragment() != null) {
            // Pops only the top entry of the parent's child back stack, synchronously; without a
            // parent nothing happens.
            getParentFragment().getChildFragmentManager().popBackStackImmediate();
        }
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while there is no stored auth object.
            if (AuthObj.load() != null) {
                // A missing extra defaults to 0 before it is mapped to a broadcast type.
                int i = intent.getIntExtra("com.lordetia.intouch.notification_type", 0);
                MxTFragment.this.onRefreshComplete(BroadcastHelper.BroadcastType.parse(i));
            }
        }
    };
}
