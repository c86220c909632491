/*
 * Shows a list of guests to invite, with a message box above it and an invite button below it, and
 * reports back through InviteGuestFragmentCallback. The owner must call setGuestList, setMessage
 * and setCallback before the views are built: initData hands the list to the adapter, and loadData
 * copies the message into the box. The adapter reports deletions through onDeleteGuest, which
 * closes the screen once no guest is left. When a callback is set, onDestroy passes the remaining
 * guests back through onCancel.
 */
package com.lordetia.intouch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragment;
import com.lordetia.intouch.adapters.InviteGuestAdapter;
import com.lordetia.intouch.application.MxTApplication;
import com.lordetia.intouch.customviews.LogoButton;
import com.lordetia.intouch.helpers.BroadcastHelper;
import com.lordetia.intouch.objects.wsresponses.InviteUserObj;

import java.util.ArrayList;

public class InviteGuestFragment extends MxTFragment implements InviteGuestAdapter.InviteGuestAdapterCallback {

    private ListView lvInviteEmail;
    private InviteGuestAdapter adapter;
    private EditText edtMessage;
    private Button btnInvite;
    private String message;
    private ArrayList<InviteUserObj> guestList;
    private InviteGuestFragmentCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        // guestList must already be set here, and this same list object is later shrunk by
        // onDeleteGuest.
        adapter = new InviteGuestAdapter(getSlidingActivity(), guestList, this);
    }

    @Override
    protected View initRootView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_member, container, false);
    }

    @Override
    protected void initUIComponents(View rootView, Bundle savedInstanceState) {
        lvInviteEmail = (ListView) rootView.findViewById(R.id.lv_invite);
        // Header and footer are added before setAdapter because older platform versions reject
        // addHeaderView once a ListView has an adapter.
        initHeaderAndFooter();
        lvInviteEmail.setAdapter(adapter);
    }

    private void initHeaderAndFooter() {
        // header
        LayoutInflater inflater = getSlidingActivity().getLayoutInflater();
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.layout_invite_member_list_header, lvInviteEmail, false);
        edtMessage = (EditText) header.findViewById(R.id.edt_message);
        lvInviteEmail.addHeaderView(header);

        // footer
        inflater = getSlidingActivity().getLayoutInflater();
        LinearLayout bottom = (LinearLayout) inflater.inflate(R.layout.layout_invite_member_list_bottom, lvInviteEmail, false);
        btnInvite = (Button) bottom.findViewById(R.id.bt_invite);
        lvInviteEmail.addFooterView(bottom);
    }

    @Override
    protected void onRefreshComplete(BroadcastHelper.BroadcastType type) {
    }

    @Override
    protected boolean isRevertLogo() {
        return MxTApplication.isTablet();
    }

    @Override
    protected void setListeners() {
        // invite button
        btnInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The message is read from the header box at tap time and trimmed, so
                    // surrounding spaces never reach startInvite.
                    callback.startInvite(edtMessage.getText().toString().trim());
                }
            }
        });
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        edtMessage.setText(message);
    }

    @Override
    protected LogoButton.LogoButtonType getLogoButtonType() {
        return LogoButton.LogoButtonType.BACK;
    }

    @Override
    public void onDeleteGuest(int position) {
        // position comes from the adapter and indexes guestList directly; a value outside the list
        // throws IndexOutOfBoundsException.
        guestList.remove(position);
        adapter.notifyDataSetChanged();

        // close when the list is empty
        if (guestList.isEmpty()) {
            close();
        }
    }

    @Override
    public void onDestroy() {
        if (callback != null) {
            // Runs on every destroy, whether the user invited, deleted the last guest or backed
            // out, so the owner always receives the guests left at that moment.
            callback.onCancel(guestList);
        }
        super.onDestroy();
    }

    public void setCallback(InviteGuestFragmentCallback callback) {
        this.callback = callback;
    }

    public void setGuestList(ArrayList<InviteUserObj> guestList) {
        this.guestList = guestList;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public interface InviteGuestFragmentCallback {
        void startInvite(String message);

        void onCancel(ArrayList<InviteUserObj> guests);
    }

}
