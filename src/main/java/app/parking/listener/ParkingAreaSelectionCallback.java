/*
 * Bridges a Kotlin one-argument selection callback to the timed parking fragment, checking the
 * selected object's type before handing it on.
 */
package app.parking.listener;

import kotlin.jvm.functions.Function1;

import nz.co.norrivio.paymypark.models.ParkingAreaSummary;
import nz.co.norrivio.paymypark.parking.AdvancedTimedParkingFragment2;

/**
 * Passes a selected parking area on to the fragment; other selections are ignored.
 */
public final class ParkingAreaSelectionCallback implements Function1<Object, Object> {
    public final AdvancedTimedParkingFragment2 fragment;

    public ParkingAreaSelectionCallback(AdvancedTimedParkingFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object selected) {
        // instanceof is false for null, so a null selection is dropped without calling the
        // fragment.
        if (selected instanceof ParkingAreaSummary) {
            fragment.parkingLocationSelected((ParkingAreaSummary) selected);
        }
        // The result is null whether or not the fragment was called.
        return null;
    }
}
