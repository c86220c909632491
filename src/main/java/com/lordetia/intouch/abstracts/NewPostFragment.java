/*
 * Fragment base for writing a post to a set of recipients: users, groups and typed email
 * addresses, kept together in addList and shown as tokens in an InputView. Contacts loaded from
 * the local database fill saveItems, and each keyword typed filters them into listItems for the
 * autosearch list. The add button splits addList into checkList, groupList and emailList and opens
 * an AddFragment; its callbacks toggle entries in those lists, and onFinish or onCancel copies the
 * result back. count is the number of recipients, where a group counts as its member count, and
 * each addition is checked by the subclass's canAddMore(count, willAdd).
 */
package com.lordetia.intouch.abstracts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.lordetia.intouch.R;
import com.lordetia.intouch.adapters.AutoSearchContactAdapter;
import com.lordetia.intouch.cells.AddCell;
import com.lordetia.intouch.cells.AddGroupCell;
import com.lordetia.intouch.customviews.InputView;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.dialogs.MediaPreviewDialog;
import com.lordetia.intouch.dialogs.PickMediaPopover;
import com.lordetia.intouch.fragments.AddFragment;
import com.lordetia.intouch.fragments.NewDiscussionFragment;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.InviteGuestHelper;
import com.lordetia.intouch.models.AddEmailItem;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.GroupObj;
import com.lordetia.intouch.objects.MediaObj;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.wsresponses.InviteUserObj;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class NewPostFragment extends MxTFragment implements AdapterView.OnItemClickListener,
		InputView.Callback, AddFragment.AddFragmentCallback,
		InviteGuestHelper.InviteGuestHelperCallback, View.OnFocusChangeListener, View.OnClickListener {
	private InputView inputView;
	private ImageView ivAdd;
	private AutoSearchContactAdapter adapter;
	/**
	 * Filtered search results; the adapter is bound to this list, so search refills it in place.
	 */
	private ArrayList<ContactItem> listItems;
	/**
	 * Every contact loaded by loadDB except the current user; search filters from this list.
	 */
	private ArrayList<ContactItem> saveItems;
	private ListView listView;

	private AddFragment addFragment;
	/**
	 * checkList, groupList and emailList are created only in onAddButtonPress and are null before
	 * it; the AddFragment callbacks depend on them.
	 */
	private ArrayList<UserObj> checkList;
	private ArrayList<String> emailList;
	private ArrayList<GroupObj> groupList;
	/**
	 * Recipient total used by canAddMore; a group adds its member count, a user or email adds one.
	 */
	private int count;
	/**
	 * Holds UserObj, GroupObj and String email entries in the order they were added.
	 */
	private ArrayList<Object> addList = new ArrayList<Object>();
	private TextView tvTitle;
	private InviteGuestHelper inviteHelper;
    protected View layoutAttachedMedia;
    protected ImageView imgvAttachedMedia, imgvRemoveAttachedMedia;

    protected MediaObj selectedMedia;

    protected MediaPreviewDialog mediaPreview;

    protected PickMediaPopover pickMediaPopover;
	
	public NewPostFragment() {
		super();
		count = 0;
	}
	
	/**
	 * check all current keyword still in inputview
	 */
	protected void checkInputView() {
		inputView.checkCurrentText(true);
	}
	
	/**
	 * Returns only the String entries of addList, in their order.
	 */
	protected ArrayList<String> getEmails() {
		ArrayList<String> list = new ArrayList<String>();
		Object obj;
		for(int i = 0; i < addList.size(); i++) {
			obj = addList.get(i);
			if(obj instanceof String) {
				list.add((String) obj);
			}
		}
		
		return list;
	}
	
	/**
	 * Merges direct users and group members into one id list with no duplicates; for example user
	 * "a" plus a group ["a", "b"] gives ["a", "b"].
	 */
	protected ArrayList<String> getIdList() {
		ArrayList<String> list = new ArrayList<String>();
		Object obj;
		UserObj user;
		GroupObj group;
		String userId;
		for(int i = 0; i < addList.size(); i++) {
			obj = addList.get(i);
			if(obj instanceof UserObj) {
				user = (UserObj) obj;
				if(!list.contains(user.userId)) {
					list.add(user.userId);
				}
			} else if(obj instanceof GroupObj) {
				group = (GroupObj) obj;
				for(int j = 0; j < group.users.size(); j++) {
					userId = group.users.get(j);
					if(!list.contains(userId)) {
						list.add(userId);
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Builds one InviteUserObj for each email recipient.
	 */
	protected ArrayList<InviteUserObj> getInviteList() {
		ArrayList<InviteUserObj> list;
		ArrayList<String> emails;
		InviteUserObj user;
		
		list = new ArrayList<InviteUserObj>();
		emails = getEmails();
		for(int i = 0; i < emails.size(); i++) {
			user = new InviteUserObj(emails.get(i));
			list.add(user);
		}
		
		return list;
	}

    @Override
    protected void initData() {
        listItems = new ArrayList<ContactItem>();
        saveItems = new ArrayList<ContactItem>();
        adapter = new AutoSearchContactAdapter(getActivity(), listItems);
        inviteHelper = new InviteGuestHelper(getSlidingActivity());
        inviteHelper.setCallback(this);
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_post, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        inputView = (InputView) rootView
                .findViewById(R.id.input_view);
        ivAdd = (ImageView) rootView.findViewById(R.id.iv_add);
        // Focus is requested so that typing starts in the recipient field.
        inputView.requestFocus();
        inputView.setLabel(getLabel());

        listView = (ListView) rootView
                .findViewById(R.id.lv_new_post_search);

        listView.setAdapter(adapter);

        tvTitle = (TextView) rootView.findViewById(R.id.tv_new_post_title);
        tvTitle.setText(getTitleText());

        ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.new_post_contain_frame);
        // The subclass may return no view; the attached-media fields are set only when one is
        // returned.
        View containView = getContainView(vg);
        if (containView != null) {
            vg.addView(containView);
            layoutAttachedMedia = containView.findViewById(R.id.layout_attached_media);
            imgvAttachedMedia = (ImageView) containView.findViewById(R.id.imgv_attached_media);
            imgvRemoveAttachedMedia = (ImageView) containView.findViewById(R.id.imgv_remove_media);

            // Shows the media strip again when media was chosen before the view was rebuilt.
            if (selectedMedia != null) {
                layoutAttachedMedia.setVisibility(View.VISIBLE);
            }
        }

        initContainView(rootView);
    }

    protected abstract View getContainView(ViewGroup container);

    protected abstract void initContainView(View rootView);

    @Override
    protected void setListeners() {
        inputView.setCallback(this);
        ivAdd.setOnClickListener(this);
        listView
                .setOnItemClickListener(this);

        imgvRemoveAttachedMedia.setOnClickListener(this);
        imgvAttachedMedia.setOnClickListener(this);
    }

    @Override
    protected LogoButton.LogoButtonType getLogoButtonType() {
        return LogoButton.LogoButtonType.BACK;
    }

    @Override
    protected boolean isRevertLogo() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add:
                onAddButtonPress();
                break;
            case R.id.imgv_attached_media:
                showFullMedia();
                break;
            // Removing the attachment clears the selection and hides the strip.
            case R.id.imgv_remove_media:
                selectedMedia = null;
                layoutAttachedMedia.setVisibility(View.GONE);
                break;
        }
    }

    @Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	@Override
	protected void loadData(Bundle savedInstanceState) {
		loadDB();
	}

	@Override
	public boolean onEnterEmail(String email) {
		// Adds the email to emailList, so it only works after onAddButtonPress has created that
		// list.
		if (canAddMore(1)) {
			emailList.add(email);
			count++;
			return true;
		}

		return false;
	}

	/**
	 * Toggles a user or group in the picker lists; selecting a group of 3 needs canAddMore(3) and
	 * then adds 3 to count, and deselecting it takes 3 away.
	 */
	@Override
	public void onSelectContact(ContactItem item) {
		if (item != null) {
			if (item.getType() == AddCell.reuseIdentifier) {
				UserObj user = item.getUserObj();
				if (checkList.contains(user)) {
					checkList.remove(user);
					count--;
				} else if (canAddMore(1)) {
					count++;
					checkList.add(user);
				}
			} else if (item.getType() == AddGroupCell.reuseIdentifier) {
				GroupObj group = item.getGroupObj();
				if (groupList.contains(group)) {
					groupList.remove(group);
					count -= group.users.size();
				} else if (canAddMore(group.users.size())) {
					count += group.users.size();
					groupList.add(group);
				}
			}

			// The AddFragment is told to toggle the item after the lists and count are updated.
			addFragment.toggleItem(item);
		}
	}

	@Override
	public void onSelectEmailItem(AddEmailItem item) {
		String email = item.getEmail();
		if (emailList.contains(email)) {
			emailList.remove(email);
			count--;
		} else if (canAddMore(1)) {
			emailList.add(email);
			count++;
		}

		addFragment.toggleItem(item);
	}

	@Override
	public ArrayList<String> getCheckUserId() {
		ArrayList<String> list = new ArrayList<String>();
		for (UserObj user : checkList) {
			list.add(user.userId);
		}

		return list;
	}

	@Override
	public ArrayList<String> getWaitingUserId() {
		return null;
	}

	@Override
	public ArrayList<String> getCheckGroupId() {
		ArrayList<String> list = new ArrayList<String>();
		for (GroupObj group : groupList) {
			list.add(group.groupId);
		}

		return list;
	}

	@Override
	public ArrayList<String> getEmailList() {
		return emailList;
	}

    protected abstract boolean canAddMore(int currentCount, int willAdd);

    protected abstract String getTitleText();

    protected abstract String getLabel();

    @Override
	protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Tapping a search result adds that contact's user and hides the results.
		ContactItem item = adapter.getItem(position);
		addUser(item.getUserObj());
		listView.setVisibility(View.GONE);
	}

	@Override
	public void onSearching(String keyword) {
		// An empty keyword hides the result list instead of searching.
		if (keyword.isEmpty()) {
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			search(keyword);
		}
		
	}

	@Override
	public void onCloseSeach() {
		listView.setVisibility(View.GONE);
	}
	
	@Override
	public void onRemoveLastObject(String word) {
		// Drops the last recipient, so addList must not be empty; a group lowers count by its
		// member count.
		Object obj = addList.get(addList.size() - 1);
		addList.remove(obj);
		if (obj instanceof GroupObj) {
			count -= ((GroupObj) obj).users.size();
		} else {
			count--;
		}

	}

	@Override
	public boolean canAdd(String word) {
		if (NMCommonHelper.compareWithPattern("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",
				word)) {
			addEmail(word);
		}

		return false;
	}

	@Override
	public boolean enableAddButton() {
		// Returns true when the picked lists and addList differ in either direction, meaning the
		// picker holds changes to apply.
		for (Object obj : addList) {
			if (!checkList.contains(obj) && !groupList.contains(obj)
					&& !emailList.contains(obj)) {
				return true;
			}
		}

		for (UserObj user : checkList) {
			if (!addList.contains(user)) {
				return true;
			}
		}

		for (GroupObj group : groupList) {
			if (!addList.contains(group)) {
				return true;
			}
		}

		for (String email : emailList) {
			if (!addList.contains(email)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onAddButtonPress() {
		// Typed text is cleared first; when count is already at the limit, the picker does not
		// open.
		inputView.clearTypedText();

        if (canAddMore(1)) {
            // The picker lists are rebuilt from addList each time, so earlier picker state is
            // discarded.
            checkList = new ArrayList<UserObj>();
            groupList = new ArrayList<GroupObj>();
            emailList = new ArrayList<String>();
            for (Object obj : addList) {
                if (obj instanceof UserObj) {
                    checkList.add((UserObj) obj);
                } else if (obj instanceof GroupObj) {
                    groupList.add((GroupObj) obj);
                } else if (obj instanceof String) {
                    emailList.add((String) obj);
                }
            }

            NMCommonHelper.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            addFragment = new AddFragment();
            addFragment.setCallback(this);
            addFragment.setTitleText(getString(R.string.add_contact));
            // The media button is offered only when the exact class is NewDiscussionFragment, not
            // a subclass of it.
            addFragment.setShowAddMediaButton(getClass().equals(NewDiscussionFragment.class));

            getSlidingActivity().openFragment(addFragment, ContainerType.FULL,
                    true);
        }
	}

	@Override
	public void onFinish() {
		// Rebuilds addList from the picker lists in the order groups, users, emails; count is not
		// recomputed here.
		addList.clear();
		for (GroupObj group : groupList) {
			addList.add(group);
		}

		for (UserObj user : checkList) {
			addList.add(user);
		}

		for (String email : emailList) {
			addList.add(email);
		}
	}

	@Override
	public void onCancel(ArrayList<String> emails) {
		// Removes every email entry; i is stepped back after each removal, so the element that
		// moves into slot i is not skipped.
		for (int i = 0; i < addList.size(); i++) {
			Object obj = addList.get(i);
			if (obj instanceof String) {
				addList.remove(i);
				i--;
			}
		}
		for (String email : emails) {
			addList.add(email);
		}

		// Recounts the recipients and redraws them from the updated addList.
		showOnInputView();
	}

	public InviteGuestHelper getInviteHelper() {
		return inviteHelper;
	}

    private void showFullMedia() {

        NMCommonHelper.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        File cacheFile = selectedMedia.getCacheFile(getActivity());
        Intent intent = selectedMedia.getViewIntent(cacheFile);

        // Opens the media in a viewer using request code 1302; selectedMedia must be set.
        getActivity().startActivityForResult(intent, 1302);
    }

	/**
	 * setGroup and setUser add entries without changing count; showOnInputView recounts them after
	 * the contacts load.
	 */
	public void setGroup(GroupObj group) {
		addList.add(group);
	}

	public void setUser(UserObj user) {
		addList.add(user);
	}

	private void addUser(UserObj user) {
		if (user != null && !addList.contains(user)
				&& canAddMore(1)) {
			count++;
			addList.add(user);
			inputView.addObject(user);
		} else {
			inputView.clearTypedText();
		}
	}

	private boolean addEmail(String email) {
		boolean result;

		// A null or repeated email, or the user's own corporate email, is ignored and gives true.
		if (email != null && !addList.contains(email)
				&& !email.equalsIgnoreCase(UserObj.load().corporateEmail)) {
			UserDAO dao = new UserDAO();
			UserObj user = dao.getUserByEmail(email);
			// An email that belongs to a known user is added as that user.
			if (user != null) {
				addUser(user);
				result = false;
			} else if (AuthObj.load().amILoginAsGuest() && !isHidden()) {
				showError();
				result = false;
			} else {
                if (canAddMore(1)) {
                    count++;
                    addList.add(email);
                    inputView.addObject(email);
                    result = true;
                } else {
                    result = false;
                }
			}
		} else {
			result = true;
		}

		return result;
	}

	private void showError() {
		new MxTAlertBuilder(getActivity()).setMessage(R.string.error_add_member)
				.show();
	}

	private void loadDB() {
		// Reads all users on the database executor, leaves out the current user, and wraps the
		// rest as ContactItems.
		NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {

			@Override
			public void run() {
				UserDAO uDao = new UserDAO();
				List<UserObj> list = uDao.getAll();
				list.remove(UserObj.load());

				final ArrayList<ContactItem> items = new ArrayList<ContactItem>();
				for (int i = 0; i < list.size(); i++) {
					ContactItem item = new ContactItem();

					UserObj user = list.get(i);

					if (user.isNotMe()) {
						item.setUserObj(user);
						items.add(item);
					}
				}

				// saveItems is replaced on the main executor, and the recipients already set are
				// then drawn into the input view.
				NMExecutorManager.getMainExecutor().execute(new Runnable() {

					@Override
					public void run() {
						saveItems.clear();
						saveItems.addAll(items);
						showOnInputView();
					}
				});
			}
		});
	}

	private void search(String keyword) {
		listItems.clear();

		for (int i = 0; i < saveItems.size(); i++) {
			ContactItem item = saveItems.get(i);
			UserObj user = item.getUserObj();
			// Keeps the items whose user matches the keyword, then refreshes the bound adapter.
			if (user.search(keyword)) {
				listItems.add(item);
			}
		}

		adapter.notifyDataSetChanged();
	}

	private void showOnInputView() {
		// Recomputes count from addList while adding each entry to the input view; for example a
		// group of 4, one user and one email give 6.
		count = 0;
		Object obj;

		for (int i = 0; i < addList.size(); i++) {
			obj = addList.get(i);
			if (obj instanceof GroupObj) {
				count += ((GroupObj) obj).users.size();
			} else if (obj instanceof UserObj || obj instanceof String) {
				count++;
			}
			inputView.append(obj);
		}
	}

	/**
	 * Checks an addition of willAdd against the current count.
	 */
	private boolean canAddMore(int willAdd) {
		return canAddMore(count, willAdd);
	}

}
