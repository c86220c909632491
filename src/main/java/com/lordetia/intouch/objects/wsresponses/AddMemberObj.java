/*
 * Stores one list of members to add as JSON in the app's SharedPreferences, under a key equal to
 * this class's fully qualified name. load, save and clear all use that same key, so renaming or
 * moving the class leaves earlier saved data unreachable.
 */
package com.lordetia.intouch.objects.wsresponses;

import android.content.SharedPreferences;

import com.galdaro.nmcorekit.helpers.NMJsonHelper;
import com.lordetia.intouch.helpers.SPHelper;

import java.util.ArrayList;

public class AddMemberObj {

	public ArrayList<UserAddMemberObj> members = new ArrayList<UserAddMemberObj>();

	/**
	 * Load from SharedPreferences
	 */
	public static AddMemberObj load() {
		// Get string data
		String string = SPHelper.getInstance().getSharer()
				.getString(AddMemberObj.class.getName(), "");
		AddMemberObj obj = null;
		// An empty string is the default passed to getString and means nothing is stored, so a new
		// object with an empty members list is returned instead of parsing JSON.
		if (string.length() == 0) {
			obj = new AddMemberObj();
		} else {
			obj = NMJsonHelper.fromJson(string, AddMemberObj.class);
		}
		return obj;
	}

	/**
	 * Save to SharePreferences
	 */
	public static void save(AddMemberObj model) {
		// Convert to string
		String string = NMJsonHelper.toJson(model);
		// Save
		SharedPreferences.Editor editor = SPHelper.getInstance().getSharer()
				.edit();
		editor.putString(AddMemberObj.class.getName(), string);
		// commit writes to disk synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Clean the saves
	 */
	public static void clear() {
		SharedPreferences.Editor editor = SPHelper.getInstance().getSharer()
				.edit();
		editor.remove(AddMemberObj.class.getName());
		editor.commit();
	}
}
