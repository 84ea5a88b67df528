/*
 * Stand-in for Play Core (com.google.android.play:core), whose installs the Play Store app makes,
 * absent here: only the members this app calls.
 */
package com.google.android.play.core.splitinstall;

import android.content.Context;

public final class SplitInstallManagerFactory {
    private SplitInstallManagerFactory() {
    }

    public static SplitInstallManager create(Context context) {
        return new SplitInstallManager(context);
    }
}
