/*
 * Container tab that places a ContactFragment in R.id.contact_master_id when it loads. If the
 * static willOpenInviteContact flag was set beforehand, it also opens InviteContactFragment full
 * screen and then clears the flag.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTContainerFragment;
import com.lordetia.intouch.defines.ContainerType;

public class ContactTabFragment
    extends MxTContainerFragment {
  /**
   * One-shot static flag set outside this class; loadData resets it after opening the invite
   * screen, so each setting opens that screen once.
   */
  public static boolean willOpenInviteContact = false;
  private ContactFragment contactsFragment;

  @Override
  protected void initData() {
    
  }

  @Override
  protected View initRootView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_contacts_tab, container, false);
  }

  @Override
  protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		super.initUIComponents(rootView, savedInstanceState);
		// The child is created here, so initUIComponents has to run before loadData inserts it
		// into the container.
		contactsFragment = new ContactFragment();
  }

  @Override
  protected void setListeners() {
    
  }

  @Override
  protected void loadData(Bundle savedInstanceState) {
    NMUIHelper.replaceChildFragment(this, contactsFragment, R.id.contact_master_id,
        ContactFragment.class.getName(), false);
    if(willOpenInviteContact){
      getSlidingActivity().openFragment(new InviteContactFragment(), ContainerType.FULL, true);
      willOpenInviteContact = false;
    }
  }

}
