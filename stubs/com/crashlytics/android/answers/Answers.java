// A small stand-in for the outside analytics library Answers (com.crashlytics.android.answers),
// written from this project's callers: it only writes each event to the Android log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    /**
     * Works with no Fabric setup here, unlike the library, whose getInstance needs Fabric started
     * first.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, String.valueOf(event));
    }
}
