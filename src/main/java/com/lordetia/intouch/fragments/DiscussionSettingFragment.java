/*
 * Shows and edits the settings of one discussion: its subject, the e-mail and allow-comment
 * toggles, the creator details and a delete button. The host must call setSelectedItem before the
 * fragment loads, because loadDB, setData and every server call read selectedItem; listFragment is
 * read after a rename and, on tablets, after a delete. loadDB reads the stored discussion on the
 * database executor and copies it into selectedItem, and setData then pushes it onto the views on
 * the main executor. User edits go through WSManager calls: on success the in-memory discussion is
 * changed, and for rename, comment status and delete it is also written back through
 * DiscussionDAO; on failure an error is shown and a changed toggle is set back.
 */
package com.lordetia.intouch.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTDetailFragment;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.InviteGuestHelper;
import com.lordetia.intouch.models.DiscussionItem;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;

public class DiscussionSettingFragment extends MxTDetailFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, InviteGuestHelper.InviteGuestHelperCallback, TextWatcher {

    private TextView tvCreatedName, tvCreatedTitle, tvCreatedDate;
    private ToggleButton tbReceiveEmail, tbAllowComment;
    private EditText edtSubject;
    private Button btDelete;
    private ImageButton btBack;
    /**
     * frameAllowComment is hidden for discussions started by another user, and frameReceiverEmail
     * is hidden while the discussion is closed.
     */
    private View frameAllowComment, frameReceiverEmail;

    // values
    private String createdDate;
    /**
     * Must be set through setSelectedItem before loadData runs; loadDB swaps in the stored
     * DiscussionObj, and the server callbacks then change that same object in place.
     */
    private DiscussionItem selectedItem;
    /**
     * Set through setListFragment; it is refreshed with the row after a rename and fully after a
     * delete on tablets.
     */
    private DiscussionListFragment listFragment;

    /**
     * When the helper calls beforeInvite, the invite is sent for this discussion's id.
     */
    private InviteGuestHelper inviteHelper;

