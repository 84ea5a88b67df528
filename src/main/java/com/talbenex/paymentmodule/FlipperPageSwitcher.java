/*
 * Deferred action that switches a ViewFlipper to a fixed child index when run, so the switch can
 * be posted to the view's UI thread.
 */
package com.talbenex.paymentmodule;

import android.widget.ViewFlipper;

public final class FlipperPageSwitcher implements Runnable {

    private ViewFlipper flipper;
    private int childIndex;

    public FlipperPageSwitcher(ViewFlipper flipper, int childIndex) {
        this.flipper = flipper;
        this.childIndex = childIndex;
    }

    @Override
    public final void run() {
        this.flipper.setDisplayedChild(this.childIndex);
    }
}
