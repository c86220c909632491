package com.lordetia.intouch.objects;

import java.util.ArrayList;

/**
 * NoteObj class.
 */
public class NoteObj {
	public String userId;
	public String lastUpdated;
	public ArrayList<String> notes;

	/**
	 * Starts empty, but the field is public and may be set to null, which getLastNote allows for.
	 */
	public NoteObj() {
		notes = new ArrayList<String>();
	}

	/**
	 * Gets the last note.
	 * @return The last note, or null, if the array of notes is null or empty
	 */
	public String getLastNote() {
		String ln = null;

		if (notes!=null && !notes.isEmpty())
			ln = notes.get(notes.size()-1);

		return ln;
	}
}
