package com.elvalio.itelmobiledialer.util;

/**
 * Counts the app's resumed activities; with none resumed the app is in the background.
 */
public final class ActivityTracker {

    private static int resumedCount = 0;

    public static synchronized void onActivityResumed() {
        resumedCount++;
    }

    public static synchronized void onActivityPaused() {
        resumedCount--;
    }

    public static synchronized boolean isInBackground() {
        return resumedCount <= 0;
    }
}
