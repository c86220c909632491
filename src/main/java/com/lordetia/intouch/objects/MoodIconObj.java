/*
 * Represents one mood icon as an image media object and keeps a persisted list of default mood
 * icons. The list is read lazily from shared preferences under "default_moodicon" as a JSON array
 * of type names and cached in a static field. If nothing is stored, the list is generated from a
 * count of faces. Helpers remove an icon, re-add a missing one, and write the list back. Callers
 * edit the cached list in place before saving, so the cache and the stored copy match until
 * remove() drops the cache.
 */
package com.lordetia.intouch.objects;

import com.lordetia.intouch.R;
import com.lordetia.intouch.helpers.SPHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * MoodIconObj class.
 */
public class MoodIconObj extends MediaObj {
	/**
	 * MoodIconType enum.
	 */
	public enum MoodIconType {
		SMILE,
		SURPRISE,
		SAD,
		ANGRY,
		ADD,
		OTHER;
		/**
		 * Matches names case-sensitively, so any unmatched string becomes OTHER; a null value
		 * throws NullPointerException.
		 */
		public static MoodIconType parse(String value) {
			if (value.equals(SMILE.name())) {
				return SMILE;
			} else if (value.equals(SURPRISE.name())) {
				return SURPRISE;
			} else if (value.equals(SAD.name())) {
				return SAD;
			} else if (value.equals(ANGRY.name())) {
				return ANGRY;
			} else if (value.equals(ADD.name())) {
				return ADD;
			} else {
				return OTHER;
			}
		}
	}

	public MoodIconType type;

	public MoodIconObj() {
		super();

		mediaType = MediaType.IMAGE.name();
		attachmentMediaType = MediaAttachmentType.DEFAULT.name();
		objectType = MediaObjectType.MOOD_ICON.name();
		type = MoodIconType.OTHER;
	}

	/**
	 * Constructor.
	 * @param type MoodIcon type
	 */
	public MoodIconObj(MoodIconType type) {
		this.type = type;
	}

	public MoodIconType getType() {
		return type;
	}

	/**
	 * Returns the drawable id for the type, or 0 when the type is null or OTHER.
	 */
	public int getImageResource() {
		int ret = 0;
		if (type != null) {
			switch (type) {
				case SMILE:
					ret = R.drawable.ic_new_smile4;
					break;
				case SURPRISE:
					ret = R.drawable.ic_new_smile3;
					break;
				case SAD:
					ret = R.drawable.ic_new_smile2;
					break;
				case ANGRY:
					ret = R.drawable.ic_new_smile1;
					break;
				case ADD:
					ret = R.drawable.ic_new_add;
					break;
				case OTHER:
					break;
			}
		}

		return ret;
	}

	/**
	 * Drops the cache so the next getSavedDefaultMoodIconList call rereads preferences.
	 */
	public static void remove() {
		defaultList = null;
	}

	/**
	 * miType sets how many of the four faces lead the list, in SMILE, SURPRISE, SAD, ANGRY order,
	 * and ADD always comes last; for example, 2 gives SMILE, SURPRISE, ADD, while 0 or less gives
	 * only ADD.
	 */
	public static ArrayList<MoodIconObj> getDefaultMoodIconList(int miType) {
		ArrayList<MoodIconObj> defaultList = new ArrayList<MoodIconObj>();
		if (miType > 0)
			defaultList.add(new MoodIconObj(MoodIconType.SMILE));
		if (miType > 1)
			defaultList.add(new MoodIconObj(MoodIconType.SURPRISE));
		if (miType > 2)
			defaultList.add(new MoodIconObj(MoodIconType.SAD));
		if (miType > 3)
			defaultList.add(new MoodIconObj(MoodIconType.ANGRY));

		defaultList.add(new MoodIconObj(MoodIconType.ADD));

		return defaultList;
	}

