/*
 * Form for inviting a new contact by first name, last name and e-mail. A shared text watcher
 * enables the invite button only while all three fields are filled and the e-mail matches the
 * address pattern. On click the e-mail is checked again; if a stored user already has that
 * address, a card leading to that user's contact details is shown instead. Otherwise one
 * InviteUserObj is queued on InviteGuestHelper, whose beforeInvite callback sends it and whose
 * afterInvite callback shows a toast and goes back.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.nmcorekit.helpers.NMCommonHelper;
import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.customviews.MxTAlertBuilder;
import com.lordetia.intouch.databases.UserDAO;
import com.lordetia.intouch.defines.ContainerType;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.helpers.InviteGuestHelper;
import com.lordetia.intouch.models.ContactItem;
import com.lordetia.intouch.objects.UserObj;
import com.lordetia.intouch.objects.wsresponses.InviteUserObj;

import java.util.ArrayList;
import java.util.Locale;

public class InviteContactFragment extends MxTFragment implements TextWatcher, View.OnClickListener,
        InviteGuestHelper.InviteGuestHelperCallback {

    private Button btnInvite;
    private EditText edtFirstName, edtLastName, edtEmail;
    private TextView tvFirstname, tvJobTitle, tvMessage;
    private View goodNewContent, layoutContent;
    // Values
    private String firstName, lastName;
    /**
     * Cached by afterTextChanged for isFilled and read again from the field in onClick.
     */
    private String email;
    private InviteGuestHelper inviteHelper;

    @Override
    protected void initData() {
        inviteHelper = new InviteGuestHelper(getSlidingActivity());
        inviteHelper.setCallback(this);
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_new_contact, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        edtEmail = (EditText) rootView.findViewById(R.id.edt_email);
        edtFirstName = (EditText) rootView.findViewById(R.id.edt_firt_name);
        edtLastName = (EditText) rootView.findViewById(R.id.edt_last_name);
        btnInvite = (Button) rootView.findViewById(R.id.bt_invite);
        layoutContent = rootView.findViewById(R.id.frame_content);
        // GoodNew
        tvFirstname = (TextView) rootView.findViewById(R.id.tv_first_name);
        tvJobTitle = (TextView) rootView.findViewById(R.id.tv_job_title);
        tvMessage = (TextView) rootView.findViewById(R.id.tv_message);
        goodNewContent = rootView.findViewById(R.id.frame_good_new);
    }

    @Override
    protected void setListeners() {
        btnInvite.setOnClickListener(this);
        // One watcher serves all three fields, so any edit re-checks the whole form.
        edtFirstName.addTextChangedListener(this);
        edtLastName.addTextChangedListener(this);
        edtEmail.addTextChangedListener(this);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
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
    public void afterTextChanged(Editable arg0) {
        email = edtEmail.getText().toString().trim().toLowerCase(Locale.ROOT);
        firstName = edtFirstName.getText().toString().trim();
        lastName = edtLastName.getText().toString().trim();
        btnInvite.setEnabled(isFilled());
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void onClick(View v) {
        NMCommonHelper.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        // The fields are read again here; the e-mail is only trimmed, not lowercased, so the
        // lookup and the invite use the letter case as typed.
        email = edtEmail.getText().toString().trim();
        firstName = edtFirstName.getText().toString().trim();
        lastName = edtLastName.getText().toString().trim();
        // The database lookup runs before the address check, on the thread handling the click.
        final UserObj userTmp = new UserDAO().getUserByEmail(email);
        if (!NMCommonHelper.compareWithPattern(
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email)) {
            MxTAlertBuilder alert = new MxTAlertBuilder(getActivity());
            alert.setMessage(R.string.invite_error).show();
        } else {
            // An address that already belongs to a stored user is not invited; the good-news card
            // is shown instead.
            if (userTmp != null) {
                showGoodNew(userTmp);
            } else {
                // drop a pending invite before queuing the new one
                if (inviteHelper.getInviteList().size() > 0)
                    inviteHelper.getInviteList().remove(0);
                // A one-element list built from the trimmed values; no discussion is attached.
                ArrayList<InviteUserObj> list = new ArrayList<InviteUserObj>();
                list.add(new InviteUserObj(email, firstName, lastName));
                inviteHelper.inviteGuest(list, null);
            }
        }
        // Moving focus to the content layout takes it off the edited field.
        layoutContent.requestFocus();
    }

    @Override
    public void beforeInvite() {
        // Both arguments are null because this invite belongs to no discussion.
        inviteHelper.sendInvite(null, null);
    }

    @Override
    public void afterInvite() {
        Toast.makeText(getActivity(), getResources().getString(R.string.invite_success), Toast.LENGTH_SHORT).show();

        // go back
        getParentFragment().getChildFragmentManager().popBackStack();
    }

    @Override
    public void onCancel(ArrayList<String> callbackEmails) {
        // nothing
    }

    private boolean isFilled() {
        // Relies on the values cached by afterTextChanged; all three must be non-empty and the
        // lowercased e-mail must match the address pattern.
        return !email.isEmpty() && !firstName.isEmpty() && !lastName.isEmpty()
                && NMCommonHelper.compareWithPattern(
                        "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email);
    }

    private void showGoodNew(final UserObj user) {
        // The invite button is hidden and the card is filled with the user's name, title and a
        // message that uses the first name.
        btnInvite.setVisibility(View.GONE);
        goodNewContent.setVisibility(View.VISIBLE);
        tvFirstname.setText(user.getFullName());
        tvJobTitle.setText(user.getTitle());
        tvMessage.setText(getActivity().getString(R.string.good_new_messge, user.firstName));
        // Tapping the card wraps the user in a ContactItem and opens its detail screen full
        // screen.
        goodNewContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactItem contracItem = new ContactItem();
                contracItem.setUserObj(user);

                ContactDetailFragment detailContact = new ContactDetailFragment();
                detailContact.setSelectedItem(contracItem);
                detailContact.setShowFullScreen(true);
                getSlidingActivity().openFragment(detailContact, ContainerType.FULL, true);
            }
        });
    }

}
