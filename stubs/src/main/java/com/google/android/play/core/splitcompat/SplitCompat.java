/*
 * Stand-in for Play Core (com.google.android.play:core), whose installs the Play Store app makes,
 * absent here: only the members this app calls. The on-demand modules' code is built into the app
 * here, so there is nothing to load.
 */
package com.google.android.play.core.splitcompat;

import android.content.Context;

public final class SplitCompat {
    private SplitCompat() {
    }

    public static boolean install(Context context) {
        return true;
    }
}
