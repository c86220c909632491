package com.lordetia.intouch.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the device's media provider (authority "media", another app): for an app
 * targeting API 22 the platform has it scan the file:// output of a camera intent, and hands the
 * camera the content Uri it answers.
 */
public class DeviceMedia extends ContentProvider {
    static final List<File> files = new ArrayList<>();

    static synchronized Uri uriOf(File file) {
        if (!files.contains(file)) files.add(file);
        return Uri.parse("content://media/external/file/" + files.indexOf(file));
    }

    /** The file behind a content Uri (where a camera writes what it captured). */
    static synchronized File fileOf(Uri uri) {
        return files.get(Integer.parseInt(uri.getLastPathSegment()));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) out.putParcelable(Intent.EXTRA_STREAM, uriOf(new File(arg)));
        return out;
    }

    @Override public boolean onCreate() { files.clear(); return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
