/*
 * Splash screen that runs initPreTasks on a worker thread, then waits up to the given duration on
 * that thread's monitor before moving on. A touch-down can end the wait early through notifyAll on
 * the same thread object. stopSplash then opens the next screen on the UI thread and closes this
 * one.
 */
package com.galdaro.nmcorekit.abstracts;

import android.view.MotionEvent;

import com.galdaro.nmuikit.R;

public abstract class NMLauncherActivity extends NMActivity {
    private Thread mSplashThread;

    @Override public boolean onTouchEvent(MotionEvent evt) {
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            if (mSplashThread != null) {
                synchronized (mSplashThread) {
                    // This wakes the wait only if it has already begun; a touch during
                    // initPreTasks is not remembered, so the full duration still follows.
                    mSplashThread.notifyAll();
                }
            }
        }
        return true;
    }

    public void showSplash(final int duration) {
        // thread for displaying the SplashScreen
        mSplashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Initialize some data here, outside the monitor, so a touch never waits for it
                    initPreTasks();

                    // Locks the Thread object itself, the same monitor onTouchEvent locks, so
                    // notifyAll can end the wait; a duration of 0 waits until a touch.
                    synchronized (this) {
                        // Waiting time
                        wait(duration);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even if initPreTasks throws, so the splash still moves on.
                    stopSplash();
                }
            }
        };
        mSplashThread.start();
    }

    private void stopSplash() {
        // Navigation and transitions run on the main thread, not on the splash thread.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                showNextActivity();
                finish();
                // Called right after finish() so these animations replace the default exit
                // transition.
                overridePendingTransition(appearAnimationEffect(), disappearAnimationEffect());
            }
        });
    }

    protected int appearAnimationEffect() {
        return R.anim.appear;
    }

    protected int disappearAnimationEffect() {
        return R.anim.disappear;
    }

    /**
     * Initialize data to show on screen
     */
    protected abstract void initPreTasks();

    /**
     * Show next screen
     */
    protected abstract void showNextActivity();
}
