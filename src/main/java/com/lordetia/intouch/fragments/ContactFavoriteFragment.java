/*
 * Contact list tab that works like ContactListFragment but reports isFavorite as true, so it shows
 * favorites.
 */
package com.lordetia.intouch.fragments;

public class ContactFavoriteFragment extends ContactListFragment {
	
	@Override
	public boolean isFavorite() {
		return true;
	}
	
}
