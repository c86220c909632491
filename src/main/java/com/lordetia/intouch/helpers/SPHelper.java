package com.lordetia.intouch.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lordetia.intouch.objects.AuthObj;
import com.lordetia.intouch.objects.CompanyObj;
import com.lordetia.intouch.objects.MoodIconObj;
import com.lordetia.intouch.objects.UserObj;

import java.util.Map;

/**
 * This Util use to handle the global SharedPreferences.
 *
 */
public class SPHelper {

    private static SPHelper instance;

    private SharedPreferences sharedPreferences;

    private static final int PREFERENCES_VERSION = 2;

    /**
     * This constructor opens the default shared preferences of the application
     * and stores the preferences version when they are still empty.
     *
     */
    public SPHelper(Context mContext) {
        // Reads the app-wide default preferences file, so every key written here shares that file
        // with any other user of the default preferences.
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(mContext);

        Map<String, ?> prefs = sharedPreferences.getAll();
        // An empty file means a first run or a full clear; writing the current version now keeps
        // update() from treating the new file as outdated.
        if (prefs.size() <= 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("version", PREFERENCES_VERSION);
            editor.commit();
        }
    }

    /**
     * This method will be used to initialize the instance of this object.
     * <p>
     * Calls after the first one have no effect.
     */
    public static synchronized void initializeInstance(Context mContext) {
        if (instance == null) {
            instance = new SPHelper(mContext);
        }
    }

    /**
     * This method will be used to get instance of this object.
     * <p>
     * Initialization of this object should occur before call this method.
     *
     * @return instance of this object
     */
    public static synchronized SPHelper getInstance() {
        if (instance == null) {
           throw new IllegalStateException(SPHelper.class.getSimpleName() +
                   " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public SharedPreferences getSharer() {
        return sharedPreferences;
    }

    /**
     * This will clear all objs save in shared preferences.
     */
    public void clearAll() {
        // The "version" key is not removed here, so after a logout update() does not clear the
        // file again.
        UserObj.remove();
        AuthObj.remove();
        CompanyObj.remove();
        MoodIconObj.remove();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove("device_token");
        editor.remove("default_moodicon");
        editor.remove("sp_badge");
        editor.remove("flash_mode");
        editor.remove("last_view_contact");
        editor.remove("use_guide");
        editor.remove("camera_mode");
        editor.remove("last_check_timezone");

        editor.commit();
    }

    public void update() {
        // A missing key reads as 0, so a file written before versioning counts as outdated.
        int prefVersion = sharedPreferences.getInt("version", 0);
        if (prefVersion < PREFERENCES_VERSION) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // This removes every key, including the JSON of the cached objects; the version goes
            // back in the same commit so the clear runs once per version bump.
            editor.clear();
            editor.putInt("version", PREFERENCES_VERSION);
            editor.commit();
        }
    }

}
