/*
 * Detail screen for a member waiting to join a discussion: it shows the requested user, who
 * recommended them and when, with buttons for full profile, approve and reject. setSelectedItem
 * and setWaitingMember must be called before loadData runs. loadData reads waitingMember to look
 * up both users on the database executor, then fills the views on the main executor. Approve and
 * reject call the discussion's web service with the waiting user's id. On success they pop the
 * parent's child back stack, closing this screen; on error a message is shown and the screen
 * stays.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDetailFragment;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.models.DiscussionItem;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.RequestedObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

public class DiscussionApprovalFragment
    extends MxTDetailFragment
    implements View.OnClickListener {

  private ImageView imgvAvatar;
  private TextView tvName, tvTitle;
  private TextView tvRequesterName, tvRequesterTitle, tvRequestedDate;
  private Button btFullProfile, btApproval, btReject;
  private String requestedDateFormat;
  private DiscussionObj mDiscussion;
  private RequestedObj waitingMember;
  private UserObj waitingUser;
  private UserObj suggestedUser;

  @Override
  protected void initData() {
    // Format string from resources; loadData fills it with the display date through String.format.
    requestedDateFormat = getString(R.string.recommended_by);
  }

  @Override
  protected View initRootView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_discussion_member_approval, container, false);
  }

  @Override
  protected void initUIComponents(View rootView, Bundle savedInstanceState) {
    imgvAvatar = (ImageView) rootView.findViewById(R.id.imgv_member_avatar);
    tvName = (TextView) rootView.findViewById(R.id.tv_member_name);
    tvTitle = (TextView) rootView.findViewById(R.id.tv_member_title);
    tvRequestedDate = (TextView) rootView.findViewById(R.id.tv_requested_date);
    btFullProfile = (Button) rootView.findViewById(R.id.bt_member_full_profile);
    btApproval = (Button) rootView.findViewById(R.id.bt_approval_member);
    btReject = (Button) rootView.findViewById(R.id.bt_reject_member);
    tvRequesterName = (TextView) rootView.findViewById(R.id.tv_requester_name);
    tvRequesterTitle = (TextView) rootView.findViewById(R.id.tv_requester_title);
    
    
  }

  @Override
  protected void setListeners() {
    btApproval.setOnClickListener(this);
    btFullProfile.setOnClickListener(this);
    btReject.setOnClickListener(this);
  }

  @Override
  protected void loadData(Bundle savedInstanceState) {
    NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

      @Override
      public void run() {
        // Two separate lookups: participantToAdd gives the user awaiting approval and
        // requestingParticipantId gives the recommender. Both fields are written here and read
        // only on the main executor afterwards.
        waitingUser = new UserDAO().get(waitingMember.participantToAdd);
        suggestedUser = new UserDAO().get(waitingMember.requestingParticipantId);
        NMExecutorManager.getMainExecutor().execute(new Runnable() {

          @Override
          public void run() {
            tvRequesterName.setText(suggestedUser.getFullName());
            tvRequesterTitle.setText(suggestedUser.getTitle());
            waitingUser.showAvatar(imgvAvatar);
            tvName.setText(waitingUser.getFullName());
            tvTitle.setText(waitingUser.getTitle());
            CharSequence date = MxTUtils.getTimeDisplay(getActivity(),
                waitingMember.getRequestedDate(), false);
            // The formatted date is inserted into the resource format string loaded in initData.
            tvRequestedDate.setText(String.format(requestedDateFormat, date));
          }
        });
      } 
      
    });
  }

  @Override
  protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.bt_member_full_profile:
        viewFullProfile();
        break;

      case R.id.bt_approval_member:
        approval();
        break;

      case R.id.bt_reject_member:
        reject();
        break;
      default:
        break;
    }
  }

  /**
   * Wraps the waiting user in a ContactItem so ContactDetailFragment can show that user's profile
   * full screen.
   */
  private void viewFullProfile() {
    ContactItem contactItem = new ContactItem();
    contactItem.setUserObj(waitingUser);
    ContactDetailFragment contactDetailFragment = new ContactDetailFragment();
    contactDetailFragment.setSelectedItem(contactItem);
    contactDetailFragment.setShowFullScreen(true);
    getSlidingActivity().openFragment(contactDetailFragment, ContainerType.FULL, true);
  }

  private void approval() {
    showLoadingDialog();
    // The loading dialog stays up until the web-service callback, which hides it on both success
    // and error.
    mDiscussion.wsAddMemberToDiscussion(waitingUser.userId, new DiscussionObj.DiscussionObjCallback() {

      @Override
      public void onFinished(WSError error) {
        hideLoadingDialog();
        if (error.hasError()) {
          WSManager.showErrorMessage(error, getActivity());
        } else {
          // This screen lives in the parent's child back stack, so it is popped through the
          // parent's child fragment manager rather than this fragment's own.
          getParentFragment().getChildFragmentManager().popBackStack();
        }
      }
    });
  }

  private void reject() {
    showLoadingDialog();
    mDiscussion.wsRejectMemberFromDiscusison(waitingUser.userId, new DiscussionObj.DiscussionObjCallback() {

      @Override
      public void onFinished(WSError error) {
        hideLoadingDialog();
        if (error.hasError()) {
          WSManager.showErrorMessage(error, getActivity());
        } else {
          getParentFragment().getChildFragmentManager().popBackStack();
        }
      }
    });
  }

  /**
   * Only the discussion is kept from the item; approve and reject act on it.
   */
  public void setSelectedItem(DiscussionItem selectedItem) {
    mDiscussion = selectedItem.getDiscussion();
  }

  public void setWaitingMember(RequestedObj waitingMember) {
    this.waitingMember = waitingMember;
  }

}
