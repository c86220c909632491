/*
 * Static UI helpers: dp-to-pixel conversion, screen frames through NMPopoverView, a background
 * setter that picks the method by API level, and fragment replacement in an activity's or a parent
 * fragment's manager, both built by one private transaction method.
 */
package com.galdaro.nmcorekit.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.galdaro.nmcorekit.customviews.NMPopoverView;

public class NMUIHelper {

    public static int dpToPx(int dp, Context context) {
        // Rounded, not truncated: 3 dp at density 1.5 is 4.5, which Math.round turns into 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The view's bounds in screen coordinates.
     */
    public static Rect getFrameForView(View view) {
        return NMPopoverView.getFrameForView(view);
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists only from API 16 (Jelly Bean); older devices need the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void replaceFragment(FragmentActivity activity, Fragment fragment, int containerId,
                                       String tag, boolean addToBackStack) {
        replace(activity.getSupportFragmentManager(), fragment, containerId, tag, addToBackStack);
    }

    /**
     * Same as replaceFragment, in the parent fragment's child fragment manager.
     */
    public static void replaceChildFragment(Fragment parent, Fragment child, int containerId,
                                            String tag, boolean addToBackStack) {
        replace(parent.getChildFragmentManager(), child, containerId, tag, addToBackStack);
    }

    private static void replace(FragmentManager manager, Fragment fragment, int containerId,
                                String tag, boolean addToBackStack) {
        FragmentTransaction transaction = manager.beginTransaction();
        // Removes whatever fragments the container holds, then adds this one under the tag.
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            // The back-stack entry is named by the same tag, so pressing back undoes this replace.
            transaction.addToBackStack(tag);
        }
        // commit only schedules the transaction, and it throws if called after the host's state
        // has been saved.
        transaction.commit();
    }
}