    @Override
    protected void initData() {
        inviteHelper = new InviteGuestHelper(getSlidingActivity());
        inviteHelper.setCallback(this);
        // Read once here so that setData can fill the creation date into it with String.format.
        createdDate = getString(R.string.discussion_created_by);
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discussion_setting, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        frameAllowComment = rootView.findViewById(R.id.frame_allow_comment);
        frameReceiverEmail = rootView.findViewById(R.id.frame_receive_email);
        tvCreatedName = (TextView) rootView.findViewById(R.id.tv_created_name);
        tvCreatedTitle = (TextView) rootView.findViewById(R.id.tv_created_title);
        tvCreatedDate = (TextView) rootView.findViewById(R.id.tv_created_date);

        tbReceiveEmail = (ToggleButton) rootView.findViewById(R.id.toggle_receiver_email);
        tbAllowComment = (ToggleButton) rootView.findViewById(R.id.toggle_allow_comment);

        edtSubject = (EditText) rootView.findViewById(R.id.edt_discussion_subject);

        btBack = (ImageButton) rootView.findViewById(R.id.bt_discussion_back);
        btDelete = (Button) rootView.findViewById(R.id.bt_discussion_delete);

        // The in-fragment back button exists only on tablets; on other devices the button is
        // removed from the layout.
        btBack.setVisibility(MxTApplication.isTablet() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setListeners() {
        btBack.setOnClickListener(this);
        btDelete.setOnClickListener(this);
        // The toggle buttons get no listener here; setChecked attaches it when setData first runs,
        // so the toggles do nothing until the first load has finished.
        edtSubject.addTextChangedListener(this);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        loadDB();
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
        // Only discussion broadcasts reload the stored record; other refresh types are ignored.
        if (type == BroadcastHelper.BroadcastType.DISCUSSION) {
            loadDB();
        }
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the pause so it does not stay open over the next screen.
        NMCommonHelper.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        super.onPause();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // an entered line break submits the new subject
        if (s.toString().contains("\n")) {
            // rename rewrites the field without the break; that rewrite calls this method again,
            // but the new text has no "\n", so the recursion stops after one round.
            rename();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_discussion_back:
                getActivity().onBackPressed();
                break;

            case R.id.bt_discussion_delete:
                deleteDiscussion();
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeInvite() {
        // Unlike the contact invite, the discussion id is passed so the guests are tied to this
        // discussion.
        inviteHelper.sendInvite(null, selectedItem.getDiscussion().discussionId);
    }

    @Override
    public void afterInvite() {
    }

    @Override
    public void onCancel(ArrayList<String> callbackEmails) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs only for user taps, because setChecked removes this listener while the state is
        // changed from code.
        switch (buttonView.getId()) {
            case R.id.toggle_receiver_email:
                setReceiveEmail(isChecked);
                break;

            case R.id.toggle_allow_comment:
                setAllowComment(isChecked);
                break;

            default:
                break;
        }
    }

    private void loadDB() {
        NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

            @Override
            public void run() {
                // A missing record means the discussion no longer exists locally, so the back
                // stack is cleared instead of showing stale data.
                DiscussionObj discObj = new DiscussionDAO().get(selectedItem.getDiscussion().discussionId);
                if (discObj == null) {
                    clearBackStack();
                } else {
                    selectedItem.setDiscussion(discObj);
                    // setData posts its work to the main executor, because this runnable runs on
                    // the database executor.
                    setData();
                }
            }
        });
    }

    /**
     * Always returns true. The text is trimmed and its line breaks are removed, e.g. "Q3 plan\n"
     * becomes "Q3 plan"; clearing and then appending leaves the cursor at the end. An empty name
     * or one equal to the current title is not sent to the server.
     */
    private boolean rename() {
        // remove line breaks
        String name = edtSubject.getText().toString().trim().replace("\n", "");
        edtSubject.setText(null);
        edtSubject.append(name);
        if (name.isEmpty()) {
            return true;
        }
        if (name.equals(selectedItem.getDiscussion().discussionTitle)) {
            return true;
        }

        // hide
        NMCommonHelper.hideSoftKeyboard(getActivity(), edtSubject);
        renameDiscussion(name);
        return true;
    }

    /**
     * Writes the in-memory discussion, as changed by the caller, to the database on the database
     * executor.
     */
    private void updateDiscussion() {
        NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

            @Override
            public void run() {
                new DiscussionDAO().update(selectedItem.getDiscussion());
            }
        });
    }

    private void deleteDiscussion() {
        // performDelete runs only on the positive button; the negative button has no listener.
        new MxTAlertBuilder(getActivity()).setMessage(R.string.delete_discussion_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performDelete();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Removes the listener while the state changes, so setting the toggle from code does not start
     * a server call, then puts it back.
     */
    private void setChecked(ToggleButton tb, boolean flag) {
        tb.setOnCheckedChangeListener(null);
        tb.setChecked(flag);
        tb.setOnCheckedChangeListener(this);
    }

    private void setData() {
        NMExecutorManager.getMainExecutor().execute(new Runnable() {

            @Override
            public void run() {
                DiscussionObj obj = selectedItem.getDiscussion();
                if (obj.discussionTitle != null) {
                    edtSubject.setText(obj.discussionTitle);
                }

                // For another user's discussion, commenting control, deletion and renaming are
                // taken away; nothing in setData shows them again.
                if (obj.startUser != null && obj.startUser.isNotMe()) {
                    frameAllowComment.setVisibility(View.GONE);
                    btDelete.setVisibility(View.GONE);
                    edtSubject.setEnabled(false);
                }
                setChecked(tbReceiveEmail, obj.isReceiverEmail());
                // The allow-comment toggle is the inverse of the closed state.
                setChecked(tbAllowComment, !obj.isClose());

                frameReceiverEmail.setVisibility(obj.isClose() ? View.GONE : View.VISIBLE);
                // created stuffs
                if (obj.startUser != null) {
                    tvCreatedName.setText(obj.startUser.getFullName());
                    tvCreatedTitle.setText(obj.startUser.getTitle());
                }

                if (obj.getCreated() != null) {
                    // DateUtils turns the creation time into a localized relative string, which
                    // fills the placeholder of the created-by text.
                    CharSequence dated = DateUtils.getRelativeTimeSpanString(getActivity(), obj.getCreated()
                            .getTime(), true);
                    tvCreatedDate.setText(String.format(createdDate, dated));
                }

            }
        });
    }

    /**
     * Server call to update receiver email.
     */
    private void setReceiveEmail(final boolean receive) {
        showLoadingDialog();
        // On failure the toggle goes back to !receive through setChecked, so the revert does not
        // send a second request. On success only the in-memory flag changes; it is not written to
        // the database.
        WSManager.receiverEmail(selectedItem.getDiscussion().discussionId, receive, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (error.hasError()) {
                    setChecked(tbReceiveEmail, !receive);
                    WSManager.showErrorMessage(error, getActivity());
                } else {
                    selectedItem.getDiscussion().setReceiverEmail(receive);
                }
                hideLoadingDialog();
            }
        });
    }

    /**
     * Server call to update allow comment.
     */
    private void setAllowComment(final boolean allow) {
        showLoadingDialog();
        // On success, allow maps to the OPEN or CLOSED status name; the change is stored, and
        // setData redraws so the e-mail row follows the new closed state.
        WSManager.allowComment(selectedItem.getDiscussion().discussionId, allow, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, getActivity());
                    setChecked(tbAllowComment, !allow);
                } else {
                    selectedItem.getDiscussion().status = allow ? DiscussionObj.DiscussionStatus.OPEN.name()
                            : DiscussionObj.DiscussionStatus.CLOSED.name();
                    updateDiscussion();
                    setData();
                }
                hideLoadingDialog();
            }
        });
    }

    /**
     * Server call to delete discussion.
     */
    private void performDelete() {
        showLoadingDialog();
        WSManager.deleteDiscussion(selectedItem.getDiscussion().discussionId, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                // The loading dialog is closed before the result is checked, unlike the other
                // server calls, which close it last.
                hideLoadingDialog();
                if (error.hasError()) {
                    WSManager.showErrorMessage(error, getActivity());
                } else {
                    FragmentManager fm = getParentFragment().getChildFragmentManager();
                    // Popping the first entry inclusively clears the whole child back stack, e.g.
                    // with three entries all three are removed.
                    if (fm.getBackStackEntryCount() > 0)
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // The discussion is marked deleted and written directly here rather than
                    // through updateDiscussion.
                    selectedItem.getDiscussion().deleted = true;
                    new DiscussionDAO().update(selectedItem.getDiscussion());
                    // finally update
                    if (MxTApplication.isTablet())
                        listFragment.refresh();
                }
            }
        });
    }

    /**
     * Server call to rename discussion.
     */
    private void renameDiscussion(final String newDiscussionName) {
        showLoadingDialog();
        // On success the title is changed in memory, the list row is refreshed with the selected
        // item, and the change is stored; on failure the field keeps the typed name.
        WSManager.renameDiscussion(selectedItem.getDiscussion().discussionId, newDiscussionName,
                new WSManager.WSManagerCallback() {

                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            selectedItem.getDiscussion().discussionTitle = newDiscussionName;
                            listFragment.refresh(selectedItem);
                            updateDiscussion();
                        } else {
                            WSManager.showErrorMessage(error, getActivity());
                        }
                        hideLoadingDialog();
                    }
                });
    }

    public void setListFragment(DiscussionListFragment listFragment) {
        this.listFragment = listFragment;
    }

    public void setSelectedItem(DiscussionItem selectedItem) {
        this.selectedItem = selectedItem;
    }

}
