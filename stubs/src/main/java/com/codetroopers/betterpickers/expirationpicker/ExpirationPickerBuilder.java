/*
 * Stand-in for the betterpickers library (com.code-troopers.betterpickers): the served AAR is built
 * on the old support library and takes a support FragmentManager, while this app passes androidx
 * ones. Only the members this app calls. Collects the settings of an expiry-date picker and shows
 * it as an ExpirationPickerDialogFragment.
 */
package com.codetroopers.betterpickers.expirationpicker;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class ExpirationPickerBuilder {

    private static final String TAG = "expiration_dialog";

    private FragmentManager manager;
    private int styleResId;
    private int minYear;
    private final List<ExpirationPickerDialogFragment.ExpirationPickerDialogHandler> handlers = new ArrayList<>();

    public ExpirationPickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    /**
     * A style laid over the host's theme for the dialog.
     */
    public ExpirationPickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    /**
     * The earliest year offered.
     */
    public ExpirationPickerBuilder setMinYear(int minYear) {
        this.minYear = minYear;
        return this;
    }

    public ExpirationPickerBuilder addExpirationPickerDialogHandler(ExpirationPickerDialogFragment.ExpirationPickerDialogHandler handler) {
        handlers.add(handler);
        return this;
    }

    /**
     * Shows a new picker, replacing one this builder's tag still shows.
     */
    public void show() {
        ExpirationPickerDialogFragment previous = (ExpirationPickerDialogFragment) manager.findFragmentByTag(TAG);
        if (previous != null) {
            previous.dismissAllowingStateLoss();
        }
        ExpirationPickerDialogFragment fragment = ExpirationPickerDialogFragment.newInstance(styleResId, minYear);
        fragment.setExpirationPickerDialogHandlers(handlers);
        fragment.show(manager, TAG);
    }
}