	/**
	 * Picks the first face missing from the saved list, checking ANGRY, then SAD, then SURPRISE;
	 * if all three are present it returns SMILE, so the result is never null.
	 */
	public static MoodIconObj getDefaultMoodIcon (int miType) {
		MoodIconObj mio = null;
		ArrayList<MoodIconObj> mioList = getSavedDefaultMoodIconList(miType);
		if (!checkMoodIconInListDefault(mioList, MoodIconObj.MoodIconType.ANGRY))
			mio = new MoodIconObj(MoodIconType.ANGRY);
		else if (!checkMoodIconInListDefault(mioList, MoodIconObj.MoodIconType.SAD))
			mio = new MoodIconObj(MoodIconType.SAD);
		else if (!checkMoodIconInListDefault(mioList, MoodIconObj.MoodIconType.SURPRISE))
			mio = new MoodIconObj(MoodIconType.SURPRISE);
		else
			mio = new MoodIconObj(MoodIconType.SMILE);

		return mio;
	}

	private static  boolean checkMoodIconInListDefault(ArrayList<MoodIconObj> mioList, MoodIconObj.MoodIconType type) {

		boolean ret = false;
		for (MoodIconObj icon : mioList) {
			if (icon.getType() == type) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	private static ArrayList<MoodIconObj> defaultList = null;
	/**
	 * Returns the cached instance itself, so edits by callers change the cache; miType matters
	 * only when nothing is cached or stored.
	 */
	public static ArrayList<MoodIconObj> getSavedDefaultMoodIconList(int miType) {
		if (defaultList == null) {
			String savedJson = SPHelper.getInstance().getSharer().getString("default_moodicon", null);
			if (savedJson != null) {
				try {
					// If the stored text is not a JSON array, the list stays null here and the
					// generated list is used below.
					JSONArray savedTypes = new JSONArray(savedJson);
					defaultList = new ArrayList<MoodIconObj>();
					for (int i=0; i<savedTypes.length(); i++) {
						String data = savedTypes.getString(i);
						MoodIconObj mio = new MoodIconObj(MoodIconObj.MoodIconType.parse(data));
						defaultList.add(mio);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (defaultList == null) {
				defaultList = getDefaultMoodIconList(miType);
			}
		}

		return defaultList;
	}

	public static void removeDefaultIcon(MoodIconObj mio) {
		// The -1 count applies only when no list is cached or stored, and it yields a list holding
		// just ADD.
		ArrayList<MoodIconObj> list = getSavedDefaultMoodIconList(-1);
		list.remove(mio);
		saveDefaultMoodIconList(list);
	}

	private static void saveDefaultMoodIconList(ArrayList<MoodIconObj> newlist) {
		JSONArray savedTypes = new JSONArray();
		for (int i=0; i<newlist.size(); i++) {
			MoodIconObj mio = newlist.get(i);
			savedTypes.put(mio.type.name());
		}

		// commit writes synchronously, so the stored copy is updated before this returns.
		SPHelper.getInstance().getSharer().edit().putString("default_moodicon", savedTypes.toString()).commit();
	}

	public static void checkRemoveDefault() {
		ArrayList<MoodIconObj> mioList = MoodIconObj.getSavedDefaultMoodIconList(-1);
		if (mioList.size()>0) {
			// Returning right after the first removal limits this to one icon and stops iterating
			// a list that was just modified.
			for (MoodIconObj icon : mioList) {
				if (icon.getType() != MoodIconType.ADD) {
					MoodIconObj.removeDefaultIcon(icon);
					return;
				}
			}
		}
	}

	public static void addDefaultAfterDeleteUserMoodIcon(int miType) {
		MoodIconObj mio = MoodIconObj.getDefaultMoodIcon(miType);
		ArrayList<MoodIconObj> list = null;
		if (mio!=null) {
			list = MoodIconObj.getSavedDefaultMoodIconList(-1);
			// Below four, the chosen face goes to the front; otherwise the saved list is replaced
			// by the full generated default list.
			if (miType < 4)
				list.add(0, mio);
			else {
				list.clear();
				list.addAll(MoodIconObj.getDefaultMoodIconList(miType));
			}
		}
		MoodIconObj.saveDefaultMoodIconList(list);
	}

}
