/*
 * Base activity that runs the framework's onCreate, loads the default shared preferences, then
 * calls subclass hooks in a fixed order: data, root view, UI components, listeners, and finally
 * loading. It also lets a caller attach a one-shot callback to startActivityForResult;
 * onActivityResult passes the result to that callback and then clears it.
 */
package com.galdaro.nmcorekit.abstracts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

public abstract class NMFragmentActivity extends FragmentActivity {
    protected final String TAG = this.getClass().getSimpleName();

    protected SharedPreferences sharedPreferences;
    private OnNMReceiveDataCallback onReceiveDataCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        onReceiveDataCallback = null;
        // Views set up by initRootView exist by the time initUIComponents runs, and listeners are
        // attached before loadData fills the screen.
        initData();
        initRootView(savedInstanceState);
        initUIComponents(savedInstanceState);
        setListeners();
        loadData();
    }

    /**
     * This function is called to initialize data of activity
     */
    protected abstract void initData();

    /**
     * Initialize root view of activity
     *
     * @param savedInstanceState
     */
    protected abstract void initRootView(Bundle savedInstanceState);

    /**
     * This function is called to initialize UI components of activity
     *
     * @param savedInstanceState
     */
    protected abstract void initUIComponents(Bundle savedInstanceState);

    /**
     * This function is called to load data
     */
    protected abstract void loadData();

    /**
     * This function is called to set listeners
     */
    protected abstract void setListeners();

    /**
     * Only one callback is held: a second call before a result arrives replaces the first. The
     * callback receives whatever request code comes back, not only this one.
     */
    public void startActivityForResult(Intent intent, int requestCode, OnNMReceiveDataCallback onReceiveDataCallback) {
        startActivityForResult(intent, requestCode);
        this.onReceiveDataCallback = onReceiveDataCallback;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Copied to a local so the callback can register a new callback from inside onReceiveData
        // without that new one being wiped.
        OnNMReceiveDataCallback callback = onReceiveDataCallback;
        if (callback != null) {
            callback.onReceiveData(requestCode, resultCode, data);
            // Clears the field only if the callback did not replace itself; if it started another
            // activity with a new callback, that new callback survives.
            if (callback == onReceiveDataCallback) {
                onReceiveDataCallback = null;
            }
        }
    }

    public interface OnNMReceiveDataCallback {
        void onReceiveData(int requestCode, int resultCode, Intent data);
    }
}
