/*
 * Shows one discussion: a header with the starter, time, description and any attachment, then a
 * list of participant rows and comments, and an input for posting new comments. refreshLoadDB
 * reads the discussion on the database executor and then calls setData, loadMedia, loadComment and
 * markDiscussionAsRead in turn, each posting its view changes to the main executor. Loading more
 * asks the web service for older comments, then loadOlder reads them from the database and
 * initItem appends them, tracking the firstUpdated cutoff. The discussion id is published to
 * MxTApplication while the screen is shown and cleared when it is paused, hidden or destroyed.
 * setSelectedItem must be called before any loading, because mDiscussionId comes from it.
 */
package com.lordetia.intouch.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.helpers.NMUIHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.galdaro.nmcorekit.libs.network.NMURLResponse;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.PostMessageFragment;
import com.lordetia.intouch.adapters.DiscussionAttachmentsAdapter;
import com.lordetia.intouch.adapters.DiscussionCommentsAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.cells.LoadMoreCell2;
import com.lordetia.intouch.customviews.MxTSwipeableBaseListView;
import com.lordetia.intouch.databases.CommentDAO;
import com.lordetia.intouch.databases.DiscussionDAO;
import com.lordetia.intouch.databases.MediaDAO;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.defines.ReadStatus;
import com.lordetia.intouch.helpers.BadgeHelper;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.CommentItem;
import com.lordetia.intouch.models.DiscussionAttachmentsItem;
import com.lordetia.intouch.models.DiscussionItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CommentObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.DiscussionObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.ParticipantObj;
import com.lordetia.intouch.objects.wsresponses.AddCommentObj;
import com.lordetia.intouch.services.WSError;
import com.lordetia.intouch.services.WSManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Besides being the screen, the fragment is its own click and focus listener, the comment
 * adapter's callback for flagging, and the load-more cell's callback.
 */
