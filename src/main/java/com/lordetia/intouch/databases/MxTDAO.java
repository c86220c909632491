package com.lordetia.intouch.databases;

import android.text.TextUtils;

import com.galdaro.nmcorekit.libs.db.NMDAO;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the app's DAOs: all of them work on the MxTSQLiteHelper database. The helper is looked
 * up on each use, because the DAOs are created inside MxTSQLiteHelper itself.
 */
public abstract class MxTDAO<T> extends NMDAO<T> {

    @Override
    public MxTSQLiteHelper getHelper() {
        return MxTSQLiteHelper.getInstance();
    }

    /**
     * A list of ids or names in one TEXT column, comma separated; null stays null.
     */
    protected String listToString(ArrayList<String> list) {
        return list == null ? null : TextUtils.join(",", list);
    }

    /**
     * The inverse of listToString; always a new, mutable list (empty for null or "").
     */
    protected ArrayList<String> stringToList(String text) {
        ArrayList<String> list = new ArrayList<String>();
        if (text != null && !text.isEmpty()) {
            list.addAll(Arrays.asList(text.split(",")));
        }
        return list;
    }
}
