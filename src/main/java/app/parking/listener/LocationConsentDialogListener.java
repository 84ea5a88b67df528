/*
 * Records in the default shared preferences that the location-use disclosure for start and stop
 * reminders was shown, then completes a pending RxJava Single with true.
 */
package app.parking.listener;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import io.reactivex.rxjava3.core.SingleEmitter;

import nz.co.norrivio.paymypark.parking.CurrentParkingDetailFragment;

public final class LocationConsentDialogListener implements DialogInterface.OnClickListener {
    public final CurrentParkingDetailFragment fragment;
    public final SingleEmitter emitter;

    public LocationConsentDialogListener(CurrentParkingDetailFragment partner, SingleEmitter emitter) {
        this.fragment = partner;
        this.emitter = emitter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // apply updates the in-memory preferences at once but writes to disk asynchronously, so
        // the Single may complete before the flag is persisted.
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit().putBoolean("user_consent_disclosed_start_stop_reminder_uses_location", true).apply();
        emitter.onSuccess(true);
    }
}
