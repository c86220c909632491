/*
 * Shows a searchable, letter-indexed list of contacts and lets the user select them, or add a
 * typed email address when allowed. Each text change stores a trimmed keyword and calls show().
 * show() filters the inherited saveItems on the database executor, groups the matches with
 * MxTUtils.prepareDatas, and then, on the main executor, swaps them into listItems, rebuilds the
 * index sections and refreshes the adapter. Pressing Done either passes a new address to the
 * parent add fragment or opens the first listed contact. The two setters must be called before the
 * views are built, because the views read those flags once.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.nmcorekit.customviews.NMIndexScroller;
import com.galdaro.nmcorekit.customviews.NMListView;
import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.galdaro.nmcorekit.libs.network.NMExecutorManager;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.AddContactChildFragment;
import com.lordetia.intouch.adapters.AddAbcAdapter;
import com.lordetia.intouch.cells.ContactGroupCellHeader;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.dialogs.GoodNewDialog;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.MxTUtils;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.UserObj;

import java.util.ArrayList;

public class AddSearchFragment extends AddContactChildFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, NMIndexScroller.NMIndexScrollerCallback, AdapterView.OnItemClickListener {
    private ImageView imgvClose;
    private EditText edtSearch;
    private NMListView listView;

    private AddAbcAdapter adapter;
    /**
     * Backing list shared with the adapter; it is only replaced on the main thread, in the second
     * stage of show().
     */
    private ArrayList<ContactItem> listItems;
    private String keyword = "";
    /**
     * One letter per index-scroller section, rebuilt from listItems after each search; it is null
     * until the first search finishes.
     */
    private String[] mSections;

    /**
     * Last address read from the field when Done was pressed; it is kept even if it failed
     * validation.
     */
    private String email;
    private TextView tvIntro;
    private boolean canEnterEmail, showCloseButton;

    @Override
    protected void initData() {
        listItems = new ArrayList<>();
        adapter = new AddAbcAdapter(getActivity(), listItems, addFragment);
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_search, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        imgvClose = (ImageView) rootView.findViewById(R.id.imgv_close);
        edtSearch = (EditText) rootView.findViewById(R.id.edt_search);
        tvIntro = (TextView) rootView.findViewById(R.id.tv_intro);
        listView = (NMListView) rootView.findViewById(R.id.lv_contact_abc);
        listView.setOverscrollFooter(MxTUtils.getDrawable(getActivity(), R.drawable.cell_border_menu));
        listView.setAdapter(adapter);
        listView.setIndexScoller(true, this);

        // Both flags are read only here, so a setter called after the views exist has no visible
        // effect on these two views.
        imgvClose.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        tvIntro.setVisibility(canEnterEmail ? View.VISIBLE : View.GONE);

        edtSearch.requestFocus();
        NMCommonHelper.showSoftKeyboard(getActivity(), edtSearch);
    }

    @Override
    protected void setListeners() {
        imgvClose.setOnClickListener(this);
        edtSearch.addTextChangedListener(this);
        edtSearch.setOnEditorActionListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        show();
    }

    @Override
    protected LogoButton.LogoButtonType getLogoButtonType() {
        // When the fragment has its own close image, the parent's logo is kept; otherwise the logo
        // itself becomes the close control.
        return showCloseButton ? super.getLogoButtonType() : LogoButton.LogoButtonType.CLOSE;
    }

    @Override
    protected View.OnClickListener getLogoListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                close();
            }
        };
    }

    @Override
    protected boolean isRevertLogo() {
        return showCloseButton ? super.isRevertLogo() : true;
    }

    @Override
    public void close() {
        // Hides the keyboard opened in initUIComponents before the parent closes the fragment.
        NMCommonHelper.hideSoftKeyboard(getActivity(), edtSearch);
        super.close();
    }

    @Override
    public void onRefreshItem(ContactItem item) {
        // Redraws only the row holding this item, at the position the adapter reports.
        listView.updateView(adapter.getPosition(item));
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgv_close:
                close();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long arg3) {
        ContactItem item = adapter.getItem(position);
        toggleItem(item);
    }

    @Override
    public String[] getSections(NMListView listview) {
        return mSections;
    }

    /**
     * Scans for the first header row whose title equals the section letter; with sections
     * {"A","B"}, section 1 returns the index of the "B" header. If no header matches, it falls
     * back to the top of the list.
     */
    @Override
    public int getPositionForSection(NMListView listview, int section) {
        for (int i = 0; i < listItems.size(); i++) {
            ContactItem item = listItems.get(i);
            if (item.getType() == ContactGroupCellHeader.reuseIdentifier && item.getTitle().equals(mSections[section])) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Spaces at either end are ignored, so "  ann " searches for "ann".
        keyword = s.toString().trim();
        show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action is consumed, because the method always returns true, but only Done
        // does any work.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            email = edtSearch.getText().toString().trim();
            // The address must be allowed, well formed and different (ignoring case) from the
            // signed-in user's corporate email.
            if (canEnterEmail && Patterns.EMAIL_ADDRESS.matcher(email).matches() && !email.equalsIgnoreCase(UserObj.load().corporateEmail)) {
                // With fewer than two entries the search found nothing to show, so the address
                // itself is offered to the parent. Guests get an error message instead, and the
                // fragment closes only if the parent accepts the address.
                if (listItems.size() < 2) {
                    if (AuthObj.load().amILoginAsGuest()) {
                        new MxTAlertBuilder(getActivity()).setMessage(R.string.error_add_member).show();
                    } else if (addFragment.onEnterEmail(email)) {
                        Toast.makeText(getActivity(), String.format(getString(R.string.email_added), email), Toast.LENGTH_SHORT).show();
                        close();
                    }
                } else {
                    // Otherwise the entry at index 1 is treated as the first matching contact: it
                    // is shown in the dialog and selected, unless it is already selected, so a
                    // second Done does not deselect it.
                    ContactItem item = listItems.get(1);
                    openGoodNewDialog(item);
                    if (!addFragment.getSelectedIdList().contains(item.getUserObj().userId)) {
                        toggleItem(listItems.get(1));
                    }
                }
                // Clearing the field fires afterTextChanged, which runs show() again with an empty
                // keyword.
                edtSearch.setText(null);
            }
        }
        return true;
    }

    @Override
    public void show() {
        // Skipped when the fragment is detached, since the main-thread stage needs the adapter and
        // the views.
        if (isAdded()) {
            NMExecutorManager.getDatabaseExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Filtering runs off the main thread and builds new lists, so listItems is
                    // never changed here.
                    final ArrayList<ContactItem> list1 = new ArrayList<>();
                    for (ContactItem item : saveItems) {
                        if (item != null && item.getUserObj() != null && item.getUserObj().search(keyword)) {
                            list1.add(item);
                        }
                    }
                    final ArrayList<ContactItem> list2 = MxTUtils.prepareDatas(list1);

                    NMExecutorManager.getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            listItems.clear();
                            listItems.addAll(list2);
                            prepareIndexs();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    private void prepareIndexs() {
        // Each character of the returned string becomes one section; for example, "ABK" gives
        // {"A","B","K"}.
        String indexList = MxTUtils.getListFirstLetters(listItems, true);
        mSections = new String[indexList.length()];
        for (int i = 0; i < indexList.length(); i++) {
            mSections[i] = String.valueOf(indexList.charAt(i));
        }
    }

    private void openGoodNewDialog(final ContactItem item) {
        GoodNewDialog dialog = new GoodNewDialog(getActivity(), new GoodNewDialog.GoodNewDialogCallback() {
            @Override
            public void showDetailUser(UserObj user) {
                // Opens the contact's detail page full screen when the dialog asks to show the
                // user.
                ContactDetailFragment fragment = new ContactDetailFragment();
                fragment.setSelectedItem(item);
                fragment.setShowFullScreen(true);
                getSlidingActivity().openFragment(fragment, ContainerType.FULL, true);
            }
        });
        dialog.setUser(item.getUserObj());
        dialog.show();
    }

    public String getEmail() {
        return email;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public void setCanEnterEmail(boolean canEnterEmail) {
        this.canEnterEmail = canEnterEmail;
    }

}