public class DiscussionDetailFragment extends PostMessageFragment implements View.OnClickListener,
        View.OnFocusChangeListener, DiscussionCommentsAdapter.DiscussionCommentsAdapterCallback, LoadMoreCell2.Callback {

    private MxTSwipeableBaseListView                    lvComments;
    /**
     * Its rows come from commentList, which holds participant rows followed by comment rows.
     */
    private DiscussionCommentsAdapter                   commentsAdapter;

    private NMListView                                  lvAttachments;
    private DiscussionAttachmentsAdapter                attachmentsAdapter;

    // Items
    private ArrayList<CommentItem>                      commentList;
    private ArrayList<DiscussionAttachmentsItem>        attachmentList;

    // Data
    private String                                      numberMember;
    private String                                      numberPending;
    private String                                      numberComment;

    /**
     * Shared with the list and member screens; refreshLoadDB replaces its discussion and
     * setCommentStatus resets its unread count.
     */
    private DiscussionItem                              selectedItem;
    private DiscussionListFragment                      listFragment;
    /**
     * Null until refreshLoadDB first finds the discussion; the methods that read it need that load
     * to have run.
     */
    private DiscussionObj                               mDiscussion;
    private String                                      mDiscussionId;

    // Header views
    private View                                        layoutHeader;
    private ImageView                                   imgvAvatarHeader;
    private TextView                                    tvNameHeader;
    private TextView                                    tvTimeHeader;
    private TextView                                    tvContentHeader;
    private TextView                                    tvNumComments;

    // Others
    private TextView                                    tvTitle;
    private TextView                                    tvNumMember;
    private TextView                                    tvNumPending;
    private View                                        frameInput;
    private Drawable                                    redBg, blackBg;

    private LoadMoreCell2                               loadMoreCell;
    /**
     * -1 means no comment batch has been loaded yet; otherwise it holds the last-updated time in
     * milliseconds of the first comment in the latest batch, and loadOlder uses it as its cutoff.
     */
    private long                                        firstUpdated = -1;

    /**
     * Takes the id from the item's discussion, so the item and its discussion must be non-null.
     */
    public void setSelectedItem(final DiscussionItem selectedItem) {
        this.selectedItem = selectedItem;
        this.mDiscussionId = selectedItem.getDiscussion().discussionId;
    }

    public DiscussionItem getSelectedItem() {
        return selectedItem;
    }

    public void setListFragment(DiscussionListFragment listFragment) {
        this.listFragment = listFragment;
    }

    /**
     * Lists and adapters are created here so that initUIComponents can attach the adapters.
     */
    @Override
    protected void initData() {
        super.initData();
        this.commentList = new ArrayList<>();
        this.commentsAdapter = new DiscussionCommentsAdapter(getActivity(), commentList, this, this);
        this.attachmentList = new ArrayList<>();
        this.attachmentsAdapter = new DiscussionAttachmentsAdapter(getActivity(), attachmentList, this);
        this.numberMember = getString(R.string.number_participants);
        this.numberPending = getString(R.string.number_pending);
        this.numberComment = getString(R.string.number_comments);
        this.redBg = MxTUtils.getDrawable(getActivity(), R.drawable.bg_red_color);
        this.blackBg = MxTUtils.getDrawable(getActivity(), R.drawable.bg_black_color);
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discussion_detail, container, false);
    }

    /**
     * The discussion header is inflated without attaching it, then added as a list header before
     * the adapter is set, so it scrolls with the comments as position 0.
     */
    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        super.initUIComponents(rootView, savedInstanceState);
        this.layoutHeader = rootView.findViewById(R.id.layout_header);
        this.lvComments = (MxTSwipeableBaseListView) rootView.findViewById(R.id.lv_discussion_comments);
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_discussion_header, lvComments,
                false);
        this.imgvAvatarHeader = (ImageView) headerView.findViewById(R.id.discussion_imgv_avatar);
        this.tvNameHeader = (TextView) headerView.findViewById(R.id.discussion_tv_name);
        this.tvTimeHeader = (TextView) headerView.findViewById(R.id.tv_discussion_time);
        this.tvContentHeader = (TextView) headerView.findViewById(R.id.discustion_tv_content);
        this.tvNumComments = (TextView) headerView.findViewById(R.id.tv_discussion_number_comments);
        this.lvAttachments = (NMListView) headerView.findViewById(R.id.lv_disscusion_attachment);

        if (attachmentList != null) {
            lvAttachments.setAdapter(attachmentsAdapter);
        }
        lvComments.addHeaderView(headerView);
        lvComments.setAdapter(commentsAdapter);

        // Passing this as the callback makes the cell call doLoadMore.
        this.loadMoreCell = new LoadMoreCell2(lvComments, rootView.findViewById(R.id.frame_load_more), true,
                getString(R.string.comments), this);

        this.tvTitle = (TextView) rootView.findViewById(R.id.tv_discussion_title);
        this.tvNumMember = (TextView) rootView.findViewById(R.id.tv_discussion_number_member);
        this.tvNumPending = (TextView) rootView.findViewById(R.id.tv_discussion_number_pending);
        this.frameInput = rootView.findViewById(R.id.frame_message_input);
        this.frameInput.requestFocus();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        layoutHeader.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        tvNumMember.setOnClickListener(this);
        tvNumPending.setOnClickListener(this);

        // Only rows of view type 0 can be swiped
        lvComments.setCallback(new MxTSwipeableBaseListView.MxTSwipeableBaseListViewCallback() {

            @Override
            public int getRightResourceId(AbsListView listView, int position) {
                return 0;
            }

            @Override
            public int getLeftResourceId(AbsListView listView, int position) {
                // Only view type 0 has a swipe option layout; returning 0 for the other types
                // gives them none.
                return commentsAdapter.getItemViewType(position) == 0 ? R.id.discussion_layout_option : 0;

            }

            @Override
            public int getContentResourceId(AbsListView listView, int position) {
                return commentsAdapter.getItemViewType(position) == 0 ? R.id.discussion_layout_infor : 0;

            }
        });
    }

    @Override
    public void loadData(Bundle savedInstanceState) {
        refreshLoadDB();
    }

    /**
     * Only discussion broadcasts trigger a reload, and only while visible; the base class handling
     * still runs for every type.
     */
    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
        if (type == BroadcastHelper.BroadcastType.DISCUSSION && !isHidden()) {
            refreshLoadDB();
        }
        super.onRefreshComplete(type);
    }

    /**
     * The web call starts from the oldest update time stored for this discussion. Its callback
     * ignores the error and always re-reads the database through loadOlder, so the list refreshes
     * from local data even when the request fails.
     */
    @Override
    public void doLoadMore() {
        showLoadingDialog();
        long start = new CommentDAO().getFirstUpdated(mDiscussionId);
        WSManager.getMoreComment(mDiscussionId, start, CompanyObj.load().dcps, 0, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                loadOlder();
                loadMoreCell.setLoading(false);
                hideLoadingDialog();
            }
        });
    }

    /**
     * Together with onPause, onResume and onHiddenParentChanged, this keeps the application's
     * current discussion id set only while this screen is resumed and visible.
     */
    @Override
    public void onDestroy() {
        MxTApplication.setmCurrentDiscussionId(null);
        super.onDestroy();
    }

    @Override
    public void onHiddenParentChanged(boolean hidden) {
        super.onHiddenParentChanged(hidden);
        if (hidden) {
            MxTApplication.setmCurrentDiscussionId(null);
        } else {
            MxTApplication.setmCurrentDiscussionId(mDiscussionId);
            // A reload needs the sliding activity, which setCommentStatus and markDiscussionAsRead
            // use.
            if (getSlidingActivity() != null) {
                refreshLoadDB();
            }
        }
    }

    @Override
    public void onPause() {
        MxTApplication.setmCurrentDiscussionId(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MxTApplication.setmCurrentDiscussionId(mDiscussionId);
    }

    /**
     * Header, title, member count and pending count all lead to the same member screen.
     */
    @Override
    public void onClick(View v) {
        goMember();
    }

    @Override
    public void onSendMessage(MediaObj media, String message) {
        addComment(media, message);
    }

    /**
     * The shared media handling passes back the list that was tapped; the view id decides which
     * list redraws its row.
     */
    @Override
    protected void updateListViewAfterShowMedia(ViewGroup adapterView, int position) {
        if (adapterView.getId() == R.id.lv_disscusion_attachment) {
            lvAttachments.updateView(position);
        } else if (adapterView.getId() == R.id.lv_discussion_comments) {
            lvComments.updateView(position);
        }
    }

    @Override
    protected String getTitleButtonSend() {
        return getString(R.string.post);
    }

    /**
     * Needs mDiscussion from refreshLoadDB; the ids keep the order of the participant list.
     */
    @Override
    public ArrayList<String> getParticipantIdList() {
        ArrayList<String> participantIdList = new ArrayList<String>();
        for (int i = 0; i < mDiscussion.participants.size(); i++) {
            participantIdList.add(mDiscussion.participants.get(i).participantId);
        }
        return participantIdList;
    }

    @Override
    public void onFocusChange(View view, boolean isFocus) {
        if (view.getId() == R.id.edt_message_input 
                && isFocus) {
            // getCount includes the header row, so count minus one is the last row, which scrolls
            // the newest item into view.
            lvComments.setSelection(lvComments.getCount() - 1);
        }
    }

    @Override
    public void onFlag(final CommentItem item) {
        CommentObj commentObj = item.getComment();
        // Comments already flagged are ignored, so no second request is sent.
        if (!commentObj.isFlagged()) {
            flagComment(item);
        }
    }

    /**
     * Runs entirely on the database executor. The selected item gets the reloaded discussion even
     * when it is null. A missing discussion closes the screen: on tablets this fragment is removed
     * from the parent's child manager, with state loss allowed since this runs off the main
     * thread; on phones the back stack is cleared.
     */
    private void refreshLoadDB() {
        NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

            @Override
            public void run() {
                final DiscussionObj discussion = new DiscussionDAO().get(mDiscussionId);
                selectedItem.setDiscussion(discussion);
                if (discussion == null) {
                    if (MxTApplication.isTablet()) {
                        FragmentManager fm = getParentFragment().getChildFragmentManager();
                        fm.beginTransaction().remove(DiscussionDetailFragment.this).commitAllowingStateLoss();
                    } else {
                        clearBackStack();
                    }
                } else {
                    // These four calls run in this order on the database thread; each posts its
                    // own view work to the main executor.
                    mDiscussion = discussion;
                    setData();
                    loadMedia();
                    loadComment();
                    markDiscussionAsRead();
                }
            }
        });
    }

    /**
     * Called from the database thread. Only a valid media id with a stored media row replaces the
     * attachment list with one item titled by the media's object id; otherwise the list stays as
     * it was.
     */
    private void loadMedia() {
        if (MediaObj.check(mDiscussion.mediaid)) {
            final MediaObj media = new MediaDAO().get(mDiscussion.mediaid);
            if (media != null) {
                NMExecutorManager.getMainExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        attachmentList.clear();
                        DiscussionAttachmentsItem attachmentsItem = new DiscussionAttachmentsItem();
                        attachmentsItem.setTitle(media.objectId);
                        attachmentsItem.attachment = media;
                        attachmentList.add(attachmentsItem);
                        attachmentsAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * The database reads run on the calling database thread, including filling each participant's
     * user from UserDAO. The list is rebuilt on the main thread with participant rows first and
     * comments appended by initItem. While hidden nothing changes, including firstUpdated.
     */
    private void loadComment() {

        final ArrayList<CommentObj> list = new CommentDAO().searchByDiscussion(mDiscussionId);
        for(ParticipantObj part :mDiscussion.participants)
        {
            part.participant = new UserDAO().get(part.participantId);
        }
        
        NMExecutorManager.getMainExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (!isHidden()) {
                    commentList.clear();
                    for (ParticipantObj part : mDiscussion.participants) {
                        CommentItem commentItem = new CommentItem();
                        commentItem.setParticipant(part);
                        commentList.add(commentItem);
                    }
                    initItem(list);
                }
            }
        });
    }

    /**
     * With no batch loaded yet it reads all comments of the discussion; otherwise only those older
     * than the firstUpdated cutoff. The results are appended to the current rows without clearing
     * them.
     */
    private void loadOlder() {
        NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

            @Override
            public void run() {
                final ArrayList<CommentObj> list;
                if (firstUpdated == -1) {
                    list = new CommentDAO().searchByDiscussion(mDiscussionId);
                } else {
                    list = new CommentDAO().loadOlder(mDiscussionId, firstUpdated);
                }
                NMExecutorManager.getMainExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        if (!isHidden()) {
                            initItem(list);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread, so the read-status database writes in setCommentStatus happen there
     * too.
     */
    private void initItem(final ArrayList<CommentObj> list) {
        setCommentStatus(list);
        if (!list.isEmpty()) {
            // The cutoff comes from the first element in the order the DAO returned, not from the
            // sorted rows.
            firstUpdated = list.get(0).getLastUpdated().getTime();
        }
        for (int i = 0; i < list.size(); i++) {
            CommentItem commentItem = new CommentItem();
            commentItem.setComment(list.get(i));
            commentList.add(commentItem);
        }

        // Participant and comment rows are sorted together by creation time, ascending: a row
        // created at 10:00 comes before one created at 10:05.
        Collections.sort(commentList, new Comparator<CommentItem>() {

            @Override
            public int compare(CommentItem c1, CommentItem c2) {
                return c1.getCreated().compareTo(c2.getCreated());
            }

        });
        setNumberComments();
        commentsAdapter.notifyDataSetChanged();
    }

    /**
     * Only unread discussions are sent. On failure nothing changes locally, so the next refresh
     * tries again.
     */
    private void markDiscussionAsRead() {
        if (!mDiscussion.isRead()) {
            WSManager.markDiscussionAsRead(mDiscussion.discussionId, new WSManager.WSManagerCallback() {

                @Override
                public void onFinished(WSError error, NMURLResponse response) {
                    if (!error.hasError()) {
                        mDiscussion.readStatus = ReadStatus.READ;
                        // Written here, on the database executor, before the count below reads it.
                        new DiscussionDAO().update(mDiscussion);
                        BadgeHelper.INSTANCE.refreshAndUpdateBadges();
                        // The sliding activity counter and the list row are refreshed after the
                        // local status is saved, so both see the discussion as read.
                        getSlidingActivity().setNewNumber();
                        listFragment.refresh(selectedItem);
                    }
                }
            });
        }
    }

    private void updateDiscussion() {
        NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

            @Override
            public void run() {
                new DiscussionDAO().update(mDiscussion);
            }
        });
    }

    /**
     * Runs on the main thread and does nothing if the fragment is no longer attached.
     */
    private void setData() {
        NMExecutorManager.getMainExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                tvTitle.setText(mDiscussion.discussionTitle);
                if (mDiscussion.startUser != null) {
                    mDiscussion.startUser.showAvatar(imgvAvatarHeader);
                    tvNameHeader.setText((mDiscussion.startUser.getFullName()));
                    // The pending badge is black when the starter is another user and red when it
                    // is the current user.
                    if (mDiscussion.startUser.isNotMe()) {
                        NMUIHelper.setBackground(tvNumPending, blackBg);
                    } else {
                        NMUIHelper.setBackground(tvNumPending, redBg);
                    }
                }
                tvNumPending.setVisibility(View.VISIBLE);
                tvNumPending.setText(String.format(numberPending, mDiscussion.getPending()));
                tvNumMember.setText(String.format(numberMember, mDiscussion.participants.size()));
                tvTimeHeader.setText(MxTUtils.getTimeDisplay(getActivity(), mDiscussion.getCreated()));
                tvContentHeader.setText(mDiscussion.description);
                if (mDiscussion.isClose()) {
                    // The input is only ever hidden here for a closed discussion, never shown
                    // again by this method.
                    frameInput.setVisibility(View.GONE);
                }
            }
        });
    }

    // Participants are list items too, so they are not counted as comments
    private void setNumberComments() {
        // For example, 3 participants and 5 comments make 8 rows, and the header shows 8 - 3 = 5
        // comments.
        tvNumComments.setText(String.format(numberComment, commentList.size() - mDiscussion.participants.size()));
    }

    /**
     * Each non-null unread comment is marked read locally, saved, then reported to the server,
     * with badges refreshed after each successful report. The unread count of the selected item is
     * then reset to 0 and the list and sliding activity counter are refreshed, even if some server
     * calls later fail.
     */
    private void setCommentStatus(final ArrayList<CommentObj> list) {
        for (final CommentObj comment : list) {
            if (comment != null && !comment.isRead()) {
                comment.readStatus = ReadStatus.READ;
                new CommentDAO().update(comment);
                WSManager.markCommentAsRead(mDiscussionId, comment.commentId, new WSManager.WSManagerCallback() {

                    @Override
                    public void onFinished(WSError error, NMURLResponse response) {
                        if (!error.hasError()) {
                            BadgeHelper.INSTANCE.refreshAndUpdateBadges();
                        }
                    }
                });
            }
        }
        selectedItem.setUnreadComment(0);
        listFragment.refresh(selectedItem);
        getSlidingActivity().setNewNumber();
    }

    /**
     * The member screen gets the same selected item and list fragment. It goes into the detail
     * pane on tablets and replaces the master pane on phones.
     */
    private void goMember() {
        DiscussionMemberFragment discussionMemberFragment = new DiscussionMemberFragment();
        discussionMemberFragment.setSelectedItem(selectedItem);
        discussionMemberFragment.setListFragment(listFragment);
        NMUIHelper.replaceChildFragment(getParentFragment(), discussionMemberFragment,
                MxTApplication.isTablet() ? R.id.discussion_detail_id : R.id.discussion_master_id, null, true);
    }

    /**
     * The attachment id is sent only when media was chosen. On success the returned comment gets
     * the local media object, is added and scrolled to, becomes the discussion's last comment in
     * the database, and the header count is updated. The keyboard is reopened 100 ms later.
     */
    private void addComment(final MediaObj media, String message) {
        showLoadingDialog();
        AddCommentObj commentObj = new AddCommentObj();
        if (media != null) {
            commentObj.attachmentMediaId = media.mediaId;
        }
        commentObj.userId = AuthObj.load().userId;
        commentObj.commentText = message;
        commentObj.userId = AuthObj.load().userId;
        WSManager.addComment(mDiscussionId, commentObj, new WSManager.WSManagerCallback() {

            @Override
            public void onFinished(WSError error, NMURLResponse response) {
                if (!error.hasError()) {
                    CommentObj comment = (CommentObj) response.getObject(CommentObj.class.getName());
                    comment.attachment = media;
                    CommentItem item = new CommentItem();
                    item.setComment(comment);
                    commentsAdapter.add(item);
                    lvComments.setSelection(lvComments.getCount() - 1);

                    selectedItem.getDiscussion().lastComment = comment;
                    new DiscussionDAO().update(selectedItem.getDiscussion());
                    listFragment.refresh();
                    setNumberComments();
                    hideLoadingDialog();
                    new Handler().postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            NMCommonHelper.showSoftKeyboard(getSlidingActivity(), inputMessageCell.getEdtInputMessage());
                        }
                    }, 100);
                } else {
                    WSManager.showErrorMessage(error, getActivity());
                    hideLoadingDialog();
                }
            }
        });
    }
    
    /**
     * On success only the row at the item's adapter position is redrawn; this method does not
     * change the comment object itself. The loading dialog is hidden on both success and failure.
     */
    private void flagComment(final CommentItem item)
    {
        CommentObj commentObj = item.getComment();
        showLoadingDialog();
        WSManager.flagComment(mDiscussionId, commentObj, new WSManager.WSManagerCallback()
        {
            
            @Override
            public void onFinished(WSError error, NMURLResponse response)
            {
                if(!error.hasError())
                {
                    lvComments.updateView(commentsAdapter.getPosition(item));
                } else
                {
                    WSManager.showErrorMessage(error, getActivity());   
                }
                hideLoadingDialog();
            }
        });
    }
}
