/*
 * Application base that runs the subclass's initApplication hook before the framework's own
 * onCreate, so that setup happens first.
 */
package com.galdaro.nmcorekit.abstracts;

import android.app.Application;

public abstract class NMApplication extends Application {
    public NMApplication() {
        super();
    }

    @Override
    public void onCreate() {
        initApplication();
        super.onCreate();
    }

    protected abstract void initApplication();
}
