/*
 * Keeps fragment classes keyed by tab index and switches between them in one container. Each
 * fragment is created lazily, then hidden and shown instead of replaced, so tab state survives
 * switching. Call init first, then addTab, before changeTab or getFragment. Reselecting the
 * current tab clears its child back stack.
 */
package com.galdaro.nmcorekit.customviews;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

/**
 * Helper class to manage a tab bar.<br>
 * init(...) addTab(...) changeTab(...)
 */
public class NMTabManager {
	private Context mContext;
	private FragmentManager mFragmentManager;
	private int mTabContainerId;

	/**
	 * A value of -1 means no tab has been shown, so fragments.get(-1) returns null and the first
	 * switch hides nothing.
	 */
	private int mCurrentPosition = -1;

	private SparseArray<Class<?>> list = new SparseArray<>();
	private SparseArray<Fragment> fragments = new SparseArray<>();

	public void init(Context context, FragmentManager fm, int containderId) {
		mContext = context;
		mFragmentManager = fm;
		mTabContainerId = containderId;
	}

	public void addTab(int index, Class<? extends Fragment> clazz) {
		list.put(index, clazz);
	}

	public void changeTab(int position) {
		// Tab doesn't exist
		if (list.get(position) == null)
			return;

		Fragment newFragment = fragments.get(position);
		Fragment currentFragment = fragments.get(mCurrentPosition);

		if (mCurrentPosition != position) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}

			// Case 1: new fragment doesn't exist yet
			if (newFragment == null) {
				newFragment = Fragment.instantiate(mContext, list.get(position).getName());
				fragments.put(position, newFragment);
				ft.add(mTabContainerId, newFragment);
			}
			// Case 2: fragment exists but is detached
			else if (newFragment.isDetached()) {
				ft.attach(newFragment);
			}
			// Case 3: fragment exists but is not added yet
			else if (!newFragment.isAdded()) {
				ft.add(mTabContainerId, newFragment);
			}

			ft.show(newFragment);

			mCurrentPosition = position;
			// Commits even after the state has been saved, and executes at once, so the change is
			// applied before this call returns.
			ft.commitAllowingStateLoss();
			mFragmentManager.executePendingTransactions();
		}
		
		// If select current tab, we will pop all fragment in backstack
		else {
			// Pops each child back stack entry, returning the tab to its root screen.
			if (currentFragment != null) {
				FragmentManager fm = currentFragment.getChildFragmentManager();
                int count = fm.getBackStackEntryCount();
                for (int i = 0; i < count; i++) {
                    fm.popBackStackImmediate();
                }
			}
		}
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	public Fragment getCurrentFragment() {
		return fragments.get(mCurrentPosition);
	}

	public boolean hasInit() {
		return mContext != null;
	}

	/**
	 * Creates and caches the fragment without adding it; a later changeTab adds it through the
	 * not-added branch. The position must already be registered by addTab.
	 */
	public Fragment getFragment(int position) {
		Fragment newFragment = fragments.get(position);
		// New fragment doesn't exist yet
		if (newFragment == null) {
			newFragment = Fragment.instantiate(mContext, list.get(position).getName());
			fragments.put(position, newFragment);
		}
		return newFragment;
	}
}
