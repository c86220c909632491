/*
 * Switches between tabs, each a fragment class registered by position, inside one container. init
 * must be called before changeTab or getFragment, since they use its context and fragment manager.
 * Fragments are created on first use and cached by position, then hidden and shown instead of
 * replaced, so their state lasts between switches. Selecting the current tab again pops that
 * fragment's child back stack.
 */
package com.lordetia.intouch.customviews;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

public class NMTabManager {

    private Context         mContext;
    private FragmentManager mFragmentManager;
    private int             mTabContainerId;
    /**
     * -1 means no tab shown yet, so the first switch has nothing to hide.
     */
    private int             mCurrentPosition = -1;
    
    private SparseArray<Class<?>> list = new SparseArray<Class<?>>();
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public void init(Context context, FragmentManager fragmentManager, int tabContainerId) {
        this.mContext = context;
        this.mFragmentManager = fragmentManager;
        this.mTabContainerId = tabContainerId;
    }
    
    public void addTab(int position, Class<? extends Fragment> clazz) {
        this.list.put(position, clazz);
    }

    public void changeTab(int position) {
        // Positions with no registered class are ignored.
        if (this.list.get(position) != null){
            Fragment newFragment = this.fragments.get(position);
            Fragment currentFragment = this.fragments.get(this.mCurrentPosition);
            
            if (this.mCurrentPosition != position) {
                FragmentTransaction ft =  this.mFragmentManager.beginTransaction();
                
                if (currentFragment != null) {
                    ft.hide(currentFragment);
                }
                
                // A cached fragment is reattached if detached, or added if it was made by
                // getFragment but never added.
                if (newFragment == null) {
                    newFragment = Fragment.instantiate(this.mContext, list.get(position).getName());
                    this.fragments.put(position, newFragment);
                    ft.add(this.mTabContainerId, newFragment);
                    
                } else if (newFragment.isDetached()) {
                    ft.attach(newFragment);
                    
                } else if (!newFragment.isAdded()){
                    ft.add(this.mTabContainerId, newFragment);
                }
                
                ft.show(newFragment);

                this.mCurrentPosition = position;
                // Runs the transaction at once so the new tab is current when this returns; state
                // loss is allowed so a switch after state saving does not throw.
                ft.commitAllowingStateLoss();
                this.mFragmentManager.executePendingTransactions();

            } else if (currentFragment != null) {
                FragmentManager fm = currentFragment.getChildFragmentManager();
                
                // The count is read first because each immediate pop shrinks it, leaving the child
                // stack empty.
                int count = fm.getBackStackEntryCount();
                
                for (int i = 0; i < count; i++) {
                    fm.popBackStackImmediate();
                }
            }
        }
    }
    
    public int getCurrentPosition(){
        return this.mCurrentPosition;
    }
    
    public Fragment getCurrentFragment(){
        return this.fragments.get(this.mCurrentPosition);
    }
    
    public boolean hasInit(){
        return this.mContext != null;
    }
    
    /**
     * Creates and caches the fragment without adding it; a later changeTab to this position adds
     * it to the container.
     */
    public Fragment getFragment(int position){
        Fragment f = this.fragments.get(position);
        
        if (f == null) {
            f = Fragment.instantiate(this.mContext, list.get(position).getName());
            this.fragments.put(position, f);
        }
        
        return f;
    }
}
