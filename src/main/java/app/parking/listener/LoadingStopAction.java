/*
 * Switches off the fragment's loading state for the parking location fixed at construction when
 * run as an RxJava Action, such as at the end of a stream.
 */
package app.parking.listener;

import io.reactivex.rxjava3.functions.Action;

import nz.co.norrivio.paymypark.models.ParkingLocationSummary;
import nz.co.norrivio.paymypark.parking.AdvancedTimedParkingFragment2;

public final class LoadingStopAction implements Action {
    public final AdvancedTimedParkingFragment2 fragment;
    public final ParkingLocationSummary location;

    public LoadingStopAction(AdvancedTimedParkingFragment2 fragment, ParkingLocationSummary location) {
        this.fragment = fragment;
        this.location = location;
    }

    @Override
    public final void run() {
        fragment.setLoading(false, location);
    }
}
