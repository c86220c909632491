/*
 * Container for the chat tab that hosts ChatListFragment in chat_master_id. Two public statics let
 * other code ask for an action when the tab loads: ChatListFragment reads and clears
 * willOpenItemId on its next database load, and willOpenNewChat is consumed here.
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

public class ChatTabFragment extends MxTContainerFragment {
	private ChatListFragment listFragment;
	public static String willOpenItemId;
	public static boolean willOpenNewChat;

	@Override
	protected void initData() {
		
	}
	
	@Override
	protected View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chat_tab, container, false);
		return rootView;
	}
	
	@Override
	protected void initUIComponents(View rootView, Bundle savedInstanceState) {
		super.initUIComponents(rootView, savedInstanceState);
		// Created here but attached in loadData.
		listFragment = new ChatListFragment();
	}
	
	@Override
	protected void setListeners() {
		
	}
	
	@Override
	protected void loadData(Bundle savedInstanceState) {
		NMUIHelper.replaceChildFragment(this, listFragment, R.id.chat_master_id, ChatListFragment.class.getName(), false);
		if (willOpenNewChat) {
			NewChatFragment newChatFragment = new NewChatFragment();
			getSlidingActivity().openFragment(newChatFragment, ContainerType.FULL, true);
			// Reset after opening so the new-chat screen opens only once per request.
			willOpenNewChat = false;
		}
	}
}
